/*
 * Shared mutable statics: screen size, flags telling list screens to reload when shown again, and
 * the server base URL and lock password, each read from a system property with a built-in default.
 */
package com.prinedex.opendoor.utils;

public class Constants {
    /** 手机屏幕的宽和高 */
    public static int windowWidth;
    public static int windowHeight;

    /** 返回列表时是否需要重新加载 */
    public static boolean isRefreshService = false;
    public static boolean isRefreshNotice = false;
    public static boolean isUpdateNick = false;

    /** 服务器地址, 可用系统属性 opendoor.server 指定 */
    public static String SERVER_URL = System.getProperty("opendoor.server", "http://127.0.0.1:8800");

    /** 门锁开锁密码, 可用系统属性 opendoor.lockPassword 指定 */
    public static String LOCK_PASSWORD = System.getProperty("opendoor.lockPassword", "12345678");
}
