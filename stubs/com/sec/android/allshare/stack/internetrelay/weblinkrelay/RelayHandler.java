/*
 * Stand-in for the stack library's web-link relay bookkeeping (outside code that this project
 * calls); written from the project's call sites (InstantPlay). It ties a relayed content URL to
 * the URL of its subtitle; StreamingManager names that subtitle in the header "CaptionInfo.sec"
 * of its answers for the content.
 */
package com.sec.android.allshare.stack.internetrelay.weblinkrelay;

import java.util.HashMap;

public class RelayHandler {
    private final HashMap<String, String> mSubtitleMap = new HashMap<String, String>();

    /** Either argument may be null: no relay URL is ignored, no subtitle drops the link. */
    public synchronized void registerSubtitleURL(String relayContentUrl, String subtitleUrl) {
        if (relayContentUrl == null)
            return;
        if (subtitleUrl == null)
            mSubtitleMap.remove(relayContentUrl);
        else
            mSubtitleMap.put(relayContentUrl, subtitleUrl);
    }

    /** For StreamingManager: the subtitle URL linked to a relay URL, or null. */
    public synchronized String getSubtitleURL(String relayContentUrl) {
        return mSubtitleMap.get(relayContentUrl);
    }
}
