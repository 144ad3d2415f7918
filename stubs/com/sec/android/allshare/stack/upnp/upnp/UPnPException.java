/*
 * Stand-in for the UPnP stack library's exception (outside code that this project calls); written
 * from the project's call sites.
 */
package com.sec.android.allshare.stack.upnp.upnp;

public class UPnPException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mErrorCode;

    public UPnPException(int code, String msg) {
        super(msg);
        mErrorCode = code;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
