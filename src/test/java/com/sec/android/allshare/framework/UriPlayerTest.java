package com.sec.android.allshare.framework;

import static com.sec.android.allshare.framework.ServiceHarness.A;
import static com.sec.android.allshare.framework.ServiceHarness.E;
import static com.sec.android.allshare.framework.ServiceHarness.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.sec.android.allshare.media.ContentInfo;
import com.sec.android.allshare.standin.StandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A web URI played on the stand-in renderer, through the phone's relay or fetched directly. */
@RunWith(RobolectricTestRunner.class)
public class UriPlayerTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIn mStandIn;
    private ServiceHarness mService;
    private HttpServer mWeb;
    private String mBase;
    /**
     * A copy-on-write list because the server's handler threads add entries while the test thread
     * reads and clears the list.
     */
    private final List<String> mServed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; mBase is then built from the port actually
        // bound.
        mWeb = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mWeb.createContext("/", ex -> {
            mServed.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            byte[] body = ("body of " + ex.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, e.g. "body of /clip.mp4" gives 8 + 9
            // = 17 bytes.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        mWeb.start();
        mBase = "http://127.0.0.1:" + mWeb.getAddress().getPort();
        mService = ServiceHarness.withStandIn(mTmp.newFolder("media"), mTmp.newFolder("receive"));
        mStandIn = mService.mStandIn;
    }

    @After
    public void tearDown() {
        // mService is still null if setUp threw before assigning it.
        if (mService != null)
            mService.close();
        mWeb.stop(0);
    }

    /**
     * Waits up to 20 s for the device and up to 30 s for the reply. A null mode leaves
     * BUNDLE_STRING_WEB_PLAY_MODE unset.
     */
    private Bundle play(String action, String type, String uri, String mime, String mode) throws Exception {
        Bundle device = mService.awaitDevice(type, "Stand-in TV", 20000);
        assertNotNull(device);
        Bundle item = bundle("BUNDLE_STRING_ITEM_TITLE", "clip", "BUNDLE_PARCELABLE_ITEM_URI", Uri.parse(uri),
                "BUNDLE_STRING_ITEM_MIMETYPE", mime);
        if (mode != null)
            item.putString("BUNDLE_STRING_WEB_PLAY_MODE", mode);
        // Each item carries a subtitle on the same web server, so both relayed and direct playback
        // can be checked for the caption link.
        item.putString("BUNDLE_STRING_ITEM_SUBTITLE_PATH", mBase + "/clip.srt");
        // ContentInfo(20) gives the starting position; the REDIRECT case checks that it is read as
        // 20 s, i.e. a renderer position of at least 20000 ms.
        return mService.async(A + action, bundle("BUNDLE_STRING_ID", device.getString("BUNDLE_STRING_ID"),
                "BUNDLE_PARCELABLE_ITEM", item, "BUNDLE_PARCELABLE_CONTENT_INFO", new ContentInfo(20)), 30000);
    }

    @Test
    public void playsThroughTheRelayOrDirectly() throws Exception {
        // With no play mode the renderer gets a loopback /relay/<n> URI rather than the web URL,
        // and the relay fetches the clip from the web server.
        Bundle reply = play("ACTION_AV_PLAYER_PLAY_URI", "DEVICE_AVPLAYER", mBase + "/clip.mp4", "video/*", null);
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        String relayed = mStandIn.renderer().currentUri();
        assertTrue(relayed, relayed.matches("http://127\\.0\\.0\\.1:\\d+/relay/\\d+"));
        assertEquals("PLAYING", mStandIn.renderer().transportState());
        assertTrue(mStandIn.renderer().fetchedUrls().contains(relayed));
        assertTrue(mServed.contains("GET /clip.mp4"));
        String meta = mStandIn.renderer().currentMetaData();
        assertTrue(meta, meta.contains("object.item.videoItem") && meta.contains("video/mp4"));
        // In relay mode the metadata has no URIType, while the REDIRECT case below expects
        // URIType="public".
        assertFalse(meta, meta.contains("URIType"));
        // The subtitle is downloaded into the cache and relayed from there.
        Matcher caption = Pattern.compile("sec:type=\"SRT\">(http://127\\.0\\.0\\.1:\\d+/relay/\\d+)<").matcher(meta);
        assertTrue(meta, caption.find());
        // Fetching the caption's relay URL returns the web server's body for /clip.srt, which
        // shows the cached copy is served.
        try (InputStream in = new URL(caption.group(1)).openStream()) {
            assertEquals("body of /clip.srt", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        mServed.clear();
        // In REDIRECT mode the renderer gets the web URL itself and fetches it directly, and the
        // caption keeps its original URL.
        reply = play("ACTION_AV_PLAYER_PLAY_URI", "DEVICE_AVPLAYER", mBase + "/song.mp3", "audio/mpeg", "REDIRECT");
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        assertEquals(mBase + "/song.mp3", mStandIn.renderer().currentUri());
        assertTrue(mStandIn.renderer().fetchedUrls().contains(mBase + "/song.mp3"));
        assertTrue(mServed.contains("GET /song.mp3"));
        // the starting position is in seconds, as for the AV player
        assertTrue(mStandIn.renderer().positionMillis() >= 20000);
        meta = mStandIn.renderer().currentMetaData();
        assertTrue(meta, meta.contains("object.item.audioItem") && meta.contains("URIType=\"public\"")
                && meta.contains("sec:type=\"SRT\">" + mBase + "/clip.srt<"));
    }

    @Test
    public void showsAnImageThroughTheRelay() throws Exception {
        Bundle reply = play("ACTION_IMAGE_VIEWER_SHOW_URI", "DEVICE_IMAGEVIEWER", mBase + "/photo.jpg", "image/*", null);
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        String relayed = mStandIn.renderer().currentUri();
        assertTrue(relayed, relayed.contains("/relay/"));
        assertTrue(mStandIn.renderer().fetchedUrls().contains(relayed));
        assertTrue(mServed.contains("GET /photo.jpg"));
        String meta = mStandIn.renderer().currentMetaData();
        assertTrue(meta, meta.contains("object.item.imageItem") && meta.contains("image/jpeg"));
    }

    @Test
    public void localUriFailsAndAGoneUpstreamRaisesRelayError() throws Exception {
        // A file URI is not played: the reply is FAIL and the renderer's current URI stays empty.
        Bundle reply = play("ACTION_AV_PLAYER_PLAY_URI", "DEVICE_AVPLAYER", "file:///sdcard/clip.mp4", "video/mp4", null);
        assertEquals("FAIL", reply.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("", mStandIn.renderer().currentUri());

        // The relay-error subscription must be in place before the play, or the event would not be
        // delivered.
        assertTrue(mService.subscribe(E + "EVENT_RELAY_ERROR", new Bundle()));
        String gone = mBase + "/gone.mp4";
        // With the web server stopped, the relay cannot fetch the upstream. The play fails, and
        // the error event names the URL with CONTENT_NOT_AVAILABLE.
        mWeb.stop(0);
        reply = play("ACTION_AV_PLAYER_PLAY_URI", "DEVICE_AVPLAYER", gone, "video/mp4", null);
        assertEquals("FAIL", reply.getString("BUNDLE_ENUM_ERROR"));
        Bundle error = mService.awaitEvent(E + "EVENT_RELAY_ERROR", b -> true, 20000);
        assertNotNull(error);
        assertEquals(gone, error.getString("BUNDLE_STRING_WEB_URL"));
        assertEquals("CONTENT_NOT_AVAILABLE", error.getString("BUNDLE_ENUM_ERROR"));
    }
}
