package com.sec.android.allshare.framework;

import static com.sec.android.allshare.framework.ServiceHarness.A;
import static com.sec.android.allshare.framework.ServiceHarness.E;
import static com.sec.android.allshare.framework.ServiceHarness.bundle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sec.android.allshare.standin.FileReceiver;
import com.sec.android.allshare.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/** Files sent to the stand-in file receiver through the service, with the device events. */
@RunWith(RobolectricTestRunner.class)
public class FileReceiverTest {
    /**
     * A fresh temporary folder for each test, deleted by JUnit afterwards; it holds the harness's
     * media and receive folders and the files to send.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIn mStandIn;
    private ServiceHarness mService;
    /**
     * The receiver's BUNDLE_STRING_ID, sent with every request and compared with the id carried by
     * progress events.
     */
    private String mId;

    @Before
    public void setUp() throws Exception {
        mService = ServiceHarness.withStandIn(mTmp.newFolder("media"), mTmp.newFolder("receive"));
        mStandIn = mService.mStandIn;
        // Waits up to 20000 for a DEVICE_FILERECEIVER device with that name; if none appears the
        // next assert fails the test.
        Bundle device = mService.awaitDevice("DEVICE_FILERECEIVER", "Stand-in File Receiver", 20000);
        assertNotNull(device);
        mId = device.getString("BUNDLE_STRING_ID");
        // The subscription is made once per test, before any transfer, with the same id the
        // requests use.
        assertTrue(mService.subscribe(E + "EVENT_DEVICE_SUBSCRIBE", bundle("BUNDLE_STRING_ID", mId)));
    }

    @After
    public void tearDown() {
        // setUp can throw before the harness is assigned, so only a harness that was built is
        // closed.
        if (mService != null)
            mService.close();
    }

    /**
     * Writes a file of size random bytes; seeding Random with size makes the content the same for
     * a given size on every run.
     */
    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = mTmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Matches on both session id and file path, so within one session the event for each file can
     * be awaited separately; callers assert the result is not null.
     */
    private Bundle event(String event, String sessionId, String path) {
        return mService.awaitEvent(E + event, b -> sessionId.equals(b.getString("BUNDLE_STRING_SESSIONID"))
                && path.equals(b.getString("BUNDLE_STRING_FILE_PATH")), 20000);
    }

    /**
     * The receiver keeps the sent file's name, so the stored copy is looked up in its folder by
     * that name, must be listed in receivedFiles and must match the source byte for byte.
     */
    private void assertStored(File sent) throws Exception {
        File stored = new File(mStandIn.fileReceiver().folder(), sent.getName());
        assertTrue(mStandIn.fileReceiver().receivedFiles().contains(stored));
        assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(stored.toPath()));
    }

    @Test
    public void sendsFilesWithProgressAndCompleted() throws Exception {
        File a = file("a.bin", 200000), b = file("b.txt", 1234);
        // The list form carries both paths in one request, so one session covers both files.
        Bundle reply = mService.async(A + "ACTION_FILE_ARRAYLIST_RECEIVER_RECEIVE", bundle("BUNDLE_STRING_ID", mId,
                "BUNDLE_STRING_NAME", "phone", "BUNDLE_STRING_UNIQUEKEY", "k1",
                "BUNDLE_STRING_ARRAYLIST_FILE_PATH", new ArrayList<>(Arrays.asList(a.getPath(), b.getPath()))), 20000);
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("k1", reply.getString("BUNDLE_STRING_UNIQUEKEY"));
        String sid = reply.getString("BUNDLE_STRING_SESSIONID");
        assertNotNull(sid);

        Bundle progress = event("EVENT_FILE_RECEIVER_PROGRESS", sid, a.getAbsolutePath());
        assertNotNull(progress);
        assertEquals(mId, progress.getString("BUNDLE_STRING_ID"));
        // The reported size is the whole session's: 200000 + 1234 = 201234 bytes, not the size of
        // a.bin alone.
        assertEquals(201234L, progress.getLong("BUNDLE_LONG_FILE_SIZE"));
        long sent = progress.getLong("BUNDLE_LONG_FILE_PROGRESS");
        assertTrue(sent >= 0 && sent <= 201234L); // the device's TRANSPORTING may come before any byte is counted
        // Both files must complete in the same session before their stored copies are checked.
        assertNotNull(event("EVENT_FILE_RECEIVER_COMPLECTED", sid, a.getAbsolutePath()));
        assertNotNull(event("EVENT_FILE_RECEIVER_COMPLECTED", sid, b.getAbsolutePath()));
        assertStored(a);
        assertStored(b);
        // The session's state is polled for up to 10000 until it reads CLOSED after the last file.
        assertEquals("CLOSED", ServiceHarness.poll(() -> mStandIn.fileReceiver().sessions().get(sid), "CLOSED"::equals,
                10000));

        // The single-file form takes its own path through the handler.
        File c = file("c.dat", 5000);
        // Same device and name, a new unique key k2, and one path under BUNDLE_STRING_FILE_PATH
        // instead of a list.
        reply = mService.async(A + "ACTION_FILE_RECEIVER_RECEIVE", bundle("BUNDLE_STRING_ID", mId,
                "BUNDLE_STRING_NAME", "phone", "BUNDLE_STRING_UNIQUEKEY", "k2", "BUNDLE_STRING_FILE_PATH", c.getPath()),
                20000);
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        assertNotNull(event("EVENT_FILE_RECEIVER_COMPLECTED", reply.getString("BUNDLE_STRING_SESSIONID"),
                c.getAbsolutePath()));
        assertStored(c);
    }

    /**
     * Waits up to 10000 for a progress event of this session whose byte count is strictly above
     * sent, and returns that count; the test fails if none comes.
     */
    private long progressAbove(String sid, long sent) {
        Bundle b = mService.awaitEvent(E + "EVENT_FILE_RECEIVER_PROGRESS", p -> sid.equals(
                p.getString("BUNDLE_STRING_SESSIONID")) && p.getLong("BUNDLE_LONG_FILE_PROGRESS") > sent, 10000);
        assertNotNull(b);
        return b.getLong("BUNDLE_LONG_FILE_PROGRESS");
    }

    /** Starts sending big, made a sparse file of that size; returns the session id. */
    private String sendSparse(File big, long size) throws Exception {
        // setLength gives the file its full size without writing its bytes, so a large upload
        // needs no large write here.
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(size);
        }
        // Uses the single-file action with the fixed unique key k and returns only the session id
        // from the reply.
        return mService.async(A + "ACTION_FILE_RECEIVER_RECEIVE", bundle("BUNDLE_STRING_ID", mId,
                "BUNDLE_STRING_NAME", "phone", "BUNDLE_STRING_UNIQUEKEY", "k", "BUNDLE_STRING_FILE_PATH", big.getPath()),
                20000).getString("BUNDLE_STRING_SESSIONID");
    }

    @Test
    public void progressGrowsWhileAFileIsSent() throws Exception {
        File big = mTmp.newFile("big.bin");
        // 512L << 20 is 536870912 bytes, large enough that the upload is still running while
        // progress is sampled.
        String sid = sendSparse(big, 512L << 20);
        FileReceiver receiver = mStandIn.fileReceiver();
        // Once the upload has begun, holding the stand-in's lock keeps it from finishing the file (it
        // takes that lock to store it, and once a second while it reads): these growing sizes come while
        // the file is sent, before any completed event could.
        synchronized (receiver) {
            for (long end = System.currentTimeMillis() + 20000; !"TRANSPORTING".equals(receiver.sessions().get(sid))
                    && System.currentTimeMillis() < end;)
                receiver.wait(2);
            // The inner call waits for any progress above 0 and the outer one for a larger value,
            // which shows the count growing; both run with the monitor held.
            progressAbove(sid, progressAbove(sid, 0));
        }
        // The upload is cancelled so the test ends with a failed event instead of waiting for the
        // whole file.
        mService.async(A + "ACTION_FILE_RECEIVER_CANCEL", bundle("BUNDLE_STRING_ID", mId, "BUNDLE_STRING_SESSIONID", sid),
                20000);
        assertNotNull(event("EVENT_FILE_RECEIVER_FAILED", sid, big.getAbsolutePath()));
    }

    @Test
    public void cancelEndsTheSessionWithFailed() throws Exception {
        // Large enough that the cancel lands before or during the upload.
        File big = mTmp.newFile("big.bin");
        // 64L << 20 is 67108864 bytes.
        String sid = sendSparse(big, 64L << 20);
        Bundle reply = mService.async(A + "ACTION_FILE_RECEIVER_CANCEL",
                bundle("BUNDLE_STRING_ID", mId, "BUNDLE_STRING_SESSIONID", sid), 20000);
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        Bundle failed = event("EVENT_FILE_RECEIVER_FAILED", sid, big.getAbsolutePath());
        assertNotNull(failed);
        // A cancelled session reports FAIL as its error, is left in the CANCELED state and stores
        // no file.
        assertEquals("FAIL", failed.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("CANCELED", mStandIn.fileReceiver().sessions().get(sid));
        assertTrue(mStandIn.fileReceiver().receivedFiles().isEmpty());
    }

    @Test
    public void rejectsBadRequests() throws Exception {
        File f = file("f.bin", 10);
        // Without a unique key or name the request is rejected with INVALID_ARGUMENT.
        Bundle reply = mService.async(A + "ACTION_FILE_RECEIVER_RECEIVE",
                bundle("BUNDLE_STRING_ID", mId, "BUNDLE_STRING_FILE_PATH", f.getPath()), 20000);
        assertEquals("INVALID_ARGUMENT", reply.getString("BUNDLE_ENUM_ERROR"));
        // An empty unique key is rejected the same way as a missing one.
        reply = mService.async(A + "ACTION_FILE_ARRAYLIST_RECEIVER_RECEIVE", bundle("BUNDLE_STRING_ID", mId,
                "BUNDLE_STRING_UNIQUEKEY", "", "BUNDLE_STRING_ARRAYLIST_FILE_PATH",
                new ArrayList<>(Arrays.asList(f.getPath()))), 20000);
        assertEquals("INVALID_ARGUMENT", reply.getString("BUNDLE_ENUM_ERROR"));

        // A path that does not exist gives ITEM_NOT_EXIST; in the list form one missing path is
        // enough, even next to an existing file.
        reply = mService.async(A + "ACTION_FILE_RECEIVER_RECEIVE", bundle("BUNDLE_STRING_ID", mId,
                "BUNDLE_STRING_UNIQUEKEY", "k", "BUNDLE_STRING_FILE_PATH", f.getPath() + ".missing"), 20000);
        assertEquals("ITEM_NOT_EXIST", reply.getString("BUNDLE_ENUM_ERROR"));
        reply = mService.async(A + "ACTION_FILE_ARRAYLIST_RECEIVER_RECEIVE", bundle("BUNDLE_STRING_ID", mId,
                "BUNDLE_STRING_UNIQUEKEY", "k", "BUNDLE_STRING_ARRAYLIST_FILE_PATH",
                new ArrayList<>(Arrays.asList(f.getPath(), f.getPath() + ".missing"))), 20000);
        assertEquals("ITEM_NOT_EXIST", reply.getString("BUNDLE_ENUM_ERROR"));
        // Cancelling with an empty session id gives ITEM_NOT_EXIST.
        reply = mService.async(A + "ACTION_FILE_ARRAYLIST_RECEIVER_CANCEL",
                bundle("BUNDLE_STRING_ID", mId, "BUNDLE_STRING_SESSIONID", ""), 20000);
        assertEquals("ITEM_NOT_EXIST", reply.getString("BUNDLE_ENUM_ERROR"));

        // An unknown device: transfer fails and the worker answers FAIL.
        reply = mService.async(A + "ACTION_FILE_RECEIVER_RECEIVE", bundle("BUNDLE_STRING_ID", "uuid:nobody",
                "BUNDLE_STRING_UNIQUEKEY", "k", "BUNDLE_STRING_FILE_PATH", f.getPath()), 20000);
        assertEquals("FAIL", reply.getString("BUNDLE_ENUM_ERROR"));
        // The receiver records no session for a transfer to an unknown device.
        assertTrue(mStandIn.fileReceiver().sessions().isEmpty());
    }
}
