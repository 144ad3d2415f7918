/*
 * Stand-in for the DLNA stack library's Browse result (outside code that this project calls);
 * written from the project's call sites. The offset is the request's StartingIndex.
 */
package com.sec.android.allshare.stack.dlna.content;

import java.util.List;

public class BrowseResultContents {
    private final List<ContentItem> mContents;
    private final int mOffset;
    private final boolean mIsEndOfItems;

    public BrowseResultContents(List<ContentItem> contents, int offset, boolean isEndOfItems) {
        mContents = contents;
        mOffset = offset;
        mIsEndOfItems = isEndOfItems;
    }

    public List<ContentItem> getContents() {
        return mContents;
    }

    public int getOffset() {
        return mOffset;
    }

    public boolean getIsEndOfItems() {
        return mIsEndOfItems;
    }
}
