/*
 * Stand-in for the client SDK's ImageViewer type (outside code that this project calls);
 * written from the project's call sites. Only the nested state enum is used.
 */
package com.sec.android.allshare.media;

public class ImageViewer {
    private ImageViewer() {
    }

    public enum ImageViewerState {
        UNKNOWN,
        BUFFERING,
        SHOWING,
        STOPPED
    }
}
