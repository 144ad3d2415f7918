/*
 * Stand-in for the stack library's web-link relay listener (outside code that this project
 * calls); written from the project's call sites (InstantPlay implements it).
 */
package com.sec.android.allshare.stack.internetrelay.streamingmanager;

public interface IStreamingManagerListener {
    /** The relay could not fetch webUrl for a renderer; errorCode -1 = content not available. */
    void weblinkRelayError(String webUrl, int errorCode);
}
