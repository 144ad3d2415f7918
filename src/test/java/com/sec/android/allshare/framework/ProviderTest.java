/*
 * Tests the provider actions of ServiceManager against the media server that
 * ServiceHarness.withStandIn starts on loopback: browsing folders, searching by text and item
 * type, the search criteria the service builds, and the error codes it maps. setUp writes three
 * media files into a temp folder, starts the server and service, waits for discovery and keeps the
 * device ID that every request carries. The browse and search helpers send async requests through
 * the harness and block up to 20 seconds for the reply with the matching message ID. titles sorts
 * the item titles so that assertions do not depend on the order the server returns. lastCriteria
 * reads the criteria string the server recorded for its latest search.
 */
package com.sec.android.allshare.framework;

import static com.sec.android.allshare.framework.ServiceHarness.A;
import static com.sec.android.allshare.framework.ServiceHarness.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sec.android.allshare.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Browse and search the stand-in media server; the search criteria and error mapping behind it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * Media root given to the server; tests add files and folders to it, and objectId is asked for
     * names inside it.
     */
    private File mDir;
    private StandIn mStandIn;
    private ServiceHarness mService;
    private String mId;

    @Before
    public void setUp() throws Exception {
        mDir = Files.createTempDirectory("provider").toFile();
        Files.write(new File(mDir, "song.mp3").toPath(), "ID3 song bytes".getBytes());
        Files.write(new File(mDir, "clip.mp4").toPath(), "ftyp clip bytes".getBytes());
        // a JPEG start with a SOF0 marker: 32x16
        Files.write(new File(mDir, "photo.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff,
            (byte) 0xc0, 0, 17, 8, 0, 16, 0, 32, 3, 1, 0x22, 0, 2, 0x11, 1, 3, 0x11, 1});
        // Media folder is mDir and no receive folder is given; withStandIn accepts null for
        // either.
        mService = ServiceHarness.withStandIn(mDir, null);
        mStandIn = mService.mStandIn;
        // awaitDevice polls the sync device list about every 100 ms until a provider whose name
        // contains the text appears, and returns null after 20 seconds, hence the assertNotNull.
        Bundle dms = mService.awaitDevice("DEVICE_PROVIDER", "Stand-in Media Server", 20000);
        assertNotNull(dms);
        // Device ID sent as BUNDLE_STRING_ID in every browse and search request.
        mId = dms.getString("BUNDLE_STRING_ID");
    }

    @After
    public void tearDown() {
        mService.close();
    }

    /**
     * Wraps a bare object ID in a folder bundle that holds only BUNDLE_STRING_OBJECT_ID; the tests
     * use "0" for the root.
     */
    private Bundle browse(String objectId) throws Exception {
        return browse(bundle("BUNDLE_STRING_OBJECT_ID", objectId));
    }

    /**
     * Asks for items 0 to 49, more than any folder here holds, so each reply is expected to carry
     * the whole folder with BUNDLE_BOOLEAN_ENDOFITEM true; the folder may also be a full item
     * bundle from an earlier reply.
     */
    private Bundle browse(Bundle folder) throws Exception {
        return mService.async(A + "ACTION_PROVIDER_REQUEST_ITEMS", bundle("BUNDLE_STRING_ID", mId,
                "BUNDLE_INT_STARTINDEX", 0, "BUNDLE_INT_REQUESTCOUNT", 50,
                "BUNDLE_PARCELABLE_FOLDERITEM", folder), 20000);
    }

    /**
     * The types are copied into an ArrayList because bundle() stores ArrayList values with
     * putSerializable; text may be empty or null, and both cases are tested.
     */
    private Bundle search(String text, String... types) throws Exception {
        return mService.async(A + "ACTION_PROVIDER_REQUEST_SEARCHCRITERIA_ITEMS", bundle("BUNDLE_STRING_ID", mId,
                "BUNDLE_INT_STARTINDEX", 0, "BUNDLE_INT_REQUESTCOUNT", 500, "BUNDLE_STRING_SEARCHSTRING", text,
                "BUNDLE_STRING_ITEM_TYPE_ARRAYLIST", new ArrayList<>(Arrays.asList(types))), 20000);
    }

    /**
     * Tests call isEmpty on this even for error replies, so the list is expected to be present
     * then too.
     */
    private static List<Bundle> items(Bundle reply) {
        return reply.getParcelableArrayList("BUNDLE_PARCELABLE_CONTENT_BUNDLE_ARRAYLIST");
    }

    /**
     * Item titles sorted and comma-joined, for example "clip,photo,song" for the three files of
     * setUp.
     */
    private static String titles(Bundle reply) {
        return items(reply).stream().map(b -> b.getString("BUNDLE_STRING_ITEM_TITLE")).sorted()
                .collect(Collectors.joining(","));
    }

    /**
     * searches() holds every criteria string the server received, oldest first; calling this
     * before any search throws, since the index becomes -1.
     */
    private String lastCriteria() {
        List<String> s = mStandIn.mediaServer().searches();
        return s.get(s.size() - 1);
    }

    @Test
    public void browseAndSearchTheServer() throws Exception {
        Bundle reply = browse("0");
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        assertTrue(reply.getBoolean("BUNDLE_BOOLEAN_ENDOFITEM"));
        // A browse reply carries an empty search string, not null.
        assertEquals("", reply.getString("BUNDLE_STRING_SEARCHSTRING"));
        assertEquals("0", reply.getBundle("BUNDLE_PARCELABLE_FOLDERITEM").getString("BUNDLE_STRING_OBJECT_ID"));
        // Titles are the file names without their extensions.
        assertEquals("clip,photo,song", titles(reply));
        String[][] expect = {{"clip", "ITEM_VIDEO", "video/mp4"}, {"photo", "ITEM_IMAGE", "image/jpeg"},
            {"song", "ITEM_AUDIO", "audio/mpeg"}};
        // Each row is title, expected item type and expected MIME type.
        for (String[] e : expect) {
            Bundle item = items(reply).stream().filter(b -> b.getString("BUNDLE_STRING_ITEM_TITLE").equals(e[0]))
                    .findFirst().get();
            // Rebuilds the file name from the type, for example {"photo", "ITEM_IMAGE", ...} gives
            // photo.jpg, so its object ID and size can be checked.
            File file = new File(mDir, e[0] + "." + (e[1].equals("ITEM_VIDEO") ? "mp4"
                    : e[1].equals("ITEM_IMAGE") ? "jpg" : "mp3"));
            assertEquals(e[1], item.getString("BUNDLE_STRING_ITEM_TYPE"));
            assertEquals(e[2], item.getString("BUNDLE_STRING_ITEM_MIMETYPE"));
            assertEquals(mId, item.getString("BUNDLE_STRING_ID"));
            assertEquals("MEDIA_SERVER", item.getString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY"));
            assertEquals(mStandIn.mediaServer().objectId(file.getName()), item.getString("BUNDLE_STRING_OBJECT_ID"));
            // The reported size must equal the length of the file on disk.
            assertEquals(file.length(), item.getLong("BUNDLE_LONG_ITEM_FILE_SIZE"));
        }
        Bundle song = items(reply).stream().filter(b -> b.getString("BUNDLE_STRING_ITEM_TYPE").equals("ITEM_AUDIO"))
                .findFirst().get();
        // Audio and video items both report BYTE as the seek mode.
        assertEquals("BYTE", song.getString("BUNDLE_STRING_AUDIO_ITEM_SEEKMODE"));
        // the file gives no duration or artist, and none is made up
        assertEquals(0, song.getLong("BUNDLE_LONG_AUDIO_ITEM_DURATION"));
        assertEquals("", song.getString("BUNDLE_STRING_AUDIO_ITEM_ARTIST"));
        Bundle clip = items(reply).stream().filter(b -> b.getString("BUNDLE_STRING_ITEM_TYPE").equals("ITEM_VIDEO"))
                .findFirst().get();
        assertEquals("BYTE", clip.getString("BUNDLE_STRING_VIDEO_ITEM_SEEKMODE"));
        Bundle photo = items(reply).stream().filter(b -> b.getString("BUNDLE_STRING_ITEM_TYPE").equals("ITEM_IMAGE"))
                .findFirst().get();
        assertEquals("32x16", photo.getString("BUNDLE_STRING_IMAGE_ITEM_RESOLUTION"));

        // Text "son" limited to audio matches only song, and the reply echoes the text and type
        // list it was asked with.
        reply = search("son", "ITEM_AUDIO");
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("son", reply.getString("BUNDLE_STRING_SEARCHSTRING"));
        assertEquals(Arrays.asList("ITEM_AUDIO"), reply.getStringArrayList("BUNDLE_STRING_ITEM_TYPE_ARRAYLIST"));
        assertEquals("song", titles(reply));
        assertEquals("ITEM_AUDIO", items(reply).get(0).getString("BUNDLE_STRING_ITEM_TYPE"));
    }

    /** MediaManager builds the SearchCriteria from the SearchCaps cached at discovery. */
    @Test
    public void searchCriteriaFollowTheSearchCaps() throws Exception {
        // the stand-in's caps: dc:title,upnp:artist,upnp:album,upnp:class,@refID
        assertEquals("clip", titles(search("cli")));
        // Each searchable text field in the caps gets a contains clause, the clauses are OR'd in
        // parentheses, and "@refID exists false" is ANDed on because @refID is among the caps.
        assertEquals("(dc:title contains \"cli\" or upnp:artist contains \"cli\" or upnp:album contains \"cli\")"
                + " and @refID exists false", lastCriteria());

        // Empty text drops the text clause; each type becomes a derivedfrom clause on upnp:class,
        // OR'd together.
        assertEquals("clip,photo", titles(search("", "ITEM_IMAGE", "ITEM_VIDEO")));
        assertEquals("(upnp:class derivedfrom \"object.item.imageItem\" or upnp:class derivedfrom "
                + "\"object.item.videoItem\" ) and @refID exists false", lastCriteria());

        // Photo also contains "o" but is filtered out by type, and clip has no "o", so only song
        // is left.
        Bundle reply = search("o", "ITEM_AUDIO", "ITEM_UNKNOWN", "ITEM_VIDEO");
        assertEquals("song", titles(reply));
        // ITEM_UNKNOWN is dropped from both the echoed type list and the criteria.
        assertEquals(Arrays.asList("ITEM_AUDIO", "ITEM_VIDEO"),
                reply.getStringArrayList("BUNDLE_STRING_ITEM_TYPE_ARRAYLIST"));
        assertEquals("(dc:title contains \"o\" or upnp:artist contains \"o\" or upnp:album contains "
                + "\"o\") and (upnp:class derivedfrom \"object.item.audioItem\" or upnp:class derivedfrom "
                + "\"object.item.videoItem\" ) and @refID exists false", lastCriteria());

        // With only ITEM_UNKNOWN, neither a class clause nor a text clause is left, so every item
        // is returned.
        assertEquals("clip,photo,song", titles(search("", "ITEM_UNKNOWN")));
        assertEquals("@refID exists false", lastCriteria());

        // a server whose caps hold only dc:title: no artist/album clause, no class filter, no @refID
        DeviceItem server = ServiceManager.getDeviceManager().getProviderList().get(mId);
        // Changes the caps cached on the device item directly, so the next search is built from
        // them without rediscovery.
        server.setSearchCap("dc:title");
        // With no class filter the audio type no longer narrows the result, so photo matches "o"
        // as well.
        assertEquals("photo,song", titles(search("o", "ITEM_AUDIO")));
        assertEquals("(dc:title contains \"o\")", lastCriteria());

        // no caps at all (GetSearchCapabilities failed or no Search action)
        int searches = mStandIn.mediaServer().searches().size();
        server.setSearchCap(null);
        reply = search("song", "ITEM_AUDIO");
        // Without caps the service answers FEATURE_NOT_SUPPORTED with an empty list and sends
        // nothing, as the unchanged count shows.
        assertEquals("FEATURE_NOT_SUPPORTED", reply.getString("BUNDLE_ENUM_ERROR"));
        assertTrue(items(reply).isEmpty());
        assertEquals(searches, mStandIn.mediaServer().searches().size());
    }

    /** Sub-folders are containers: each level is browsed with the folder item the level above gave. */
    @Test
    public void browseFolderTreeLevelByLevel() throws Exception {
        // These are made after setUp, and the browse below is expected to list them anyway.
        File live = new File(mDir, "albums/live");
        assertTrue(live.mkdirs());
        Files.write(new File(mDir, "albums/cover.jpg").toPath(), "cover".getBytes());
        Files.write(new File(live, "encore.mp3").toPath(), "ID3 encore".getBytes());
        Bundle albums = items(browse("0")).stream().filter(b -> b.getString("BUNDLE_STRING_ITEM_TITLE")
                .equals("albums")).findFirst().get();
        assertEquals("ITEM_FOLDER", albums.getString("BUNDLE_STRING_ITEM_TYPE"));
        // Browses with the whole folder bundle taken from the root reply, not just an object ID.
        Bundle reply = browse(albums);
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        // albums holds the file cover.jpg and the folder live.
        assertEquals("cover,live", titles(reply));
        Bundle folder = items(reply).stream().filter(b -> b.getString("BUNDLE_STRING_ITEM_TYPE").equals("ITEM_FOLDER"))
                .findFirst().get();
        reply = browse(folder);
        assertEquals("encore", titles(reply));
        // Search reaches the file two folders down.
        assertEquals("encore", titles(search("enc", "ITEM_AUDIO")));
        // An ITEM_FOLDER search returns both folders, each typed ITEM_FOLDER.
        assertEquals("albums ITEM_FOLDER,live ITEM_FOLDER", items(search("", "ITEM_FOLDER")).stream().map(b -> b
                .getString("BUNDLE_STRING_ITEM_TITLE") + " " + b.getString("BUNDLE_STRING_ITEM_TYPE")).sorted()
                .collect(Collectors.joining(",")));
    }

    /** MediaManager.matchErrorCode through the jobs: a UPnP fault gives FAIL, an unreachable server INVALID_DEVICE. */
    @Test
    public void deviceErrorsMapToClientErrors() throws Exception {
        // An unknown container gives FAIL, with end of items set and an empty list.
        Bundle reply = browse("no-such-container");
        assertEquals("FAIL", reply.getString("BUNDLE_ENUM_ERROR"));
        assertTrue(reply.getBoolean("BUNDLE_BOOLEAN_ENDOFITEM"));
        assertTrue(items(reply).isEmpty());

        // Null search text is refused as INVALID_ARGUMENT.
        reply = search(null, "ITEM_AUDIO");
        assertEquals("INVALID_ARGUMENT", reply.getString("BUNDLE_ENUM_ERROR"));

        // screen off closes the SSDP sockets, so the server's byebye goes unheard: the service still
        // lists it, the control request cannot connect, and the server is dropped
        mService.mController.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Runs the broadcast's handling on the main looper before the server is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        mStandIn.stop();
        // close() stops mStandIn when it is not null, so clearing it keeps the stopped server from
        // being stopped again.
        mService.mStandIn = null;
        reply = browse("0");
        assertEquals("INVALID_DEVICE", reply.getString("BUNDLE_ENUM_ERROR"));
        // A timeout of 0 makes awaitDevice look up the device list once; the device is expected to
        // be gone after the failed request.
        assertNull(mService.awaitDevice("DEVICE_PROVIDER", "Stand-in Media Server", 0));
        reply = search("song", "ITEM_AUDIO");
        // Search on the dropped device gets INVALID_DEVICE as well.
        assertEquals("INVALID_DEVICE", reply.getString("BUNDLE_ENUM_ERROR"));
    }
}
