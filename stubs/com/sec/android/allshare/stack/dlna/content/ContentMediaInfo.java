/*
 * Stand-in for the DLNA stack library's GetMediaInfo result (outside code that this project
 * calls); written from the project's call sites.
 */
package com.sec.android.allshare.stack.dlna.content;

public class ContentMediaInfo {
    private final String mMediaDuration;

    public ContentMediaInfo(String mediaDuration) {
        mMediaDuration = mediaDuration;
    }

    /* MediaDuration "H:MM:SS[.f]" in seconds; 0 when absent or not a time (e.g. NOT_IMPLEMENTED). */
    public long getMediaDurationLong() {
        try {
            String[] f = mMediaDuration.trim().split(":");
            if (f.length != 3) {
                return 0;
            }
            return Long.parseLong(f[0]) * 3600 + Long.parseLong(f[1]) * 60
                    + Long.parseLong(f[2].split("\\.")[0]);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
