/*
 * Plays a URI on a remote AV player, or shows it on a remote image viewer, on request from a
 * client message. The handler registers two action IDs. It creates one shared InstantPlay in
 * initHandler and terminates it in finiHandler. Each incoming CVMessage goes to a
 * PlayActionWorker, which does its work on the executor thread. The worker unpacks the request
 * bundle, finds the target device in the device manager's player or viewer map, maps wildcard MIME
 * types to concrete ones, chooses redirect mode and calls InstantPlay.play. Every branch ends in
 * one response bundle that echoes the item and content info with an error name.
 */
package com.sec.android.allshare.framework.handler.playercontrol;

import android.net.Uri;
import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.framework.handler.playercontrol.instantplayhandler.InstantPlay;
import com.sec.android.allshare.framework.helper.TimeUtil;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.media.ContentInfo;
import com.sec.android.allshare.stack.util.DLog;

import java.util.Map;

/**
 * ActionHandler for handling player action to control other player.
 */
public class URIPlayerAsyncActionHandler extends AsyncActionHandler {

        /**
         * Static, so every instance of this handler shares the one InstantPlay that the latest
         * initHandler call created. It stays null until initHandler runs, and the worker
         * dereferences it on every play request.
         */
        static InstantPlay mInstantPlay = null;

        String mDMRName;
        String mDMRUUID;

        String mWebURI;
        String mFilePath;
        /**
         * Start position as an hh:mm:ss string, written by the worker for each request just before
         * it is passed to play. Because it is a field and not a local, concurrent requests on the
         * executor write the same slot.
         */
        String mCurrPos;
        String mSeekValue;
        int mVolume;
        String mTotalDur;
        int mBufferPercentage;

        /**
         * Constructs with service manager
         *
         * @param serviceManager service manager
         */
        public URIPlayerAsyncActionHandler(ServiceManager serviceManager) {
                super(serviceManager);
        }

        @Override
        protected void defineHandler() {
                // Both IDs route to this handler, and the worker tells them apart by comparing
                // cvm.getActionID() against these same literals.
                setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_URI");
                setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_URI");
        }

        @Override
        protected void initHandler() {
                // Builds and initializes the shared player before any request is handled.
                mInstantPlay = new InstantPlay(getManager());
                mInstantPlay.intialize();
        }

        @Override
        protected void finiHandler() {
                // Shuts down the shared player. Calling this before initHandler would dereference
                // a null mInstantPlay.
                mInstantPlay.terminate();
        }

        @Override
        protected ActionWorker createActionWorker() {
                // A new worker is returned on each call, but all workers read and write the
                // enclosing handler's fields.
                return new PlayActionWorker();
        }

        @Override
        protected void cancelRequest(long req_id) {
        }

        /**
         * Converts milliseconds to a zero-padded hh:mm:ss string by integer division. For example,
         * 3,725,000 ms gives 3725 s, then 62 min and 5 s, then 1 h and 2 min, which formats as
         * "01:02:05". Hours are not wrapped at 24, so 90,000,000 ms gives "25:00:00".
         */
        public static String getTimeString(long milliSecond) {
                long hour = 0, min = 0, sec = 0;
                String timeString = "00:00:00";
                // Negative input and zero both yield "00:00:00".
                if (milliSecond < 0) {
                        return timeString;
                }
                if (milliSecond == 0) {
                        timeString = "00:00:00";
                } else {
                        // Sub-second remainders are dropped here, so 999 ms formats as "00:00:00".
                        sec = milliSecond / 1000;

                        if (sec == 0) {
                                min = 0;
                        } else {
                                min = sec / 60;
                        }

                        // Seconds and minutes are reduced mod 60 only after the carries to minutes
                        // and hours have been taken from their full values.
                        sec = sec % 60;
                        hour = min / 60;
                        min = min % 60;
                        timeString = String.format("%02d:%02d:%02d", hour, min, sec);
                }
                return timeString;
        }
        
        // Implementation of AsyncActionHandler.ActionWorker
        private class PlayActionWorker extends ActionWorker {
                @Override
                public void work(final CVMessage cvm) {
                        // The request is handled off the caller's thread, and the result is
                        // delivered later through response().
                        excutor.execute(new Runnable() {
                                public void run() {
                                        Bundle bundle = cvm.getBundle();
                                        // Sets the class loader so the nested Parcelables (the
                                        // item bundle, the Uri and the ContentInfo) can be
                                        // unmarshalled from this bundle.
                                        bundle.setClassLoader(ServiceManager.class.getClassLoader());
                                        String strDevItemId = bundle
                                                .getString("BUNDLE_STRING_ID");
                                        // The item is itself a Bundle that carries title, URI,
                                        // MIME type, play mode and subtitle path. It is echoed
                                        // unchanged in every response.
                                        Bundle playerItem = bundle
                                                .getParcelable("BUNDLE_PARCELABLE_ITEM");

                                        String strPlayerItemTitle = playerItem
                                                .getString("BUNDLE_STRING_ITEM_TITLE");
                                        Uri uri = playerItem
                                                .getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
                                        String strMimeType = playerItem
                                                .getString("BUNDLE_STRING_ITEM_MIMETYPE");
                                        String playModeStr = playerItem
                                                .getString("BUNDLE_STRING_WEB_PLAY_MODE");
                                        String subtitlePath = playerItem
                                                .getString("BUNDLE_STRING_ITEM_SUBTITLE_PATH");
                                        strMimeType = getRepresentMimeType(strMimeType);
                                        ContentInfo conteninfo = bundle
                                                .getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");
                                        // With no ContentInfo the start position stays 0, which
                                        // formats as "00:00:00".
                                        long CurrPos = 0;
                                        if (conteninfo != null)
                                                CurrPos = conteninfo.getStartingPosition() * 1000l;

                                        // Formatting is done by TimeUtil, not by this class's
                                        // getTimeString.
                                        mCurrPos = TimeUtil.getTimeString(CurrPos);

                                        boolean isRedirect = false;

                                        // Redirect mode starts from the client's play mode, and
                                        // only the exact string "REDIRECT" turns it on. The
                                        // branches below may still force it on for some devices.
                                        if(playModeStr != null && playModeStr.equals("REDIRECT"))
                                                isRedirect = true;

                                        DLog.d_service(mTAG, "Time:" + String.valueOf(CurrPos));
                                        DLog.d_service(mTAG, "play");
									DLog.d_service(mTAG, "playModeStr : " + playModeStr + " isRedirect : " + isRedirect);

                                        if (cvm.getActionID().equals(
                                                        "com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_URI")) {

                                                Map<String, DeviceItem> list = ServiceManager
                                                                .getDeviceManager().getAVPlayerList();
                                                // A null device map and an unknown device ID both
                                                // answer with INVALID_DEVICE, and play is never
                                                // called.
                                                if (list == null) {
                                                        responsePlayFail(playerItem, conteninfo,
                                                                        ERROR.INVALID_DEVICE.name());
                                                        return;
                                                }

                                                DeviceItem deviceItem = list.get(strDevItemId);
                                                if (deviceItem == null) {
                                                        responsePlayFail(playerItem, conteninfo,
                                                                        ERROR.INVALID_DEVICE.name());
                                                        return;
                                                }
                                                String filePath = uri.toString();
												// Any device whose model name contains this fixed
												// string always plays in redirect mode on this path,
												// whatever mode the client asked for.
												if(deviceItem.getModelName() != null && deviceItem.getModelName().contains("Windows Media Player")) {
													isRedirect = true;
												}
												
                                                DLog.d_service("URIPlayerAsyncActionHandler", "Time:" + String.valueOf(CurrPos));
                                                // For audio/video the subtitle path is passed
                                                // through and the seventh argument is false. The
                                                // current position goes in as the hh:mm:ss string.
                                                int resultPlay = mInstantPlay.play(deviceItem.getID(),
                                                                filePath, mCurrPos, strPlayerItemTitle, strMimeType,
                                                                subtitlePath, false, isRedirect);
                                                // Only two return codes of play are told apart. 0
                                                // becomes SUCCESS and -3 becomes
                                                // FEATURE_NOT_SUPPORTED, and every other value
                                                // reports FAIL. For example, -1 is reported as FAIL.
                                                ERROR errorCode = ERROR.FAIL;
                                                if (resultPlay == 0) {
                                                        errorCode = ERROR.SUCCESS;
                                                } else if (resultPlay == -3) {
                                                        errorCode = ERROR.FEATURE_NOT_SUPPORTED;
                                                }
                                                Bundle output = new Bundle();
                                                output.putParcelable(
                                                                "BUNDLE_PARCELABLE_ITEM",
                                                                playerItem);
                                                output.putString(
                                                                "BUNDLE_ENUM_ERROR",
                                                                errorCode.name());
                                                output.putParcelable(
                                                                "BUNDLE_PARCELABLE_CONTENT_INFO",
                                                                conteninfo);
                                                // The URI list comes from the shared player's most
                                                // recent transport call. It is read after play
                                                // returns, so it reflects this request unless
                                                // another request ran play in between.
                                                output.putStringArrayList(
                                                        "BUNDLE_STRING_SERVER_URI_LIST",
                                                        mInstantPlay.getLastAVTransportURIList());
                                                response(output);

                                        } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_URI")) {
                                                // The image branch follows the same lookup, play and
                                                // response steps as the AV branch, but it searches
                                                // the image viewer map instead.
                                                DLog.d_service("URIPlayerAsyncActionHandler", "ACTION_IMAGE_VIEWER_SHOW_URI");
                                                Map<String, DeviceItem> list = ServiceManager
                                                        .getDeviceManager().getImageViewerList();
                                                if (list == null) {
                                                    responsePlayFail(playerItem, conteninfo,
                                                            ERROR.INVALID_DEVICE.name());
                                                    return;
                                                }

                                                DeviceItem deviceItem = list.get(strDevItemId);
                                                if (deviceItem == null) {
                                                    responsePlayFail(playerItem, conteninfo,
                                                            ERROR.INVALID_DEVICE.name());
                                                    return;
                                                }
                                                String filePath = uri.toString();
                                                // For the same model-name match, redirect is forced
                                                // only when the URI does not start with "https". An
                                                // https URI keeps whatever mode the client
                                                // requested.
                                                if(deviceItem.getModelName() != null && deviceItem.getModelName().contains("Windows Media Player")) {
                                                     if(filePath != null && !filePath.startsWith("https")) {
                                                         isRedirect = true;
                                                     }
                                                }

                                                // No subtitle is sent for images, and the seventh
                                                // argument is true here, where the AV branch passes
                                                // false.
                                                int resultPlay = mInstantPlay.play(deviceItem.getID(),
                                                        filePath, mCurrPos, strPlayerItemTitle, strMimeType,
                                                        null, true, isRedirect);
                                                ERROR errorCode = ERROR.FAIL;
                                                if (resultPlay == 0) {
                                                    errorCode = ERROR.SUCCESS;
                                                } else if (resultPlay == -3) {
                                                    errorCode = ERROR.FEATURE_NOT_SUPPORTED;
                                                }
                                                Bundle output = new Bundle();
                                                output.putParcelable(
                                                        "BUNDLE_PARCELABLE_ITEM",
                                                        playerItem);
                                                output.putString(
                                                        "BUNDLE_ENUM_ERROR",
                                                        errorCode.name());
                                                output.putParcelable(
                                                        "BUNDLE_PARCELABLE_CONTENT_INFO",
                                                        conteninfo);
                                                output.putStringArrayList(
                                                        "BUNDLE_STRING_SERVER_URI_LIST",
                                                        mInstantPlay.getLastAVTransportURIList());
                                                response(output);
                                                DLog.d_service("URIPlayerAsyncActionHandler", "ACTION_IMAGE_VIEWER_SHOW_URI end");

                                        } else {

                                                // Any other action ID skips InstantPlay. It looks
                                                // the device up in the AV player map and asks the
                                                // media manager to play content on it, without
                                                // passing the URI, title or position.
                                                Map<String, DeviceItem> list = ServiceManager
                                                                .getDeviceManager().getAVPlayerList();
                                                if (list == null) {
                                                        responsePlayFail(playerItem, conteninfo,
                                                                        ERROR.INVALID_DEVICE.name());
                                                        return;
                                                }

                                                DeviceItem devItem = list.get(strDevItemId);
                                                if (devItem == null) {
                                                        responsePlayFail(playerItem, conteninfo,
                                                                        ERROR.INVALID_DEVICE.name());
                                                        return;
                                                }

                                                // The error code comes straight from playContent, so
                                                // it is not limited to the three values that the
                                                // play branches produce.
                                                ERROR errorCode = ServiceManager.getMediaManager()
                                                                .playContent(devItem);

                                                Bundle output = new Bundle();
                                                output.putParcelable(
                                                                "BUNDLE_PARCELABLE_ITEM",
                                                                playerItem);
                                                output.putString(
                                                                "BUNDLE_ENUM_ERROR",
                                                                errorCode.name());
                                                output.putParcelable(
                                                                "BUNDLE_PARCELABLE_CONTENT_INFO",
                                                                conteninfo);
                                                // This branch puts the key with a null list, so
                                                // clients must handle a present but null URI list.
                                                output.putStringArrayList(
                                                        "BUNDLE_STRING_SERVER_URI_LIST",
                                                        null);
                                                response(output);
                                        }
                                }

                        });
                }

                private String getRepresentMimeType(String strMimeType) {
                    if (strMimeType == null) {
                        strMimeType = null;
                    } else if (strMimeType.equals("audio/*")) {
                        strMimeType = "audio/mpeg";
                    } else if (strMimeType.equals("video/*")) {
                        strMimeType = "video/mp4";
                    } else if (strMimeType.equals("image/*")) {
                        strMimeType = "image/jpeg";
                    }
                    return strMimeType;
                }

                /**
                 * Failure replies carry the item, the content info and the error name but never
                 * the server URI list key, unlike the replies built after a device was found.
                 */
                private void responsePlayFail(Bundle playerItem, ContentInfo contentInfo,
                                String strErrMsg) {
                        Bundle output = new Bundle();
                        output.putParcelable("BUNDLE_PARCELABLE_ITEM", playerItem);
                        output.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO",
                                        contentInfo);
                        output.putString("BUNDLE_ENUM_ERROR", strErrMsg);
                        response(output);
                }

        }
}
