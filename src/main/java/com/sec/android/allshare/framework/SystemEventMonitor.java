/*
 * Turns Android broadcasts about Wi-Fi, Wi-Fi P2P, airplane mode and the screen into named
 * framework events and hands them to ServiceManager.notifyEvent2Operator. startMonitor registers
 * one BroadcastReceiver for these actions, and stopMonitor or fini unregisters it, with mStarted
 * preventing double registration. The receiver's check methods map each intent to an event id and
 * post it through notifyEvent to a Handler, so ServiceManager is called from handleMessage on that
 * handler's looper rather than from inside onReceive. The class also remembers the last access
 * point's BSSID, to tell a reconnect from an AP change, and keeps a P2P availability flag that
 * isNetworkAvailable reads.
 */
package com.sec.android.allshare.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;

import com.sec.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;
import com.sec.android.allshare.stack.util.DLog;

public class SystemEventMonitor {
    private final String mTag = this.getClass().getSimpleName();
    /**
     * Compared against the airplane-mode setting read in getAirplaneModeState; any other value is
     * ignored.
     */
    private final static int AIRPLANE_MODE_OFF = 0;
    private final static int AIRPLANE_MODE_ON = 1;

    private ServiceManager mServiceManager = null;
    private WifiManager mWifiManager = null;
    private ConnectivityManager mConnectivityManager = null;
    private PowerManager mPowerManager = null;

    /**
     * Loaded once in init from DiscoveryConfig. Each is null when the config has no entry of that
     * type, and then isNetworkAvailable never matches it.
     */
    private String mWifiInterfaceName = null;
    private String mP2pInterfaceName = null;

    /**
     * BSSID of the last access point seen connected with an IP address; null until the first such
     * broadcast.
     */
    private String mBssid = null;
    /**
     * True exactly while mBroadcastReceiver is registered through startMonitor.
     */
    private boolean mStarted = false;

    public SystemEventMonitor(ServiceManager ServiceMgr) {
        mServiceManager = ServiceMgr;
        init();
    }

    private void init() {
        // All services come from ServiceManager's static context, so that context must be set
        // before this object is constructed.
        mWifiManager = (WifiManager) ServiceManager.getContext().getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) ServiceManager.getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        mPowerManager = (PowerManager) ServiceManager.getContext().getSystemService(Context.POWER_SERVICE);
        mWifiInterfaceName = getInterfaceName("DEFAULT_WIFI_INTERFACE");
        mP2pInterfaceName = getInterfaceName("DEFAULT_P2P_INTERFACE");
        mStarted = false;
    }

    private String getInterfaceName(String type) {
        // The first DiscoveryInfo whose type matches wins. If none matches, the result is null.
        DiscoveryInfo[] discoveryInfos = DiscoveryConfig.load(ServiceManager.getContext());
        String interfaceName = null;
        for (DiscoveryInfo info : discoveryInfos) {
            if (info.getNetworkInterfaceType().equals(type)) {
                interfaceName = info.getNetworkInterfaceName();
                break;
            }
        }
        return interfaceName;
    }

    private int getAirplaneModeState(Context ctx) {
        // A missing setting defaults to 0, which checkAirplaneModeState treats as off.
        return Settings.System.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
    }

    private void checkWifiState(Intent intent) {
        // Both Wi-Fi broadcasts come here. A state-change intent that is not DISABLED usually
        // carries no network info, so state stays UNKNOWN and nothing is sent. Network-state
        // intents drive the connect and disconnect events.
        int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

        if (wifi_state == WifiManager.WIFI_STATE_DISABLED) {
            DLog.v_service(mTag, "WIFI STATE: DISABLED");
            notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_DISABLED");
        } else {
            NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
            NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (netInfo != null) {
                state = netInfo.getState();
            }
            switch (state) {
                case CONNECTED: {
                    int ipAddress = 0;
                    ipAddress = getIpAddress();
                    // Both the IP check and the BSSID check must pass. A CONNECTED broadcast
                    // arriving before an address is assigned reads 0 and is dropped, and a later
                    // broadcast with a nonzero address sends the event.
                    if (ipAddress != 0) {
                        String bssid = getBssid();
                        if (bssid != null) {
                            // The first connection stores the BSSID and reports WIFI_ENABLED.
                            // Reconnecting to the same BSSID also reports WIFI_ENABLED, while a
                            // different BSSID reports AP_CHANGED.
                            if (isAPChanged()) {
                                DLog.v_service(mTag, "WIFI STATE: AP CHANGED");
                                notifyEvent("com.sec.android.allshare.event.EVENT_AP_CHANGED");
                            } else {
                                DLog.v_service(mTag, "WIFI STATE: CONNECTED");
                                notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_ENABLED");
                            }
                        }
                    }
                    break;
                }
                case CONNECTING: {
                    break;
                }
                // A disconnect is reported as the same event as Wi-Fi being turned off. mBssid is
                // kept, so reconnecting later to another access point counts as an AP change.
                case DISCONNECTED: {
                    DLog.v_service(mTag, "WIFI STATE: DISCONNECTED");
                    notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_DISABLED");
                    break;
                }
                case DISCONNECTING: {
                    break;
                }
                default:
                    break;
            }
        }
    }

    private void checkP2PState(Intent intent) {
        NetworkInfo.State state = NetworkInfo.State.UNKNOWN;
        NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        // When the intent has no network info, the current P2P state is asked of
        // ConnectivityManager instead.
        if (netInfo != null) {
            state = netInfo.getState();
        } else {
            state = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI_P2P).getState();
        }

        switch (state) {
            case CONNECTED: {
                DLog.v_service(mTag, "WIFI P2P STATE: CONNECTED");
                // This flag is the only source isNetworkAvailable uses for the P2P interface.
                mIsP2pAvailable = true;
                notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_P2P_ENABLED");
                break;
            }
            case DISCONNECTED: {
                DLog.v_service(mTag, "WIFI P2P STATE: DISCONNECTED");
                mIsP2pAvailable = false;
                notifyEvent("com.sec.android.allshare.event.EVENT_WIFI_P2P_DISABLED");
                break;
            }
            default:
                break;
        }
    }

    private void checkAirplaneModeState(int state) {
        switch (state) {
            case AIRPLANE_MODE_OFF: {
                DLog.v_service(mTag, "AIRPLANE MODE: OFF");
                notifyEvent("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_OFF");
                break;
            }
            case AIRPLANE_MODE_ON: {
                DLog.v_service(mTag, "AIRPLANE MODE: ON");
                // Airplane mode on clears P2P availability, and turning it off does not restore
                // it. P2P counts as available again only after the next CONNECTED broadcast.
                mIsP2pAvailable = false;
                notifyEvent("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_ON");
                break;
            }
            default:
                break;
        }
    }

    private void checkScreenState(Intent intent) {
        // Any other action is ignored here.
        if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_ON)) {
            DLog.v_service(mTag, "SCREEN STATE: ON");
            notifyEvent("com.sec.android.allshare.event.EVENT_SCREEN_ON");
        } else if (intent.getAction().equals(android.content.Intent.ACTION_SCREEN_OFF)) {
            DLog.v_service(mTag, "SCREEN STATE: OFF");
            notifyEvent("com.sec.android.allshare.event.EVENT_SCREEN_OFF");
        } else if (intent.getAction().equals(android.content.Intent.ACTION_USER_PRESENT)) {
            DLog.v_service(mTag, "SCREEN STATE: USER_PRESENT");
            notifyEvent("com.sec.android.allshare.event.EVENT_USER_PRESENT");
        }
    }

    private void notifyEvent(String evt_id) {
        // Posting instead of calling notifyByHandler directly lets onReceive return first, and
        // runs the operator notifications one at a time on the handler's looper.
        Message msg = handler.obtainMessage();
        msg.what = NOTIFY_EVENT;
        msg.obj = evt_id;
        handler.sendMessage(msg);
    }

    /**
     * Message code for a posted event id carried in msg.obj.
     */
    private final static int NOTIFY_EVENT = 1;

    /**
     * A Handler made with no arguments is bound to the looper of the thread that constructs this
     * object, so that thread needs a looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOTIFY_EVENT:
                    String evt_id = (String) msg.obj;
                    notifyByHandler(evt_id);
                    break;
                default:
                    break;
            }
        }
    };

    private void notifyByHandler(String evt_id) {

        Bundle bundle = new Bundle();
        // Every event bundle carries this key with a null value.
        bundle.putParcelable("com.sec.android.allshare.event.EVENT_PARAMETER_KEY1", null);

        // Only the disable events add BUNDLE_STRING_BOUND_INTERFACE, naming the Wi-Fi or P2P
        // interface that went down. Enable, airplane and screen events carry no interface, and
        // unlisted ids are dropped.
        if (evt_id.equals("com.sec.android.allshare.event.EVENT_WIFI_DISABLED")) {
            bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", mWifiInterfaceName);
            mServiceManager.notifyEvent2Operator(evt_id, bundle);
        }
        if (evt_id.equals("com.sec.android.allshare.event.EVENT_WIFI_P2P_ENABLED")) {
            mServiceManager.notifyEvent2Operator(evt_id, bundle);
        }
        if (evt_id.equals("com.sec.android.allshare.event.EVENT_WIFI_P2P_DISABLED")) {
            bundle.putString("BUNDLE_STRING_BOUND_INTERFACE", mP2pInterfaceName);
            mServiceManager.notifyEvent2Operator(evt_id, bundle);
        }
        if (evt_id.equals("com.sec.android.allshare.event.EVENT_WIFI_ENABLED")
                || evt_id.equals("com.sec.android.allshare.event.EVENT_AP_CHANGED")) {
            mServiceManager.notifyEvent2Operator(evt_id, bundle);
        }
        if (evt_id.equals("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_ON")
                || evt_id.equals("com.sec.android.allshare.event.EVENT_AIRPLANE_MODE_OFF")) {
            mServiceManager.notifyEvent2Operator(evt_id, bundle);
        }
        if (evt_id.equals("com.sec.android.allshare.event.EVENT_SCREEN_ON")
                || evt_id.equals("com.sec.android.allshare.event.EVENT_SCREEN_OFF")
                || evt_id.equals("com.sec.android.allshare.event.EVENT_USER_PRESENT")) {
            mServiceManager.notifyEvent2Operator(evt_id, bundle);
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each action is tested separately, and both Wi-Fi actions share checkWifiState.
            if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                checkWifiState(intent);
            }
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                checkWifiState(intent);
            }
            if (action.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                checkP2PState(intent);
            }
            if (action.equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
                // The airplane state is read from system settings, not from the intent.
                int airplaneMode = getAirplaneModeState(context);
                checkAirplaneModeState(airplaneMode);
            }
            if (action.equals(android.content.Intent.ACTION_SCREEN_ON)
                    || action.equals(android.content.Intent.ACTION_SCREEN_OFF)
                    || action.equals(android.content.Intent.ACTION_USER_PRESENT)) {
                checkScreenState(intent);
            }
        }
    };

    private int getIpAddress() {
        // The IPv4 address as an int; 0 when none is assigned, which checkWifiState treats as not
        // yet connected.
        return mWifiManager.getConnectionInfo().getIpAddress();
    }

    private String getBssid() {
        return mWifiManager.getConnectionInfo().getBSSID();
    }

    private void setBssid() {
        mBssid = getBssid();
    }

    /**
     * Trace: mBssid null and the current BSSID is "A", so "A" is stored and false is returned.
     * Current "A" again returns false. Current "B" stores "B" and returns true.
     */
    private boolean isAPChanged() {
        if (mBssid == null) {
            setBssid();
            return false;
        } else {
            if (!mBssid.equals(getBssid())) {
                setBssid();
                return true;
            }
        }
        return false;
    }

    public String getMacAddress() {
        WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
        return wifiinfo.getMacAddress();
    }

    public void fini() {
        // Guarded because unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (mStarted) {
            ServiceManager.getContext().unregisterReceiver(mBroadcastReceiver);
            mStarted = false;
        }
    }

    public void startMonitor() {
        // A second call while started does nothing, so the receiver is never registered twice.
        if (!mStarted) {
            IntentFilter WiFiIntentFilter = new IntentFilter();
            WiFiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            WiFiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            WiFiIntentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
            WiFiIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
            WiFiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            WiFiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            WiFiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            WiFiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
            WiFiIntentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
            WiFiIntentFilter.addAction(android.content.Intent.ACTION_SCREEN_ON);
            WiFiIntentFilter.addAction(android.content.Intent.ACTION_SCREEN_OFF);
            WiFiIntentFilter.addAction(android.content.Intent.ACTION_USER_PRESENT);
            // With no handler argument, onReceive runs on the main thread.
            ServiceManager.getContext().registerReceiver(mBroadcastReceiver, WiFiIntentFilter);
            mStarted = true;
        }
    }

    public void stopMonitor() {
        if (mStarted) {
            ServiceManager.getContext().unregisterReceiver(mBroadcastReceiver);
            mStarted = false;
        }
    }

    /**
     * Set by P2P CONNECTED, and cleared by P2P DISCONNECTED and by airplane mode on.
     */
    private boolean mIsP2pAvailable = false;

    public boolean isNetworkAvailable(String interfaceName) {
        // The Wi-Fi interface is answered live from WifiManager and the P2P interface from the
        // cached flag. Any other name returns false.
        if (interfaceName.equals(mWifiInterfaceName)) {
            return mWifiManager.isWifiEnabled();
        } else if (interfaceName.equals(mP2pInterfaceName)) {
            return mIsP2pAvailable;
        }
        return false;
    }

    public boolean isScreenOn() {
        // Queried live from PowerManager on each call, independent of the screen broadcasts.
        return mPowerManager.isScreenOn();
    }
}
