/*
 * Answers synchronous device-finder requests. responseSync reads the action ID, a name and a
 * device-type string from the request bundle, picks one of six actions, and replies with a new
 * bundle that echoes the name and adds the result. Each lookup goes through getDeviceMap, which
 * uses the type string to pick one of the DeviceManager's per-type device collections. The lookup
 * then either searches that collection for one device (by ID substring or by exact IP) or filters
 * it into a list by domain and bound interface. Matched devices are converted with
 * BundleCreator.createDeviceBundle, and the refresh action only forwards to DeviceManager.refresh.
 */
package com.sec.android.allshare.framework.handler.devicefinder;

import android.os.Bundle;

import com.sec.android.allshare.Device;
import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.DeviceManager;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.BundleCreator;
import com.sec.android.allshare.framework.handler.SyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds no fields, and init and fini do nothing, so each reply depends only on the DeviceManager's
 * collections at the moment of the request.
 */
public class DeviceFinderDeviceSyncActionHandler extends SyncActionHandler {

    public DeviceFinderDeviceSyncActionHandler(ServiceManager manager) {
        super(manager);
    }

    @Override
    protected void defineHandler() {
        // Each ID registered here needs a branch in responseSync; otherwise it falls to the final
        // else and the reply carries only the echoed name.
        setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_REFRESH");
        setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICE_BY_ID_SYNC");
        setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_BY_DOMAIN_SYNC");
        setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_BY_TYPE_IFACE_SYNC");
        setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_SYNC");
        setActionID("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICE_BY_SOURCE_SYNC");
    }

    @Override
    protected void initHandler() {

    }

    @Override
    protected void finiHandler() {

    }

    @Override
    protected CVMessage responseSync(CVMessage cvm) {
        CVMessage ret = null;

        /* Get common arguments */
        String action = cvm.getActionID();
        Bundle reqb = cvm.getBundle();

        // The device type must not be null for any lookup branch, because getDeviceMap calls
        // equals on it; the refresh branch never reads it.
        String name = reqb.getString("BUNDLE_STRING_NAME");
        String deviceType = reqb.getString("BUNDLE_ENUM_DEVICE_TYPE");

        /* Make a return message */
        Bundle b = new Bundle();
        // The reply bundle is new rather than the request's, and it always carries the echoed
        // name, even for actions handled by the final else.
        b.putString("BUNDLE_STRING_NAME", name);

        if ("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_REFRESH".endsWith(cvm.getActionID())) {
            // The result is set to true before refresh runs and does not depend on its outcome.
            b.putBoolean("BUNDLE_BOOLEAN_RESULT", true);
            refresh();
            ret = response(action, b);
        } else if ("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICE_BY_ID_SYNC".endsWith(cvm.getActionID())) {
            String id = reqb.getString("BUNDLE_STRING_ID");
            // An unknown type, an empty collection or an unmatched ID each put an empty bundle,
            // not null, under BUNDLE_PARCELABLE_DEVICE.
            Bundle device = getDeviceByID(id, deviceType);
            b.putParcelable("BUNDLE_PARCELABLE_DEVICE", device);
            ret = response(action, b);
        } else if ("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICE_BY_SOURCE_SYNC".endsWith(cvm.getActionID())) {
            String ipAddress = reqb.getString("BUNDLE_STRING_DEVICE_IP_ADDRESS");
            Bundle device = getDeviceByIPAddress(ipAddress, deviceType);
            b.putParcelable("BUNDLE_PARCELABLE_DEVICE", device);
            ret = response(action, b);
        } else if ("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_BY_DOMAIN_SYNC".endsWith(cvm.getActionID())) {
            String domain = reqb.getString("BUNDLE_ENUM_DEVICE_DOMAIN");
            // A null interface turns interface filtering off, so only the domain string narrows
            // the list, as decoded in getDeviceList.
            ArrayList<Bundle> deviceList = getDeviceList(domain, deviceType, null);
            b.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE", deviceList);
            ret = response(action, b);
        } else if ("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_BY_TYPE_IFACE_SYNC".endsWith(cvm.getActionID())) {
            String boundInterface = reqb.getString("BUNDLE_STRING_BOUND_INTERFACE");
            // "0" cannot be a DeviceDomain name, because Java identifiers cannot start with a
            // digit, so it leaves the domain filter off and only the bound interface narrows the
            // list.
            ArrayList<Bundle> deviceList = getDeviceList(
                    "0", deviceType, boundInterface);
            b.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE", deviceList);
            ret = response(action, b);
        } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_DEVICE_FINDER_GET_DEVICES_SYNC")) {
            // Both filters are off, so every device of the requested type is returned.
            ArrayList<Bundle> deviceList = getDeviceList(
                    "0", deviceType, null);
            b.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE", deviceList);
            ret = response(action, b);
        } else {
            ret = response(action, b);
        }

        return ret;
    }

    /**
     * Returns the first device whose ID contains id as a substring, in the map's key iteration
     * order; for example, id "12" matches a device ID "uuid:1234". A missing map, an empty map or
     * no match each give an empty bundle.
     */
    private Bundle getDeviceByID(String id, String deviceType) {
        Bundle bundle;
        Map<String, DeviceItem> deviceMap = getDeviceMap(deviceType);

        if (deviceMap == null) {
            bundle = new Bundle(); //return empty bundle
        } else {
            Set<String> keySet = deviceMap.keySet();
            if (keySet == null || keySet.isEmpty() == true) {
                return new Bundle();
            } else {
                Iterator<String> i = keySet.iterator();
                while (i.hasNext()) {
                    String key = i.next();
                    DeviceItem deviceItem = deviceMap.get(key);
                    if (deviceItem.getID().contains(id)) {
                        return BundleCreator.createDeviceBundle(deviceItem, deviceType);
                    }
                }
                return new Bundle();
            }
        }

        return bundle;
    }

    /**
     * Same search as getDeviceByID, except that the device IP must equal ipAddress exactly instead
     * of containing it.
     */
    private Bundle getDeviceByIPAddress(String ipAddress, String deviceType) {
        Bundle bundle;
        Map<String, DeviceItem> deviceMap = getDeviceMap(deviceType);

        if (deviceMap == null) {
            bundle = new Bundle(); //return empty bundle
        } else {
            Set<String> keySet = deviceMap.keySet();
            if (keySet == null || keySet.isEmpty() == true) {
                return new Bundle();
            } else {
                Iterator<String> i = keySet.iterator();
                while (i.hasNext()) {
                    String key = i.next();
                    DeviceItem deviceItem = deviceMap.get(key);
                    if (deviceItem.getDeviceIP().equals(ipAddress)) {
                        return BundleCreator.createDeviceBundle(deviceItem, deviceType);
                    }
                }
                return new Bundle();
            }
        }

        return bundle;
    }

    /**
     * Returns null when the type has no collection or the collection is empty; otherwise it
     * returns a list, which is empty when the filters reject every device.
     */
    private ArrayList<Bundle> getDeviceList(String domain, String deviceType, String deviceIface) {
        ArrayList<Bundle> deviceList;

        Map<String, DeviceItem> deviceMap = getDeviceMap(deviceType);

        if (deviceMap == null) {
            deviceList = null; // return null
        } else {
            if (deviceIface == null) {
                deviceIface = "";
            }

            // Filter device or omit; 0 means any domain
            int deviceDomain = 0;

            // Domain names map to codes: LOCAL_NETWORK is 1111, MY_DEVICE is 2222 and
            // REMOTE_NETWORK is 3333. Any other string, such as the "0" sent by the other list
            // actions, stays 0, and domain must not be null.
            if (domain.equals(Device.DeviceDomain.LOCAL_NETWORK.name()))
                deviceDomain = 1111;
            else if (domain.equals(Device.DeviceDomain.MY_DEVICE.name()))
                deviceDomain = 2222;
            else if (domain.equals(Device.DeviceDomain.REMOTE_NETWORK.name()))
                deviceDomain = 3333;

            deviceList = new ArrayList<Bundle>();

            Set<String> keySet = deviceMap.keySet();
            if (keySet == null || keySet.isEmpty() == true) {
                deviceList = null; // return null
            } else {
                Iterator<String> i = keySet.iterator();
                while (i.hasNext()) {
                    String key = i.next();
                    DeviceItem deviceItem = deviceMap.get(key);

                    // Code 1111 keeps devices that are not local, 2222 keeps local ones and 0
                    // keeps every device; 3333 passes none of these tests, so REMOTE_NETWORK
                    // yields an empty list.
                    if ((deviceDomain == 1111 && deviceItem.isLocalDevice() == false) ||
                        (deviceDomain == 2222 && deviceItem.isLocalDevice() == true) ||
                        (deviceDomain == 0)) {
                            // An empty interface name accepts any device; otherwise the bound
                            // interface name must match exactly. For example, MY_DEVICE with
                            // interface wlan0 keeps only local devices bound to wlan0.
                            if ((deviceIface.length() <= 0) || (deviceIface.equals(deviceItem.getBoundInterfaceName()))) {
                                Bundle device = BundleCreator.createDeviceBundle(deviceItem, deviceType);
                                deviceList.add(device);
                            }
                    }
                }
            }
        }
        return deviceList;
    }

    /**
     * The first five names come from Device.DeviceType, while "DEVICE_KIES" is compared as a
     * literal. Any other name returns null, which callers turn into an empty bundle or a null
     * list.
     */
    private Map<String, DeviceItem> getDeviceMap(String deviceType) {
        Map<String, DeviceItem> deviceMap = null;
        DeviceManager deviceManager = ServiceManager.getDeviceManager();
        if (deviceType.equals(Device.DeviceType.DEVICE_AVPLAYER.name())) {
            deviceMap = deviceManager.getAVPlayerList();
        } else if (deviceType.equals(Device.DeviceType.DEVICE_IMAGEVIEWER.name())) {
            deviceMap = deviceManager.getImageViewerList();
        } else if (deviceType.equals(Device.DeviceType.DEVICE_PROVIDER.name())) {
            deviceMap = deviceManager.getProviderList();
        } else if (deviceType.equals(Device.DeviceType.DEVICE_TV_CONTROLLER.name())) {
            deviceMap = deviceManager.getTVControllerList();
        } else if (deviceType.equals(Device.DeviceType.DEVICE_FILERECEIVER.name())) {
            deviceMap = deviceManager.getFileReceiverList();
        } else if (deviceType.equals("DEVICE_KIES")) {
            deviceMap = deviceManager.getKiesDeviceList();
        }
        return deviceMap;
    }

    /**
     * The reply only reports true and says nothing about what this refresh achieved.
     */
    private void refresh() {
        DeviceManager deviceManager = ServiceManager.getDeviceManager();
        deviceManager.refresh();
    }

}
