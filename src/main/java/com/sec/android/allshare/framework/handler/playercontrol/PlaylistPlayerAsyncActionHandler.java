/*
 * Runs playlist-player commands for image-viewer devices on an executor rather than on the
 * caller's thread. initHandler starts a PlayListWebServer that publishes content lists at a URL,
 * and finiHandler stops and drops it; play requests therefore depend on the handler having been
 * initialised. The worker resolves the request's ID to a DeviceItem, then dispatches on the action
 * ID to a helper. Most helpers call the media manager and reply with one Bundle whose
 * BUNDLE_ENUM_ERROR holds the ERROR name. Play builds content items, publishes them as a playlist,
 * sets that URL as the device's transport URI, seeks to the requested track and starts playback.
 */
package com.sec.android.allshare.framework.handler.playercontrol;

import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.dlna.content.ContentPositionInfo;
import com.sec.android.allshare.stack.dlna.upnp.media.server.PlayListWebServer;
import com.sec.android.allshare.stack.dlna.upnp.media.server.SimpleMediaServer;

import java.util.ArrayList;
import java.util.Map;

public class PlaylistPlayerAsyncActionHandler extends AsyncActionHandler {

    /**
     * Shared by every worker this handler creates. It exists only between initHandler and
     * finiHandler, and playPlaylistPlayer dereferences it on each play.
     */
    private PlayListWebServer mPlayListWebServer = null;

    private class PlaylistPlayerActionWorker extends AsyncActionHandler.ActionWorker {

        /**
         * Refreshed from the device manager on every play and used only to build that play's
         * content items.
         */
        private SimpleMediaServer mSimpleServer = null;

        @Override
        public void work(final CVMessage cvm) {
            // excutor comes from the superclass; each request becomes a task there, and its reply
            // is sent from that task.
            excutor.execute(new Runnable() {
                public void run() {
                    Bundle bundle = cvm.getBundle();
                    // Lets the parcelable Bundles inside the playlist list be unmarshalled with
                    // the framework's class loader before they are read below.
                    bundle.setClassLoader(ServiceManager.class.getClassLoader());

                    String id = bundle.getString("BUNDLE_STRING_ID");
                    ArrayList<Bundle> playList = bundle
                            .getParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_CONTENT_URI");
                    // Defaults to 0 when the request carries no track number; the same value is
                    // echoed in failure replies.
                    int trackNumber = bundle.getInt("BUNDLE_INT_PLAYLIST_TRACKNUMBER", 0);

                    Map<String, DeviceItem> map = ServiceManager.getDeviceManager().getImageViewerList();
                    // A missing image-viewer list and an unknown device ID both reply
                    // INVALID_ARGUMENT in the play-failure shape, whatever the action was.
                    if (map == null) {
                        responsePlayFail(playList, trackNumber, ERROR.INVALID_ARGUMENT.name());
                    } else {
                        DeviceItem deviceItem = map.get(id);
                        if (deviceItem == null) {
                            responsePlayFail(playList, trackNumber, ERROR.INVALID_ARGUMENT.name());
                        } else {
                            // An action that matches none of these branches sends no reply. The
                            // auto-flip and quick-navigate branches also send none, because their
                            // helpers never call response.
                            if (cvm.getActionID().equals(
                                    "com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PLAY")) {
                                String mimeType = bundle.getString("BUNDLE_STRING_MIME_TYPE");
                                playPlaylistPlayer(playList, mimeType, deviceItem, trackNumber);
                            } else if (cvm.getActionID().equals(
                                    "com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SEEK")) {
                                seekPlaylistPlayer(deviceItem, trackNumber);
                            } else if (cvm.getActionID().equals(
                                    "com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_NEXT")) {
                                playNextPlaylistPlayer(deviceItem);
                            } else if (cvm.getActionID().equals(
                                    "com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PERVIOUS")) {
                                playPerviousPlaylistPlayer(deviceItem);
                            } else if (cvm.getActionID().equals(
                                    "com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PAUSE")) {
                                pausePlaylistPlayer(deviceItem);
                            } else if (cvm.getActionID().equals(
                                    "com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_RESUME")) {
                                resumePlaylistPlayer(deviceItem);
                            } else if (cvm.getActionID().equals(
                                    "com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_STOP")) {
                                stopPlaylistPlayer(deviceItem);
                            } else if (cvm.getActionID().equals(
                                    "com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_REQUEST_PLAY_POSITION")) {
                                getPlaylistPosition(deviceItem);
                            } else if (cvm.getActionID().equals(
                                    "com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SET_AUTO_FLIP_MODE")) {
                                boolean onoff = bundle.getBoolean("BUNDLE_BOOLEAN_AUTO_SLIDE_SHOW");
                                setAutoFlipMode(deviceItem, onoff);
                            } else if (cvm.getActionID().equals(
                                    "com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SET_QUICK_NAVIGATE")) {
                                boolean onoff = bundle.getBoolean("BUNDLE_BOOLEAN_NAVIGATE_IN_PAUSE");
                                setQuickNavigate(deviceItem, onoff);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Fails with INVALID_ARGUMENT on a null list, and with ITEM_NOT_EXIST if no content items
         * can be built or the playlist cannot be published. Otherwise it always replies with the
         * playlist, MIME type, track number, playlist URL and an error name.
         */
        private void playPlaylistPlayer(ArrayList<Bundle> palylist, String mimeType, DeviceItem deviceItem,
                int trackNumber) {

            if (palylist == null) {
                responsePlayFail(palylist, trackNumber, ERROR.INVALID_ARGUMENT.name());
            } else {

                mSimpleServer = ServiceManager.getDeviceManager().getSimpleServer();
                ArrayList<ContentItem> contentItemList = ServiceManager.getMediaManager()
                        .createItemListFromBundleList(palylist, mSimpleServer, deviceItem);

                if (contentItemList == null) {
                    responsePlayFail(palylist, trackNumber, ERROR.ITEM_NOT_EXIST.name());
                } else {

                    // The device's IP is passed with the items; a null URL is treated as a
                    // publishing failure.
                    String playlistUrl = mPlayListWebServer.addPlayList(contentItemList, mimeType,
                            deviceItem.getDeviceIP());
                    if (playlistUrl == null) {
                        responsePlayFail(palylist, trackNumber, ERROR.ITEM_NOT_EXIST.name());
                    } else {
                        // Current playback is stopped before the new transport URI is set; the
                        // stop result is not checked.
                        ServiceManager.getMediaManager().stopContent(deviceItem);
                        ERROR errorOfSetAVT = ServiceManager.getMediaManager()
                                .setAVTransportURI(deviceItem, playlistUrl);
                        Bundle bundle = new Bundle();

                        bundle.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_CONTENT_URI", palylist);
                        bundle.putString("BUNDLE_STRING_MIME_TYPE", mimeType);
                        bundle.putInt("BUNDLE_INT_PLAYLIST_TRACKNUMBER", trackNumber);

                        // The reply lists the published playlist URL as its only server URI.
                        ArrayList<String> uriList = new ArrayList<String>();
                        uriList.add(playlistUrl);
                        bundle.putStringArrayList("BUNDLE_STRING_SERVER_URI_LIST", uriList);

                        // Seek and play run only after the transport URI was accepted. For
                        // example, trackNumber 3 sends seekContent(device, "TRACK_NR", "3") and
                        // then playContent. The seek result is ignored, so the reported error is
                        // the play result; otherwise it is the set-URI error.
                        if (errorOfSetAVT.equals(ERROR.SUCCESS)) {
                            ServiceManager.getMediaManager().seekContent(deviceItem, "TRACK_NR",
                                    String.valueOf(trackNumber));
                            ERROR errorOfResponsePlay = ServiceManager.getMediaManager().playContent(deviceItem);
                            bundle.putString("BUNDLE_ENUM_ERROR", errorOfResponsePlay.name());
                        } else {
                            bundle.putString("BUNDLE_ENUM_ERROR", errorOfSetAVT.name());
                        }
                        response(bundle);
                    }
                }
            }
        }

        /**
         * Seeks by track number within the current playlist and echoes the track under
         * BUNDLE_INT_TRACKNUM, a different key from the BUNDLE_INT_PLAYLIST_TRACKNUMBER used in
         * the play reply.
         */
        private void seekPlaylistPlayer(DeviceItem deviceItem, int trackNumber) {
            ERROR result = ServiceManager.getMediaManager().seekContent(deviceItem, "TRACK_NR",
                    String.valueOf(trackNumber));
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_ENUM_ERROR", result.name());
            bundle.putInt("BUNDLE_INT_TRACKNUM", trackNumber);
            response(bundle);
        }

        private void playPerviousPlaylistPlayer(DeviceItem deviceItem) {
            ERROR result = ServiceManager.getMediaManager().playPrevious(deviceItem);
            responseBundle(result);
        }

        private void playNextPlaylistPlayer(DeviceItem deviceItem) {
            ERROR result = ServiceManager.getMediaManager().playNext(deviceItem);
            responseBundle(result);
        }

        private void pausePlaylistPlayer(DeviceItem deviceItem) {
            ERROR result = ServiceManager.getMediaManager().pauseContent(deviceItem);
            responseBundle(result);
        }

        /**
         * Resume is the same playContent call that play uses after setting the transport URI.
         */
        private void resumePlaylistPlayer(DeviceItem deviceItem) {
            ERROR result = ServiceManager.getMediaManager().playContent(deviceItem);
            responseBundle(result);
        }

        private void stopPlaylistPlayer(DeviceItem deviceItem) {
            ERROR result = ServiceManager.getMediaManager().stopContent(deviceItem);
            responseBundle(result);
        }

        /**
         * Reports the current track from the device's position info. When no info comes back, it
         * replies FAIL with track -1. The long track number is narrowed to int for the reply.
         */
        private void getPlaylistPosition(DeviceItem deviceItem) {
            ContentPositionInfo info = ServiceManager.getMediaManager().getPositionInfo(deviceItem);
            long trackNum;
            ERROR result;
            if (info != null) {
                trackNum = info.getTrackNum();
                result = ERROR.SUCCESS;
            } else {
                trackNum = -1;
                result = ERROR.FAIL;
            }
            Bundle b = new Bundle();
            b.putString("BUNDLE_ENUM_ERROR", result.name());
            b.putInt("BUNDLE_INT_TRACKNUM", (int) trackNum);
            response(b);

        }

        /**
         * Forwards the flag to the media manager without sending any reply.
         */
        private void setAutoFlipMode(DeviceItem deviceItem, boolean onoff) {
            ServiceManager.getMediaManager().setAutoSlideShowMode(deviceItem, onoff);
        }

        private void setQuickNavigate(DeviceItem deviceItem, boolean onoff) {
            ServiceManager.getMediaManager().setSlideShowEffectHint(deviceItem, onoff);
        }

        /**
         * Shared reply for commands that report only an ERROR value.
         */
        private void responseBundle(ERROR result) {
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_ENUM_ERROR", result.name());
            response(bundle);
        }

        /**
         * The failure reply echoes the request's playlist, which may be null, and its track
         * number, so the receiver can match it to its request.
         */
        private void responsePlayFail(ArrayList<Bundle> playList, int trackNumber, String errMsg) {
            Bundle b = new Bundle();
            b.putParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_CONTENT_URI", playList);
            b.putInt("BUNDLE_INT_PLAYLIST_TRACKNUMBER", trackNumber);
            b.putString("BUNDLE_ENUM_ERROR", errMsg);
            response(b);
        }
    }

    public PlaylistPlayerAsyncActionHandler(ServiceManager mg) {
        super(mg);
    }

    @Override
    protected void defineHandler() {
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PLAY");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PAUSE");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_RESUME");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_STOP");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SEEK");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_NEXT");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_PERVIOUS");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_REQUEST_PLAY_POSITION");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SET_AUTO_FLIP_MODE");
        setActionID("com.sec.android.allshare.action.ACTION_PLAYLIST_PLAYER_SET_QUICK_NAVIGATE");
    }

    @Override
    protected void initHandler() {
        // An existing server object is reused, but start is called on every initHandler.
        if (null == mPlayListWebServer) {
            mPlayListWebServer = new PlayListWebServer();
        }
        mPlayListWebServer.start();
    }

    @Override
    protected void finiHandler() {
        if (null != mPlayListWebServer) {
            mPlayListWebServer.stop();
        }
        // Cleared so that the next initHandler builds a fresh server instead of restarting the
        // stopped one.
        mPlayListWebServer = null;
    }

    @Override
    protected ActionWorker createActionWorker() {
        return new PlaylistPlayerActionWorker();
    }

    /**
     * Does nothing, so a cancel leaves any task already handed to the executor in place.
     */
    @Override
    protected void cancelRequest(long req_id) {
    }
}
