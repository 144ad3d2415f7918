/*
 * Stand-in for the client SDK's ContentInfo (outside code that this project calls);
 * written from the project's call sites. Clients send it inside request Bundles; the parcel
 * holds the starting position only.
 */
package com.sec.android.allshare.media;

import android.os.Parcel;
import android.os.Parcelable;

public class ContentInfo implements Parcelable {
    private final long mStartingPosition;

    public ContentInfo(long startingPosition) {
        mStartingPosition = startingPosition;
    }

    public long getStartingPosition() {
        return mStartingPosition;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mStartingPosition);
    }

    public static final Parcelable.Creator<ContentInfo> CREATOR = new Parcelable.Creator<ContentInfo>() {
        @Override
        public ContentInfo createFromParcel(Parcel source) {
            return new ContentInfo(source.readLong());
        }

        @Override
        public ContentInfo[] newArray(int size) {
            return new ContentInfo[size];
        }
    };
}
