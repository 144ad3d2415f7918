/*
 * Stand-in for the DLNA stack library's GetPositionInfo result (outside code that this project
 * calls); written from the project's call sites.
 */
package com.sec.android.allshare.stack.dlna.content;

public class ContentPositionInfo {
    private final String mRelTime;
    private final long mTrackNum;

    public ContentPositionInfo(String relTime, String track) {
        mRelTime = relTime;
        long n = 0;
        try {
            n = Long.parseLong(track.trim());
        } catch (RuntimeException e) {
            // absent or not a number: track 0
        }
        mTrackNum = n;
    }

    public String getRelTime() {
        return mRelTime;
    }

    public long getTrackNum() {
        return mTrackNum;
    }
}
