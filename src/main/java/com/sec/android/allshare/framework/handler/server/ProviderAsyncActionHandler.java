/*
 * Serves remote content-provider requests that arrive as CVMessage actions: it either browses one
 * folder or runs a criteria search, then sends the results back as bundles. A worker's task reads
 * the device id, the paging values and the folder bundle, and looks the device up in the device
 * manager's provider list. It then passes the request to the media manager along with a listener.
 * The listener turns each returned ContentItem into a bundle and replies with the paging, search
 * and error fields. mId and mFolderItem are written by the task and later read by the listener of
 * the same worker instance.
 */
package com.sec.android.allshare.framework.handler.server;

import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.MediaManager;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.framework.handler.BundleCreator;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.util.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProviderAsyncActionHandler extends AsyncActionHandler {

    public ProviderAsyncActionHandler(ServiceManager serviceManager) {
        super(serviceManager);
    }

    @Override
    protected void defineHandler() {
        // Five actions are registered, but work acts on only the two request actions. The
        // listener-setting actions reach its last branch, which logs a warning and sends no
        // response.
        setActionID("com.sec.android.allshare.action.ACTION_PROVIDER_REQUEST_ITEMS");
        setActionID("com.sec.android.allshare.action.ACTION_PROVIDER_REQUEST_SEARCHCRITERIA_ITEMS");
        setActionID("com.sec.android.allshare.action.ACTION_PROVIDER_ADD_EVENT_LISTENER");
        setActionID("com.sec.android.allshare.action.ACTION_PROVIDER_SET_BROWSE_ITEMS_RESPONSE_LISTENER");
        setActionID("com.sec.android.allshare.action.ACTION_PROVIDER_SET_SEARCH_ITEMS_RESPONSE_LISTENER");
    }

    @Override
    protected void initHandler() {

    }

    @Override
    protected void finiHandler() {

    }

    @Override
    protected ActionWorker createActionWorker() {
        return new ProviderWorker();
    }

    @Override
    protected void cancelRequest(long req_id) {
    }

    private class ProviderWorker extends ActionWorker {

        /**
         * Set on each run of work. mId is the provider device id and mFolderItem is the folder
         * bundle that the listener echoes back in its replies.
         */
        String mId;
        Bundle mFolderItem;

        @Override
        public void work(final CVMessage cvm) {
            // The work runs on the executor, so work returns at once. The reply comes later, from
            // responseFailMsg or from the listener.
            excutor.execute(new Runnable() {

                @Override
                public void run() {
                    Bundle bundle = cvm.getBundle();
                    mId = bundle.getString("BUNDLE_STRING_ID");

                    // Bundle.getInt returns 0 when the key is absent, so a missing start index or
                    // count becomes 0.
                    int startIndex = bundle.getInt("BUNDLE_INT_STARTINDEX");
                    int requestCount = bundle.getInt("BUNDLE_INT_REQUESTCOUNT");
                    // This can be null for search requests. Only the browse branch dereferences
                    // it, and the listener checks it for null before echoing it.
                    mFolderItem = bundle.getParcelable("BUNDLE_PARCELABLE_FOLDERITEM");

                    Map<String, DeviceItem> map = ServiceManager.getDeviceManager().getProviderList();
                    // With no provider list, the request fails with INVALID_DEVICE and never
                    // reaches the media manager.
                    if (map == null) {
                        DLog.w_service(mTAG, "ProviderAsyncActionWorker Response Fail : " + ERROR.INVALID_DEVICE.name());
                        responseFailMsg(ERROR.INVALID_DEVICE.name());
                        return;
                    }

                    // For example, an id that is not in the map gives null here, which fails below
                    // with the same INVALID_DEVICE error.
                    DeviceItem deviceItem = map.get(mId);

                    if (deviceItem == null) {
                        DLog.w_service(mTAG, "ProviderAsyncActionWorker Response Fail : deviceItem == null");
                        responseFailMsg(ERROR.INVALID_DEVICE.name());
                        return;
                    }

                    if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PROVIDER_REQUEST_SEARCHCRITERIA_ITEMS")) {
                        String searchCriteria = bundle.getString("BUNDLE_STRING_SEARCHSTRING");
                        ArrayList<String> itemTypeList = bundle.getStringArrayList("BUNDLE_STRING_ITEM_TYPE_ARRAYLIST");
                        ServiceManager.getMediaManager().searchContents(deviceItem, searchCriteria, startIndex, requestCount,
                                mContentItemChangedListener, itemTypeList);
                    } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_PROVIDER_REQUEST_ITEMS")) {
                        // The folder bundle's BUNDLE_STRING_OBJECT_ID names the container to list,
                        // starting at startIndex for up to requestCount items.
                        ServiceManager.getMediaManager().browseContents(deviceItem, mFolderItem.getString("BUNDLE_STRING_OBJECT_ID"), startIndex,
                                requestCount, mContentItemChangedListener);
                    } else {
                        DLog.w_service(mTAG, "ProviderAsyncActionWorker invalid action");
                    }
                }
            });
        }

        /**
         * The media manager calls this once per result page. It is a field, so the search and
         * browse calls share one listener, and it reads mFolderItem at callback time.
         */
        MediaManager.IContentItemChangedListener mContentItemChangedListener = new MediaManager.IContentItemChangedListener() {

            @Override
            public void onContentItemAdded(DeviceItem deviceItem, List<ContentItem> items, int requestStartIndex, int requestCount,
                    String searchString, boolean endOfItems, ArrayList<String> typeList, ERROR error) {

                Bundle bundle = new Bundle();
                ArrayList<Bundle> itemList = new ArrayList<Bundle>();

                // A null item list leaves itemList empty, so a reply carrying only the paging and
                // error fields still goes out.
                if (items != null) {
                    Bundle b;
                    for (ContentItem ci : items) {
                        b = BundleCreator.createItemBundle(ci);
                        // Each item bundle is tagged with the provider's id so the receiver can
                        // tell which device it came from.
                        b.putString("BUNDLE_STRING_ID", deviceItem.getID());
                        itemList.add(b);
                    }
                }

                bundle.putInt("BUNDLE_INT_STARTINDEX", requestStartIndex);
                bundle.putInt("BUNDLE_INT_REQUESTCOUNT", requestCount);
                bundle.putString("BUNDLE_STRING_SEARCHSTRING", searchString);

                bundle.putBoolean("BUNDLE_BOOLEAN_ENDOFITEM", endOfItems);
                // error.name() dereferences error, so this callback requires a non-null error
                // value.
                bundle.putString("BUNDLE_ENUM_ERROR", error.name());
                bundle.putParcelableArrayList("BUNDLE_PARCELABLE_CONTENT_BUNDLE_ARRAYLIST", itemList);
                bundle.putStringArrayList("BUNDLE_STRING_ITEM_TYPE_ARRAYLIST", typeList);

                // The folder is echoed only when the request supplied one. The value is whatever
                // the most recent run of work on this worker stored.
                if (mFolderItem != null) {
                    bundle.putParcelable("BUNDLE_PARCELABLE_FOLDERITEM", mFolderItem);
                }

                response(bundle);
                DLog.d_service(mTAG, "ProviderAsyncActionWorker Response : " + error.name());
            }

        };

    }
}
