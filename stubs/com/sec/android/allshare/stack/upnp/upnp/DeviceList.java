/*
 * Stand-in for the UPnP stack library's device list (outside code that this project calls);
 * written from the project's call sites.
 */
package com.sec.android.allshare.stack.upnp.upnp;

import java.util.Vector;

public class DeviceList extends Vector<Device> {
    private static final long serialVersionUID = 1L;
}
