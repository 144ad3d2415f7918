/*
 * Stand-in for the UPnP stack library's device icon (outside code that this project calls);
 * written from the project's call sites. Fields are the description's texts ("" when absent).
 */
package com.sec.android.allshare.stack.upnp.upnp;

public class Icon {
    private final String mURL;
    private final String mWidth;
    private final String mHeight;
    private final String mDepth;
    private final String mMimeType;

    Icon(String url, String width, String height, String depth, String mimeType) {
        mURL = url;
        mWidth = width;
        mHeight = height;
        mDepth = depth;
        mMimeType = mimeType;
    }

    public String getURL() {
        return mURL;
    }

    public String getWidth() {
        return mWidth;
    }

    public String getHeight() {
        return mHeight;
    }

    public String getDepth() {
        return mDepth;
    }

    public String getMimeType() {
        return mMimeType;
    }
}
