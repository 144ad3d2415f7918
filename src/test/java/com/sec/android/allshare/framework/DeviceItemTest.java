/*
 * Checks DeviceItem, which turns a stack Device's description fields into a device type,
 * capability flags, an IP address and an identity. One test reads the StandIn devices through the
 * service. The others build Devices directly, writing their private description fields by
 * reflection from pairs of field name and value, and check how the capability string,
 * manufacturer, model, location and device type are read. The last test goes through the type and
 * subtype setters to show how a major type and its subtypes combine and which values are ignored.
 */
package com.sec.android.allshare.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.sec.android.allshare.stack.upnp.upnp.Device;
import com.sec.android.allshare.standin.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** DeviceItem: capability parsing and device-type classification. */
@RunWith(RobolectricTestRunner.class)
public class DeviceItemTest {

    /** A stack Device with the given description fields, set as the control point sets them. */
    private static Device device(String... fieldValues) throws Exception {
        Device d = new Device();
        // Arguments come as name and value pairs; an odd count throws on fieldValues[i + 1].
        for (int i = 0; i < fieldValues.length; i += 2) {
            // getDeclaredField finds only fields declared in Device itself, and throws
            // NoSuchFieldException for a misspelled name.
            Field f = Device.class.getDeclaredField(fieldValues[i]);
            // setAccessible lets the test write the private field.
            f.setAccessible(true);
            // Each value is a String, so naming a field of another type makes set throw
            // IllegalArgumentException.
            f.set(d, fieldValues[i + 1]);
        }
        return d;
    }

    @Test
    public void theStandInDevicesAreClassifiedFromTheirDescriptions() throws Exception {
        // No folders are given; nothing is played in this test.
        ServiceHarness service = ServiceHarness.withStandIn(null, null);
        try {
            // The one StandIn TV is found as an image viewer, an AV player and a TV controller,
            // each through its own device type.
            Bundle viewer = service.awaitDevice("DEVICE_IMAGEVIEWER", "Stand-in TV", 20000);
            assertNotNull(viewer);
            assertTrue(viewer.getBoolean("BUNDLE_BOOLEAN_SEEKABLE"));
            assertTrue(viewer.getBoolean("BUNDLE_BOOLEAN_NAVIGATE_IN_PAUSE"));
            assertTrue(viewer.getBoolean("BUNDLE_BOOLEAN_SUPPORT_PLAYLIST_PLAYER"));
            assertEquals("STANDIN-TV-0001", viewer.getString("BUNDLE_STRING_DEVICE_ID"));
            // The expected icon URL is built from the StandIn HTTP port, so it matches whatever
            // port this run gets.
            String icon = "http://127.0.0.1:" + service.mStandIn.httpPort() + "/icon.png";
            assertEquals(Uri.parse(icon), viewer.getParcelable("BUNDLE_PARCELABLE_DEVICE_DEFAULT_ICON"));
            ArrayList<Bundle> icons = viewer.getParcelableArrayList("BUNDLE_PARCELABLE_DEVICE_DEFAULT_ICONLIST");
            // One icon is listed, 120 wide and in PNG.
            assertEquals(1, icons.size());
            assertEquals(120, icons.get(0).getInt("ICON_WIDTH"));
            assertEquals("image/png", icons.get(0).getString("ICON_MIMETYPE"));

            Bundle player = service.awaitDevice("DEVICE_AVPLAYER", "Stand-in TV", 20000);
            assertTrue(player.getBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO_PLAYLIST_PLAYER"));
            assertTrue(player.getBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO_PLAYLIST_PLAYER"));
            Bundle provider = service.awaitDevice("DEVICE_PROVIDER", "Stand-in", 20000);
            assertTrue(provider.getBoolean("BUNDLE_BOOLEAN_SEARCHABLE"));
            assertTrue(provider.getBoolean("BUNDLE_BOOLEAN_RECEIVERABLE"));
            Bundle tv = service.awaitDevice("DEVICE_TV_CONTROLLER", "Stand-in TV", 20000);
            // The TV controller entry carries the MainTV UDN.
            assertEquals(StandIn.UDN_MAINTV, tv.getString("BUNDLE_STRING_ID"));
            assertTrue(tv.getBoolean("BUNDLE_BOOLEAN_SUPPORT_TVCONTROLLER"));
        } finally {
            // finally closes the harness even when an assertion fails.
            service.close();
        }
    }

    @Test
    public void capabilityStringRules() throws Exception {
        DeviceItem tv = new DeviceItem(device("mDeviceType", "urn:schemas-upnp-org:device:MediaRenderer:1",
                "mManufacture", "Samsung Electronics", "mModelDescription", "Samsung TV DMR", "mLocation",
                "http://10.0.0.5:7676/dmr.xml", "mSECDeviceID", "SEC-1", "mSECProductCapability",
                "Resolution:1280X720,y2011,imagezoom,Y2013,SEEKTRACK_NR"));
        // The MediaRenderer device type gives DEVICE_DMR.
        assertEquals(DeviceItem.DEVICE_DMR, tv.getDeviceType());
        // The Samsung manufacturer and a TV model description make this a Samsung TV; compare
        // plain below, also Samsung but a media server.
        assertTrue(tv.isSamsungTV());
        assertEquals("10.0.0.5", tv.getDeviceIP());
        // The capability string holds both y2011 and Y2013; the year read is 2013.
        assertEquals(2013, tv.getSamsungDTVManufactureYear());
        // Resolution:1280X720, split at the X, gives width 1280 and height 720.
        assertEquals(1280, tv.getTVWidthResolution());
        assertEquals(720, tv.getTVHeightResolution());
        // imagezoom turns zoom on; no rotate or navigate-in-pause token appears, so those read
        // false.
        assertTrue(tv.isZoomServiceSupport());
        assertTrue(tv.isSeekSupport());
        assertFalse(tv.isRotateServiceSupport());
        assertFalse(tv.isNavigateInPauseSupport());
        // The device id is taken from mSECDeviceID.
        assertEquals("SEC-1", tv.getDeviceID());

        // A resolution without a comma after it is not read; the SEC device id is taken all the same.
        DeviceItem noComma = new DeviceItem(device("mDeviceType", "urn:schemas-upnp-org:device:MediaRenderer:1",
                "mSECDeviceID", "SEC-2", "mSECProductCapability", "Resolution:1920X1080"));
        assertEquals(0, noComma.getTVWidthResolution());
        assertEquals(0, noComma.getTVHeightResolution());
        assertEquals("SEC-2", noComma.getDeviceID());
        // Tokens before the resolution, with commas and an X of their own, don't hide it.
        DeviceItem later = new DeviceItem(device("mSECProductCapability", "XMode,imagezoom,Resolution:1920X1080,Y2014"));
        assertEquals(1920, later.getTVWidthResolution());
        assertEquals(1080, later.getTVHeightResolution());

        DeviceItem plain = new DeviceItem(device("mDeviceType", "urn:schemas-upnp-org:device:MediaServer:1",
                "mManufacture", "Samsung", "mModelDescription", "a media server", "mSECDeviceID", "SEC-3"));
        assertFalse(plain.isSamsungTV());
        // With no capability string, the manufacture year is -1.
        assertEquals(-1, plain.getSamsungDTVManufactureYear());
        assertFalse(plain.isWebContentPlayServiceSupport());
        assertEquals("SEC-3", plain.getDeviceID());

        // Items built for the same device are one key; two local devices rank alike.
        DeviceItem local = new DeviceItem(device("mUDN", "uuid:local-1", "mLocation", "http://127.0.0.1:7676/d.xml"));
        DeviceItem again = new DeviceItem(device("mUDN", "uuid:local-1", "mLocation", "http://127.0.0.1:7676/d.xml"));
        // Equal UDN and location make equal items: the HashSet keeps one.
        assertEquals(1, new HashSet<>(Arrays.asList(local, again)).size());
        assertEquals(0, local.compareTo(again));
        assertEquals(0, again.compareTo(local));
        assertEquals(1, tv.compareTo(local));

        // Only the model name is set, and it alone switches on web content play and ignored
        // notifications.
        DeviceItem wmp = new DeviceItem(device("mModelName", "Windows Media Player Sharing"));
        assertTrue(wmp.isWebContentPlayServiceSupport());
        assertTrue(wmp.isIgnoreNotification());
    }

    @Test
    public void deviceTypesAndMasks() throws Exception {
        // A MainTV device controls a TV only with a product type; the first matching type name wins.
        DeviceItem mainTv = new DeviceItem(device("mDeviceType", "urn:samsung.com:device:MainTVServer2:1",
                "mASFProductType", "MainTV"));
        // With the MainTV product type the item is a TV controller and supports the control
        // service.
        assertEquals(DeviceItem.DEVICE_TVCONTROLLER, mainTv.getDeviceType());
        assertTrue(mainTv.hasTVController());
        assertTrue(mainTv.isControlServiceSupport());
        // Without mASFProductType the type is still DEVICE_TVCONTROLLER, but hasTVController is
        // false.
        DeviceItem noProduct = new DeviceItem(device("mDeviceType", "urn:samsung.com:device:MainTVServer2:1"));
        assertEquals(DeviceItem.DEVICE_TVCONTROLLER, noProduct.getDeviceType());
        assertFalse(noProduct.hasTVController());
        assertEquals(DeviceItem.DEVICE_DMR, new DeviceItem(device("mDeviceType", "x:MediaRendererMainTV:1",
                "mASFProductType", "MainTV")).getDeviceType());
        // Each Samsung type name maps to its own type: RemoteControlReceiver, SyncServer and
        // FileTransferServer.
        assertEquals(DeviceItem.DEVICE_RCR, new DeviceItem(device("mDeviceType",
                "urn:samsung.com:device:RemoteControlReceiver:1")).getDeviceType());
        assertEquals(DeviceItem.DEVICE_KIES_DEVICE, new DeviceItem(device("mDeviceType",
                "urn:dmc-samsung-com:device:SyncServer:1")).getDeviceType());
        assertEquals(DeviceItem.DEVICE_FILE_RECEIVER, new DeviceItem(device("mDeviceType",
                "urn:samsung.com:device:FileTransferServer:1")).getDeviceType());
        // An unknown device type falls back to DEVICE_ETC.
        assertEquals(DeviceItem.DEVICE_ETC, new DeviceItem(device("mDeviceType", "urn:x:device:Light:1")).getDeviceType());

        // An empty Device gives an item whose type and subtypes come only from the setters below.
        DeviceItem item = new DeviceItem(new Device());
        item.setDeviceType(DeviceItem.DEVICE_DMR_AV_AUDIO_PLAYLISTPLAYER);
        // setDeviceType keeps only the major type: the audio playlist player value reads back as
        // DEVICE_DMR.
        assertEquals(DeviceItem.DEVICE_DMR, item.getDeviceType());
        // With no subtype set yet, DEVICE_DMR_AV is not supported.
        assertFalse(item.isSupportableDevice(DeviceItem.DEVICE_DMR_AV));
        item.setDeviceSubType(DeviceItem.DEVICE_DMR_AV_SUPPORT_AUDIO);
        item.setDeviceSubType(DeviceItem.DEVICE_DMR_AV_SUPPORT_VIDEO);
        item.setDeviceSubType(0x1240); // not a valid subtype: ignored
        assertFalse(item.isSupportableDevice(0x1240));
        // Once the audio and video subtypes are set, DEVICE_DMR_AV and the video subtype are
        // supported.
        assertTrue(item.isSupportableDevice(DeviceItem.DEVICE_DMR_AV));
        assertTrue(item.isSupportableDevice(DeviceItem.DEVICE_DMR_AV_SUPPORT_VIDEO));
        // The playlist player and the image subtype stay unsupported until set.
        assertFalse(item.isSupportableDevice(DeviceItem.DEVICE_DMR_AV_AUDIO_PLAYLISTPLAYER));
        assertFalse(item.isSupportableDevice(DeviceItem.DEVICE_DMR_IMAGE));
        item.setDeviceSubType(DeviceItem.DEVICE_DMR_AV_AUDIO_PLAYLISTPLAYER);
        // Setting the playlist subtype adds it without clearing the ones set before.
        assertTrue(item.isSupportableDevice(DeviceItem.DEVICE_DMR_AV_AUDIO_PLAYLISTPLAYER));
        // Another major type replaces the word; an invalid type becomes DEVICE_ETC.
        item.setDeviceSubType(DeviceItem.DEVICE_DMS_RECEIVER);
        assertTrue(item.isSupportableDevice(DeviceItem.DEVICE_DMS_RECEIVER));
        assertFalse(item.isSupportableDevice(DeviceItem.DEVICE_DMR));
        item.setDeviceType(0x1230);
        assertEquals(DeviceItem.DEVICE_ETC, item.getDeviceType());
    }
}
