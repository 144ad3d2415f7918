/*
 * Stand-in for the UPnP stack library's control status (outside code that this project calls);
 * written from the project's call sites. The code is the device's UPnP errorCode, 200 after a
 * successful action, or 410 when the device could not be reached or answered with bad HTTP.
 */
package com.sec.android.allshare.stack.upnp.upnp;

public class UPnPStatus {
    private final int mCode;

    public UPnPStatus(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
