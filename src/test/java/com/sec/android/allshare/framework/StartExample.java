/*
 * The start, as an example (not a test): does the host's part under Robolectric. It points discovery at
 * the SSDP address given with -Dssdp (default 127.0.0.1:1900), starts and binds ServiceManager, subscribes
 * to the discovery events, asks for a refresh, prints each discovery event, then the device list of each
 * type, and unbinds. Run: mvn -q test -Dtest=StartExample -Dssdp=127.0.0.1:1900
 */
package com.sec.android.allshare.framework;

import android.os.Bundle;

import com.sec.android.allshare.iface.CVMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String[] TYPES = { "DEVICE_AVPLAYER", "DEVICE_IMAGEVIEWER", "DEVICE_PROVIDER",
            "DEVICE_TV_CONTROLLER", "DEVICE_FILERECEIVER", "DEVICE_KIES" };

    @Test
    public void run() throws Exception {
        ServiceHarness service = new ServiceHarness(System.getProperty("ssdp", "127.0.0.1:1900"));
        System.out.println("bound, service version " + service.mSubscriber.getServiceVersion());
        for (String event : ServiceHarness.DISCOVERY_EVENTS)
            service.subscribe(event, new Bundle());
        service.sync(ServiceHarness.A + "ACTION_DEVICE_FINDER_REFRESH", ServiceHarness.bundle("BUNDLE_STRING_NAME",
                "example", "BUNDLE_ENUM_DEVICE_TYPE", "DEVICE_AVPLAYER"));

        long end = System.currentTimeMillis() + Long.getLong("wait", 5000);
        while (System.currentTimeMillis() < end)
            ServiceHarness.idle(100);
        for (CVMessage event : service.events()) {
            Bundle b = event.getBundle();
            Bundle device = b.getParcelable("BUNDLE_PARCELABLE_DEVICE");
            System.out.println(event.getEventID() + " " + b.getString("BUNDLE_STRING_TYPE") + " "
                    + device.getString("BUNDLE_STRING_DEVICE_NAME") + " (" + b.getString("BUNDLE_ENUM_ERROR") + ")");
        }
        for (String type : TYPES) {
            Bundle reply = service.sync(ServiceHarness.A + "ACTION_DEVICE_FINDER_GET_DEVICES_SYNC",
                    ServiceHarness.bundle("BUNDLE_STRING_NAME", "example", "BUNDLE_ENUM_DEVICE_TYPE", type));
            ArrayList<Bundle> list = reply.getParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE");
            System.out.println(type + ":");
            if (list != null)
                for (Bundle d : list)
                    System.out.println("  " + d.getString("BUNDLE_STRING_DEVICE_NAME") + " "
                            + d.getString("BUNDLE_STRING_ID") + " " + d.getString("BUNDLE_STRING_DEVICE_IP_ADDRESS"));
        }
        service.close();
        System.out.println("unbound");
    }
}
