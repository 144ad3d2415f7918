/*
 * Stand-in for the UPnP stack library's discovery callback (outside code that this project calls);
 * written from the project's call sites.
 */
package com.sec.android.allshare.stack.upnp.upnp.device;

import com.sec.android.allshare.stack.upnp.upnp.Device;

public interface IDeviceChangeListener {
    void deviceAdded(Device device);

    void deviceRemoved(Device device);
}
