package com.sec.android.allshare.framework;

import static com.sec.android.allshare.framework.ServiceHarness.A;
import static com.sec.android.allshare.framework.ServiceHarness.E;
import static com.sec.android.allshare.framework.ServiceHarness.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** TV control and device-event delivery, against the stand-in TV's MainTVServer2 on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TvControlTest {
    /**
     * Every control action id is this prefix plus the action name, so tv("SET_AV_OFF", ...) sends
     * TV + "SET_AV_OFF".
     */
    private static final String TV = A + "ACTION_CONTROL_TV_";

    private StandIn mStandIn;
    private ServiceHarness mService;

    @Before
    public void setUp() throws Exception {
        mService = ServiceHarness.withStandIn(null, null);
        mStandIn = mService.mStandIn;
        // Device events are subscribed by id, before the device is found.
        assertTrue(mService.subscribe(E + "EVENT_DEVICE_SUBSCRIBE", bundle("BUNDLE_STRING_ID", StandIn.UDN_MAINTV)));
        assertNotNull(mService.awaitDevice("DEVICE_TV_CONTROLLER", "Stand-in TV", 20000));
    }

    @After
    public void tearDown() {
        mService.close();
    }

    /**
     * Builds the request from alternating key/value pairs, sends it as an async action and returns
     * the reply bundle, waiting up to 20 s.
     */
    private Bundle tv(String action, Object... keyValues) throws Exception {
        Bundle request = bundle(keyValues);
        // The id is added only when it is missing, so a test can aim the same action at another
        // device, as the last check of setThenGetTheChannel does with StandIn.UDN_DMR.
        if (!request.containsKey("BUNDLE_STRING_ID"))
            request.putString("BUNDLE_STRING_ID", StandIn.UDN_MAINTV);
        return mService.async(TV + action, request, 20000);
    }

    @Test
    public void setThenGetTheChannel() throws Exception {
        Bundle set = tv("SET_MAIN_TV_CHANNEL", "BUNDLE_STRING_TV_CHANNEL_LIST_TYPE", "TV",
                "BUNDLE_INT_TV_SATELLITE_ID", 0, "BUNDLE_STRING_TV_CHANNEL", "13");
        assertEquals("OK", set.getString("BUNDLE_STRING_TV_IVY_RESULT"));
        assertEquals("13", mStandIn.tv().channel());
        assertEquals("13", tv("GET_CURRENT_MAIN_TV_CHANNEL").getString("BUNDLE_STRING_TV_CURRENT_CHANNEL"));

        // The device's own answer is passed on: an empty channel is refused by the TV.
        assertEquals("NOTOK", tv("SET_MAIN_TV_CHANNEL", "BUNDLE_STRING_TV_CHANNEL_LIST_TYPE", "TV",
                "BUNDLE_STRING_TV_CHANNEL", "").getString("BUNDLE_STRING_TV_IVY_RESULT"));
        // DELETE_CHANNELLIST is handled by the TV handler, not answered as unsupported.
        assertEquals("OK", tv("DELETE_CHANNELLIST", "BUNDLE_INT_TV_ANTENNA_MODE", 1, "BUNDLE_STRING_TV_CHANNEL_LIST", "7")
                .getString("BUNDLE_STRING_TV_IVY_RESULT"));
        assertEquals(List.of("9", "11", "13"), mStandIn.tv().channels());
        // An id that is no TV controller gets an empty reply.
        assertTrue(tv("GET_CURRENT_MAIN_TV_CHANNEL", "BUNDLE_STRING_ID", StandIn.UDN_DMR).isEmpty());
    }

    @Test
    public void generalUpnpActionSetsTypedInputsAndReturnsNamedOutputs() throws Exception {
        // Inputs are numbered from 1, each with a name, a type and a value, and RESULT_1_NAME
        // names the output to return. Here AntennaMode is sent as INT 2 and Channel as string "9",
        // and the reply carries the output under the key "DetailChannelInformation".
        Bundle reply = tv("GENERAL_UPNP_ACTION", "BUNDLE_STRING_GENERAL_UPNP_ACTION", "GetDetailChannelInformation",
                "BUNDLE_STRING_INPUT_1_NAME", "AntennaMode", "BUNDLE_STRING_INPUT_1_TYPE", "INT",
                "BUNDLE_STRING_INPUT_1_VALUE", "2",
                "BUNDLE_STRING_INPUT_2_NAME", "Channel", "BUNDLE_STRING_INPUT_2_TYPE", "string",
                "BUNDLE_STRING_INPUT_2_VALUE", "9",
                "BUNDLE_STRING_RESULT_1_NAME", "DetailChannelInformation");
        assertEquals("GetDetailChannelInformation", reply.getString("BUNDLE_STRING_GENERAL_UPNP_ACTION"));
        assertEquals("OK", reply.getString("BUNDLE_STRING_TV_IVY_RESULT"));
        String info = reply.getString("DetailChannelInformation");
        // The XML is passed as the assertion message, so a failure shows what the TV actually
        // returned.
        assertTrue(info, info.contains("<Channel>9</Channel><AntennaMode>2</AntennaMode><InChannelList>true"));

        // Refused by the TV (402, AntennaMode is no integer): the reply is empty, as for a failure.
        assertTrue(tv("GENERAL_UPNP_ACTION", "BUNDLE_STRING_GENERAL_UPNP_ACTION", "GetDetailChannelInformation",
                "BUNDLE_STRING_INPUT_1_NAME", "AntennaMode", "BUNDLE_STRING_INPUT_1_TYPE", "string",
                "BUNDLE_STRING_INPUT_1_VALUE", "x", "BUNDLE_STRING_RESULT_1_NAME", "DetailChannelInformation").isEmpty());

        // An action the TV does not have: nothing is posted and the reply is empty.
        assertTrue(tv("GENERAL_UPNP_ACTION", "BUNDLE_STRING_GENERAL_UPNP_ACTION", "NoSuchAction").isEmpty());
    }

    @Test
    public void aTvEventReachesTheDeviceSubscriber() throws Exception {
        // The TV's initial event tells that the service's GENA subscription is in place.
        assertNotNull(awaitTvEvent("0"));
        assertEquals("OK", tv("SET_AV_OFF", "BUNDLE_STRING_TV_AV_OFF", "On").getString("BUNDLE_STRING_TV_IVY_RESULT"));
        Bundle event = awaitTvEvent(String.valueOf(mStandIn.tv().lastEventId()));
        assertNotNull(event);
        assertEquals(E + "DEVICE", event.getString("BUNDLE_STRING_CATEGORY"));
        assertEquals(StandIn.UDN_MAINTV, event.getString("BUNDLE_STRING_ID"));
        assertTrue(event.getString("BUNDLE_STRING_MAIN_TV_EVENT_XML").contains("<Changed>AVOff</Changed>"));
        // Only the subscribed device's events reach this subscriber.
        for (CVMessage other : mService.events())
            assertEquals(other.getEventID(), StandIn.UDN_MAINTV, other.getBundle().getString("BUNDLE_STRING_ID"));
    }

    @Test
    public void aTvThatLeavesAndComesBackGivesOneEventPerChange() throws Exception {
        assertNotNull(awaitTvEvent("0"));
        // Turning Wi-Fi off and broadcasting WIFI_STATE_DISABLED makes the service drop the TV.
        // The poll then calls awaitDevice with a 0 timeout until it gives null, for up to 5 s.
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        ServiceHarness.poll(() -> mService.awaitDevice("DEVICE_TV_CONTROLLER", "Stand-in TV", 0), d -> d == null, 5000);
        wifi.setWifiEnabled(true);
        // Once Wi-Fi is back, a refresh finds the TV again and subscribes to its events again,
        // which is why a new initial event "0" is expected next.
        mService.sync(A + "ACTION_DEVICE_FINDER_REFRESH", bundle("BUNDLE_STRING_NAME", "test"));
        // The new subscription's initial event; the old one's NOTIFYs are no longer delivered.
        assertNotNull(awaitTvEvent("0"));
        assertEquals("OK", tv("SET_AV_OFF", "BUNDLE_STRING_TV_AV_OFF", "On").getString("BUNDLE_STRING_TV_IVY_RESULT"));
        String id = String.valueOf(mStandIn.tv().lastEventId());
        // The first delivery of the new event must arrive; awaitEvent takes that event off the
        // queue.
        assertNotNull(awaitTvEvent(id));
        // A second delivery of the same id within 1 s would mean the old subscription still
        // forwards events, so null here means one event per change.
        assertNull(mService.awaitEvent(E + "EVENT_MAIN_TV_AGENT",
                b -> id.equals(b.getString("BUNDLE_STRING_MAIN_TV_EVENT_ID")), 1000));
    }

    /**
     * Filters EVENT_MAIN_TV_AGENT events by their BUNDLE_STRING_MAIN_TV_EVENT_ID and waits up to
     * 20 s, giving null on timeout.
     */
    private Bundle awaitTvEvent(String eventId) {
        return mService.awaitEvent(E + "EVENT_MAIN_TV_AGENT",
                b -> eventId.equals(b.getString("BUNDLE_STRING_MAIN_TV_EVENT_ID")), 20000);
    }
}
