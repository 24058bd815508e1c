/*
 * Stand-in for the Bluetooth lock SDK's callback interface (no real SDK here): the results that
 * BlueLockPub reports, on the main thread.
 */
package com.dh.bluelock.callback;

import com.dh.bluelock.object.LEDevice;

public interface BlueLockPubCallBack {
    void onBleInit(int result);

    void scanDeviceCallBack(LEDevice device, int result, int offLine);

    void scanDeviceEndCallBack(int result);

    void connectDeviceCallBack(int result, int status);

    void disconnectDeviceCallBack(int result, int status);

    void registeDeviceCallBack(int result);

    void resetDeviceCallBack(int result);

    void openCloseDeviceCallBack(int code, int status);

    void modifyDeviceNamCallBack(int result);

    void modifyDevicePasswordCallBack(int result);

    void readInputStatusCallBack(int result, int status);

    void readDeviceInfoCallBack(int result, String deviceId, int lockStatus);

    void servicefoundCallBack(int code, int status);

    void connectingDeviceCallBack(int status);

    void setDeviceConfigCallBack(int result);

    void readDeviceConfigCallBack(int result, int noUserTime, int hasUserTime, int dynamicPassword, int bipEnable);
}
