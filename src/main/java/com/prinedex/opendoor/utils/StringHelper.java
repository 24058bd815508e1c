/*
 * Null-tolerant string checks for input validation.
 */
package com.prinedex.opendoor.utils;

public class StringHelper {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** 11位以1开头的手机号 */
    public static boolean isPhoneNumberValid(String s) {
        // matches needs the whole string to fit the pattern, so surrounding spaces fail.
        return s != null && s.matches("1\\d{10}");
    }
}
