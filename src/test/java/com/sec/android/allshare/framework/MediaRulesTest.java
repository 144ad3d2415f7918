/*
 * Checks pure rules directly, without a device. It covers how a DIDL item's res elements become
 * seek mode, duration and size in item bundles, how TimeUtil formats and parses times, and how
 * MediaManager's private matchErrorCode maps DMCAPIException codes to client ERROR values. The
 * first two call the parsing and formatting code directly; the last reaches the private method by
 * reflection while a harness is open.
 */
package com.sec.android.allshare.framework;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.handler.BundleCreator;
import com.sec.android.allshare.framework.helper.TimeUtil;
import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.dlna.upnp.control.DMCAPIException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The rules the player, provider and receiver jobs rest on: seek mode from DLNA.ORG_OP, time parsing, DMCAPIException code mapping. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    /**
     * Builds one res element whose protocolInfo ends with op, with a fixed bitrate of 16000 and a
     * URL path equal to op's length.
     */
    private static String res(String op, String duration, String size) {
        return "<res protocolInfo=\"http-get:*:audio/mpeg:" + op + "\" duration=\"" + duration + "\" size=\"" + size
                + "\" bitrate=\"16000\">http://127.0.0.1:1/" + op.length() + "</res>";
    }

    @Test
    public void seekModeAndDurationsInItemBundles() {
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/"
                + "dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"7\" parentID=\"0\""
                + " restricted=\"1\"><dc:title>t</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + res("DLNA.ORG_PN=MP3;DLNA.ORG_OP=10;DLNA.ORG_FLAGS=01", "1:02:05.500", " 2048 ")
                + res("DLNA.ORG_OP=00", "00:00:00", "abc")
                + res("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01", "0:00:59", "1")
                + res("DLNA.ORG_OP=11", "0:01", "1")
                + res("DLNA.ORG_OP=1x", "x:y:z", "1")
                + res("DLNA.ORG_PN=MP3", "05", "1")
                + "</item></DIDL-Lite>";
        // Each of the six res elements tests one rule in order; the item bundle's top-level values
        // match the first one.
        List<ContentItem> items = ContentItem.parseDIDL(didl);
        Bundle b = BundleCreator.createItemBundle(items.get(0));
        assertEquals("ITEM_AUDIO", b.getString("BUNDLE_STRING_ITEM_TYPE"));
        assertEquals("TIME", b.getString("BUNDLE_STRING_AUDIO_ITEM_SEEKMODE"));
        // 1:02:05.500 is 1×3600 + 2×60 + 5 = 3725 seconds with the fraction dropped, and the size
        // " 2048 " is read with its spaces ignored.
        assertEquals(3725, b.getLong("BUNDLE_LONG_AUDIO_ITEM_DURATION"));
        assertEquals(2048, b.getLong("BUNDLE_LONG_ITEM_FILE_SIZE"));
        // The bitrate is read as an int even though its key name says STRING.
        assertEquals(16000, b.getInt("BUNDLE_STRING_AUDIO_ITEM_BITRATE"));

        ArrayList<Bundle> list = b.getParcelableArrayList("BUNDLE_PARCELABLE_ITEM_RESOURCE_LIST");
        // OP=10 gives TIME, 00 NONE, 01 BYTE, 11 ANY, the malformed 1x UNKNOWN, and no OP at all
        // NONE.
        String[] seek = {"TIME", "NONE", "BYTE", "ANY", "UNKNOWN", "NONE"};
        // Durations: 00:00:00 reads as -1, 0:01 as 0 hours 1 minute = 60, x:y:z as 0, and a lone
        // 05 as 5 hours = 18000; the unparsable size abc reads as -1.
        long[] seconds = {3725, -1, 59, 60, 0, 18000};
        long[] sizes = {2048, -1, 1, 1, 1, 1};
        for (int i = 0; i < seek.length; i++) {
            assertEquals(seek[i], list.get(i).getString("BUNDLE_STRING_RESOURCE_ITEM_SEEKMODE"));
            assertEquals(seconds[i], list.get(i).getLong("BUNDLE_LONG_RESOURCE_ITEM_DURATION"));
            assertEquals(sizes[i], list.get(i).getLong("BUNDLE_LONG_ITEM_FILE_SIZE"));
        }
    }

    @Test
    public void timeStrings() {
        // 3725000 ms is 1 h 2 min 5 s; 59999 ms is cut to 59 s rather than rounded up, and
        // 360000000 ms gives a three-digit hour field.
        assertEquals("01:02:05", TimeUtil.getTimeString(3725000));
        assertEquals("00:00:59", TimeUtil.getTimeString(59999));
        assertEquals("100:00:00", TimeUtil.getTimeString(360000000L));
        assertEquals("00:00:00", TimeUtil.getTimeString(0));
        // Negative input prints as zero.
        assertEquals("00:00:00", TimeUtil.getTimeString(-5));
        assertEquals(3725, TimeUtil.getTimeLong("01:02:05.500"));
        // Formatting 3725999 ms drops the 999 ms, so parsing the result gives 3725 seconds.
        assertEquals(3725, TimeUtil.getTimeLong(TimeUtil.getTimeString(3725999)));
        assertEquals(0, TimeUtil.getTimeLong(""));
    }

    /** Codes the stand-ins give through the jobs are 3 (unreachable) and 501 (UPnP fault), see ProviderTest. */
    @Test
    public void errorCodesMapToClientErrors() throws Exception {
        // The manager invoked below is taken from ServiceManager while this harness is open; the
        // finally block closes it even when an assertion fails.
        ServiceHarness service = new ServiceHarness("127.0.0.1:9");
        try {
            // matchErrorCode is private, so it is looked up and made accessible by reflection.
            Method match = MediaManager.class.getDeclaredMethod("matchErrorCode", DMCAPIException.class);
            match.setAccessible(true);
            // Each row pairs a DMCAPIException code with the expected ERROR: 2, 4, 11 and 12 give
            // INVALID_ARGUMENT; 3, 9 and 10 give INVALID_DEVICE; -2 and 401 give
            // FEATURE_NOT_SUPPORTED; 402 gives FAIL.
            Object[][] table = {{2, ERROR.INVALID_ARGUMENT}, {4, ERROR.INVALID_ARGUMENT}, {11, ERROR.INVALID_ARGUMENT},
                {12, ERROR.INVALID_ARGUMENT}, {3, ERROR.INVALID_DEVICE}, {9, ERROR.INVALID_DEVICE},
                {10, ERROR.INVALID_DEVICE}, {17, ERROR.ITEM_NOT_EXIST}, {6, ERROR.NO_RESPONSE}, {7, ERROR.BAD_RESPONSE}, {8, ERROR.OUT_OF_MEMORY},
                {-2, ERROR.FEATURE_NOT_SUPPORTED}, {401, ERROR.FEATURE_NOT_SUPPORTED}, {402, ERROR.FAIL}};
            // The message "code N" names the row that fails.
            for (Object[] row : table)
                assertEquals("code " + row[0], row[1],
                        match.invoke(ServiceManager.getMediaManager(), new DMCAPIException((Integer) row[0])));
        } finally {
            service.close();
        }
    }
}
