/*
 * Stand-in for the client SDK's Item type (outside code that this project calls);
 * written from the project's call sites. Only the nested enums are used.
 */
package com.sec.android.allshare;

public class Item {
    private Item() {
    }

    public enum MediaType {
        ITEM_FOLDER,
        ITEM_AUDIO,
        ITEM_VIDEO,
        ITEM_IMAGE,
        ITEM_UNKNOWN
    }

    public enum SeekMode {
        NONE,
        BYTE,
        TIME,
        ANY,
        UNKNOWN
    }
}
