/*
 * Stand-in for the client SDK's Device type (outside code that this project calls);
 * written from the project's call sites. Only the nested enums are used.
 */
package com.sec.android.allshare;

public class Device {
    private Device() {
    }

    public enum DeviceType {
        DEVICE_PROVIDER,
        DEVICE_AVPLAYER,
        DEVICE_IMAGEVIEWER,
        DEVICE_TV_CONTROLLER,
        DEVICE_FILERECEIVER,
        DEVICE_KIES,
        UNKNOWN
    }

    public enum DeviceDomain {
        MY_DEVICE,
        LOCAL_NETWORK,
        REMOTE_NETWORK
    }
}
