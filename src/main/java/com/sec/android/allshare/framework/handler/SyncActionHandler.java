/*
 * Base for handlers that answer a request immediately by returning the reply message. Its
 * lifecycle mirrors the async base class. initActionHandler creates the action list, runs
 * defineHandler and then initHandler, and then registers with the ServiceManager;
 * finiActionHandler cleans up and unregisters. Each request goes straight to the subclass's
 * responseSync on the caller's thread. The response helper builds the returned message. No
 * Messenger or message ID is set on the reply, so the caller receives it as the return value.
 */
package com.sec.android.allshare.framework.handler;

import android.content.Context;
import android.os.Bundle;

import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.iface.CVMessage;

import java.util.ArrayList;

/**
 * This class is used to define following,
* The match relationship between Action and the Action handler
* The behavior of the Action Handler
 *
 */
public abstract class SyncActionHandler implements ISyncActionHandler {

    protected final String mTAG = this.getClass().getSimpleName();

    private ServiceManager mServiceManager = null;
    private Context mContext = null;
    private String mHandlerID = null;
    private String mActionType = null;
    private ArrayList<String> mActionList = null;

    protected abstract void defineHandler();

    protected abstract void initHandler();

    protected abstract void finiHandler();

    public SyncActionHandler(ServiceManager serviceManager) {
        mServiceManager = serviceManager;
        // serviceManager is dereferenced here, so it must be non-null at construction.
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
     * Duplicates are ignored. This must be called after initActionHandler has created the list,
     * which is why subclasses call it from defineHandler.
     */
    protected void setActionID(String actionID) {
        if (!mActionList.contains(actionID)) {
            mActionList.add(actionID);
        }
    }

    @Override
    public void initActionHandler() {
        mActionType = IActionHandler.ACTION_TYPE_SYNC;
        mActionList = new ArrayList<String>();
        // Actions are defined before registration so that the ServiceManager sees the full list
        // when it registers this handler.
        defineHandler();
        initHandler();
        registerHandler();
    }

    @Override
    public void finiActionHandler() {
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
    public CVMessage responseSyncActionRequest(CVMessage cvMessage) {
        // Runs synchronously on the calling thread, so a slow responseSync blocks the caller.
        return responseSync(cvMessage);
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

    protected abstract CVMessage responseSync(CVMessage cvMessage);

    /**
     * Builds a reply of message type 3 for actionId. A null bundle becomes an empty one, so a
     * reply always carries a bundle.
     */
    protected CVMessage response(String actionId, Bundle bundle) {

        // 3: response message type
        CVMessage resMsg = new CVMessage(3, actionId);

        if (bundle == null) {
            bundle = new Bundle();
        }
        resMsg.setBundle(bundle);

        return resMsg;
    }
}
