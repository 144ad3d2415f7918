/*
 * Stand-in for the client SDK's AVPlayer type (outside code that this project calls);
 * written from the project's call sites. Only the nested state enum is used.
 */
package com.sec.android.allshare.media;

public class AVPlayer {
    private AVPlayer() {
    }

    public enum AVPlayerState {
        UNKNOWN,
        BUFFERING,
        PLAYING,
        PAUSED,
        STOPPED
    }
}
