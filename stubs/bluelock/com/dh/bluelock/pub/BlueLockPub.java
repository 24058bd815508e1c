/*
 * Stand-in for the Bluetooth lock SDK (no radio, no real SDK here). The locks in range come from
 * the system property "bluelock.devices", a comma-separated list of id:password pairs (none by
 * default). Every result goes to the callback on the main thread.
 */
package com.dh.bluelock.pub;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dh.bluelock.callback.BlueLockPubCallBack;
import com.dh.bluelock.object.LEDevice;

import java.util.ArrayList;
import java.util.List;

public class BlueLockPub {
    private final Handler main = new Handler(Looper.getMainLooper());
    private BlueLockPubCallBack callBack;
    private LEDevice connected;

    public static BlueLockPub bleLockInit(Context context) {
        return new BlueLockPub();
    }

    public static void bleLockUnInit() {
    }

    public void setResultCallBack(BlueLockPubCallBack callBack) {
        this.callBack = callBack;
    }

    private static List<LEDevice> devicesInRange() {
        List<LEDevice> devices = new ArrayList<>();
        for (String pair : System.getProperty("bluelock.devices", "").split(",")) {
            String[] idAndPassword = pair.trim().split(":", 2);
            if (idAndPassword.length == 2) {
                devices.add(new LEDevice(idAndPassword[0], idAndPassword[1]));
            }
        }
        return devices;
    }

    /** Reports the first lock in range (result 0) or none (result 1). */
    public void scanDevice(int timeout) {
        List<LEDevice> devices = devicesInRange();
        LEDevice found = devices.isEmpty() ? null : devices.get(0);
        main.post(() -> callBack.scanDeviceCallBack(found, found == null ? 1 : 0, 0));
    }

    /** Connected (status 2), then services found (status 1). */
    public void connectDevice(LEDevice device) {
        connected = device;
        main.post(() -> callBack.connectDeviceCallBack(0, 2));
        main.post(() -> callBack.servicefoundCallBack(0, 1));
    }

    public void disconnectDevice(LEDevice device) {
        if (device != null && device == connected) {
            connected = null;
        }
        main.post(() -> callBack.disconnectDeviceCallBack(0, 0));
    }

    /** Status 0 when the password opens the connected lock, otherwise code 1. */
    public void openDevice(LEDevice device, String deviceId, String password) {
        boolean opens = device != null && device == connected
                && device.getDeviceId().equals(deviceId) && device.opensWith(password);
        main.post(() -> callBack.openCloseDeviceCallBack(opens ? 0 : 1, opens ? 0 : 1));
    }

    /** 2 while connected, 0 otherwise. */
    public int getDeviceStatus(LEDevice device) {
        return device != null && device == connected ? 2 : 0;
    }
}
