/*
 * Stand-in for the UPnP stack library's service (outside code that this project calls); written
 * from the project's call sites. URLs are absolute (resolved against URLBase or LOCATION); the
 * actions come from the service's SCPD. The SID is the one of the current GENA subscription.
 */
package com.sec.android.allshare.stack.upnp.upnp;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;

public class Service {
    final Device mDevice;
    final String mServiceType;
    final String mControlURL;
    final String mEventSubURL;
    final ArrayList<Action> mActions = new ArrayList<Action>();

    /* Subscription state, kept by ControlPoint. */
    volatile String mSID = null;
    String mCallbackKey = null;
    ScheduledFuture<?> mRenewTask = null;

    Service(Device device, String serviceType, String controlURL, String eventSubURL) {
        mDevice = device;
        mServiceType = serviceType;
        mControlURL = controlURL;
        mEventSubURL = eventSubURL;
    }

    public String getServiceType() {
        return mServiceType;
    }

    public String getSID() {
        return mSID;
    }

    public Device getDevice() {
        return mDevice;
    }

    /** The action with that name, or null. */
    public Action getAction(String name) {
        for (Action a : mActions) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }
}
