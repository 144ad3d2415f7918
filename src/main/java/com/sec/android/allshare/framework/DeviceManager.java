/*
 * Tracks UPnP devices found by a control point, keeping each accepted one as a DeviceItem in a
 * concurrent map keyed by device ID, and broadcasts discovery events to subscribers through the
 * ServiceManager. The nested ControlPointAPI extends the UPnP ControlPoint and calls the anonymous
 * IDeviceChangeListener. Each added node is classified on a shared executor by its device type,
 * using UPnP actions such as Search, CreateObject and GetProtocolInfo to set sub types. System
 * events for Wi-Fi, P2P, airplane mode and the screen remove devices, open or close SSDP sockets,
 * or trigger a rate-limited refresh. The constructor wires everything through init; discovery
 * starts only after startControlPoint, and fini tears down the observer, the control point, the
 * map and the static media server.
 */
package com.sec.android.allshare.framework;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.sec.android.allshare.Device.DeviceType;
import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.framework.handler.BundleCreator;
import com.sec.android.allshare.stack.dlna.content.ProtocolInfo;
import com.sec.android.allshare.stack.dlna.upnp.control.DMCAPIException;
import com.sec.android.allshare.stack.dlna.upnp.media.server.PlayListWebServer;
import com.sec.android.allshare.stack.dlna.upnp.media.server.SimpleMediaServer;
import com.sec.android.allshare.stack.upnp.upnp.Action;
import com.sec.android.allshare.stack.upnp.upnp.Argument;
import com.sec.android.allshare.stack.upnp.upnp.ControlPoint;
import com.sec.android.allshare.stack.upnp.upnp.Device;
import com.sec.android.allshare.stack.upnp.upnp.DeviceList;
import com.sec.android.allshare.stack.upnp.upnp.device.IDeviceChangeListener;
import com.sec.android.allshare.stack.upnp.upnp.event.IEventListener;
import com.sec.android.allshare.stack.util.DLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns two maps keyed by device ID, mDeviceMap and deviceLocker, which are changed together under
 * mDeviceMapLock. It also owns the ControlPointAPI that feeds them.
 */
public class DeviceManager {
    /**
     * Log tag taken from the runtime class, so a subclass logs under its own simple name.
     */
    private String mTag = getClass().getSimpleName();
    /**
     * Observed from init with descendants included; any change re-reads the friendly name and
     * pushes it to the control point.
     */
    private static final Uri CONTENT_URI = Uri.parse("content://com.sec.android.nearby.mediaserver.config/config");
    public static final String SEEK_UNIT_REL_TIME = "REL_TIME";
    public static final String SEEK_UNIT_TRACK_NR = "TRACK_NR";

    /**
     * Every lookup and mutation goes through the helpers that synchronize on mDeviceMapLock,
     * except getDeviceList. getDeviceList iterates without the lock and relies on
     * ConcurrentHashMap's weakly consistent iteration.
     */
    private ConcurrentHashMap<String, DeviceItem> mDeviceMap = null;
    private ServiceManager mServiceManager = null;
    private ControlPointAPI mControlPoint = null;
    private ModelConfig mModelConfig = null;
    /**
     * Static, so one server is shared by all DeviceManager instances. It is created lazily by
     * createSimpleServer and cleared by fini on a background thread.
     */
    private static SimpleMediaServer mSimpleMediaServer = null;
    /**
     * Set by refresh and cleared 2000 ms later by mRunnableRefreshTimmer; while it is true,
     * further refresh calls do nothing.
     */
    private boolean mIsRefreshed = false; // check refresh : after 2 second, release mutex
    private Handler mHandlerRefreshTimmer = null;
    /**
     * Holds one ReentrantLock per mapped device ID, put by addDevice and dropped by removeDevice.
     * It is handed out live through getDeviceLockerMap.
     */
    private ConcurrentHashMap<String, ReentrantLock> deviceLocker = null;
    /**
     * Plain monitor guarding mDeviceMap and deviceLocker as a pair, so a device entry and its lock
     * appear and disappear together.
     */
    private Object mDeviceMapLock = new Object();

    /**
     * Called by ControlPointAPI. Additions are moved onto AsyncActionHandler.excutor because
     * classification can post UPnP control actions and wait on the network.
     */
    private IDeviceChangeListener mDeviceChangeListener = new IDeviceChangeListener() {
        @Override
        public void deviceAdded(final Device deviceNode) {
            AsyncActionHandler.excutor.execute(new Runnable() {

                @Override
                public void run() {
                    final String name = deviceNode.getFriendlyName();
                    // Names the worker thread after the device so that log lines from this
                    // classification can be attributed to it.
                    Thread.currentThread().setName("ADD Device:" + name);

                    DLog.v_service(mTag, "ADD:" + name);
                    String id = deviceNode.getID();
                    // Skips IDs already mapped so a re-announced device is not classified again.
                    // This check and addDevice take the lock separately, so two concurrent adds of
                    // one ID can both pass here; addDevice's return value then lets only one of
                    // them notify.
                    if (!existDevice(id)) {
                        // Add allshare device only
                        DeviceItem device = createDeviceItemFromDeviceNode(deviceNode);
                        if (null != mControlPoint) {
                            Device upnpDevice = mControlPoint.getDevice(id);
                            if (null != upnpDevice) {
                                // id가 같은 디바이스가 있을 때
                                if(addDevice(id, device)) {
                                    notifyDeviceDiscoveryEvent(device, "ADDED");
                                    // Services are subscribed only after the ADDED event. Without
                                    // a media manager the device stays mapped and only a warning
                                    // is logged.
                                    if (ServiceManager.getMediaManager() != null) {
                                        ServiceManager.getMediaManager().subscribeServicebyID(id);
                                        DLog.v_service(mTag, "DEVICE ADDED: " + name);
                                    } else {
                                        DLog.w_service(mTag, "subscribeServicebyID failed");
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void deviceRemoved(Device deviceNode) {
            String name = deviceNode.getFriendlyName();

            String id = deviceNode.getID();
            DeviceItem device = getDevice(id);

            if (device != null) {
                if (removeDevice(id)) {
                    notifyDeviceDiscoveryEvent(device, "REMOVED");
                    if (ServiceManager.getMediaManager() != null)
                        ServiceManager.getMediaManager().unSubscribeServicebyID(id);
                    DLog.v_service(mTag, "DEVICE REMOVED: " + name);
                }
            }
        }
    };

    /**
     * Set by the airplane-mode events. While it is true, Wi-Fi and P2P disable events skip
     * per-interface removal, because entering airplane mode already removed every device.
     */
    private boolean mAirplaneModeOn = false;
    /**
     * Dispatches on the exact event type string; types not listed fall through and are ignored.
     */
    private ISystemEventListener mSystemEventListener = new ISystemEventListener() {

        @Override
        public void eventNotifyReceived(String type, Bundle b) {
            if (type.equals("com.sec.android.allshare.event.EVENT_WIFI_DISABLED")) {
                // remove all devices of DisconnectedInterface
                if (!getAirplaneModeOn()) {
                    String disconntedInterface = b.getString("BUNDLE_STRING_BOUND_INTERFACE");
                    // removeNicDevice returns false when the bundle has no interface name or no
                    // device is bound to that interface. The code then falls back to a full
                    // refresh to resynchronize.
                    if (!mControlPoint.removeNicDevice(disconntedInterface))
                    {
                        DeviceManager.this.refresh();
                    }
                }
            } else if (type.equals("com.sec.android.allshare.event.EVENT_WIFI_P2P_DISABLED")) {
                if (!getAirplaneModeOn()) {
                    String disconntedInterface = b.getString("BUNDLE_STRING_BOUND_INTERFACE");
                    if (!mControlPoint.removeNicDevice(disconntedInterface))
                    {
                        DeviceManager.this.refresh();
                    }
                }
            } else if (type.equals("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_ON")) {
                // Every device is removed through the control point rather than from mDeviceMap
                // directly, so mDeviceMap is updated only through the listener callbacks.
                setAirplaneModeOn(true);
                DeviceList deviceList = mControlPoint.getDeviceList();
                Iterator<Device> itr = deviceList.iterator();
                Device dev;
                while(itr.hasNext()) {
                    dev = itr.next();
                    String deviceID = dev.getID();
                    mControlPoint.removeDevice(deviceID);
                }
            } else if (type.equals("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_OFF")) {
                setAirplaneModeOn(false);
            } else if (type.equals("com.sec.android.allshare.event.EVENT_WIFI_ENABLED")
                    || type.equals("com.sec.android.allshare.event.EVENT_AP_CHANGED")) {
                // Makes sure the shared media server exists, reopens the SSDP notify listen socket
                // for the new network, then asks for a refresh, which may be dropped if one ran
                // within the last 2000 ms.
                createSimpleServer();
                mControlPoint.refreshSsdpNotifyListenSocket();
                DeviceManager.this.refresh();
            } else if (type.equals("com.sec.android.allshare.event.EVENT_WIFI_P2P_ENABLED")) {
                createSimpleServer();
                mControlPoint.refreshSsdpNotifyListenSocket();
                DeviceManager.this.refresh();
            } else if (type.equals("com.sec.android.allshare.event.EVENT_SCREEN_OFF")) {
                // Socket closing is posted to mSocketHandler, so it runs on the looper thread that
                // constructed this manager, not on the thread delivering the event.
                if (mSocketHandler != null)
                    mSocketHandler.post(mCloseSocketRunnable);
            } else if (type.equals("com.sec.android.allshare.event.EVENT_SCREEN_ON")) {
                DLog.d_service(mTag, "open SSDP Listen Sockets");
                if (mSocketHandler != null)
                    mSocketHandler.post(mOpenSocketRunnable);
                DeviceManager.this.refresh();
            }
        }
    };

    /**
     * The no-argument Handler binds to the constructing thread's Looper. DeviceManager must
     * therefore be built on a thread that has one, which also holds for the ContentObserver
     * handler and mHandlerRefreshTimmer.
     */
    private Handler mSocketHandler = new Handler();
    private Runnable mCloseSocketRunnable = new Runnable() {
        @Override
        public void run() {
            if (mControlPoint != null)
                mControlPoint.closeSSDPListenSockets();
        }
    };

    private Runnable mOpenSocketRunnable = new Runnable() {
        @Override
        public void run() {
            if (mControlPoint != null)
                mControlPoint.openSSDPListenSockets();
        }
    };

    /**
     * Called right after the control point starts. If the screen is already off, no SCREEN_OFF
     * event will arrive, so the sockets opened by startDMC are closed here instead.
     */
    private void checkScreenOn() {
        SystemEventMonitor systemEventMonitor = ServiceManager.getSystemEventMonitor();
        if (systemEventMonitor != null && !systemEventMonitor.isScreenOn()) {
            if (mSocketHandler != null) {
                DLog.d_service(mTag, "checkScreenOn: SCREEN OFF");
                mSocketHandler.post(mCloseSocketRunnable);
            }
        }
    }

    /**
     * onChange is delivered on the constructing thread's looper and pushes the current configured
     * name to the control point.
     */
    private ContentObserver mContentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            updateFriendlyName();
        }
    };

    /**
     * Returns the live map rather than a copy; its entries come and go as addDevice and
     * removeDevice run.
     */
    public ConcurrentHashMap<String, ReentrantLock> getDeviceLockerMap() {
        return deviceLocker;
    }

    /**
     * All wiring happens in init; no discovery happens until startControlPoint is called.
     */
    public DeviceManager(ServiceManager sm) {
        mServiceManager = sm;
        init();
    }

    /**
     * Returns true only when a control point exists and the device exposes CreateObject. A device
     * the control point no longer holds makes isUploadable throw, and the method then returns
     * false.
     */
    private boolean isUploadableDevice(DeviceItem deviceItem) {
        boolean isUploadable = false;
        try {
            Device upnpDevice = null;

            if (mControlPoint != null) {
                upnpDevice = getDevice(deviceItem);

                isUploadable = mControlPoint.isUploadable(upnpDevice);
            }
        } catch (DMCAPIException e) {
            isUploadable = false;
            DLog.w_service(mTag, "isUploadableDevice DMCAPIException", e);
        }
        return isUploadable;
    }

    /**
     * Returns true only when the device exposes a Search action. A null device from the control
     * point throws, and the exception leaves the result false.
     */
    public boolean isSearchableDevice(DeviceItem deviceItem) {
        boolean isSearchable = false;
        try {
            if (mControlPoint != null) {
                final Device upnpDevice = getDevice(deviceItem);
                isSearchable = mControlPoint.isSearchable(upnpDevice);
            }
        } catch (DMCAPIException e) {
            DLog.w_service(mTag, "isSearchableDevice " + " DMCAPIException", e);
        }
        return isSearchable;
    }

    /**
     * Returns true only when the player exposes X_SetSlideShowEffectHint; any DMCAPIException is
     * logged and gives false.
     */
    private boolean isSupportSetAutoFlipModeDevice(DeviceItem deviceItem) {
        boolean isSupportAutoFlipMode = false;
        try {
            if (mControlPoint != null) {
                Device upnpDevice = getDevice(deviceItem);

                isSupportAutoFlipMode = mControlPoint.isSupportSetAutoFlipMode(upnpDevice);
            }
        } catch (DMCAPIException e) {
            isSupportAutoFlipMode = false;
            DLog.w_service(mTag, "isSupportSetAutoFlipModeDevice DMCAPIException", e);
        }
        return isSupportAutoFlipMode;
    }

    /**
     * For the two listed friendly name or company values, the protocol string is fetched only to
     * fill the control point's per-ID cache; the result is not used here.
     */
    private void fillServerDeviceInfo(DeviceItem device) {
        if ((device.getFriendlyName().equals("MS-AVCP-CM:1-1.1") || device
                .getCompany().equals("UPnP Forum") == true)) {
            this.getProtocolInfoStrFromDevice(device);
        }
        // Every server gets sub type 8704; uploadable servers are also given 8448, the value
        // getReceiverList queries.
        device.setDeviceSubType(DeviceItem.DEVICE_DMS_PROVIDER);

        if (isUploadableDevice(device)) {
            device.setDeviceSubType(DeviceItem.DEVICE_DMS_RECEIVER);
        }

        if (isSearchableDevice(device)) {
            device.setSearchable(true);

            try {
                // Stays empty when there is no control point. If GetSearchCapabilities throws,
                // setSearchCap is never called and the item keeps whatever it had.
                String searchCap = "";
                if(mControlPoint != null) {
                    searchCap = mControlPoint.getSearchCapabilities(getDevice(device));
                }
                device.setSearchCap(searchCap);
            } catch (DMCAPIException e) {
                DLog.v_service(mTag,
                        "fillServerDeviceInfo DMCAPIException Fail to get Search Capabilities.");
            }
        }
        DLog.d_service(mTag, "Add AllShare server device:" + device.getFriendlyName());
    }

    private void fillFileReceiverDevice(DeviceItem device) {
        DLog.d_service(mTag, "Add AllShare FileReceiver device:" + device.getFriendlyName());
    }

    /**
     * Only nodes that report a TV controller are kept and given sub type 12288. Otherwise the node
     * is removed from the control point, but the item is still returned to deviceAdded.
     */
    private void fillSmartControllerDevice(DeviceItem device) {
        if (device.hasTVController()) {
            device.setDeviceSubType(DeviceItem.DEVICE_TVCONTROLLER);
            DLog.d_service(mTag, "Add AllShare Browser device:" + device.getFriendlyName());
        } else {
            removeDeviceNode(device);
        }
    }

    /**
     * The listed model name or company gets all three media sub types without querying the device.
     * Other players are classified by substring tests on the joined sink and source protocol
     * string; for example, a string containing "audio/mpeg" matches "audio" and gets 4624. A null
     * protocol string, from a missing control point or a failed action, gives no sub types and
     * skips the slideshow check.
     */
    private void fillPlayerDeviceInfo(DeviceItem device) {
        if ((device.getModelName().equals("ACME SPECIAL") || device.getCompany().equals(
                "DLNA") == true)) {

            device.setDeviceSubType(DeviceItem.DEVICE_DMR_AV_SUPPORT_AUDIO);
            device.setDeviceSubType(DeviceItem.DEVICE_DMR_AV_SUPPORT_VIDEO);
            device.setDeviceSubType(DeviceItem.DEVICE_DMR_IMAGE);
        } else {
            String protocolinfo = getProtocolInfoStrFromDevice(device);

            if (protocolinfo != null) {
                 if (protocolinfo.contains("audio") || protocolinfo.contains("MP3")) {
                     device.setDeviceSubType(DeviceItem.DEVICE_DMR_AV_SUPPORT_AUDIO);
                 }

                 if (protocolinfo.contains("video") || protocolinfo.contains("AVC_MP4_BL_CIF15_AAC_520")) {
                     device.setDeviceSubType(DeviceItem.DEVICE_DMR_AV_SUPPORT_VIDEO);
                 }

                 if (protocolinfo.contains("image") || protocolinfo.contains("JPEG_SM")) {
                     device.setDeviceSubType(DeviceItem.DEVICE_DMR_IMAGE);
                 }

                 // The playlist sub types are considered only when the protocol string contains
                 // "SEC."; PlayListWebServer decides each one.
                 if(protocolinfo.contains("SEC.")){
                     if (PlayListWebServer.isSupportImagePlaylistPlayerProtocol(protocolinfo)) {
                         device.setDeviceSubType(DeviceItem.DEVICE_DMR_IMAGE_PLAYLISTPLAYER);
                     }
                     if (PlayListWebServer.isSupportAudioPlaylistPlayerProtocol(protocolinfo)) {
                         device.setDeviceSubType(DeviceItem.DEVICE_DMR_AV_AUDIO_PLAYLISTPLAYER);
                     }
                     if (PlayListWebServer.isSupportVideoPlaylistPlayerProtocol(protocolinfo)) {
                         device.setDeviceSubType(DeviceItem.DEVICE_DMR_AV_VIDEO_PLAYLISTPLAYER);
                     }
                 }

                // Reached only with a non-null protocol string, so players whose protocol query
                // failed never get the auto slideshow flag.
                if (isSupportSetAutoFlipModeDevice(device)) {
                    device.setIsAutoSlideshowModeSupport(true);
                }

                DLog.d_service(mTag, "Add AllShare player device:" + device.getFriendlyName());
            }
        }
    }

    /**
     * Nothing is set here, and notifyDeviceDiscoveryEvent has no case for type 20480, so these
     * devices are stored but no discovery event is sent.
     */
    private void fillRemoteControlReceiverDevice(DeviceItem device) {
        DLog.d_service(mTag, "Add AllShare RCR device:" + device.getFriendlyName() + " Not notify");
    }

    private void fillKiesSyncServerDevice(DeviceItem device) {
        DLog.d_service(mTag, "Add AllShare Kies Sync Server device: " + device.getFriendlyName());
    }

    /**
     * Unrecognized types get sub type 0. They produce no discovery event because the switch in
     * notifyDeviceDiscoveryEvent has no case for them.
     */
    private void fillKnownDevice(DeviceItem device) {
        device.setDeviceSubType(DeviceItem.DEVICE_ETC);
    }

    /**
     * Returns false, never throws, when the map is absent.
     */
    private boolean existDevice(String id) {
        synchronized(mDeviceMapLock) {
            if (mDeviceMap == null)
                return false;

            return mDeviceMap.keySet().contains(id);
        }
    }

    private DeviceItem getDevice(String id) {
        synchronized(mDeviceMapLock) {
            if (mDeviceMap == null)
                return null;

            return mDeviceMap.get(id);
        }
    }

    /**
     * put always overwrites, and each call installs a fresh ReentrantLock. The return value alone
     * reports whether the ID was new.
     */
    private boolean addDevice(String id, DeviceItem device) {
        synchronized(mDeviceMapLock) {
            if (mDeviceMap == null)
                return false;
            if (device == null || device.getDeviceType() == DeviceItem.DEVICE_ETC)
                return false;

            DeviceItem prevDevice = mDeviceMap.put(id, device);
            deviceLocker.put(id, new ReentrantLock());
            if (prevDevice == null) // add success
                return true;
            else
                return false;
        }
    }

    /**
     * The lock entry is dropped only when a device was actually mapped. Any exception is swallowed
     * and reported as false.
     */
    private boolean removeDevice(String id) {
        synchronized(mDeviceMapLock) {
            if (mDeviceMap == null)
                return false;
            try {
                DeviceItem prevDevice = mDeviceMap.remove(id);
                if (prevDevice != null) {
                    deviceLocker.remove(id);
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Clears both maps without sending REMOVED events; it runs from startControlPoint and fini.
     */
    private void clearDeviceMap() {
        synchronized(mDeviceMapLock) {
            if (mDeviceMap != null) {
                mDeviceMap.clear();
                if (deviceLocker != null) {
                    deviceLocker.clear();
                }
            }
        }
    }


    /**
     * After fini has set mServiceManager to null, events are silently dropped here.
     */
    private void notifyEvent2ServiceManager(String requestType, Bundle data) {
        if(mServiceManager != null)
            mServiceManager.notifyEvent2Subscriber(requestType, data);
    }

    /**
     * Returns null when there is no control point or the query fails. Successful strings are
     * cached per device ID inside the control point, so only the first call per device reaches the
     * network.
     */
    private String getProtocolInfoStrFromDevice(DeviceItem deviceItem) {
        String protocolinfo = null;

        try {
            if(mControlPoint != null) {
                final Device upnpDevice = getDevice(deviceItem);
                protocolinfo = mControlPoint.getProtocolInfoStr(upnpDevice);
            }
        } catch (DMCAPIException e) {
            DLog.w_service(mTag, "getProtocolInfoFromDevice DMCAPIException ", e);
        }

        return protocolinfo;
    }

    /**
     * Returns null, not an empty map, when no devices are mapped; callers must handle null.
     * Otherwise it returns a new HashMap snapshot filtered by DeviceItem.isSupportableDevice, for
     * example 4608 for getAVPlayerList.
     */
    private HashMap<String, DeviceItem> getDeviceList(int deviceType) {
        if(mDeviceMap == null || mDeviceMap.isEmpty())
            return null;
        HashMap<String, DeviceItem> dl = new HashMap<String, DeviceItem>();

        Collection<DeviceItem> c = mDeviceMap.values();
        Iterator<DeviceItem> it = c.iterator();
        DeviceItem device;

        while (it.hasNext()) {
            device = it.next();
            if (device.isSupportableDevice(deviceType)) {
                dl.put(device.getID(), device);
            }
        }
        return dl;
    }

    /**
     * Maps the item's main type to public DeviceType values and sends one event per value. Type
     * 4096 can yield two events, AV player and image viewer, when both are supported; types
     * without a case send none.
     */
    private void notifyDeviceDiscoveryEvent(DeviceItem device, String type) {
        if (device == null) {
            return;
        }
        String boundInterface = device.getBoundInterfaceName();
        int deviceType = device.getDeviceType();
        ArrayList<DeviceType> typeArray = new ArrayList<DeviceType>();

        switch(deviceType) {
            case DeviceItem.DEVICE_DMS:
            {
                typeArray.add(com.sec.android.allshare.Device.DeviceType.DEVICE_PROVIDER);
                break;
            }

            case DeviceItem.DEVICE_TVCONTROLLER:
            {
                typeArray.add(DeviceType.DEVICE_TV_CONTROLLER);
                break;
            }

            case DeviceItem.DEVICE_DMR:
            {
                if (device.isSupportableDevice(DeviceItem.DEVICE_DMR_AV))
                    typeArray.add(DeviceType.DEVICE_AVPLAYER);
                if (device.isSupportableDevice(DeviceItem.DEVICE_DMR_IMAGE))
                    typeArray.add(DeviceType.DEVICE_IMAGEVIEWER);
                break;
            }

            case DeviceItem.DEVICE_KIES_DEVICE:
            {
                typeArray.add(DeviceType.DEVICE_KIES);
                break;
            }

            case DeviceItem.DEVICE_FILE_RECEIVER:
            {
                typeArray.add(DeviceType.DEVICE_FILERECEIVER);
                break;
            }

            default:
                break;
        }

        for (DeviceType t : typeArray) {
            Bundle b = new Bundle();
            Bundle dev = BundleCreator.createDeviceBundle(device, t.name());
            b.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.GLOBAL");
            b.putString("BUNDLE_STRING_TYPE", type);
            b.putParcelable("BUNDLE_PARCELABLE_DEVICE", dev);

            // The event is sent even when the network is down. Only the error field changes: FAIL
            // without a monitor, NETWORK_NOT_AVAILABLE when the bound interface is down, SUCCESS
            // otherwise.
            if(ServiceManager.getSystemEventMonitor() == null)
                b.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.name());
            else if (ServiceManager.getSystemEventMonitor().isNetworkAvailable(boundInterface) == false) {
                b.putString("BUNDLE_ENUM_ERROR", ERROR.NETWORK_NOT_AVAILABLE.name());
            } else {
                b.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
            }

            notifyEvent2ServiceManager(getEventString(t), b);
        }
    }

    /**
     * UNKNOWN, and any type not listed, gives an empty event string.
     */
    private String getEventString(DeviceType type) {
        String eventStr = "";

        switch(type) {
            case DEVICE_PROVIDER:
                eventStr = "com.sec.android.allshare.event.EVENT_PROVIDER_DISCOVERY";
                break;
            case DEVICE_AVPLAYER:
                eventStr = "com.sec.android.allshare.event.EVENT_AV_PLAYER_DISCOVERY";
                break;
            case DEVICE_IMAGEVIEWER:
                eventStr = "com.sec.android.allshare.event.EVENT_IMAGE_VIEWER_DISCOVERY";
                break;
            case DEVICE_FILERECEIVER:
                eventStr = "com.sec.android.allshare.event.EVENT_FILERECEIVER_DISCOVERY";
                break;
            case DEVICE_KIES:
                eventStr = "com.sec.android.allshare.event.EVENT_KIES_SYNC_SERVER_DISCOVERY";
                break;
            case DEVICE_TV_CONTROLLER:
                eventStr = "com.sec.android.allshare.event.EVENT_SMARTCONTROL_DISCOVERY";
                break;
            case UNKNOWN:
                break;
        }

        return eventStr;
    }

    /**
     * Returns null for a null node; otherwise the item's device type, read from the node by
     * DeviceItem, picks the fill routine.
     */
    private DeviceItem createDeviceItemFromDeviceNode(Device deviceNode) {
        if (deviceNode == null) {
            return null;
        }

        DeviceItem device = new DeviceItem(deviceNode);
        int type = device.getDeviceType();

        switch (type) {
            case DeviceItem.DEVICE_DMS:
                fillServerDeviceInfo(device);
                break;
            case DeviceItem.DEVICE_DMR:
                fillPlayerDeviceInfo(device);
                break;
            case DeviceItem.DEVICE_KIES_DEVICE:
                fillKiesSyncServerDevice(device);
                break;
            case DeviceItem.DEVICE_TVCONTROLLER:
                fillSmartControllerDevice(device);
                break;
            case DeviceItem.DEVICE_RCR:
                fillRemoteControlReceiverDevice(device);
                break;
            case DeviceItem.DEVICE_FILE_RECEIVER:
                fillFileReceiverDevice(device);
                break;
            default:
                fillKnownDevice(device);
                DLog.w_service(mTag,
                        "Oops~~. Unknown device added: " + device.getDeviceStringType());
                break;
        }

        return device;
    }

    private void setAirplaneModeOn(boolean on) {
        mAirplaneModeOn = on;
    }

    private boolean getAirplaneModeOn() {
        return mAirplaneModeOn;
    }

    /**
     * Depends on mModelConfig being set, which is why init creates it before calling this.
     */
    private void updateFriendlyName() {
        String name = mModelConfig.getFriendlyName();
        if (mControlPoint != null)
            mControlPoint.updateDeviceName(name);
    }

    /**
     * Order matters here. The maps exist before the listener is registered, so callbacks never see
     * them null. The control point exists before the name is first pushed, the observer is
     * registered after that initial push, and the control point's listener comes before the system
     * event listener.
     */
    private void init() {
        mDeviceMap = new ConcurrentHashMap<String, DeviceItem>();
        deviceLocker = new ConcurrentHashMap<String, ReentrantLock>();
        mControlPoint = new ControlPointAPI();

        mModelConfig = new ModelConfig(mServiceManager);
        updateFriendlyName();
        mServiceManager.getContentResolver().registerContentObserver(CONTENT_URI, true, mContentObserver);

        mControlPoint.setDeviceChangeListener(mDeviceChangeListener);

        mServiceManager.addSystemEventListener(mSystemEventListener);

        mHandlerRefreshTimmer = new Handler();
    }

    /**
     * The null check is unsynchronized, but createSimpleServer re-checks under its lock, so the
     * server is started at most once per creation.
     */
    public SimpleMediaServer getSimpleServer() {
        if (mSimpleMediaServer != null) {
            return mSimpleMediaServer;
        } else {
            createSimpleServer();
            return mSimpleMediaServer;
        }
    }

    /**
     * Synchronizes on this instance while the field is static, so the re-check guards callers on
     * the same manager.
     */
    private synchronized void createSimpleServer() {
        if (mSimpleMediaServer == null) {
            mSimpleMediaServer = new SimpleMediaServer(ServiceManager.getContext());
            mSimpleMediaServer.startServer();
        }
    }

    public ControlPointAPI getControlPoint() {
        return mControlPoint;
    }

    /**
     * Unregisters the observer and detaches the control point before clearing the map, so late
     * callbacks do not refill it. The media server is stopped on a separate thread so this call
     * does not wait for stopServer.
     */
    public void fini() {
        mServiceManager.getContentResolver().unregisterContentObserver(mContentObserver);
        terminateControlPoint();

        clearDeviceMap();
        mServiceManager = null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mSimpleMediaServer != null) {
                    if (mSimpleMediaServer.isServerStarted())
                        mSimpleMediaServer.stopServer();
                    mSimpleMediaServer = null;
                }
            }
        }).start();
    }

    /**
     * Removes the node from the control point only; mDeviceMap is not touched here.
     */
    public void removeDeviceNode(DeviceItem device) {
        if (mControlPoint != null)
            mControlPoint.removeDevice(device.getID());
    }

    /**
     * Like every list getter below, this returns null when no devices are mapped.
     */
    public HashMap<String, DeviceItem> getProviderList() {
        return getDeviceList(DeviceItem.DEVICE_DMS);
    }

    public Map<String, DeviceItem> getReceiverList() {
        return getDeviceList(DeviceItem.DEVICE_DMS_RECEIVER);
    }

    public HashMap<String, DeviceItem> getImageViewerList() {
        return getDeviceList(DeviceItem.DEVICE_DMR_IMAGE);
    }

    public HashMap<String, DeviceItem> getTVControllerList() {
        return getDeviceList(DeviceItem.DEVICE_TVCONTROLLER);
    }

    public HashMap<String, DeviceItem> getRCRList() {
        return getDeviceList(DeviceItem.DEVICE_RCR);
    }

    public HashMap<String, DeviceItem> getAVPlayerList() {
        return getDeviceList(DeviceItem.DEVICE_DMR_AV);
    }

    public HashMap<String, DeviceItem> getKiesDeviceList() {
        return getDeviceList(DeviceItem.DEVICE_KIES_DEVICE);
    }

    /**
     * Clears stale items, then starts the DMC on a new thread. It always returns true immediately;
     * a start failure is only logged.
     */
    public boolean startControlPoint() {
        clearDeviceMap();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DLog.w_service(mTag, "Start Control Point");

                    if (mControlPoint != null) {
                        mControlPoint.startDMC();
                    }
                    checkScreenOn();
                } catch (DMCAPIException e) {
                    DLog.w_service(mTag, "startControlPoint  DMCAPIException", e);
                }
            }
        }).start();
        return true;
    }

    /**
     * The listener is detached synchronously, so no add or remove callbacks arrive after return.
     * The stop runs on a new thread, which also sets mControlPoint to null; the method returns
     * true whether or not the stop succeeds.
     */
    public boolean terminateControlPoint() {
        if (mControlPoint != null) {
            mControlPoint.unsetDeviceChangeListener(mDeviceChangeListener);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DLog.w_service(mTag, "Stop Control Point");

                    if (mControlPoint != null) {
                        mControlPoint.terminateDMC();
                        mControlPoint = null;
                    }
                } catch (DMCAPIException e) {
                    DLog.w_service(mTag, "terminateControlPoint  DMCAPIException", e);
                }
            }
        }).start();
        return true;
    }

    /**
     * Without a control point this returns a new empty Device instead of null, so callers always
     * get an object.
     */
    public Device getDeviceFromControlPoint(String deviceId) {
        Device dev = null;
        if (mControlPoint != null) {
            dev = mControlPoint.getDevice(deviceId);
        } else {
            dev = new Device();
        }
        return dev;
    }

    /**
     * Looks up by the item's ID and returns a new empty Device when there is no control point.
     * When the control point exists but no longer knows the ID, the result can be null, which the
     * capability checks turn into a DMCAPIException.
     */
    public Device getDevice(
            DeviceItem deviceItem) {
        Device dev = null;
        if (mControlPoint != null) {
            dev = mControlPoint.getDevice(deviceItem.getID());
        } else {
            dev = new Device();
        }
        return dev;
    }

    /**
     * Clears the rate-limit flag that refresh sets.
     */
    private Runnable mRunnableRefreshTimmer = new Runnable() {
        @Override
        public void run() {
            mIsRefreshed = false;
        }
    };

    /**
     * Refreshes at most once per 2000 ms window; calls inside the window are dropped, not queued.
     * For example, calls at 0, 500 and 2100 ms refresh at 0 and 2100 only.
     */
    public void refresh() {
        if (!mIsRefreshed) {
            mIsRefreshed = true;
            mHandlerRefreshTimmer.postDelayed(mRunnableRefreshTimmer, 2000);
            if (mControlPoint != null)
                mControlPoint.refreshDeviceList();
        }
    }

    /**
     * Forwards a progress bundle under the given event type, with no null check on
     * mServiceManager.
     */
    public void notifyReceiverProgressEvent(Bundle state, String type) {
        mServiceManager.notifyEvent2Subscriber(type, state);
    }

    public Map<String, DeviceItem> getFileReceiverList() {
        return getDeviceList(DeviceItem.DEVICE_FILE_RECEIVER);
    }

    /**
     * The private constructor means only DeviceManager creates instances. Discovery targets are
     * loaded from DiscoveryConfig at construction.
     */
    public static class ControlPointAPI extends ControlPoint {
        public static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
        public static final String SERVER = "urn:schemas-upnp-org:device:MediaServer:1";
        public static final String CE_DEVICE = "urn:schemas-upnp-org:device:CE:1";
        public static final String KIES_DEVICE = "urn:dmc-samsung-com:device:SyncServer:1";
        public static final String FILERECEIVER = "urn:samsung.com:device:FileTransferServer:1";
        public static final String DEVICE_TVCONTROLLER = "urn:samsung.com:device:MainTVServer2:1";
        public static final String DEVICE_RCR = "urn:samsung.com:device:RemoteControlReceiver:1";

        /**
         * Both caches are keyed by device ID and filled only after a successful GetProtocolInfo.
         * No method here removes entries, so later queries for the same ID reuse the stored value.
         */
        private HashMap<String, List<ProtocolInfo>> mProtocolCache = new HashMap<String, List<ProtocolInfo>>();
        private HashMap<String, String> mProtocolStrCache = new HashMap<String, String>();
        /**
         * Written by refreshDeviceList(String) and read by its thread when that thread runs, not
         * when the call is made.
         */
        private String mTarget = null;

        private ControlPointAPI() {

            setDiscoveryInfos(DiscoveryConfig.load(ServiceManager.getContext()));

        }

        public boolean setDeviceChangeListener(IDeviceChangeListener listener) {
            return this.addDeviceChangeListener(listener);
        }

        public boolean unsetDeviceChangeListener(IDeviceChangeListener listener) {
            return this.removeDeviceChangeListener(listener);
        }

        public boolean setEventListener(IEventListener listener) {
            return this.addEventListener(listener);
        }

        public boolean unsetEventListener(IEventListener listener) {
            return this.removeEventListener(listener);
        }

        /**
         * Generic routine to start DMC Service.
         *
         * @throws DMCAPIException on failure.
         */
        public void startDMC() throws DMCAPIException {
            // A false return from start becomes a DMCAPIException with code 4.
            if (start() == false) {
                throw new DMCAPIException(4);
            }
        }

        /**
         * Generic routine to terminate DMC Service.
         *
         * @throws DMCAPIException on failure.
         */
        public void terminateDMC() throws DMCAPIException {
            if (stop() == false) {
                throw new DMCAPIException(4);
            }
        }

        /**
         * check is search function support in validate server
         *
         * @param server
         * @return is search available
         * @throws DMCAPIException
         */
        public boolean isSearchable(Device server) throws DMCAPIException {
            boolean isFound = false;
            Action searchAction = null;

            // A null server throws code 11 instead of returning false; the DeviceManager callers
            // catch it and treat it as not searchable.
            if (server != null) {
                searchAction = server.getAction("Search");
                isFound = searchAction != null;
            } else {
                throw new DMCAPIException(11);
            }

            return isFound;
        }

        /**
         * check is upload available for validate server
         *
         * @param server
         * @return is upload able
         * @throws DMCAPIException
         */
        public boolean isUploadable(Device server) throws DMCAPIException {
            boolean isUploadable = false;
            Action uploadAction = null;

            // Null throws code 11; otherwise the result only reports whether CreateObject is
            // declared, without invoking it.
            if (server != null) {
                uploadAction = server.getAction("CreateObject");
                isUploadable = uploadAction != null;
            } else {
                throw new DMCAPIException(11);
            }

            return isUploadable;
        }

        /**
         * check is set auto flip mode action available for validate player
         *
         * @param player
         * @return is set auto flip mode available
         * @throws DMCAPIException
         */
        public boolean isSupportSetAutoFlipMode(Device player) throws DMCAPIException {
            boolean isSupportSetAutoFlipMode = false;
            Action action = null;

            // Presence of the action is the whole test; nothing is posted to the player.
            if (player != null) {
                action = player.getAction("X_SetSlideShowEffectHint");
                isSupportSetAutoFlipMode = action != null;
            } else {
                throw new DMCAPIException(11);
            }

            return isSupportSetAutoFlipMode;
        }

        /**
         * To retrieve protocol info from validate device
         *
         * @param device
         * @return protocol list from the device
         * @throws DMCAPIException
         */
        public List<ProtocolInfo> getProtocolInfo(Device device) throws DMCAPIException {
            List<ProtocolInfo> result = null;

            // A cache hit returns the stored list without any network call. A null device throws
            // code 12.
            if (device != null) {
                result = mProtocolCache.get(device.getID());
                if (result != null) {
                    return result;
                }

                Action action = device.getAction("GetProtocolInfo");
                if (action == null) {
                    throw new DMCAPIException(401);
                }

                boolean status = action.postControlAction();
                if (status == true) {
                    String sink = action.getArgumentValue("Sink");
                    String source = action.getArgumentValue("Source");

                    // Sink and source are joined with a comma and split on commas. For example,
                    // sink "a,b" and source "c" give three ProtocolInfo entries; empty sink and
                    // source give an empty list, which is cached too.
                    StringTokenizer st = new StringTokenizer(sink + "," + source, ",", false);
                    result = new ArrayList<ProtocolInfo>();

                    while (st.hasMoreTokens()) {
                        String protocol = st.nextToken();
                        ProtocolInfo pinfo = ProtocolInfo.parseProtocolInfo(protocol);
                        result.add(pinfo);
                    }

                    mProtocolCache.put(device.getID(), result);
                } else {
                    // A failed control action with status 410 maps to code 9; any other failure
                    // maps to 501, and both carry the action's status.
                    if (action.getControlStatus().getCode() == 410) {
                        throw new DMCAPIException(9,
                                action.getStatusByString(), action.getControlStatus());
                    } else {
                        throw new DMCAPIException(501,
                                action.getStatusByString(), action.getControlStatus());
                    }
                }
            } else {
                throw new DMCAPIException(12);
            }

            return result;
        }

        /**
         * Unlike getProtocolInfo, sink and source are appended with no separator. For example, "x"
         * and "y" give "xy", and DeviceManager's substring tests run on this joined text.
         */
        public String getProtocolInfoStr(Device device) throws DMCAPIException {
            String result = null;

            if (device != null) {
                result = mProtocolStrCache.get(device.getID());
                if (result != null) {
                    return result;
                }

                Action action = device.getAction("GetProtocolInfo");
                if (action == null) {
                    throw new DMCAPIException(401);
                }

                boolean status = action.postControlAction();
                if (status == true) {
                    String sink = action.getArgumentValue("Sink");
                    String source = action.getArgumentValue("Source");
                    StringBuffer sb = new StringBuffer();
                    sb.append(sink);
                    sb.append(source);
                    result = sb.toString();

                    mProtocolStrCache.put(device.getID(), result);

                } else {
                    if (action.getControlStatus().getCode() == 410) {
                        throw new DMCAPIException(9,
                                action.getStatusByString(), action.getControlStatus());
                    } else {
                        throw new DMCAPIException(501,
                                action.getStatusByString(), action.getControlStatus());
                    }
                }
            } else {
                throw new DMCAPIException(12);
            }

            return result;
        }

        /**
         * Only the renderer and server URNs start a refresh; any other target, or null, is ignored
         * without error.
         */
        public void refreshDeviceList(final String target) {
            mTarget = target;
            if (mTarget != null
                    && (mTarget.equals(RENDERER) || mTarget.equals(SERVER))) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        refreshTarget(target);
                    }
                }).start();
            }
        }

        /**
         * Each call starts a new thread running refreshAll; rate limiting is done by
         * DeviceManager.refresh, not here.
         */
        public void refreshDeviceList() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    refreshAll();
                }
            }).start();
        }

        public void searchDevice(final String target) {
            searchTarget(target);
        }

        public void removeDevice(final String udn) {
            removeDeviceItem(udn);
        }

        public void updateDeviceName(final String name) {
            updateName(name);
        }

        /**
         * Returns false for a null interface or when no device is bound to it. Otherwise every
         * device on that interface is removed and true is returned.
         */
        public boolean removeNicDevice(String disconntedInterface) {
            boolean result = false;
            if (disconntedInterface != null) {
                DeviceList deviceList = getDeviceList(disconntedInterface);
                if (deviceList.size() == 0)
                    return result;
                Iterator<Device> itr = deviceList.iterator();
                Device dev;
                while(itr.hasNext()) {
                    dev = itr.next();
                    String deviceID = dev.getID();
                    removeDevice(deviceID);
                }
                result = true;
            }
            return result;
        }

        public String getSearchCapabilities(Device server) throws DMCAPIException {

            // Errors map to codes: a null server gives 11, a missing action 401, status 410 gives
            // 10, and other failures, including a missing SearchCaps argument, give 501.
            if (server == null) {
                throw new DMCAPIException(11);
            }

            // Starts empty, so a successful call whose argument value is empty returns an empty
            // string rather than null.
            String searchCapStr = new String();
            Action action = server.getAction("GetSearchCapabilities");

            if (action != null) {
                boolean status = action.postControlAction();
                if (status == true) {
                    Argument capArg = action.getArgument("SearchCaps");
                    if (capArg != null) {
                        try {
                            searchCapStr = capArg.getValue();
                        } catch (Exception e) {
                            throw new DMCAPIException(501);
                        }
                    } else {
                        throw new DMCAPIException(501);
                    }
                } else {
                    if (action.getControlStatus().getCode() == 410) {
                        throw new DMCAPIException(10);
                    } else {
                        throw new DMCAPIException(501);
                    }
                }
            } else {
                throw new DMCAPIException(401);
            }

            return searchCapStr;
        }
    }
}
