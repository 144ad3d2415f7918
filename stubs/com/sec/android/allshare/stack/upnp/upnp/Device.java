/*
 * Stand-in for the UPnP stack library's device (outside code that this project calls); written from
 * the project's call sites. Filled by ControlPoint from the description at LOCATION; the ID is the
 * UDN. The Samsung extensions are read from the plain elements <productCapability>,
 * <productType> and <secDeviceID> inside <device> (names shared with the stand-in devices).
 */
package com.sec.android.allshare.stack.upnp.upnp;

import java.util.ArrayList;

public class Device {
    String mFriendlyName = "";
    String mUDN = "";
    String mRootUDN = "";
    String mModelName = "";
    String mManufacture = "";
    String mModelNumber = "";
    String mModelDescription = "";
    String mDeviceType = "";
    String mSECProductCapability = "";
    String mSECDeviceID = null;
    String mASFProductType = null;
    String mLocation = null;
    String mBoundInterfaceName = "";
    final IconList mIconList = new IconList();
    final ArrayList<Service> mServices = new ArrayList<Service>();

    /* Time (ms) after which the device counts as gone unless it is announced again. */
    volatile long mExpireTime = Long.MAX_VALUE;
    /* Time (ms) of the last search answer or announcement. */
    volatile long mSeenTime = 0;

    public Device() {
    }

    public String getFriendlyName() {
        return mFriendlyName;
    }

    public String getID() {
        return mUDN;
    }

    public String getUDN() {
        return mUDN;
    }

    public String getModelName() {
        return mModelName;
    }

    public String getManufacture() {
        return mManufacture;
    }

    public String getModelNumber() {
        return mModelNumber;
    }

    public String getModelDescription() {
        return mModelDescription;
    }

    /** The name of the network interface (as configured) the device was found on. */
    public String getBoundInterfaceName() {
        return mBoundInterfaceName;
    }

    /** The description URL (SSDP LOCATION). */
    public String getLocation() {
        return mLocation;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    /** Text of <productCapability>; "" when absent. */
    public String getSECProductCapability() {
        return mSECProductCapability;
    }

    /** Text of <secDeviceID>; null when absent. */
    public String getSECDeviceID() {
        return mSECDeviceID;
    }

    /** Text of <productType>; null when absent. */
    public String getASFProductType() {
        return mASFProductType;
    }

    public IconList getIconList() {
        return mIconList;
    }

    /** The action with that name in any of the device's services, or null. */
    public Action getAction(String name) {
        for (Service s : mServices) {
            Action a = s.getAction(name);
            if (a != null) {
                return a;
            }
        }
        return null;
    }

    /** The service of exactly that type, or null. */
    public Service getService(String serviceType) {
        for (Service s : mServices) {
            if (s.getServiceType().equals(serviceType)) {
                return s;
            }
        }
        return null;
    }

    /* The first commit marks a device busy during a file transfer; nothing in this stand-in reads it. */
    public void setBusy(boolean busy) {
    }
}
