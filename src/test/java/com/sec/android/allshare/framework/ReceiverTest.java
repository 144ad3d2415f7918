/*
 * Tests ACTION_RECEIVER_RECEIVE_BY_ITEM uploads to the media server started by withStandIn,
 * covering a local file with progress events, a cancel during a large upload, server items, and
 * refused requests. setUp waits for the server, checks that it is marked receivable, and
 * subscribes to its device events with the harness Messenger, on which the progress and completion
 * events of the tests are awaited. Each upload is first acknowledged by a reply and later ended by
 * an EVENT_RECEIVER_COMPLETED_BY_ITEM event, and the tests await them in that order. The server
 * folder is also where received files are stored, so the tests read results straight from it.
 */
package com.sec.android.allshare.framework;

import static com.sec.android.allshare.framework.ServiceHarness.A;
import static com.sec.android.allshare.framework.ServiceHarness.E;
import static com.sec.android.allshare.framework.ServiceHarness.bundle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.sec.android.allshare.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

/** Upload to a receiver (the stand-in media server, which has CreateObject). */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    /**
     * Served by the server and also where it stores uploads, as the checks on tune.mp3 and song
     * (1).mp3 show.
     */
    private File mServerDir;
    private StandIn mStandIn;
    private ServiceHarness mService;
    private String mId;

    @Before
    public void setUp() throws Exception {
        mServerDir = Files.createTempDirectory("receiver").toFile();
        mService = ServiceHarness.withStandIn(mServerDir, null);
        mStandIn = mService.mStandIn;
        Bundle dms = mService.awaitDevice("DEVICE_PROVIDER", "Stand-in Media Server", 20000);
        assertNotNull(dms);
        assertTrue(dms.getBoolean("BUNDLE_BOOLEAN_RECEIVERABLE"));
        mId = dms.getString("BUNDLE_STRING_ID");
        assertTrue(mService.subscribe(E + "EVENT_DEVICE_SUBSCRIBE", bundle("BUNDLE_STRING_ID", mId)));
    }

    @After
    public void tearDown() {
        mService.close();
    }

    /**
     * Seeded with n, so the same size always gives the same bytes, for example bytes(5000) in
     * every run.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    @Test
    public void localFileIsUploadedWithProgress() throws Exception {
        File local = new File(Files.createTempDirectory("phone").toFile(), "tune.mp3");
        // 1 << 20 is 1,048,576 bytes, enough for the test to see a progress event below the total.
        byte[] data = bytes(1 << 20);
        Files.write(local.toPath(), data);
        // The local item is given only by its file URI, with no device or object ID.
        Bundle item = bundle("BUNDLE_PARCELABLE_ITEM_URI", Uri.fromFile(local));

        Bundle ack = mService.async(A + "ACTION_RECEIVER_RECEIVE_BY_ITEM", bundle("BUNDLE_STRING_ID", mId,
                "BUNDLE_PARCELABLE_ITEM", item, "BUNDLE_STRING_ITEM_MIMETYPE", "audio/mpeg"), 20000);
        assertEquals("SUCCESS", ack.getString("BUNDLE_ENUM_ERROR"));
        assertEquals(Uri.fromFile(local), ack.getBundle("BUNDLE_PARCELABLE_ITEM").getParcelable("BUNDLE_PARCELABLE_ITEM_URI"));

        Bundle progress = mService.awaitEvent(E + "EVENT_RECEIVER_PROGRESS_UPDATE_BY_ITEM", b -> true, 20000);
        assertNotNull(progress);
        assertEquals(mId, progress.getString("BUNDLE_STRING_ID"));
        assertFalse(progress.getBoolean("BUNDLE_BOOLEAN_RECEIVE_COMPLETED"));
        assertEquals(data.length, progress.getLong("BUNDLE_LONG_TOTAL_SIZE"));
        // The first progress event must lie strictly between zero and the total size.
        assertTrue(progress.getLong("BUNDLE_LONG_PROGRESS") > 0 && progress.getLong("BUNDLE_LONG_PROGRESS") < data.length);
        // The title reported is the file name with its extension.
        assertEquals("tune.mp3", progress.getBundle("BUNDLE_PARCELABLE_ITEM").getString("BUNDLE_STRING_ITEM_TITLE"));

        Bundle done = mService.awaitEvent(E + "EVENT_RECEIVER_COMPLETED_BY_ITEM", b -> true, 20000);
        assertNotNull(done);
        assertEquals("SUCCESS", done.getString("BUNDLE_ENUM_ERROR"));
        assertTrue(done.getBoolean("BUNDLE_BOOLEAN_RECEIVE_COMPLETED"));
        assertEquals("ITEM_AUDIO", done.getBundle("BUNDLE_PARCELABLE_ITEM").getString("BUNDLE_STRING_ITEM_TYPE"));
        // The upload is stored under the same name and must match byte for byte.
        assertArrayEquals(data, Files.readAllBytes(new File(mServerDir, "tune.mp3").toPath()));
    }

    /** A cancel through the same Messenger while a large upload runs stops it: it fails and stores less. */
    @Test
    public void cancelStopsRunningUpload() throws Exception {
        File local = new File(Files.createTempDirectory("phone").toFile(), "film.mp4");
        // 128L << 20 is 134,217,728 bytes.
        long size = 128L << 20;
        /* A sparse file: made at once, and its upload takes seconds, far longer than the cancel's way in. */
        try (RandomAccessFile f = new RandomAccessFile(local, "rw")) {
            f.setLength(size);
        }
        Bundle args = bundle("BUNDLE_STRING_ID", mId, "BUNDLE_PARCELABLE_ITEM",
                bundle("BUNDLE_PARCELABLE_ITEM_URI", Uri.fromFile(local)), "BUNDLE_STRING_ITEM_MIMETYPE", "video/mp4");
        assertEquals("SUCCESS", mService.async(A + "ACTION_RECEIVER_RECEIVE_BY_ITEM", args, 20000).getString("BUNDLE_ENUM_ERROR"));
        // Waits for the first progress event so the cancel arrives while the upload is running.
        assertNotNull(mService.awaitEvent(E + "EVENT_RECEIVER_PROGRESS_UPDATE_BY_ITEM", b -> true, 20000));
        // The cancel carries the same device ID and item as the upload it stops.
        assertEquals("SUCCESS", mService.async(A + "ACTION_RECEIVER_CANCEL_BY_ITEM", args, 20000).getString("BUNDLE_ENUM_ERROR"));

        Bundle done = mService.awaitEvent(E + "EVENT_RECEIVER_COMPLETED_BY_ITEM", b -> true, 20000);
        assertEquals("FAIL", done.getString("BUNDLE_ENUM_ERROR"));
        // Sums every file in the server folder, so a partly written upload is counted too.
        long stored = 0;
        for (File f : mServerDir.listFiles())
            stored += f.length();
        assertTrue(stored < size);
    }

    /** A server item is fetched from its server; missing items and unknown receivers are refused. */
    @Test
    public void serverItemsAndMistakes() throws Exception {
        byte[] data = bytes(5000);
        Files.write(new File(mServerDir, "song.mp3").toPath(), data);
        // The object ID under which the server lists the file just written.
        String objectId = mStandIn.mediaServer().objectId("song.mp3");
        Bundle ack = mService.async(A + "ACTION_RECEIVER_RECEIVE_BY_ITEM", bundle("BUNDLE_STRING_ID", mId,
                "BUNDLE_PARCELABLE_ITEM", bundle("BUNDLE_STRING_ID", mId, "BUNDLE_STRING_OBJECT_ID", objectId)), 20000);
        assertEquals("SUCCESS", ack.getString("BUNDLE_ENUM_ERROR"));
        Bundle done = mService.awaitEvent(E + "EVENT_RECEIVER_COMPLETED_BY_ITEM", b -> true, 20000);
        assertEquals("SUCCESS", done.getString("BUNDLE_ENUM_ERROR"));
        assertEquals(objectId, done.getBundle("BUNDLE_PARCELABLE_ITEM").getString("BUNDLE_STRING_OBJECT_ID"));
        // The server's own file comes back under a new name, since song.mp3 already exists there.
        assertArrayEquals(data, Files.readAllBytes(new File(mServerDir, "song (1).mp3").toPath()));

        // send is used because two replies share this message ID: a SUCCESS acknowledgement, then
        // ITEM_NOT_EXIST for the unknown object; awaitReply removes each reply it matches.
        long id = mService.send(A + "ACTION_RECEIVER_RECEIVE_BY_ITEM", bundle("BUNDLE_STRING_ID", mId,
                "BUNDLE_PARCELABLE_ITEM", bundle("BUNDLE_STRING_ID", mId, "BUNDLE_STRING_OBJECT_ID", "404")));
        assertNotNull(mService.awaitReply(id, b -> "SUCCESS".equals(b.getString("BUNDLE_ENUM_ERROR")), 20000));
        assertNotNull(mService.awaitReply(id, b -> "ITEM_NOT_EXIST".equals(b.getString("BUNDLE_ENUM_ERROR")), 20000));

        // A folder has no resource to upload: the upload ends with ITEM_NOT_EXIST.
        assertTrue(new File(mServerDir, "box").mkdir());
        mService.async(A + "ACTION_RECEIVER_RECEIVE_BY_ITEM", bundle("BUNDLE_STRING_ID", mId, "BUNDLE_PARCELABLE_ITEM",
                bundle("BUNDLE_STRING_ID", mId, "BUNDLE_STRING_OBJECT_ID", mStandIn.mediaServer().objectId("box"))), 20000);
        assertEquals("ITEM_NOT_EXIST", mService.awaitEvent(E + "EVENT_RECEIVER_COMPLETED_BY_ITEM", b -> true, 20000)
                .getString("BUNDLE_ENUM_ERROR"));

        // With no item at all, two ITEM_NOT_EXIST replies are expected: one without the item key
        // and one with the key holding null.
        id = mService.send(A + "ACTION_RECEIVER_RECEIVE_BY_ITEM", bundle("BUNDLE_STRING_ID", mId));
        assertNotNull(mService.awaitReply(id, b -> "ITEM_NOT_EXIST".equals(b.getString("BUNDLE_ENUM_ERROR"))
                && !b.containsKey("BUNDLE_PARCELABLE_ITEM"), 20000));
        assertNotNull(mService.awaitReply(id, b -> "ITEM_NOT_EXIST".equals(b.getString("BUNDLE_ENUM_ERROR"))
                && b.containsKey("BUNDLE_PARCELABLE_ITEM") && b.getParcelable("BUNDLE_PARCELABLE_ITEM") == null, 20000));

        // An unknown device ID is refused as INVALID_DEVICE.
        Bundle reply = mService.async(A + "ACTION_RECEIVER_RECEIVE_BY_ITEM", bundle("BUNDLE_STRING_ID", "uuid:none",
                "BUNDLE_PARCELABLE_ITEM", bundle("BUNDLE_PARCELABLE_ITEM_URI", Uri.parse("file:///x.mp3"))), 20000);
        assertEquals("INVALID_DEVICE", reply.getString("BUNDLE_ENUM_ERROR"));
        // Only song.mp3, song (1).mp3 and box are present, so none of the refused requests stored
        // anything.
        assertEquals(3, mServerDir.list().length);
    }
}
