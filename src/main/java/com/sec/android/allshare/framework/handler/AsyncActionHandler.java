/*
 * Base for handlers that answer requests asynchronously. A subclass names the action IDs it serves
 * in defineHandler, and the handler is then registered with the ServiceManager. Each request is
 * queued on mWorkerHandler, which runs on the Looper of the thread that constructed the object,
 * and is passed to a fresh ActionWorker. initActionHandler must run first, because it creates the
 * action list, calls defineHandler and then initHandler, and only then registers;
 * finiActionHandler undoes this. A worker keeps the request's IDs and Messenger so that response
 * can publish a reply the requester can match, and workers can push slow work onto the shared
 * thread pool.
 */
package com.sec.android.allshare.framework.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is used to define following,
* The match relationship between Action and the Action handler
* The behavior of the Action Handler (Workers)
 *
 */
public abstract class AsyncActionHandler implements IAsyncActionHandler {

    protected final String mTAG = this.getClass().getSimpleName();

    private ServiceManager mServiceManager = null;
    private Context mContext = null;
    /**
     * Defaults to the concrete class's fully qualified name. A subclass can replace it with
     * setHandlerID, but only before registerHandler runs if the new ID is to be seen at
     * registration.
     */
    private String mHandlerID = null;
    private String mActionType = null;
    /**
     * Stays null until initActionHandler creates it. Registration exposes it through
     * getActionList, so defineHandler must fill it before that happens.
     */
    private ArrayList<String> mActionList = null;

    protected abstract void defineHandler();

    protected abstract void initHandler();

    protected abstract void finiHandler();

    /**
     * serviceManager is dereferenced here, so it must be non-null at construction, whatever
     * registerHandler checks later.
     */
    public AsyncActionHandler(ServiceManager serviceManager) {
        mServiceManager = serviceManager;
        mContext = mServiceManager.getApplicationContext();
        mHandlerID = getClass().getName();
    }

    protected ServiceManager getManager() {
        return mServiceManager;
    }

    protected Context getContext() {
        return mContext;
    }

    protected void setHandlerID(String handlerID) {
        mHandlerID = handlerID;
    }

    /**
     * A duplicate ID is ignored, so adding the same action twice registers it once. This must be
     * called after initActionHandler has created the list, which is why subclasses call it from
     * defineHandler.
     */
    protected void setActionID(String actionID) {
        if (!mActionList.contains(actionID)) {
            mActionList.add(actionID);
        }
    }

    @Override
    public void initActionHandler() {
        mActionType = IActionHandler.ACTION_TYPE_ASYNC;
        mActionList = new ArrayList<String>();
        // Actions are defined before initHandler and registration, so the ServiceManager sees the
        // complete action list when registerActionHandler runs.
        defineHandler();
        initHandler();
        registerHandler();
    }

    @Override
    public void finiActionHandler() {
        // Subclass cleanup runs while the handler is still registered; unregistration comes last.
        finiHandler();
        unregisterHandler();
    }

    @Override
    public String getHandlerID() {
        return mHandlerID;
    }

    @Override
    public ArrayList<String> getActionList() {
        return mActionList;
    }

    @Override
    public String getActionType() {
        return mActionType;
    }

    @Override
    public void responseAsyncActionRequest(CVMessage cvMessage) {
        // The request is wrapped in a Bundle under REQUEST_MESSAGE_DATA and queued instead of
        // handled inline. The caller returns at once, and the work starts on mWorkerHandler's
        // thread.
        Message msg = mWorkerHandler.obtainMessage();
        Bundle bnd = new Bundle();
        bnd.putParcelable(IActionHandler.REQUEST_MESSAGE_DATA, cvMessage);
        msg.setData(bnd);
        mWorkerHandler.sendMessage(msg);
    }

    @Override
    public void cancelActionRequest(long msgID) {
        cancelRequest(msgID);
    }

    private void registerHandler() {
        if (mServiceManager != null) {
            mServiceManager.registerActionHandler(this);
        }
    }

    private void unregisterHandler() {
        if (mServiceManager != null) {
            mServiceManager.unregisterActionHandler(this);
        }
    }

    protected abstract ActionWorker createActionWorker();
    protected abstract void cancelRequest(long req_id);

    protected abstract class ActionWorker {

        protected String mActionId;
        protected Messenger mReplyMessenger;
        protected long mResId;

        public abstract void work(CVMessage cvMessage);

        public ActionWorker() {

        }

        /**
         * Builds the reply from the IDs the worker copied from the request. A null bundle is
         * replaced by an empty one, so a reply always carries a bundle.
         */
        protected void response(Bundle bundle) {
            CVMessage resMsg = new CVMessage();
            resMsg.setActionID(mActionId);
            // 3: asynchronous response message type
            resMsg.setMsgType(3);
            resMsg.setMsgID(mResId);
            if (bundle == null) {
                bundle = new Bundle();
            }
            resMsg.setBundle(bundle);
            resMsg.setMessenger(mReplyMessenger);
            getManager().publishCVMessage(resMsg);
        }

        /**
         * Sends a reply whose only entry is the error string under BUNDLE_ENUM_ERROR.
         */
        protected void responseFailMsg(String error) {
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_ENUM_ERROR", error);
            response(bundle);
        }

    }

    protected final Handler mWorkerHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            Bundle bnd = msg.getData();
            final CVMessage cvMessage = bnd
                    .getParcelable(IActionHandler.REQUEST_MESSAGE_DATA);
            // A new worker is created for every message, so the per-request reply fields of
            // overlapping requests never share an object.
            final ActionWorker worker = createActionWorker();
            worker.mResId = cvMessage.getMsgID();
            worker.mActionId = cvMessage.getActionID();
            worker.mReplyMessenger = cvMessage.getMessenger();
            // The worker's fields must be set before work runs, because response reads them.
            worker.work(cvMessage);
        }
    };

    /**
     * Shared by every subclass of this handler. A cached pool starts threads on demand and reuses
     * idle ones.
     */
    public static ExecutorService excutor = Executors.newCachedThreadPool();
}
