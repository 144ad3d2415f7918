/*
 * Stand-in for the DLNA stack library's controller exception (outside code that this project
 * calls); written from the project's call sites. Codes as MediaManager.matchErrorCode reads them:
 * 12 no device, 401 action not offered, 3 device unreachable (UPnP status 410), 7 bad answer,
 * 501 action failed. getMsg() and getUPnPStatus() are never null.
 */
package com.sec.android.allshare.stack.dlna.upnp.control;

import com.sec.android.allshare.stack.upnp.upnp.UPnPStatus;

public class DMCAPIException extends Exception {
    private static final long serialVersionUID = 1L;
    private final int mErrorCode;
    private final String mMsg;
    private final UPnPStatus mUPnPStatus;

    public DMCAPIException(int errorCode) {
        this(errorCode, "", new UPnPStatus(errorCode));
    }

    public DMCAPIException(int errorCode, String msg, UPnPStatus status) {
        super("DMCAPI error " + errorCode + (msg == null || msg.isEmpty() ? "" : ": " + msg));
        mErrorCode = errorCode;
        mMsg = msg == null ? "" : msg;
        mUPnPStatus = status;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public UPnPStatus getUPnPStatus() {
        return mUPnPStatus;
    }
}
