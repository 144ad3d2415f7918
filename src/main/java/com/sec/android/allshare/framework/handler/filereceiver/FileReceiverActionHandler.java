/*
 * Receives file-receiver action messages and runs each one as a task on the static executor of
 * AsyncActionHandler. The worker looks up the IHandleAction registered for the message's action ID
 * and sends the bundle it returns through response. Two handlers start a transfer for one path or
 * for a list of paths, and two cancel a transfer by session ID, all through a FileReceiverCore
 * that initHandler creates and starts and finiHandler stops. Results are written into the
 * request's bundle, with the outcome as an ERROR name under BUNDLE_ENUM_ERROR. A request handled
 * after finiHandler finds the core null and ends as a FAIL reply through the worker's catch.
 */
package com.sec.android.allshare.framework.handler.filereceiver;

import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.stack.upnp.upnp.UPnPException;
import com.sec.android.allshare.stack.util.DLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FileReceiverActionHandler extends AsyncActionHandler {

    /**
     * Exists only between initHandler and finiHandler, and every handler calls it.
     */
    private FileReceiverCore mFileReceiverCore = null;
    private static final String TAG = "FileReceiverActionHandler";

    public FileReceiverActionHandler(ServiceManager manager) {
        super(manager);
    }

    @Override
    protected void defineHandler() {
        setActionID("com.sec.android.allshare.action.ACTION_FILE_RECEIVER_CANCEL");
        setActionID("com.sec.android.allshare.action.ACTION_FILE_RECEIVER_RECEIVE");
        setActionID("com.sec.android.allshare.action.ACTION_FILE_ARRAYLIST_RECEIVER_CANCEL");
        setActionID("com.sec.android.allshare.action.ACTION_FILE_ARRAYLIST_RECEIVER_RECEIVE");
        // Each ID registered above needs an entry here; an ID without one gives the worker a null
        // handler, which ends in a FAIL reply.
        mHandlerMap.put("com.sec.android.allshare.action.ACTION_FILE_RECEIVER_CANCEL", new CancelActionHandler());
        mHandlerMap.put("com.sec.android.allshare.action.ACTION_FILE_RECEIVER_RECEIVE", new ReceiveActionHandler());
        mHandlerMap.put("com.sec.android.allshare.action.ACTION_FILE_ARRAYLIST_RECEIVER_CANCEL", new CancelFileListActionHandler());
        mHandlerMap.put("com.sec.android.allshare.action.ACTION_FILE_ARRAYLIST_RECEIVER_RECEIVE", new ReceiveFileListActionHandler());
    }


    @Override
    protected AsyncActionHandler.ActionWorker createActionWorker() {
        return new FileReceiverActionWorker();
    }

    @Override
    protected void initHandler() {
        // The core gets the manager and the executor inherited from AsyncActionHandler, and must
        // be started before any handler uses it.
        mFileReceiverCore = new FileReceiverCore(getManager(), excutor);
        mFileReceiverCore.start();
    }

    @Override
    protected void finiHandler() {
        mFileReceiverCore.stop();
        mFileReceiverCore = null;
    }

    private class ReceiveActionHandler implements IHandleAction {

        @Override
        public Bundle handleAction(CVMessage cvm) {
            Bundle b = cvm.getBundle();
            ERROR error;

            String id = b.getString("BUNDLE_STRING_ID");
            String name = b.getString("BUNDLE_STRING_NAME");
            String path = b.getString("BUNDLE_STRING_FILE_PATH");
            ArrayList<String> sessionIds = new ArrayList<String>();
            // The unique key is required and is echoed back in the reply. It is checked before the
            // path, so a missing key reports INVALID_ARGUMENT even when the path is also bad.
            String time = b.getString("BUNDLE_STRING_UNIQUEKEY");

            /* Check parameters */
            if ((time == null) || time.isEmpty()) {
                cvm.getBundle().putString("BUNDLE_ENUM_ERROR",
                        ERROR.INVALID_ARGUMENT.name());
                return cvm.getBundle();
            }

            // A null path makes the File constructor throw NullPointerException, which the worker
            // turns into FAIL; a missing or unreadable file reports ITEM_NOT_EXIST.
            File file = new File(path);
            if (file.exists() == false || file.canRead() == false) {
                cvm.getBundle().putString("BUNDLE_ENUM_ERROR",
                        ERROR.ITEM_NOT_EXIST.name());
                return cvm.getBundle();
            }

            // request transfer
            try {

                // The single file goes into a one-element list, the same form the list action
                // passes to transfer, which fills sessionIds and returns the outcome.
                ArrayList<File> fileList = new ArrayList<File>();
                fileList.add(file);
                error = mFileReceiverCore.transfer(id, name, fileList, sessionIds);
            } catch (UPnPException ex) {
                DLog.w_service(TAG, "ReceiveActionHandler.handleAction UPnPException Fail to request transfer", ex);
                // A UPnP failure is reported as BAD_RESPONSE rather than reaching the worker's
                // generic FAIL.
                error = ERROR.BAD_RESPONSE;
            }

            cvm.getBundle().putString("BUNDLE_STRING_SESSIONID",
                    sessionIds.isEmpty() ? null : sessionIds.get(0));
            cvm.getBundle().putString("BUNDLE_STRING_UNIQUEKEY", time);
            cvm.getBundle().putString("BUNDLE_ENUM_ERROR",
                    error.name());

            return cvm.getBundle();
        }
    }

    private class CancelActionHandler implements IHandleAction {

        @Override
        public Bundle handleAction(CVMessage cvm) {
            Bundle b = cvm.getBundle();

            ERROR error;

            String id = b.getString("BUNDLE_STRING_ID");
            String sessionID = b.getString("BUNDLE_STRING_SESSIONID");

            DLog.w_service(TAG, "sessionID1 : " + sessionID);
            /* Check parameters.. */
            if (sessionID == null || sessionID.isEmpty() == true) {
                // A null or empty session ID reports ITEM_NOT_EXIST rather than INVALID_ARGUMENT,
                // and no cancel is sent.
                cvm.getBundle().putString("BUNDLE_ENUM_ERROR",
                        ERROR.ITEM_NOT_EXIST.name());
                return cvm.getBundle();
            }

            // request cancel
            try {
                error = mFileReceiverCore.cancelTransfer(id, sessionID);
            } catch (UPnPException ex) {
                DLog.w_service(TAG, "CancelActionHandler.handleAction UPnPException Fail to request transfer", ex);
                error = ERROR.BAD_RESPONSE;
            }

            // The session ID is echoed whatever cancelTransfer returned.
            cvm.getBundle().putString("BUNDLE_STRING_SESSIONID",
                    sessionID);
            cvm.getBundle().putString("BUNDLE_ENUM_ERROR",
                    error.name());

            return cvm.getBundle();
        }
    }

    private class ReceiveFileListActionHandler implements IHandleAction {

        @Override
        public Bundle handleAction(CVMessage cvm) {
            Bundle b = cvm.getBundle();
            ERROR error;

            String id = b.getString("BUNDLE_STRING_ID");
            String name = b.getString("BUNDLE_STRING_NAME");
            ArrayList<String> sessionIds = new ArrayList<String>();
            String time = b.getString("BUNDLE_STRING_UNIQUEKEY");

            /* Check parameters */
            if ((time == null) || time.isEmpty()) {
                cvm.getBundle().putString("BUNDLE_ENUM_ERROR",
                        ERROR.INVALID_ARGUMENT.name());
                return cvm.getBundle();
            }

            // The paths arrive as a string list; a null or empty list reports ITEM_NOT_EXIST, but
            // only after the key check has passed.
            ArrayList<String> filePathList =
                    b.getStringArrayList("BUNDLE_STRING_ARRAYLIST_FILE_PATH");

            /* Check parameters.. */
            if (filePathList == null || filePathList.isEmpty() == true) {
                cvm.getBundle().putString("BUNDLE_ENUM_ERROR",
                        ERROR.ITEM_NOT_EXIST.name());
                return cvm.getBundle();
            }

            ArrayList<File> fileList = new ArrayList<File>();
            // Every path is checked before any transfer starts, so one bad file rejects the whole
            // list. For example, with paths a, b and c where b is missing, nothing is sent and
            // ITEM_NOT_EXIST is returned.
            for (String path : filePathList) {
                File file = new File(path);
                if (file.exists() == false || file.canRead() == false) {
                    DLog.d_service(TAG, "file.can'tRead!..");
                    cvm.getBundle().putString("BUNDLE_ENUM_ERROR",
                            ERROR.ITEM_NOT_EXIST.name());
                    return cvm.getBundle();
                }
                fileList.add(file);
            }

            // request transfer
            try {
                // All files go into one transfer call, and the reply still carries only the first
                // session ID it produced.
                error = mFileReceiverCore.transfer(id, name, fileList, sessionIds);
            } catch (UPnPException ex) {
                DLog.w_service(TAG, "ReceiveFileListActionHandler.handleAction UPnPException Fail to request transfer", ex);
                error = ERROR.BAD_RESPONSE;
            }

            cvm.getBundle().putString("BUNDLE_STRING_SESSIONID",
                    sessionIds.isEmpty() ? null : sessionIds.get(0));
            cvm.getBundle().putString("BUNDLE_STRING_UNIQUEKEY", time);
            cvm.getBundle().putString("BUNDLE_ENUM_ERROR",
                    error.name());

            return cvm.getBundle();
        }

    }

    /**
     * Follows the same steps as CancelActionHandler, under the list cancel action ID.
     */
    private class CancelFileListActionHandler implements IHandleAction {

        @Override
        public Bundle handleAction(CVMessage cvm) {
            Bundle b = cvm.getBundle();
            ERROR error;

            String id = b.getString("BUNDLE_STRING_ID");
            String sessionID = b.getString("BUNDLE_STRING_SESSIONID");

            DLog.w_service(TAG, "sessionID : " + sessionID);
            /* Check parameters.. */
            if (sessionID == null || sessionID.isEmpty() == true) {
                cvm.getBundle().putString("BUNDLE_ENUM_ERROR",
                        ERROR.ITEM_NOT_EXIST.name());
                return cvm.getBundle();
            }

            // request cancel
            try {
                error = mFileReceiverCore.cancelTransfer(id, sessionID);
            } catch (UPnPException ex) {
                DLog.w_service(TAG, "CancelFileListActionHandler.handleAction UPnPException Fail to request transfer", ex);
                error = ERROR.BAD_RESPONSE;
            }

            cvm.getBundle().putString("BUNDLE_STRING_SESSIONID",
                    sessionID);
            cvm.getBundle().putString("BUNDLE_ENUM_ERROR",
                    error.name());

            return cvm.getBundle();
        }

    }

    /**
     * Does nothing with the request ID.
     */
    @Override
    protected void cancelRequest(long id) {

    }

    private class FileReceiverActionWorker extends AsyncActionHandler.ActionWorker {

        @Override
        public void work(final CVMessage cvm) {
            // Each message becomes one task on the static executor, so work returns at once and
            // the reply is sent later from that task.
            AsyncActionHandler.excutor.execute(new Runnable() {
                @Override
                public void run() {

                    // An action ID with no registered handler gives null here, and the call below
                    // then throws inside the try, which leads to the FAIL reply.
                    IHandleAction handler = mHandlerMap.get(cvm.getActionID());

                    try {
                        // The return skips the fail handling once response has completed.
                        response(handler.handleAction(cvm));
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (Error er) {

                    }

                    // Fail handling.
                    Bundle b = cvm.getBundle();
                    // Reached after any Exception or Error; the request bundle goes back with any
                    // fields the handler already wrote, and its error is overwritten to FAIL.
                    b.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.name());
                    response(b);
                }

            });
        }

    }

    /**
     * One action's logic: it reads the request from cvm, writes its results into the bundle from
     * cvm.getBundle() and returns that bundle for response.
     */
    private interface IHandleAction {
        public Bundle handleAction(CVMessage cvm);
    }

    /**
     * Keyed by action ID, filled in defineHandler and afterwards only read, from executor threads.
     */
    private final HashMap<String, IHandleAction> mHandlerMap = new HashMap<String, IHandleAction>();
}
