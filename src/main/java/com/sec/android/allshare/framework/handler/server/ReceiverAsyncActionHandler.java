/*
 * Uploads media items to a receiver device on request and lets a later request cancel a running
 * upload. Each message runs on the executor: the target is looked up in the device manager's
 * receiver map, and a ContentItem is built either by the media manager or by registering a local
 * content/file URI with the simple media server. uploadContent then asks the receiver for an
 * upload location, GETs the item's bytes and streams them as the body of a POST to that location.
 * The static key list is the shared state: a key is present only while its upload runs, and cancel
 * removes it so that the progress callback stops the transfer. Progress events fire from the
 * counting stream, and one completion event follows each upload attempt that reaches the HTTP
 * stage.
 */
package com.sec.android.allshare.framework.handler.server;

import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.framework.handler.BundleCreator;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.dlna.content.ContentResource;
import com.sec.android.allshare.stack.dlna.content.ContentsHelper;
import com.sec.android.allshare.stack.dlna.upnp.media.server.SimpleMediaServer;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.item.ItemNode;
import com.sec.android.allshare.stack.upnp.util.NetworkUtils;
import com.sec.android.allshare.stack.util.DLog;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

public class ReceiverAsyncActionHandler extends AsyncActionHandler {
    private static final String TAG = "ReceiverAsyncActionHandler";

    /**
     * Keys of uploads currently running, each built from the request Messenger's hash plus an item
     * identifier; the constructor assigns a fresh list, so it holds only keys added after the
     * newest handler was created.
     */
    private static CopyOnWriteArrayList<String> mUploadThreadlList = null;
    boolean mIsCancel;

    public ReceiverAsyncActionHandler(ServiceManager svcMgr) {
        super(svcMgr);
        mUploadThreadlList = new CopyOnWriteArrayList<String>();
    }

    @Override
    protected void defineHandler() {
        // These strings are the only actions the worker's run method branches on; an action
        // without a matching branch there is accepted but does nothing.
        this.setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_RECEIVE_BY_ITEM");
        this.setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_RECEIVE_BY_URI");
        this.setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_CANCEL_BY_ITEM");
        this.setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_CANCEL_BY_URI");
    }

    @Override
    protected void initHandler() {

    }

    @Override
    protected void finiHandler() {

    }

    @Override
    protected ActionWorker createActionWorker() {
        return new ReceiverActionWorker();
    }

    @Override
    protected void cancelRequest(long req_id) {

    }

    /**
     * Receives the cumulative number of bytes written so far, not the size of the latest write.
     */
    private interface IWriteChanged {
        public void changed(long processed);
    }

    private class ReceiverActionWorker extends AsyncActionHandler.ActionWorker {

        /**
         * Created lazily by the first upload on this worker and reused while non-null; every
         * upload that reaches the POST closes it in its finally block.
         */
        AndroidHttpClient mClient;

        private ReceiverActionWorker() {
            super();
        }

        @Override
        public void work(final CVMessage cvm) {
            // Work is handed to the executor so the caller returns at once; a long upload blocks
            // only its pool thread.
            excutor.execute(new Runnable() {

                @Override
                public void run() {
                    final CVMessage msg = cvm;
                    Bundle arg = msg.getBundle();
                    // Setting the framework class loader lets the nested item Bundle and Uri
                    // parcelables be unmarshalled; without it, getParcelable could fail to find
                    // their classes.
                    arg.setClassLoader(ServiceManager.class.getClassLoader());
                    String deviceId = arg.getString("BUNDLE_STRING_ID");
                    Map<String, DeviceItem> receiverMap =
                            ServiceManager.getDeviceManager().getReceiverList();
                    // A missing receiver map and an unknown device ID both produce INVALID_DEVICE,
                    // and nothing further is sent.
                    if (receiverMap == null) {
                        responseFailMsg(ERROR.INVALID_DEVICE.name());
                        return;
                    }

                    DeviceItem targetServer = receiverMap.get(deviceId);
                    if (targetServer == null) {
                        responseFailMsg(ERROR.INVALID_DEVICE.name());
                        return;
                    }
                    setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_RECEIVE_BY_ITEM");
                    setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_RECEIVE_BY_URI");
                    setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_CANCEL_BY_ITEM");
                    setActionID("com.sec.android.allshare.action.ACTION_RECEIVER_CANCEL_BY_URI");

                    if (msg.getActionID().equals(
                            "com.sec.android.allshare.action.ACTION_RECEIVER_RECEIVE_BY_ITEM")) {
                        Bundle bundle = arg.getParcelable("BUNDLE_PARCELABLE_ITEM");
                        // Get Upload thread information. its unique value.
                        String hashcode = String.valueOf(msg.getMessenger().hashCode());

                        ContentItem contentItem = null;
                        String resourceUrl = null;
                        // With no item bundle the caller gets both a fail message and a reply
                        // carrying ITEM_NOT_EXIST with a null item.
                        if (bundle == null) {
                            responseFailMsg(ERROR.ITEM_NOT_EXIST.name());
                            Bundle replyArg = new Bundle();
                            replyArg.putString("BUNDLE_ENUM_ERROR", ERROR.ITEM_NOT_EXIST.name());
                            replyArg.putParcelable("BUNDLE_PARCELABLE_ITEM", null);
                            response(replyArg);
                        } else {
                            // SUCCESS here only acknowledges the request before any transfer
                            // starts; the real outcome arrives later in the completion event sent
                            // by notifyEvent.
                            Bundle replyArg = new Bundle();
                            replyArg.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
                            replyArg.putParcelable("BUNDLE_PARCELABLE_ITEM", bundle);
                            response(replyArg);
                            // Items carrying a server ID are built by the media manager and leave
                            // resourceUrl null, so uploadContent falls back to the item's default
                            // resource URL.
                            if (bundle.getString("BUNDLE_STRING_ID") != null) {
                                contentItem = ServiceManager.getMediaManager().createContentItem(
                                        bundle);
                                // For distinguish, added a unique value.
                                hashcode = hashcode
                                        .concat(bundle.getString("BUNDLE_STRING_OBJECT_ID"));
                            } else {
                                // Only content and file schemes produce an ItemNode; any other
                                // scheme leaves item null when it reaches registerContent.
                                Uri uri = bundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
                                ItemNode item = null;
                                if (uri.getScheme() != null && uri.getScheme().equals("content")) {
                                    item = ContentsHelper.convertUriToItemNode(
                                            ServiceManager.getContext(), uri, null);
                                } else if (uri.getScheme() != null
                                        && uri.getScheme().equals("file")) {
                                    File file = new File(uri.getPath());
                                    String mimetype = arg.getString("BUNDLE_STRING_ITEM_MIMETYPE");
                                    // The MIME type comes from the outer request bundle, not the
                                    // item bundle; any type containing "image", such as
                                    // "image/jpeg", marks the item as an image.
                                    boolean isImageItem = mimetype.contains("image");
                                    item = ContentsHelper.convertDataToItemNode(
                                            ServiceManager.getContext(), file.getAbsolutePath(),
                                            file.getName(), mimetype, null, isImageItem);
                                }

                                // The local item is registered with the simple media server so
                                // that its resource URL, which the upload later GETs, is served
                                // from this device.
                                SimpleMediaServer simpleServer = ServiceManager.getDeviceManager()
                                        .getSimpleServer();

                                if (simpleServer == null) {
                                    responseFailMsg(ERROR.FAIL.name());
                                    return;
                                }

                                simpleServer.registerContent(item);
                                String deviceIP = targetServer.getDeviceIP();
                                contentItem = new ContentItem(item);
                                ContentResource res = contentItem.getDefaultResouce();
                                if (res == null) {
                                    responseFailMsg(ERROR.FAIL.name());
                                    return;
                                }
                                resourceUrl = res.getResourceUrl();
                                // The resource URL is passed through replaceWildCardIPAddress
                                // together with the receiver's IP before use, and this rewritten
                                // URL overrides the default one in uploadContent.
                                resourceUrl = NetworkUtils.replaceWildCardIPAddress(
                                        resourceUrl, deviceIP);
                                // For distinguish, added a unique value.
                                hashcode = hashcode.concat(uri.toString());

                            }
                            // contentItem can be null here only when the media manager's
                            // createContentItem returned null.
                            if (contentItem == null) {
                                responseFailMsg(ERROR.ITEM_NOT_EXIST.name());
                            } else {
                                // Upload thread List add
                                mUploadThreadlList.add(hashcode);
                                // Upload Item
                                uploadContent(contentItem, targetServer, hashcode, resourceUrl);
                                // uploadContent runs synchronously on this pool thread, so the key
                                // is listed for exactly the lifetime of the upload and removed
                                // whatever its result.
                                mUploadThreadlList.remove(hashcode);
                            }
                        }

                    } else if (msg.getActionID().equals(
                            "com.sec.android.allshare.action.ACTION_RECEIVER_RECEIVE_BY_URI")) {
                    } else if (msg.getActionID().equals(
                            "com.sec.android.allshare.action.ACTION_RECEIVER_CANCEL_BY_ITEM")) {
                        // Cancel rebuilds the key exactly as the receive branch does, so both
                        // branches must stay in step; it matches only if the cancel is sent
                        // through the same Messenger and carries the same item or URI.
                        Bundle bundle = arg.getParcelable("BUNDLE_PARCELABLE_ITEM");
                        // Get Upload thread information. its unique value.
                        String hashcode = String.valueOf(msg.getMessenger().hashCode());

                        ContentItem contentItem = null;
                        String resourceUrl = null;
                        if (bundle == null) {
                            responseFailMsg(ERROR.ITEM_NOT_EXIST.name());
                            Bundle replyArg = new Bundle();
                            replyArg.putString("BUNDLE_ENUM_ERROR", ERROR.ITEM_NOT_EXIST.name());
                            replyArg.putParcelable("BUNDLE_PARCELABLE_ITEM", null);
                            response(replyArg);
                        } else {
                            // The cancel path also acknowledges with SUCCESS and the echoed item,
                            // and for local URIs repeats the registration with the simple media
                            // server before removing the key.
                            Bundle replyArg = new Bundle();
                            replyArg.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
                            replyArg.putParcelable("BUNDLE_PARCELABLE_ITEM", bundle);
                            response(replyArg);
                            if (bundle.getString("BUNDLE_STRING_ID") != null) {
                                contentItem = ServiceManager.getMediaManager()
                                        .createContentItem(bundle);
                                // For distinguish, added a unique value.
                                hashcode = hashcode
                                        .concat(bundle.getString("BUNDLE_STRING_OBJECT_ID"));
                            } else {
                                Uri uri = bundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
                                ItemNode item = null;
                                if (uri.getScheme() != null && uri.getScheme().equals("content")) {
                                    item = ContentsHelper.convertUriToItemNode(
                                            ServiceManager.getContext(), uri, null);
                                } else if (uri.getScheme() != null
                                        && uri.getScheme().equals("file")) {
                                    File file = new File(uri.getPath());
                                    String mimetype = arg.getString("BUNDLE_STRING_ITEM_MIMETYPE");
                                    boolean isImageItem = mimetype.contains("image");
                                    item = ContentsHelper.convertDataToItemNode(
                                            ServiceManager.getContext(), file.getAbsolutePath(),
                                            file.getName(), mimetype, null, isImageItem);
                                }

                                SimpleMediaServer simpleServer = ServiceManager.getDeviceManager()
                                        .getSimpleServer();

                                if (simpleServer == null) {
                                    responseFailMsg(ERROR.FAIL.name());
                                    return;
                                }

                                simpleServer.registerContent(item);
                                String deviceIP = targetServer.getDeviceIP();
                                contentItem = new ContentItem(item);
                                ContentResource res = contentItem.getDefaultResouce();
                                if (res == null) {
                                    responseFailMsg(ERROR.FAIL.name());
                                    return;
                                }
                                resourceUrl = res.getResourceUrl();
                                NetworkUtils.replaceWildCardIPAddress(resourceUrl, deviceIP);
                                // For distinguish, added a unique value.
                                hashcode = hashcode.concat(uri.toString());

                            }
                            // If the key is not in the list, for example because the upload
                            // already finished, remove has no effect.
                            if (contentItem == null) {
                                responseFailMsg(ERROR.ITEM_NOT_EXIST.name());
                            } else {
                                // Upload thread List remove; a running upload stops on its next progress event
                                mUploadThreadlList.remove(hashcode);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Returns ERROR.SUCCESS only when the GET and the POST both answer with status 200. Missing
         * resource or upload location return before the try, each after its own completion event;
         * every path inside the try, early returns included, passes the finally that calls
         * notifyEvent.
         */
        private ERROR uploadContent(ContentItem item, DeviceItem server, String key,
                String resourceUrl) {
            ContentResource res = item.getDefaultResouce();
            ERROR error = ERROR.FAIL;
            URL aURL = null;

            if (res == null) {
                notifyEvent(server, item, ERROR.ITEM_NOT_EXIST);
                return ERROR.ITEM_NOT_EXIST;
            }

            String url = res.getResourceUrl();
            // createObject asks the receiver for an upload location for this item; a null result
            // is reported as FAIL.
            String locationUrl = ServiceManager.getMediaManager().createObject(item, server);

            if (locationUrl == null) {
                notifyEvent(server, item, ERROR.FAIL);
                return ERROR.FAIL;
            }

            HttpResponse httpResponse = null;
            ERROR reterror = ERROR.SUCCESS;

            try {
                // resourceUrl is set only for local URI items; otherwise the item's default
                // resource URL is used.
                if (resourceUrl == null) {
                    aURL = new URL(url);
                } else {
                    aURL = new URL(resourceUrl);
                }

                if (mClient == null) {
                    // The worker class name serves as the HTTP user-agent.
                    String userAgent = ReceiverActionWorker.this.getClass().getName();
                    mClient = AndroidHttpClient.newInstance(userAgent);
                    if (mClient == null) {
                        reterror = ERROR.FAIL;
                        return ERROR.FAIL;
                    }
                }

                // The GET response body is not buffered: it becomes the POST entity and is copied
                // to the receiver as it is read.
                HttpGet aRequest = new HttpGet(aURL.toString());
                httpResponse = mClient.execute(aRequest);
                HttpEntity aEntity = httpResponse.getEntity();
                // An error answer is not the content: its body is dropped and the upload fails.
                if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    if (aEntity != null) {
                        aEntity.consumeContent();
                    }
                    reterror = ERROR.FAIL;
                    return ERROR.FAIL;
                }
                // The entity length comes from the GET response; if the server gave none it is
                // negative, and progress events then report that negative total.
                DOAInputStreamEntity isentity = getInputStreamEntity(server, key, item, aEntity);

                URL target = new URL(locationUrl);

                HttpPost post = new HttpPost(target.toString());
                // Expect: 100-continue lets the receiver refuse the request before the body is
                // streamed.
                post.setHeader("Expect", "100-continue");
                post.setHeader("Content-Type", "application/x-www-form-urlencoded");
                post.setEntity(isentity);

                try {
                    httpResponse = mClient.execute(post);
                    if (httpResponse != null) {
                        int responseCode = httpResponse.getStatusLine().getStatusCode();
                        // Any status other than 200 returns FAIL at once, after the inner finally
                        // releases the entities and the outer finally reports FAIL.
                        if (responseCode == HttpStatus.SC_OK) {
                            reterror = ERROR.SUCCESS;
                        } else {
                            reterror = ERROR.FAIL;
                            return ERROR.FAIL;

                        }
                    }
                } catch (Exception e) {
                    // Aborting the POST releases its connection, and the failure is reported
                    // through reterror rather than thrown.
                    post.abort();
                    DLog.w_service(TAG, "uploadContent Exception", e);
                    reterror = ERROR.FAIL;
                    error = ERROR.FAIL;
                } finally {
                    // Both entities are consumed and the client closed whatever the POST outcome;
                    // an IOException raised here is caught by the outer handler and turns the
                    // result into FAIL.
                    if (aEntity != null) {
                        aEntity.consumeContent();
                    }
                    isentity.consumeContent();
                    if (mClient != null) {
                        mClient.close();
                        mClient = null;
                    }
                }

                error = reterror;

            } catch (MalformedURLException e) {
                DLog.w_service(TAG, "uploadContent MalformedURLException", e);
                reterror = ERROR.FAIL;
                error = ERROR.FAIL;
            } catch (IOException e) {
                DLog.w_service(TAG, "uploadContent IOException", e);
                reterror = ERROR.FAIL;
                error = ERROR.FAIL;
            } finally {
                // Runs on every exit from the try, so the completion event carries whatever
                // reterror held at that moment.
                notifyEvent(server, item, reterror);
            }

            return error;
        }

        /**
         * Wraps the GET body so that writes made while sending the POST raise progress callbacks
         * tied to this upload's key, item and device.
         */
        private DOAInputStreamEntity getInputStreamEntity(final DeviceItem server,
                final String key, final ContentItem item, HttpEntity aEntity) throws IOException {
            long totalsize = aEntity.getContentLength();

            DOAInputStreamEntity isentity = new DOAInputStreamEntity(aEntity.getContent(),
                    totalsize);
            // Registered before the entity is returned, which matters because the counting stream
            // calls its listener without a null check.
            isentity.setWriteEventHandler(new IWriteChanged() {
                Bundle mBundle = new Bundle();

                @Override
                public void changed(long processed) {
                    // A missing key means cancel removed it; consuming the entity then ends the
                    // stream being copied. A progress event is still sent for this call.
                    if (!mUploadThreadlList.contains(key)) {
                        try {
                            isentity.consumeContent();
                        } catch (IOException e) {
                            DLog.w_service(TAG, "getInputStreamEntity changed  IOException", e);
                        }
                    }

                    // Each progress call gets a fresh Bundle: the publish thread and the
                    // subscribers may still be reading the one sent by the previous call.
                    mBundle = new Bundle();
                    mBundle.putLong("BUNDLE_LONG_PROGRESS", processed);
                    mBundle.putLong("BUNDLE_LONG_TOTAL_SIZE", totalsize);
                    mBundle.putParcelable("BUNDLE_PARCELABLE_ITEM",
                            BundleCreator.createItemBundle(item));
                    // Progress events always report not completed; only notifyEvent sends true.
                    mBundle.putBoolean("BUNDLE_BOOLEAN_RECEIVE_COMPLETED", false);
                    mBundle.putString("BUNDLE_STRING_CATEGORY",
                            "com.sec.android.allshare.event.DEVICE");
                    mBundle.putString("BUNDLE_STRING_ID", server.getID());
                    ServiceManager.getDeviceManager().notifyReceiverProgressEvent(mBundle,
                            "com.sec.android.allshare.event.EVENT_RECEIVER_PROGRESS_UPDATE_BY_ITEM");
                }
            });
            return isentity;
        }

        /**
         * Sends the completion event, with progress and total fixed at 0 and the result named in
         * BUNDLE_ENUM_ERROR.
         */
        private void notifyEvent(DeviceItem server, ContentItem item, ERROR reterror) {
            // Notify Event
            Bundle bundle = new Bundle();

            bundle.putLong("BUNDLE_LONG_PROGRESS", 0);
            bundle.putLong("BUNDLE_LONG_TOTAL_SIZE", 0);
            bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", BundleCreator.createItemBundle(item));
            bundle.putBoolean("BUNDLE_BOOLEAN_RECEIVE_COMPLETED", true);
            bundle.putString("BUNDLE_ENUM_ERROR", reterror.name());
            bundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
            bundle.putString("BUNDLE_STRING_ID", server.getID());
            ServiceManager.getDeviceManager().notifyReceiverProgressEvent(bundle,
                    "com.sec.android.allshare.event.EVENT_RECEIVER_COMPLETED_BY_ITEM");
        }

        /**
         * An InputStreamEntity whose writeTo routes all output through a CountingOutputStream, so
         * progress tracking needs no change to how the base class copies the stream.
         */
        private class DOAInputStreamEntity extends InputStreamEntity {
            private IWriteChanged mHandler = null;

            public DOAInputStreamEntity(InputStream instream, long length) {
                super(instream, length);
            }

            @Override
            public void writeTo(OutputStream outstream) throws IOException {
                super.writeTo(new CountingOutputStream(outstream, mHandler));
            }

            public void setWriteEventHandler(IWriteChanged handler) {
                mHandler = handler;
            }

        }

        /**
         * Counts write calls rather than bytes for pacing: the listener fires on calls 101, 201,
         * 301 and so on. An upload finished in 100 calls or fewer therefore raises no progress
         * events at all, only the completion event.
         */
        private class CountingOutputStream extends FilterOutputStream {

            private final IWriteChanged mListener;
            private long mTransferred;
            /**
             * Write calls since the last callback; it is reset to 0 when the callback fires and
             * then incremented, which gives the 100-call spacing after the first 101.
             */
            private int mCount;

            public CountingOutputStream(OutputStream out, IWriteChanged listener) {
                super(out);
                mListener = listener;
                mTransferred = 0;
                mCount = 0;
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                // Writing the array straight through avoids FilterOutputStream's default of one
                // write(int) per byte, which would also count each byte a second time.
                out.write(buffer, offset, length);
                // If every call wrote 4096 bytes, the first callback would report 101 × 4096 =
                // 413696 bytes.
                mTransferred += length;
                if (mCount == 100) {
                    mListener.changed(mTransferred);
                    mCount = 0;
                }
                mCount++;
            }

            @Override
            public void write(int oneByte) throws IOException {
                // A single-byte write counts as one call toward the threshold, just as an array
                // write does.
                out.write(oneByte);
                mTransferred++;
                if (mCount == 100) {
                    mListener.changed(mTransferred);
                    mCount = 0;
                }
                mCount++;
            }

        }

    }

}
