/*
 * Stand-in for the DLNA stack library's Search result (outside code that this project calls);
 * written from the project's call sites.
 */
package com.sec.android.allshare.stack.dlna.content;

import java.util.List;

public class SearchResultContents {
    private final List<ContentItem> mContents;
    private final boolean mIsEndOfItems;

    public SearchResultContents(List<ContentItem> contents, boolean isEndOfItems) {
        mContents = contents;
        mIsEndOfItems = isEndOfItems;
    }

    public List<ContentItem> getContents() {
        return mContents;
    }

    public boolean getIsEndOfItems() {
        return mIsEndOfItems;
    }
}
