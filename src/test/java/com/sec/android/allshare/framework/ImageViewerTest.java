package com.sec.android.allshare.framework;

import static com.sec.android.allshare.framework.ServiceHarness.A;
import static com.sec.android.allshare.framework.ServiceHarness.E;
import static com.sec.android.allshare.framework.ServiceHarness.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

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

/** The image viewer driven through the service against the stand-in TV renderer. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    /**
     * The timeout passed to every wait and async call in this test.
     */
    private static final long T = 20000;
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private StandIn mStandIn;
    private ServiceHarness mService;
    /**
     * Folder for the image files the tests create and ask the viewer to show.
     */
    private File mLocal;
    private Bundle mViewer;
    private String mDmr;

    @Before
    public void setUp() throws Exception {
        mLocal = mTmp.newFolder();
        mService = ServiceHarness.withStandIn(mTmp.newFolder(), mTmp.newFolder());
        mStandIn = mService.mStandIn;
        // The whole device bundle is kept because the controller test reads its
        // BUNDLE_STRING_DEVICE_ID, which differs from the BUNDLE_STRING_ID used to address
        // requests.
        mViewer = mService.awaitDevice("DEVICE_IMAGEVIEWER", "Stand-in TV", T);
        mDmr = mViewer.getString("BUNDLE_STRING_ID");
        // the renderer's initial LastChange (NO_MEDIA_PRESENT) shows that its events reach the service
        assertEquals("STOPPED", ServiceHarness.poll(this::syncState, s -> !s.equals("UNKNOWN"), T));
    }

    @After
    public void tearDown() {
        if (mService != null)
            mService.close();
    }

    /**
     * Asks the synchronous state action about this renderer and returns the state string, such as
     * STOPPED, SHOWING or UNKNOWN.
     */
    private String syncState() throws Exception {
        return mService.sync(A + "ACTION_IMAGE_VIEWER_GET_VIEWER_STATE_SYNC", bundle("BUNDLE_STRING_ID", mDmr))
                .getString("BUNDLE_STRING_IMAGE_VIEWEW_STATE");
    }

    /**
     * Puts the renderer's id after the caller's pairs, so any top-level BUNDLE_STRING_ID in
     * keyValues is overwritten; a missing reply fails with the action name as the message.
     */
    private Bundle viewer(String action, Object... keyValues) throws Exception {
        Bundle b = bundle(keyValues);
        b.putString("BUNDLE_STRING_ID", mDmr);
        Bundle reply = mService.async(A + "ACTION_IMAGE_VIEWER_" + action, b, T);
        assertNotNull(action, reply);
        return reply;
    }

    @Test
    public void showLocalImageThenStop() throws Exception {
        // A 3000-byte file named .jpg with only its first two bytes set; the reply below reports
        // image/jpeg for it.
        File photo = new File(mLocal, "photo.jpg");
        byte[] bytes = new byte[3000];
        bytes[0] = (byte) 0xff;
        bytes[1] = (byte) 0xd8;
        Files.write(photo.toPath(), bytes);
        // The subscription is made before the show, so the PLAYING event can be awaited after it.
        assertTrue(mService.subscribe(E + "EVENT_DEVICE_SUBSCRIBE", bundle("BUNDLE_STRING_ID", mDmr)));

        // The reply returns the item under BUNDLE_PARCELABLE_ITEM, filled in with the file path
        // and mime type.
        Bundle show = viewer("SHOW_LOCAL_CONTENT_FILEPATH", "BUNDLE_STRING_FILEPATH", photo.getAbsolutePath(),
                "BUNDLE_PARCELABLE_ITEM", new Bundle());
        assertEquals("SUCCESS", show.getString("BUNDLE_ENUM_ERROR"));
        Bundle item = show.getParcelable("BUNDLE_PARCELABLE_ITEM");
        assertEquals(photo.getAbsolutePath(), item.getString("BUNDLE_STRING_FILEPATH"));
        assertEquals("image/jpeg", item.getString("BUNDLE_STRING_ITEM_MIMETYPE"));
        assertNotNull(mService.awaitEvent(E + "EVENT_RENDERER_STATE_PLAYING",
                b -> mDmr.equals(b.getString("BUNDLE_STRING_ID")), T));
        // The state is read through both the synchronous query and the async
        // REQUEST_GET_VIEWER_STATE action, and both must say SHOWING.
        assertEquals("SHOWING", syncState());
        assertEquals("SHOWING", viewer("REQUEST_GET_VIEWER_STATE").getString("BUNDLE_STRING_IMAGE_VIEWEW_STATE"));

        // the renderer fetched the image from the phone's SimpleMediaServer
        String url = mStandIn.renderer().currentUri();
        // The renderer fetched exactly one URL, the one it was set to, and that URL ends with the
        // first server URI the service returned.
        assertEquals(List.of(url), mStandIn.renderer().fetchedUrls());
        assertTrue(url.endsWith(show.getStringArrayList("BUNDLE_STRING_SERVER_URI_LIST").get(0)));
        // The metadata sent to the renderer classes the content as an image item.
        assertTrue(mStandIn.renderer().currentMetaData().contains("object.item.imageItem"));

        assertEquals("SUCCESS", viewer("STOP").getString("BUNDLE_ENUM_ERROR"));
        // The renderer is already STOPPED when the STOP reply arrives; the stopped event is then
        // awaited with any payload.
        assertEquals("STOPPED", mStandIn.renderer().transportState());
        assertNotNull(mService.awaitEvent(E + "EVENT_RENDERER_STATE_STOPPED", b -> true, T));
        assertEquals("STOPPED", syncState());
    }

    @Test
    public void viewControllerFromTheTvsRemoteControlReceiver() throws Exception {
        // The device's own id, not the BUNDLE_STRING_ID in mDmr, is what SET_VIEW_CONTROLLER looks
        // up.
        String secId = mViewer.getString("BUNDLE_STRING_DEVICE_ID");
        assertEquals("STANDIN-TV-0001", secId);
        Bundle req = bundle("BUNDLE_STRING_NAME", "test", "BUNDLE_STRING_DEVICE_ID", secId);
        // Polled until the reply carries the width key, because earlier replies may come without
        // the TV's details.
        Bundle reply = ServiceHarness.poll(() -> mService.sync(A + "ACTION_IMAGE_VIEWER_SET_VIEW_CONTROLLER_SYNC", req),
                r -> r.containsKey("BUNDLE_INT_TV_WIDTH_RESOLUTION"), T);
        assertEquals(1920, reply.getInt("BUNDLE_INT_TV_WIDTH_RESOLUTION"));
        assertEquals(1080, reply.getInt("BUNDLE_INT_TV_HEIGHT_RESOLUTION"));
        assertTrue(reply.getBoolean("BUNDLE_BOOLEAN_ZOOMABLE"));
        assertTrue(reply.getBoolean("BUNDLE_BOOLEAN_ROTATABLE"));
        // An unknown device id yields an empty bundle rather than an error field.
        assertTrue(mService.sync(A + "ACTION_IMAGE_VIEWER_SET_VIEW_CONTROLLER_SYNC",
                bundle("BUNDLE_STRING_DEVICE_ID", "NO-SUCH-TV")).isEmpty());
        // A viewer that is not (or no longer) listed gets an empty answer too.
        assertTrue(mService.sync("ACTION_IMAGE_VIEWER_IS_SUPPORT_REDIRECT_SYNC",
                bundle("BUNDLE_STRING_ID", "uuid:nobody")).isEmpty());
    }

    @Test
    public void errorPaths() throws Exception {
        // Sent directly, not through viewer(), so that the id names no viewer.
        Bundle reply = mService.async(A + "ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_FILEPATH", bundle("BUNDLE_STRING_ID",
                "uuid:nobody", "BUNDLE_STRING_FILEPATH", "/x.jpg", "BUNDLE_PARCELABLE_ITEM", new Bundle()), T);
        assertEquals("INVALID_DEVICE", reply.getString("BUNDLE_ENUM_ERROR"));
        // The item's own BUNDLE_STRING_ID names the server holding object 1; an unknown server
        // gives ITEM_NOT_EXIST even though the viewer exists.
        reply = viewer("SHOW", "BUNDLE_PARCELABLE_ITEM", bundle("BUNDLE_STRING_OBJECT_ID", "1",
                "BUNDLE_STRING_ID", "uuid:no-such-server"));
        assertEquals("ITEM_NOT_EXIST", reply.getString("BUNDLE_ENUM_ERROR"));
        // SHOW_LOCAL_CONTENT_FILEPATH without BUNDLE_STRING_FILEPATH is INVALID_ARGUMENT.
        reply = viewer("SHOW_LOCAL_CONTENT_FILEPATH", "BUNDLE_PARCELABLE_ITEM", new Bundle());
        assertEquals("INVALID_ARGUMENT", reply.getString("BUNDLE_ENUM_ERROR"));
        File gif = new File(mLocal, "anim.gif");
        Files.write(gif.toPath(), new byte[100]);
        reply = viewer("SHOW_LOCAL_CONTENT", "BUNDLE_STRING_FILEPATH", gif.getAbsolutePath(),
                "BUNDLE_STRING_ITEM_MIMETYPE", "image/gif", "BUNDLE_PARCELABLE_ITEM", new Bundle());
        // The image/gif mime type is refused as FEATURE_NOT_SUPPORTED.
        assertEquals("FEATURE_NOT_SUPPORTED", reply.getString("BUNDLE_ENUM_ERROR"));
        // None of these refused requests set a URI on the renderer.
        assertEquals("", mStandIn.renderer().currentUri());
    }
}
