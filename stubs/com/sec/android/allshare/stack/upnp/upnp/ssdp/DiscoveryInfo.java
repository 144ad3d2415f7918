/*
 * Stand-in for the UPnP stack library's discovery settings (outside code that this project calls);
 * written from the project's call sites. One entry names the network interface ("*" = every
 * interface that is up), the SSDP addresses ("host" or "host:port", port 1900 by default) and the
 * search targets.
 */
package com.sec.android.allshare.stack.upnp.upnp.ssdp;

import java.util.ArrayList;

public class DiscoveryInfo {
    private String mNicName = "*";
    private String mNicType = "";
    private boolean mSupportLinkLocal = false;
    private boolean mSupportLoopback = false;
    private ArrayList<String> mMulticastAddresses = new ArrayList<String>();
    private ArrayList<String> mSearchTargets = new ArrayList<String>();

    private DiscoveryInfo() {
    }

    public String getNetworkInterfaceName() {
        return mNicName;
    }

    public String getNetworkInterfaceType() {
        return mNicType;
    }

    public boolean isSupportLinkLocal() {
        return mSupportLinkLocal;
    }

    public boolean isSupportLoopback() {
        return mSupportLoopback;
    }

    public String[] getMulticastAddresses() {
        return mMulticastAddresses.toArray(new String[0]);
    }

    public String[] getSearchTargets() {
        return mSearchTargets.toArray(new String[0]);
    }

    public static class Builder {
        private DiscoveryInfo mInfo = new DiscoveryInfo();

        public Builder setNI(String nicName) {
            mInfo.mNicName = nicName;
            return this;
        }

        public Builder setNIType(String nicType) {
            mInfo.mNicType = nicType;
            return this;
        }

        public Builder setSupportLinkLocal(boolean support) {
            mInfo.mSupportLinkLocal = support;
            return this;
        }

        public Builder setSupportLoopback(boolean support) {
            mInfo.mSupportLoopback = support;
            return this;
        }

        public Builder addMulticastAddress(String address) {
            mInfo.mMulticastAddresses.add(address);
            return this;
        }

        public Builder addSearchTarget(String st) {
            mInfo.mSearchTargets.add(st);
            return this;
        }

        public DiscoveryInfo build() {
            return mInfo;
        }
    }
}
