/*
 * Drives device discovery in the service through ServiceHarness with the StandIn devices on
 * loopback. setUp subscribes to every discovery event; awaitDiscovery waits for an ADDED or
 * REMOVED event for one UDN, and awaitAllAdded checks that each row of FOUND arrived with its
 * device type. Queries go through the synchronous device finder actions, each carrying the name
 * test, and ids reduces a returned device list to UDNs while keeping a missing list apart from an
 * empty one. The tests cover lookups by type, id, address, domain and interface, removal with and
 * without a byebye, removal noticed on screen on, and Wi-Fi disabled then refreshed.
 */
package com.sec.android.allshare.framework;

import static com.sec.android.allshare.framework.ServiceHarness.A;
import static com.sec.android.allshare.framework.ServiceHarness.E;
import static com.sec.android.allshare.framework.ServiceHarness.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.sec.android.allshare.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Finding devices, discovery events and Wi-Fi disabled, against the stand-in devices on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * Rows of discovery event, finder device type and expected UDN; the renderer's UDN appears
     * twice, as AV player and as image viewer.
     */
    private static final String[][] FOUND = { { "EVENT_AV_PLAYER_DISCOVERY", "DEVICE_AVPLAYER", StandIn.UDN_DMR },
            { "EVENT_IMAGE_VIEWER_DISCOVERY", "DEVICE_IMAGEVIEWER", StandIn.UDN_DMR },
            { "EVENT_PROVIDER_DISCOVERY", "DEVICE_PROVIDER", StandIn.UDN_DMS },
            { "EVENT_SMARTCONTROL_DISCOVERY", "DEVICE_TV_CONTROLLER", StandIn.UDN_MAINTV },
            { "EVENT_FILERECEIVER_DISCOVERY", "DEVICE_FILERECEIVER", StandIn.UDN_FTR },
            { "EVENT_KIES_SYNC_SERVER_DISCOVERY", "DEVICE_KIES", StandIn.UDN_SYNC } };

    private StandIn mStandIn;
    private ServiceHarness mService;

    @Before
    public void setUp() throws Exception {
        mService = ServiceHarness.withStandIn(null, null);
        mStandIn = mService.mStandIn;
        // Every discovery event is subscribed, so each row of FOUND can be awaited.
        for (String event : ServiceHarness.DISCOVERY_EVENTS)
            assertTrue(mService.subscribe(event, new Bundle()));
    }

    @After
    public void tearDown() {
        mService.close();
    }

    private Bundle awaitDiscovery(String event, String type, String udn) {
        // Matches both the event's ADDED or REMOVED type and the UDN in its device bundle; events
        // for other devices are passed over.
        return mService.awaitEvent(E + event, b -> type.equals(b.getString("BUNDLE_STRING_TYPE"))
                && udn.equals(device(b).getString("BUNDLE_STRING_ID")), 20000);
    }

    private static Bundle device(Bundle event) {
        return event.getParcelable("BUNDLE_PARCELABLE_DEVICE");
    }

    private void awaitAllAdded() {
        for (String[] f : FOUND) {
            Bundle added = awaitDiscovery(f[0], "ADDED", f[2]);
            assertNotNull(f[0], added);
            assertEquals("SUCCESS", added.getString("BUNDLE_ENUM_ERROR"));
            // The device type in the event must be the one the finder uses for that row.
            assertEquals(f[1], device(added).getString("BUNDLE_ENUM_DEVICE_TYPE"));
        }
    }

    private Bundle finder(String action, Object... keyValues) throws Exception {
        Bundle request = bundle(keyValues);
        // Every finder request carries a name; the Wi-Fi test checks that a refresh echoes it
        // back.
        request.putString("BUNDLE_STRING_NAME", "test");
        return mService.sync(A + "ACTION_DEVICE_FINDER_" + action, request);
    }

    private List<String> ids(String action, Object... keyValues) throws Exception {
        ArrayList<Bundle> list = finder(action, keyValues).getParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE");
        // Null when the reply has no device list at all, as for an unknown type or a type with no
        // devices left; a filter that matches nothing gives an empty list instead.
        return list == null ? null : list.stream().map(d -> d.getString("BUNDLE_STRING_ID")).collect(Collectors.toList());
    }

    @Test
    public void findsTheDevicesByTypeIdSourceAndDomain() throws Exception {
        awaitAllAdded();
        // The RemoteControlReceiver is kept but is of no finder type; the TV list holds the MainTV only.
        for (String[] f : FOUND) {
            // Each type lists exactly one device, the row's own.
            assertEquals(f[1], List.of(f[2]), ids("GET_DEVICES_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", f[1]));
            Bundle byId = finder("GET_DEVICE_BY_ID_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", f[1], "BUNDLE_STRING_ID", f[2])
                    .getParcelable("BUNDLE_PARCELABLE_DEVICE");
            assertEquals(f[2], byId.getString("BUNDLE_STRING_ID"));
            // The loopback devices are bound to lo.
            assertEquals("lo", byId.getString("BUNDLE_STRING_BOUND_INTERFACE"));
            assertEquals("MY_DEVICE", byId.getString("BUNDLE_ENUM_DEVICE_DOMAIN"));
        }
        Bundle bySource = finder("GET_DEVICE_BY_SOURCE_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_PROVIDER",
                "BUNDLE_STRING_DEVICE_IP_ADDRESS", "127.0.0.1").getParcelable("BUNDLE_PARCELABLE_DEVICE");
        assertEquals(StandIn.UDN_DMS, bySource.getString("BUNDLE_STRING_ID"));
        assertEquals("127.0.0.1", bySource.getString("BUNDLE_STRING_DEVICE_IP_ADDRESS"));
        // An address with no device behind it gives an empty device bundle.
        assertTrue(finder("GET_DEVICE_BY_SOURCE_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_PROVIDER",
                "BUNDLE_STRING_DEVICE_IP_ADDRESS", "10.9.9.9").getBundle("BUNDLE_PARCELABLE_DEVICE").isEmpty());
        // The whole address must match, not a part of it.
        assertTrue(finder("GET_DEVICE_BY_SOURCE_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_PROVIDER",
                "BUNDLE_STRING_DEVICE_IP_ADDRESS", "27.0.0.1").getBundle("BUNDLE_PARCELABLE_DEVICE").isEmpty());
        // The media server's UDN asked for as an AV player gives nothing: the id must match under
        // the requested type.
        assertTrue(finder("GET_DEVICE_BY_ID_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_AVPLAYER", "BUNDLE_STRING_ID",
                StandIn.UDN_DMS).getBundle("BUNDLE_PARCELABLE_DEVICE").isEmpty());

        // Loopback devices are this device's own: MY_DEVICE lists them, LOCAL_NETWORK and REMOTE_NETWORK none.
        assertEquals(List.of(StandIn.UDN_DMR), ids("GET_DEVICES_BY_DOMAIN_SYNC", "BUNDLE_ENUM_DEVICE_TYPE",
                "DEVICE_AVPLAYER", "BUNDLE_ENUM_DEVICE_DOMAIN", "MY_DEVICE"));
        assertEquals(List.of(), ids("GET_DEVICES_BY_DOMAIN_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_AVPLAYER",
                "BUNDLE_ENUM_DEVICE_DOMAIN", "LOCAL_NETWORK"));
        assertEquals(List.of(), ids("GET_DEVICES_BY_DOMAIN_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_AVPLAYER",
                "BUNDLE_ENUM_DEVICE_DOMAIN", "REMOTE_NETWORK"));
        assertEquals(List.of(StandIn.UDN_FTR), ids("GET_DEVICES_BY_TYPE_IFACE_SYNC", "BUNDLE_ENUM_DEVICE_TYPE",
                "DEVICE_FILERECEIVER", "BUNDLE_STRING_BOUND_INTERFACE", "lo"));
        // No device is bound to wlan0.
        assertEquals(List.of(), ids("GET_DEVICES_BY_TYPE_IFACE_SYNC", "BUNDLE_ENUM_DEVICE_TYPE",
                "DEVICE_FILERECEIVER", "BUNDLE_STRING_BOUND_INTERFACE", "wlan0"));
        assertNull(ids("GET_DEVICES_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_NO_SUCH_TYPE"));
    }

    @Test
    public void aDeviceThatGoesAwayIsRemoved() throws Exception {
        awaitAllAdded();
        // true removes the media server with a byebye, unlike the false case below.
        mStandIn.removeDevice(StandIn.UDN_DMS, true);
        Bundle removed = awaitDiscovery("EVENT_PROVIDER_DISCOVERY", "REMOVED", StandIn.UDN_DMS);
        assertNotNull(removed);
        assertEquals("SUCCESS", removed.getString("BUNDLE_ENUM_ERROR"));
        // After removal the provider list is absent, not empty, while the other devices stay.
        assertNull(ids("GET_DEVICES_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_PROVIDER"));
        assertEquals(List.of(StandIn.UDN_DMR), ids("GET_DEVICES_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_AVPLAYER"));

        // a device that goes without a byebye is dropped when it no longer answers a refresh
        mStandIn.removeDevice(StandIn.UDN_SYNC, false);
        // The refresh only reports that it started; the REMOVED event follows when the sync server
        // does not answer.
        assertTrue(finder("REFRESH", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_KIES").getBoolean("BUNDLE_BOOLEAN_RESULT"));
        assertNotNull(awaitDiscovery("EVENT_KIES_SYNC_SERVER_DISCOVERY", "REMOVED", StandIn.UDN_SYNC));
        assertEquals(List.of(StandIn.UDN_DMR), ids("GET_DEVICES_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_AVPLAYER"));
    }

    @Test
    public void aDeviceThatLeftWhileTheScreenWasOffIsRemovedOnScreenOn() throws Exception {
        awaitAllAdded();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper runs the screen-off receivers before the media server leaves, so
        // its byebye goes out while the screen is off.
        shadowOf(Looper.getMainLooper()).idle();
        mStandIn.removeDevice(StandIn.UDN_DMS, true);
        // Screen on handed to the service without running the main looper: the reopening of the listen
        // sockets posted to it waits, so the refresh that SCREEN_ON starts finds them closed.
        mService.mController.get().notifyEvent2Operator(E + "EVENT_SCREEN_ON", new Bundle());
        // Up to 100 polls 100 ms apart, about ten seconds, for the provider list to disappear.
        for (int i = 0; i < 100 && ids("GET_DEVICES_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_PROVIDER") != null; i++)
            Thread.sleep(100);
        assertNull(ids("GET_DEVICES_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_PROVIDER"));
        // The renderer is unaffected.
        assertEquals(List.of(StandIn.UDN_DMR), ids("GET_DEVICES_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_AVPLAYER"));
    }

    @Test
    public void wifiDisabledRemovesTheLoopbackDevicesAndRefreshFindsThemAgain() throws Exception {
        awaitAllAdded();
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        // The broadcast carries WIFI_STATE_DISABLED to the service's receivers.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        for (String[] f : FOUND) {
            Bundle removed = awaitDiscovery(f[0], "REMOVED", f[2]);
            assertNotNull(f[0], removed);
            // Each removal reports NETWORK_NOT_AVAILABLE, where a device that left reports
            // SUCCESS.
            assertEquals("NETWORK_NOT_AVAILABLE", removed.getString("BUNDLE_ENUM_ERROR"));
        }
        assertNull(ids("GET_DEVICES_SYNC", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_AVPLAYER"));

        // Wi-Fi is switched back on without a broadcast; the test relies on the finder refresh
        // below to bring the devices back.
        wifi.setWifiEnabled(true);

        Bundle refresh = finder("REFRESH", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_AVPLAYER");
        assertTrue(refresh.getBoolean("BUNDLE_BOOLEAN_RESULT"));
        // The refresh echoes the request's name.
        assertEquals("test", refresh.getString("BUNDLE_STRING_NAME"));
        // All six rows must be added again.
        awaitAllAdded();
    }
}
