/*
 * Drives the AV player actions of the service through ServiceHarness against the StandIn renderer
 * and media server, and checks replies, the renderer's own state and renderer events. setUp finds
 * the renderer, waits until its state is known and subscribes to its events. The av helper then
 * sends every asynchronous request with that renderer's id, while syncState and awaitSync read the
 * state through the synchronous action. awaitPlaying checks the event, the synchronous state and
 * the asynchronous state query, so a test moves on only once all three say PLAYING. The tests
 * cover server items, local files, synchronous capability queries and error replies.
 */
package com.sec.android.allshare.framework;

import static com.sec.android.allshare.framework.ServiceHarness.A;
import static com.sec.android.allshare.framework.ServiceHarness.E;
import static com.sec.android.allshare.framework.ServiceHarness.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sec.android.allshare.media.ContentInfo;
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
import java.util.List;
import java.util.function.Predicate;

/** The AV player driven through the service against the stand-in TV renderer and media server. */
@RunWith(RobolectricTestRunner.class)
public class AVPlayerTest {
    /**
     * Timeout handed to each device wait, event wait, poll and asynchronous request in this class.
     */
    private static final long T = 20000;
    /**
     * TemporaryFolder gives each test its own folders and deletes them afterwards, so files
     * written by one test never reach another.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIn mStandIn;
    private ServiceHarness mService;
    private File mLocal;
    /**
     * Renderer id found in setUp; av puts it into every request, so all tests address the same
     * device.
     */
    private String mDmr;

    @Before
    public void setUp() throws Exception {
        // Handed to the harness as its first folder; playServerItemAndControlIt later resolves
        // song.mp3 through the media server's objectId.
        File media = mTmp.newFolder();
        // The bytes are all zero; the tests check fetched URLs and states, never the content.
        Files.write(new File(media, "song.mp3").toPath(), new byte[4096]);
        // Separate folder for files played as local content, apart from the media server's folder.
        mLocal = mTmp.newFolder();
        mService = ServiceHarness.withStandIn(media, mTmp.newFolder());
        mStandIn = mService.mStandIn;
        mDmr = mService.awaitDevice("DEVICE_AVPLAYER", "Stand-in TV", T).getString("BUNDLE_STRING_ID");
        // the renderer's initial LastChange (NO_MEDIA_PRESENT) shows that its events reach the service
        awaitSync(s -> !s.equals("UNKNOWN"));
        // Asks for the renderer's events that the tests await; the subscribe must report success
        // or every test stops here.
        assertTrue(mService.subscribe(E + "EVENT_DEVICE_SUBSCRIBE", bundle("BUNDLE_STRING_ID", mDmr)));
    }

    @After
    public void tearDown() {
        // mService is null only if withStandIn threw, and then close is skipped instead of hiding
        // that failure.
        if (mService != null)
            mService.close();
    }

    private Bundle av(String action, Object... keyValues) throws Exception {
        // Any BUNDLE_STRING_ID among keyValues is overwritten here, which is why errorPaths calls
        // the service directly for an unknown id.
        Bundle b = bundle(keyValues);
        b.putString("BUNDLE_STRING_ID", mDmr);
        Bundle reply = mService.async(A + "ACTION_AV_PLAYER_" + action, b, T);
        // A null reply means no answer within T; the action name becomes the failure message.
        assertNotNull(action, reply);
        return reply;
    }

    /**
     * Reads the player state through the synchronous action; awaitSync polls this and awaitPlaying
     * compares it with the asynchronous query.
     */
    private String syncState() throws Exception {
        return mService.sync(A + "ACTION_AV_PLAYER_GET_PLAYER_STATE_SYNC", bundle("BUNDLE_STRING_ID", mDmr))
                .getString("BUNDLE_STRING_AV_PLAER_STATE");
    }

    private void awaitSync(Predicate<String> state) throws Exception {
        String s = ServiceHarness.poll(this::syncState, state, T);
        // The value poll returned is tested once more, so a timeout fails with the last state seen
        // as its message.
        assertTrue(s, state.test(s));
    }

    private void awaitPlaying() throws Exception {
        // Only a PLAYING event carrying this renderer's id counts.
        assertNotNull(mService.awaitEvent(E + "EVENT_RENDERER_STATE_PLAYING",
                b -> mDmr.equals(b.getString("BUNDLE_STRING_ID")), T));
        awaitSync("PLAYING"::equals);
        // The asynchronous query must agree with the synchronous state, so both routes are
        // covered.
        assertEquals("PLAYING", av("REQUEST_GET_PLAYER_STATE").getString("BUNDLE_STRING_AV_PLAER_STATE"));
    }

    @Test
    public void playServerItemAndControlIt() throws Exception {
        // The item names an object id together with the media server's id, so the service resolves
        // it on that server.
        String dms = mService.awaitDevice("DEVICE_PROVIDER", "Stand-in Media Server", T).getString("BUNDLE_STRING_ID");
        Bundle item = bundle("BUNDLE_STRING_OBJECT_ID", mStandIn.mediaServer().objectId("song.mp3"),
                "BUNDLE_STRING_ID", dms);
        Bundle play = av("PLAY", "BUNDLE_PARCELABLE_ITEM", item);
        assertEquals("SUCCESS", play.getString("BUNDLE_ENUM_ERROR"));
        awaitPlaying();
        List<String> fetched = mStandIn.renderer().fetchedUrls();
        // The last URL the renderer fetched must end with the first server URI listed in the PLAY
        // reply.
        assertTrue(fetched.toString(), fetched.get(fetched.size() - 1).endsWith(play
                .getStringArrayList("BUNDLE_STRING_SERVER_URI_LIST").get(0)));

        // Worked number: 30000 is sent, the reply gives 30 and the play position then lies in [30,
        // 40), so the request is in milliseconds and the replies are in seconds.
        Bundle seek = av("SEEK", "BUNDLE_LONG_POSITION", 30000L);
        assertEquals("SUCCESS", seek.getString("BUNDLE_ENUM_ERROR"));
        assertEquals(30, seek.getLong("BUNDLE_LONG_POSITION"));
        long pos = av("REQUEST_PLAY_POSITION").getLong("BUNDLE_LONG_POSITION");
        // The upper bound of 40 leaves ten seconds of playback between the seek and this query.
        assertTrue("position " + pos, pos >= 30 && pos < 40);
        // the server's item gives no duration: the renderer's own five minutes
        assertEquals(300, av("REQUEST_GET_MEDIA_INFO").getLong("BUNDLE_LONG_DURATION"));

        assertEquals("SUCCESS", av("PAUSE").getString("BUNDLE_ENUM_ERROR"));
        // Any PAUSED event is accepted here, without awaitPlaying's id filter.
        assertNotNull(mService.awaitEvent(E + "EVENT_RENDERER_STATE_PAUSED", b -> true, T));
        assertEquals("PAUSED", av("REQUEST_GET_PLAYER_STATE").getString("BUNDLE_STRING_AV_PLAER_STATE"));
        assertEquals("SUCCESS", av("RESUME").getString("BUNDLE_ENUM_ERROR"));
        // awaitPlaying checks the event, the synchronous state and the query once more after
        // RESUME.
        awaitPlaying();

        // Worked number: the set reply echoes 37, the renderer holds 37 and a get returns 37, so
        // the value travels unchanged both ways.
        assertEquals(37, av("REQUEST_SET_VOLUME", "BUNDLE_INT_VOLUME", 37).getInt("BUNDLE_INT_VOLUME"));
        assertEquals(37, mStandIn.renderer().volume());
        assertEquals(37, av("REQUEST_GET_VOLUME").getInt("BUNDLE_INT_VOLUME"));
        // Mute is checked the same way: the reply, the renderer's own flag, then a separate get.
        assertTrue(av("REQUEST_SET_MUTE", "BUNDLE_BOOLEAN_MUTE", true).getBoolean("BUNDLE_BOOLEAN_MUTE"));
        assertTrue(mStandIn.renderer().mute());
        Bundle mute = av("REQUEST_GET_MUTE");
        assertEquals("SUCCESS", mute.getString("BUNDLE_ENUM_ERROR"));
        assertTrue(mute.getBoolean("BUNDLE_BOOLEAN_MUTE"));

        assertEquals("SUCCESS", av("STOP").getString("BUNDLE_ENUM_ERROR"));
        assertNotNull(mService.awaitEvent(E + "EVENT_RENDERER_STATE_STOPPED", b -> true, T));
        // The renderer itself reports STOPPED, not only the service.
        assertEquals("STOPPED", mStandIn.renderer().transportState());
        // The synchronous state follows the renderer to STOPPED.
        awaitSync("STOPPED"::equals);
    }

    @Test
    public void playLocalFileFromAStartingPosition() throws Exception {
        File clip = new File(mLocal, "clip.mp4");
        Files.write(clip.toPath(), new byte[2048]);
        // ContentInfo(20) asks for a start at 20; the item names only a path, so the mime type
        // checked below comes from the service.
        Bundle play = av("PLAY_LOCAL_CONTENS_FILEPATH", "BUNDLE_PARCELABLE_CONTENT_INFO", new ContentInfo(20),
                "BUNDLE_PARCELABLE_ITEM", bundle("BUNDLE_STRING_FILEPATH", clip.getAbsolutePath()));
        assertEquals("SUCCESS", play.getString("BUNDLE_ENUM_ERROR"));
        awaitPlaying();
        // ContentInfo's starting position is in seconds; the TV is sent Seek REL_TIME before Play
        long pos = av("REQUEST_PLAY_POSITION").getLong("BUNDLE_LONG_POSITION");
        // Worked number: a start at 20 plus up to ten seconds of playback gives a position in [20,
        // 30).
        assertTrue("position " + pos, pos >= 20 && pos < 30);
        // The reply carries the item back, filled in with a constructor key and a mime type.
        Bundle item = play.getParcelable("BUNDLE_PARCELABLE_ITEM");
        assertEquals(clip.getAbsolutePath(), item.getString("BUNDLE_STRING_FILEPATH"));
        assertEquals("LOCAL_CONTENT", item.getString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY"));
        assertEquals("video/mp4", item.getString("BUNDLE_STRING_ITEM_MIMETYPE"));
        // the renderer fetched the file from the phone's SimpleMediaServer
        String url = mStandIn.renderer().currentUri();
        // Exactly one URL was fetched, and it is the renderer's current URI.
        assertEquals(List.of(url), mStandIn.renderer().fetchedUrls());
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
    }

    @Test
    public void syncQueries() throws Exception {
        Bundle id = bundle("BUNDLE_STRING_ID", mDmr);
        // setUp only waited for a state other than UNKNOWN; untouched, the renderer reads STOPPED.
        assertEquals("STOPPED", syncState());
        assertTrue(mService.sync(A + "ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_SYNC", id)
                .getBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO"));
        assertTrue(mService.sync(A + "ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_SYNC", id)
                .getBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO"));
        assertTrue(mService.sync("ACTION_AV_PLAYER_IS_SUPPORT_REDIRECT_SYNC", id)
                .getBoolean("BUNDLE_BOOLEAN_SUPPORT_REDIRECT"));
        // An id with no device behind it gives UNKNOWN for the state.
        assertEquals("UNKNOWN", mService.sync(A + "ACTION_AV_PLAYER_GET_PLAYER_STATE_SYNC",
                bundle("BUNDLE_STRING_ID", "uuid:nobody")).getString("BUNDLE_STRING_AV_PLAER_STATE"));
        // For the same unknown id, a support query gives an empty bundle with no capability key.
        assertTrue(mService.sync(A + "ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_SYNC",
                bundle("BUNDLE_STRING_ID", "uuid:nobody")).isEmpty());
    }

    @Test
    public void errorPaths() throws Exception {
        // unknown renderer id
        Bundle reply = mService.async(A + "ACTION_AV_PLAYER_PLAY", bundle("BUNDLE_STRING_ID", "uuid:nobody",
                "BUNDLE_PARCELABLE_ITEM", bundle("BUNDLE_STRING_OBJECT_ID", "1")), T);
        // The service is called directly because av would replace the unknown id with mDmr.
        assertEquals("INVALID_DEVICE", reply.getString("BUNDLE_ENUM_ERROR"));
        // a server item that does not resolve
        String dms = mService.awaitDevice("DEVICE_PROVIDER", "Stand-in Media Server", T).getString("BUNDLE_STRING_ID");
        reply = av("PLAY", "BUNDLE_PARCELABLE_ITEM", bundle("BUNDLE_STRING_OBJECT_ID", "no-such-object",
                "BUNDLE_STRING_ID", dms));
        // The media server exists, but the object id does not resolve on it.
        assertEquals("ITEM_NOT_EXIST", reply.getString("BUNDLE_ENUM_ERROR"));
        // no path, and a path with no file behind it
        reply = av("PLAY_LOCAL_CONTENS_FILEPATH", "BUNDLE_PARCELABLE_ITEM", new Bundle());
        // The item has no BUNDLE_STRING_FILEPATH at all.
        assertEquals("INVALID_ARGUMENT", reply.getString("BUNDLE_ENUM_ERROR"));
        reply = av("PLAY_LOCAL_CONTENS_FILEPATH", "BUNDLE_PARCELABLE_ITEM",
                bundle("BUNDLE_STRING_FILEPATH", new File(mLocal, "missing.mp4").getAbsolutePath()));
        // A path whose file was never written gives the same error.
        assertEquals("INVALID_ARGUMENT", reply.getString("BUNDLE_ENUM_ERROR"));
        // a format the renderer's protocol info does not list
        File wav = new File(mLocal, "tone.wav");
        Files.write(wav.toPath(), new byte[512]);
        // The mime type is given explicitly through the _WITH_METADATA action instead of being
        // left to the service.
        reply = av("PLAY_LOCAL_CONTENS_FILEPATH_WITH_METADATA", "BUNDLE_PARCELABLE_ITEM",
                bundle("BUNDLE_STRING_FILEPATH", wav.getAbsolutePath(), "BUNDLE_STRING_ITEM_MIMETYPE", "audio/x-wav"));
        assertEquals("FEATURE_NOT_SUPPORTED", reply.getString("BUNDLE_ENUM_ERROR"));
        // The renderer fetched no wav URL and holds no current URI, so the format was rejected
        // before playback.
        assertFalse(mStandIn.renderer().fetchedUrls().stream().anyMatch(u -> u.contains("wav")));
        assertEquals("", mStandIn.renderer().currentUri());
    }
}
