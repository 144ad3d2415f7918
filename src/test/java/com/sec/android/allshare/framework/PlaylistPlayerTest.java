package com.sec.android.allshare.framework;

import static com.sec.android.allshare.framework.ServiceHarness.A;
import static com.sec.android.allshare.framework.ServiceHarness.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.sec.android.allshare.standin.Renderer;
import com.sec.android.allshare.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The playlist player driven through the service against the stand-in TV renderer. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPlayerTest {
    /**
     * Timeout for every wait and async call here.
     */
    private static final long T = 20000;
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIn mStandIn;
    private ServiceHarness mService;
    private File mLocal;
    private String mDmr;

    @Before
    public void setUp() throws Exception {
        mLocal = mTmp.newFolder();
        mService = ServiceHarness.withStandIn(mTmp.newFolder(), mTmp.newFolder());
        mStandIn = mService.mStandIn;
        // The image-viewer device's id is the one the playlist actions address.
        mDmr = mService.awaitDevice("DEVICE_IMAGEVIEWER", "Stand-in TV", T).getString("BUNDLE_STRING_ID");
    }

    @After
    public void tearDown() {
        if (mService != null)
            mService.close();
    }

    /**
     * Puts the renderer's id after the caller's pairs, so it overrides any top-level
     * BUNDLE_STRING_ID they hold.
     */
    private Bundle playlist(String action, Object... keyValues) throws Exception {
        Bundle b = bundle(keyValues);
        b.putString("BUNDLE_STRING_ID", mDmr);
        return send(action, b);
    }

    /** Sends with the entries' list, if any, as a parcelable list (as clients do). */
    private Bundle send(String action, Bundle b, Bundle... entries) throws Exception {
        // With no entries the list key is left out entirely, which is how the request without
        // items is made.
        if (entries.length > 0)
            b.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_CONTENT_URI", new ArrayList<>(List.of(entries)));
        // A missing reply fails with the action name as the message.
        Bundle reply = mService.async(A + "ACTION_PLAYLIST_PLAYER_" + action, b, T);
        assertNotNull(action, reply);
        return reply;
    }

    /**
     * Writes a file whose content is its own name and returns an entry with its file Uri and the
     * image/jpeg type.
     */
    private Bundle localItem(String name) throws Exception {
        File f = new File(mLocal, name);
        Files.write(f.toPath(), name.getBytes());
        return bundle("BUNDLE_PARCELABLE_ITEM_URI", Uri.fromFile(f), "BUNDLE_STRING_ITEM_MIMETYPE", "image/jpeg");
    }

    @Test
    public void playTwoLocalItemsThenNext() throws Exception {
        Bundle play = send("PLAY", bundle("BUNDLE_STRING_ID", mDmr, "BUNDLE_STRING_MIME_TYPE", "image/jpeg"),
                localItem("one.jpg"), localItem("two.jpg"));
        assertEquals("SUCCESS", play.getString("BUNDLE_ENUM_ERROR"));
        Renderer r = mStandIn.renderer();
        String listUrl = play.getStringArrayList("BUNDLE_STRING_SERVER_URI_LIST").get(0);
        // The renderer is set to the playlist URL, the first server URI in the reply, not to a
        // track.
        assertEquals(listUrl, r.currentUri());
        assertEquals("PLAYING", r.transportState());
        List<String> tracks = r.tracks();
        assertEquals(2, tracks.size());
        // After the play, the renderer has fetched the playlist and only the first track.
        assertEquals(List.of(listUrl, tracks.get(0)), r.fetchedUrls());
        // Track numbers start at 1.
        assertEquals(1, playlist("REQUEST_PLAY_POSITION").getInt("BUNDLE_INT_TRACKNUM"));

        assertEquals("SUCCESS", playlist("NEXT").getString("BUNDLE_ENUM_ERROR"));
        // NEXT moves to track 2 and fetches exactly one more URL, that track's.
        assertEquals(2, r.track());
        assertEquals(List.of(listUrl, tracks.get(0), tracks.get(1)), r.fetchedUrls());
        Bundle pos = playlist("REQUEST_PLAY_POSITION");
        assertEquals("SUCCESS", pos.getString("BUNDLE_ENUM_ERROR"));
        assertEquals(2, pos.getInt("BUNDLE_INT_TRACKNUM"));
    }

    @Test
    public void slideShowFlagsReachTheRenderer() throws Exception {
        Renderer r = mStandIn.renderer();
        // No reply is checked for these two requests; instead the flags are polled on the renderer
        // until both are set.
        mService.send(A + "ACTION_PLAYLIST_PLAYER_SET_QUICK_NAVIGATE",
                bundle("BUNDLE_STRING_ID", mDmr, "BUNDLE_BOOLEAN_NAVIGATE_IN_PAUSE", true));
        mService.send(A + "ACTION_PLAYLIST_PLAYER_SET_AUTO_FLIP_MODE",
                bundle("BUNDLE_STRING_ID", mDmr, "BUNDLE_BOOLEAN_AUTO_SLIDE_SHOW", true));
        assertTrue(ServiceHarness.poll(() -> r.slideShowEffectHint() && r.autoSlideShowMode(), b -> b, T));
        mService.send(A + "ACTION_PLAYLIST_PLAYER_SET_AUTO_FLIP_MODE",
                bundle("BUNDLE_STRING_ID", mDmr, "BUNDLE_BOOLEAN_AUTO_SLIDE_SHOW", false));
        // Turning auto slide show off leaves the effect hint that the quick-navigate request set.
        assertTrue(ServiceHarness.poll(() -> !r.autoSlideShowMode(), b -> b, T));
        assertTrue(r.slideShowEffectHint());
    }

    @Test
    public void playlistSupportAndErrors() throws Exception {
        String av = mService.awaitDevice("DEVICE_AVPLAYER", "Stand-in TV", T).getString("BUNDLE_STRING_ID");
        Bundle id = bundle("BUNDLE_STRING_ID", av);
        assertTrue(mService.sync(A + "ACTION_AV_PLAYER_IS_SUPPORT_IMAGE_PLAYLIST_PLAYER_SYNC", id)
                .getBoolean("BUNDLE_BOOLEAN_SUPPORT_PLAYLIST_PLAYER"));
        assertTrue(mService.sync(A + "ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_PLAYLIST_PLAYER_SYNC", id)
                .getBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO_PLAYLIST_PLAYER"));
        assertTrue(mService.sync(A + "ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_PLAYLIST_PLAYER_SYNC", id)
                .getBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO_PLAYLIST_PLAYER"));
        // An unknown id yields an empty bundle.
        assertTrue(mService.sync(A + "ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_PLAYLIST_PLAYER_SYNC",
                bundle("BUNDLE_STRING_ID", "uuid:nobody")).isEmpty());

        Bundle reply = send("PLAY", bundle("BUNDLE_STRING_ID", "uuid:nobody"), localItem("a.jpg"));
        // A play to an unknown device is reported as INVALID_ARGUMENT here, not INVALID_DEVICE.
        assertEquals("INVALID_ARGUMENT", reply.getString("BUNDLE_ENUM_ERROR"));
        // A play with no entries is INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", playlist("PLAY").getString("BUNDLE_ENUM_ERROR"));
        // no entry that yields an item: no playlist is published
        reply = send("PLAY", bundle("BUNDLE_STRING_ID", mDmr), bundle("BUNDLE_PARCELABLE_ITEM_URI",
                Uri.fromFile(new File(mLocal, "none.jpg")), "BUNDLE_STRING_ITEM_MIMETYPE", "image/jpeg"));
        // The only entry names a file that was never written, so no item results and the
        // renderer's URI stays empty.
        assertEquals("ITEM_NOT_EXIST", reply.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("", mStandIn.renderer().currentUri());
    }
}
