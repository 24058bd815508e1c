/*
 * Stand-in for the Bluetooth lock SDK's device object (no real SDK here): one lock in range,
 * with the id it reports and the password that opens it.
 */
package com.dh.bluelock.object;

public class LEDevice {
    private final String deviceId;
    private final String password;

    public LEDevice(String deviceId, String password) {
        this.deviceId = deviceId;
        this.password = password;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean opensWith(String password) {
        return this.password.equals(password);
    }
}
