/*
 * Stand-in for the client SDK's CVMessage (outside code that this project calls);
 * written from the project's call sites. Message types: 1 undefined, 2 async request,
 * 3 response, 4 event. It crosses processes through the binder and inside Message Bundles.
 */
package com.sec.android.allshare.iface;

import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;

public class CVMessage implements Parcelable {
    private int mMsgType = 1;
    private long mMsgID;
    private String mActionID;
    private String mEventID;
    private Bundle mBundle;
    private Messenger mMessenger;

    public CVMessage() {
    }

    /** The id is used as both the action ID and the event ID. */
    public CVMessage(int msgType, String id) {
        mMsgType = msgType;
        mActionID = id;
        mEventID = id;
    }

    public CVMessage(int msgType, String id, Bundle bundle) {
        this(msgType, id);
        mBundle = bundle;
    }

    public int getMsgType() {
        return mMsgType;
    }

    public void setMsgType(int msgType) {
        mMsgType = msgType;
    }

    public long getMsgID() {
        return mMsgID;
    }

    public void setMsgID(long msgID) {
        mMsgID = msgID;
    }

    public String getActionID() {
        return mActionID;
    }

    public void setActionID(String actionID) {
        mActionID = actionID;
    }

    public String getEventID() {
        return mEventID;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public Messenger getMessenger() {
        return mMessenger;
    }

    public void setMessenger(Messenger messenger) {
        mMessenger = messenger;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMsgType);
        dest.writeLong(mMsgID);
        dest.writeString(mActionID);
        dest.writeString(mEventID);
        dest.writeBundle(mBundle);
        Messenger.writeMessengerOrNullToParcel(mMessenger, dest);
    }

    public static final Parcelable.Creator<CVMessage> CREATOR = new Parcelable.Creator<CVMessage>() {
        @Override
        public CVMessage createFromParcel(Parcel source) {
            CVMessage cvm = new CVMessage();
            cvm.mMsgType = source.readInt();
            cvm.mMsgID = source.readLong();
            cvm.mActionID = source.readString();
            cvm.mEventID = source.readString();
            cvm.mBundle = source.readBundle(CVMessage.class.getClassLoader());
            cvm.mMessenger = Messenger.readMessengerOrNullFromParcel(source);
            return cvm;
        }

        @Override
        public CVMessage[] newArray(int size) {
            return new CVMessage[size];
        }
    };
}
