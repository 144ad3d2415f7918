/*
 * Carries out image viewer commands asynchronously. Each CVMessage goes to an
 * ImageViewerActionWorker, whose work method queues a Runnable on the executor; that Runnable
 * reads the UDN, item bundle and ContentInfo, looks the device up in the image viewer list, and
 * branches on the action ID. Local files and content URIs are first turned into ItemNodes and
 * registered with the SimpleMediaServer. Both show paths then hold the device's ReentrantLock
 * while they stop the renderer if needed, set the transport URI, retry once after a stop, and
 * start playback. Results are sent through response(bundle), with BUNDLE_ENUM_ERROR holding an
 * ERROR name.
 */
package com.sec.android.allshare.framework.handler.playercontrol;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.framework.helper.ResourceUriHelper;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.media.ContentInfo;
import com.sec.android.allshare.media.ImageViewer;
import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.dlna.content.ContentResource;
import com.sec.android.allshare.stack.dlna.content.ContentsHelper;
import com.sec.android.allshare.stack.dlna.upnp.media.server.SimpleMediaServer;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ResourceProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.item.ItemNode;
import com.sec.android.allshare.stack.util.DLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class ImageViewerAsyncActionHandler extends AsyncActionHandler {

    /**
     * Log tag taken from the runtime class's simple name and used by every DLog call in the
     * worker.
     */
    private final String mTag = this.getClass().getSimpleName();
    /**
     * The worker keeps no state of its own. Each work call creates a fresh Runnable, so concurrent
     * requests share only the ServiceManager singletons and the per-device locks.
     */
    private class ImageViewerActionWorker extends ActionWorker {
        @Override
        public void work(final CVMessage cvm) {
            // work returns at once and the request runs on the executor. Its result arrives later
            // through response, never on the caller's thread.
            excutor.execute(new Runnable() {
                @Override
                public void run() {
                    Bundle rb = cvm.getBundle();
                    // The class loader must be set before the getParcelable calls below; otherwise
                    // the Bundle cannot unparcel ContentInfo and other framework classes.
                    rb.setClassLoader(ServiceManager.class.getClassLoader());
                    String udn = rb.getString("BUNDLE_STRING_ID");
                    Bundle item = rb.getParcelable("BUNDLE_PARCELABLE_ITEM");
                    ContentInfo contentInfo = rb.getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");
                    Map<String, DeviceItem> map = ServiceManager.getDeviceManager().getImageViewerList();

                    // A missing list and an unknown UDN both answer INVALID_DEVICE. The reply
                    // echoes the item and ContentInfo so the caller can match the failure to its
                    // request.
                    if (map == null) {
                        responseShowFail(item, contentInfo, ERROR.INVALID_DEVICE.name());
                        return;
                    }
                    DeviceItem dm = map.get(udn);
                    if (dm == null) {
                        responseShowFail(item, contentInfo, ERROR.INVALID_DEVICE.name());

                    } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW")) {
                        // Media server items use the default resource's URL. If the item has no
                        // default resource, uri stays null.
                        ContentItem contentItem = ServiceManager.getMediaManager().createContentItem(item);
                        if (contentItem == null) {
                            responseShowFail(item, contentInfo, ERROR.ITEM_NOT_EXIST.name());
                        } else {
                            String uri = null;
                            ContentResource defaultResource = contentItem.getDefaultResouce();
                            if (defaultResource != null) {
                                uri = defaultResource.getResourceUrl();
                            }
                            showMediaServerItem(item, contentItem, dm, uri, contentInfo);
                        }

                    } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_STOP")) {
                        stopItem(dm);
                    } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_URI")) {
                        // For this action the URI is read from the nested item bundle, not from
                        // the top-level message bundle.
                        Uri uri = item.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
                        requestShowLocalContent(item, uri, dm, contentInfo);
                    } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_FILEPATH")) {
                        String filePath = rb.getString("BUNDLE_STRING_FILEPATH");
                        // This action passes no title or MIME type, which makes it the same as
                        // SHOW_LOCAL_CONTENT sent without those two extras.
                        requestShowLocalContent(item, dm, filePath, null, null, contentInfo);
                    } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT")) {
                        String filePath = rb.getString("BUNDLE_STRING_FILEPATH");
                        String title = rb.getString("BUNDLE_STRING_TITLE"); // can be null
                        String mime = rb.getString("BUNDLE_STRING_ITEM_MIMETYPE"); // can be null
                        requestShowLocalContent(item, dm, filePath, title, mime, contentInfo);
                    } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_REQUEST_GET_VIEWER_STATE")) {
                        requestPlayerState(dm);
                    }
                }

                // Asks the renderer for its transport info on each call. A null reply becomes
                // NO_RESPONSE and an unconvertible one BAD_RESPONSE, both sent with state UNKNOWN.
                // Otherwise BUFFERING maps to BUFFERING, PLAYING to SHOWING, and STOPPED and
                // NOMEDIA to STOPPED. Any other converted string leaves UNKNOWN while the error
                // stays SUCCESS.
                private void requestPlayerState(DeviceItem device) {
                    ERROR result = ERROR.SUCCESS;
                    String upnpPlayerState = ServiceManager.getMediaManager().getTransportInfo(device);
                    ImageViewer.ImageViewerState playerState = ImageViewer.ImageViewerState.UNKNOWN;
                    Bundle bundle = null;

                    if (upnpPlayerState == null) {
                        result = ERROR.NO_RESPONSE;
                        bundle = new Bundle();
                        bundle.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE", playerState.name());
                        bundle.putString("BUNDLE_ENUM_ERROR", result.name());
                        response(bundle);
                        DLog.w_service(mTag, "requestPlayerState response :" + result.name());
                        return;
                    }

                    // The raw transport state is converted into the same event strings that the
                    // branches below compare against.
                    String allSharePlayerStateMessage = ServiceManager.getMediaManager()
                            .convertToAllShareEventString(upnpPlayerState);

                    if (allSharePlayerStateMessage == null) {
                        result = ERROR.BAD_RESPONSE;
                        bundle = new Bundle();
                        bundle.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE", playerState.name());
                        bundle.putString("BUNDLE_ENUM_ERROR", result.name());
                        response(bundle);
                        DLog.w_service(mTag, "requestPlayerState response :" + result.name());
                        return;
                    }

                    if (allSharePlayerStateMessage.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_BUFFERING")) {
                        playerState = ImageViewer.ImageViewerState.BUFFERING;
                    } else if (allSharePlayerStateMessage.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_PLAYING")) {
                        playerState = ImageViewer.ImageViewerState.SHOWING;
                    } else if (allSharePlayerStateMessage.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED")) {
                        playerState = ImageViewer.ImageViewerState.STOPPED;
                    } else if (allSharePlayerStateMessage.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_NOMEDIA")) {
                        playerState = ImageViewer.ImageViewerState.STOPPED;
                    }

                    bundle = new Bundle();
                    bundle.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE", playerState.name());
                    bundle.putString("BUNDLE_ENUM_ERROR", result.name());
                    response(bundle);
                    DLog.d_service(mTag, "requestPlayerState response :" + playerState.name());
                }

                private void requestShowLocalContent(Bundle item, Uri uri, DeviceItem dm, ContentInfo contentInfo) {
                    Context context = ServiceManager.getContext();

                    if (uri == null) {
                        responseShowFail(item, contentInfo, ERROR.INVALID_ARGUMENT.name());
                        DLog.w_service(mTag, "requestShowLocalContent Fail : uri == null");
                    } else {
                        ItemNode itemNode = ContentsHelper.convertUriToItemNode(context, uri, null);
                        if (itemNode == null) {
                            responseShowFail(item, contentInfo, ERROR.INVALID_ARGUMENT.name());
                            DLog.w_service(mTag, "requestShowLocalContent Fail : itemNode == null");
                        } else {
                            playWithSimpleServer(item, dm, itemNode, uri.toString(), contentInfo);
                        }
                    }
                }

                // Handles a file path. It first looks up a content URI for the path and MIME type;
                // if one exists the node is built from that URI, otherwise from the raw path,
                // title and MIME type, and title or MIME type may be null. The path itself, not
                // the URI it found, is passed on, so showItem stores it as BUNDLE_STRING_FILEPATH
                // unless it starts with http or content.
                private void requestShowLocalContent(Bundle item, DeviceItem dm, String filePath, String title, String mime,
                        ContentInfo contentInfo) {
                    Context context = ServiceManager.getContext();

                    if (filePath == null) {
                        responseShowFail(item, contentInfo, ERROR.INVALID_ARGUMENT.name());
                        DLog.w_service(mTag, "requestShowLocalContent Fail : filePath == null ");
                    } else {
                        Uri uri = ContentsHelper.queryContentUri(context, filePath, mime);
                        ItemNode itemNode = null;
                        if (uri == null) {
                            itemNode = ContentsHelper.convertDataToItemNode(context, filePath, title, mime, null, true);
                        } else {
                            itemNode = ContentsHelper.convertUriToItemNode(context, uri, null);
                        }

                        if (itemNode == null) {
                            responseShowFail(item, contentInfo, ERROR.INVALID_ARGUMENT.name());
                            DLog.w_service(mTag, "requestShowLocalContent Fail : itemNode == null ");
                        } else {
                            playWithSimpleServer(item, dm, itemNode, filePath, contentInfo);
                        }
                    }
                }

                // Registers the node with the device manager's SimpleMediaServer before showItem
                // sets the renderer's transport URI from it. A missing device manager or server is
                // answered with FAIL. The original MIME type comes from the node's default
                // resource, or is an empty string when there is none, and is later written into
                // the echoed item.
                private void playWithSimpleServer(Bundle item, DeviceItem dm, ItemNode itemNode, String filePath, ContentInfo contentInfo) {
                    if (itemNode != null) {
                        if (ServiceManager.getDeviceManager() == null) {
                            responseShowFail(item, contentInfo, ERROR.FAIL.name());
                        } else {
                            SimpleMediaServer simpleServer = ServiceManager.getDeviceManager().getSimpleServer();
                            if (simpleServer == null) {
                                responseShowFail(item, contentInfo, ERROR.FAIL.name());
                            } else {
                                simpleServer.registerContent(itemNode);
                                ResourceProperty defaultResource = itemNode.getDefaultResource();

                                String oriMimeType = "";
                                if (defaultResource != null) {
                                    oriMimeType = defaultResource.getMimeType();
                                }

                                ContentItem contentItem = new ContentItem(itemNode);
                                showItem(item, contentItem, dm, filePath, oriMimeType, contentInfo);
                            }
                        }
                    }
                }

                // Holds the device's lock from the device locker map for the whole stop, set and
                // play sequence, so two requests to one renderer cannot interleave. The finally
                // block releases the lock even if a media manager call throws. A device with no
                // lock entry is answered INVALID_DEVICE without touching the renderer.
                private void showMediaServerItem(Bundle inItem, ContentItem contentItem, DeviceItem dm, String uri,
                        ContentInfo contentInfo) {
                    ConcurrentHashMap<String, ReentrantLock> deviceLockerMap = ServiceManager.getDeviceManager()
                            .getDeviceLockerMap();
                    if (deviceLockerMap != null && deviceLockerMap.containsKey(dm.getID())) {
                        ReentrantLock deviceLocker = deviceLockerMap.get(dm.getID());
                        deviceLocker.lock();
                        try {
                            String upnpPlayerState = ServiceManager.getMediaManager()
                                    .getPlayerState(dm.getID());
                            // Stops first unless the cached state contains STOPPED. A null state
                            // counts as not stopped, so a stop is sent.
                            if (upnpPlayerState == null || !upnpPlayerState.contains("STOPPED")) {
                                ServiceManager.getMediaManager().stopContent(dm);
                            }

                            ERROR resultOfSetAVT = ServiceManager.getMediaManager().setAVTransportURI(
                                    dm, contentItem);
                            // Retries only once: after a failed set it stops and sets again, and a
                            // second failure is reported as that set's error.
                            if (!resultOfSetAVT.equals(ERROR.SUCCESS)) {

                                DLog.d_service(mTag, "showItem() setAVTransportURI() fail, try again stopContent() before setAVTransportURI()");
                                ServiceManager.getMediaManager().stopContent(dm);
                                resultOfSetAVT = ServiceManager.getMediaManager().setAVTransportURI(dm,
                                        contentItem);
                            }

                            Bundle bundle = new Bundle();
                            // When the set succeeds, the reported error is the play result, so a
                            // good set followed by a failed play still reports the play failure.
                            if (resultOfSetAVT.equals(ERROR.SUCCESS)) {
                                bundle.putString("BUNDLE_ENUM_ERROR", ServiceManager.getMediaManager()
                                        .playContent(dm).name());
                                DLog.w_service(mTag, "showMediaServerItem SetAVT : " + resultOfSetAVT.name());
                            } else {
                                bundle.putString("BUNDLE_ENUM_ERROR", resultOfSetAVT.name());
                                DLog.w_service(mTag, "showMediaServerItem SetAVT fail: " + resultOfSetAVT.name());
                            }

                            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", inItem);
                            bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", contentInfo);
                            // Adds the item's resource URI list to the reply alongside the echoed
                            // item and ContentInfo.
                            putDefaultResourceUriToResultBundle(bundle, contentItem);
                            response(bundle);
                            DLog.d_service(mTag, "showMediaServerItem : " + resultOfSetAVT.name());
                        } finally {
                            deviceLocker.unlock();
                        }
                    } else {
                        responseShowFail(inItem, contentInfo, ERROR.INVALID_DEVICE.name());
                    }
                }

                // Runs the same lock, stop, set and retry sequence as showMediaServerItem, but
                // also rewrites the caller's item bundle before echoing it. The uri argument is
                // classified by prefix: one starting with http is stored as a Uri with constructor
                // key WEB_CONTENT, and one starting with content as a Uri with LOCAL_CONTENT.
                // Anything else, such as /sdcard/a.jpg, is stored as BUNDLE_STRING_FILEPATH with
                // LOCAL_CONTENT.
                private void showItem(Bundle inItem, ContentItem contentItem, DeviceItem dm, String uri, String oriMimeType,
                        ContentInfo contentInfo) {
                    ConcurrentHashMap<String, ReentrantLock> deviceLockerMap = ServiceManager.getDeviceManager()
                            .getDeviceLockerMap();
                    if (deviceLockerMap != null && deviceLockerMap.containsKey(dm.getID())) {
                        ReentrantLock deviceLocker = deviceLockerMap.get(dm.getID());
                        deviceLocker.lock();
                        try {
                            String upnpPlayerState = ServiceManager.getMediaManager()
                                    .getPlayerState(dm.getID());
                            if (upnpPlayerState == null || !upnpPlayerState.contains("STOPPED")) {
                                ServiceManager.getMediaManager().stopContent(dm);
                            }

                            ERROR resultOfSetAVT = ServiceManager.getMediaManager().setAVTransportURI(
                                    dm, contentItem);
                            if (!resultOfSetAVT.equals(ERROR.SUCCESS)) {

                                DLog.d_service(mTag, "showItem() setAVTransportURI() fail, try again stopContent() before setAVTransportURI()");
                                ServiceManager.getMediaManager().stopContent(dm);
                                resultOfSetAVT = ServiceManager.getMediaManager().setAVTransportURI(dm,
                                        contentItem);
                            }

                            // inItem is rewritten whatever the set result, so even a failed reply
                            // carries the rewritten item.
                            if (uri != null) {
                                if (uri.startsWith("http")) {
                                    inItem.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", Uri.parse(uri));
                                    inItem.putString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
                                            "WEB_CONTENT");
                                } else if (uri.startsWith("content")) {
                                    inItem.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", Uri.parse(uri));
                                    inItem.putString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
                                            "LOCAL_CONTENT");
                                } else {
                                    inItem.putString("BUNDLE_STRING_FILEPATH", uri);
                                    inItem.putString("BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
                                            "LOCAL_CONTENT");
                                }
                            }

                            // Always overwrites the MIME type, using an empty string when the node
                            // had no default resource.
                            inItem.putString("BUNDLE_STRING_ITEM_MIMETYPE", oriMimeType);

                            Bundle bundle = new Bundle();
                            if (resultOfSetAVT.equals(ERROR.SUCCESS)) {
                                ERROR resultOfPlay = ServiceManager.getMediaManager().playContent(dm);
                                bundle.putString("BUNDLE_ENUM_ERROR", resultOfPlay.name());
                                DLog.d_service(mTag, "showItem Play: " + resultOfPlay.name());
                            } else {
                                bundle.putString("BUNDLE_ENUM_ERROR", resultOfSetAVT.name());
                                DLog.w_service(mTag, "showItem SetAVT fail: " + resultOfSetAVT.name());
                            }
                            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", inItem);
                            bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", contentInfo);
                            putDefaultResourceUriToResultBundle(bundle, contentItem);
                            response(bundle);
                        } finally {
                            deviceLocker.unlock();
                        }
                    } else {

                        responseShowFail(inItem, contentInfo, ERROR.INVALID_DEVICE.name());
                    }
                }

                // Stops without taking the device lock and reports only the stop result; no item
                // or ContentInfo is echoed.
                private void stopItem(DeviceItem dm) {
                    ERROR result = ServiceManager.getMediaManager().stopContent(dm);
                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_ENUM_ERROR", result.name());
                    response(bundle);
                    DLog.d_service(mTag, "stopItem : " + result.name());
                }

                // Shared failure reply: echoes the request's item and ContentInfo with the given
                // ERROR name, which callers pass as ERROR.X.name().
                private void responseShowFail(Bundle inItem, ContentInfo contentInfo, String result) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", inItem);
                    bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", contentInfo);
                    bundle.putString("BUNDLE_ENUM_ERROR", result);
                    response(bundle);
                }

                // Gets the item's resource URIs from
                // ResourceUriHelper.getResourceUriListWithoutDeviceIP and stores them under
                // BUNDLE_STRING_SERVER_URI_LIST.
                private void putDefaultResourceUriToResultBundle(Bundle bundle, ContentItem contentItem) {
                    ArrayList<String> resoureUriList = ResourceUriHelper.getResourceUriListWithoutDeviceIP(contentItem);
                    bundle.putStringArrayList("BUNDLE_STRING_SERVER_URI_LIST", resoureUriList);
                }

            });
        }

    }

    /**
     * Returns a new ImageViewerActionWorker on every call.
     */
    @Override
    protected ActionWorker createActionWorker() {
        return new ImageViewerActionWorker();
    }

    /**
     * Does nothing with req_id, so a queued or running show cannot be cancelled from here.
     */
    @Override
    protected void cancelRequest(long req_id) {

    }

    public ImageViewerAsyncActionHandler(ServiceManager serviceManager) {
        super(serviceManager);
    }

    /**
     * Registers the six action IDs that the worker's branches compare against. An ID routed here
     * without a matching branch gets no response.
     */
    @Override
    protected void defineHandler() {

        setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW");
        setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_STOP");
        setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_URI");
        setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT_FILEPATH");
        setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SHOW_LOCAL_CONTENT");
        setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_REQUEST_GET_VIEWER_STATE");
    }

    @Override
    protected void initHandler() {
    }

    @Override
    protected void finiHandler() {
    }

}
