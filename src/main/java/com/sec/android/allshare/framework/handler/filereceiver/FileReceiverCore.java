/*
 * Sends a list of local files to a remote UPnP device as one file-share session and reports
 * progress, completion and failure to the ServiceManager's subscribers. transfer creates the
 * session, subscribes this object to the device's FileTransport service and hands a SessionMonitor
 * to the shared executor. Status arrives on two paths, UPnP TransportStatus events through
 * eventNotifyReceived and FileShareAPI messages through the handler thread, and both end in
 * sendSessionEvent, which queues status strings per session id. The monitor polls that queue,
 * sends the next file when the device is ready, and closes or cancels the session at the end.
 * start must run before transfer, because it installs the handler that FileShareAPI posts its
 * messages to.
 */
package com.sec.android.allshare.framework.handler.filereceiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.DeviceManager;
import com.sec.android.allshare.framework.MediaManager;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.stack.fileshare.control.FileShareAPI;
import com.sec.android.allshare.stack.upnp.upnp.Device;
import com.sec.android.allshare.stack.upnp.upnp.Service;
import com.sec.android.allshare.stack.upnp.upnp.UPnPException;
import com.sec.android.allshare.stack.upnp.upnp.event.IEventListener;
import com.sec.android.allshare.stack.util.DLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Registered as the event listener in transfer, so every TransportStatus notification from a
 * subscribed device reaches eventNotifyReceived.
 */
public class FileReceiverCore implements IEventListener {
    private static final String TAG = "FileReceiverCore";

    /**
     * Poll interval in milliseconds for waitSessionEvent; together with MAX_WAIT_TIME a new
     * session gets at most 60000 / 200 = 300 polls.
     */
    private static final long SLEEP_TIME = 200;
    /**
     * One minute, in milliseconds, that a new session may wait for its first status before it
     * counts as failed.
     */
    private static final long MAX_WAIT_TIME = 1 * 60 * 1000;

    /**
     * Held weakly, so notifyEvent silently drops events once the ServiceManager has been
     * collected.
     */
    private WeakReference<ServiceManager> mServiceManagerRef = null;
    private FileShareAPI mFileShareAPI = null;

    /**
     * Maps session id to session info through weak values, so the SessionMonitor running the
     * session holds the only strong reference, and updateSessionProgress skips sessions that are
     * gone.
     */
    private HashMap<String, WeakReference<SessionInfo>> mSessionMap = new HashMap<String, WeakReference<SessionInfo>>();
    /**
     * Maps session id to its queue of raw status strings; sendSessionEvent fills it,
     * waitSessionEvent drains it, and all access synchronizes on the map itself.
     */
    private HashMap<String, LinkedBlockingQueue<String>> mSessionEventMap = new HashMap<String, LinkedBlockingQueue<String>>();

    /**
     * Runs the looper for the handler created in start; a HandlerThread can be started only once,
     * so start cannot be called again after stop.
     */
    private HandlerThread mFileEventHandleThread = new HandlerThread("File Event Handler");
    private Handler mFileEventHandler = null;
    private ExecutorService mExecutor = null;

    public FileReceiverCore(ServiceManager sm, ExecutorService executor) {
        mServiceManagerRef = new WeakReference<ServiceManager>(sm);
        mFileShareAPI = new FileShareAPI();
        mExecutor = executor;
    }

    public void start() {
        mFileShareAPI.start();
        // The thread must be running before getLooper is called, since getLooper returns null for
        // an unstarted thread.
        mFileEventHandleThread.start();

        mFileEventHandler = new Handler(mFileEventHandleThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle bundle = msg.getData();
                // Messages without a session id are ignored, and a missing sent size counts as 0
                // bytes.
                String sessionID = bundle.getString("KEY_SESSION_ID");
                long sentSize = bundle.getLong("KEY_SENT_SIZE", 0);

                if (sessionID != null) {
                    switch (msg.what) {
                    // Each case first adds the reported bytes to the session and then queues the
                    // status string, so the monitor reads a progress value that already includes
                    // this chunk.
                    case 1003: // transporting
                        updateSessionProgress(sessionID, sentSize);
                        sendSessionEvent(sessionID, SessionInfo.EVENT_TRANSPORT_STATUS_TRANSPORTING);
                        break;
                    case 1005: // canceled
                        updateSessionProgress(sessionID, sentSize);
                        sendSessionEvent(sessionID, SessionInfo.EVENT_TRANSPORT_STATUS_CANCEL);
                        break;
                    case 1006: // error
                        updateSessionProgress(sessionID, sentSize);
                        sendSessionEvent(sessionID, SessionInfo.EVENT_TRANSPORT_STATUS_ERROR);
                        break;
                    }
                }
            }
        };

        // FileShareAPI has no handler to post transfer messages to until this call.
        mFileShareAPI.setFileEventHandler(mFileEventHandler);
    }

    public void stop() {
        mFileShareAPI.stop();
        mFileEventHandleThread.quit();
    }

    /**
     * Looks up the device by id on the control point and asks FileShareAPI to cancel that session.
     * The result is SUCCESS whenever a DeviceManager exists, whatever the lookup returns, and FAIL
     * only when the manager is missing.
     */
    public ERROR cancelTransfer(String deviceId, String sessionID) throws UPnPException {
        ERROR err = ERROR.FAIL;
        DeviceManager dm = ServiceManager.getDeviceManager();
        if (dm == null)
            err = ERROR.FAIL;
        else {
            Device device = dm.getDeviceFromControlPoint(deviceId);
            mFileShareAPI.cancelSession(device, sessionID);
            err = ERROR.SUCCESS;
        }
        return err;
    }

    /**
     * Starts one session for all files and returns at once, while a SessionMonitor runs the
     * transfer. On success the new session id is appended to sessionids. FAIL means there is no
     * MediaManager or the udn is unknown; INVALID_DEVICE means the subscription or the session
     * creation failed.
     */
    public ERROR transfer(String udn, String deviceName, ArrayList<File> files, ArrayList<String> sessionids) throws UPnPException {
        ERROR err = ERROR.FAIL;
        MediaManager mm = ServiceManager.getMediaManager();
        if (mm == null)
            err = ERROR.FAIL;
        else {
            Device device = mm.getDevice(udn);
            if (device == null)
                err = ERROR.FAIL;
            else {
                Service service = device.getService("urn:samsung.com:service:FileTransport:1");

                // The subscription routes the device's TransportStatus events to
                // eventNotifyReceived; a null or empty subscriber id ends here with
                // INVALID_DEVICE.
                String subscriberID = mm.subscribe(service, this);
                if (subscriberID != null && !subscriberID.isEmpty()) {
                    DLog.d_service(TAG, "device : " + deviceName);

                    // Sums the file lengths, so files of 1000 and 500 bytes give 1500; progress
                    // events later report this value as BUNDLE_LONG_FILE_SIZE.
                    long totalSize = 0L;

                    for (File file : files) {
                        totalSize += file.length();
                    }

                    // The session is named after the first file, so files must hold at least one
                    // entry; an empty list throws ArrayIndexOutOfBoundsException here.
                    String fileName = files.toArray(new File[files.size()])[0].getName();
                    String sessionID = mFileShareAPI.createSession(device, deviceName, "ASF FileShare", fileName, files.size(), totalSize);
                    if (sessionID == null) {
                        DLog.w_service(TAG, "Fail to create a session");
                        err = ERROR.INVALID_DEVICE;
                    } else {
                        // SessionMonitor clears this flag when it closes or cancels the session,
                        // or when it catches a UPnPException.
                        device.setBusy(true);
                        DLog.i_service(TAG, "[createSession][" + sessionID + "] mDevice.setBusy( true )");

                        sessionids.add(sessionID);

                        SessionInfo session = new SessionInfo(sessionID);
                        session.mDeviceUdn = udn;
                        session.mSessionId = sessionID;
                        session.setFileList(files);
                        session.mTotalSize = totalSize;

                        // The session is registered before its monitor starts, so progress
                        // messages for this id can find it.
                        synchronized (mSessionMap) {
                            mSessionMap.put(sessionID, new WeakReference<SessionInfo>(session));
                        }

                        // The executor also runs the close and cancel tasks that the monitor
                        // posts.
                        mExecutor.execute(new SessionMonitor(session));

                        err = ERROR.SUCCESS;
                    }
                } else {
                    DLog.w_service(TAG, "transfer Fail to subscribe a device");
                    err = ERROR.INVALID_DEVICE;
                }

            }

        }
        return err;
    }

    /**
     * Tags the bundle as a device event for deviceId and passes it to the ServiceManager's
     * subscribers; the event name arrives in the parameter called event.
     */
    private void notifyEvent(String event, String deviceId, Bundle bundle) {
        ServiceManager sm = mServiceManagerRef.get();
        if (sm != null) {
            bundle.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
            bundle.putString("BUNDLE_STRING_ID", deviceId);
            sm.notifyEvent2Subscriber(event, bundle);
        }
    }

    // Waits (on the session's monitor) for the next status event; a new session gives up after MAX_WAIT_TIME.
    private int waitSessionEvent(SessionInfo session, boolean bNewSession) {
        // The caller, SessionMonitor.run, holds the session's lock; each wait releases it for up
        // to 200 ms, which lets updateSessionProgress change the session in the meantime.
        if (session != null && session.mSessionId != null) {
            long totalTime = 0;
            LinkedBlockingQueue<String> queue = null;
            // In the first phase, the loop waits until sendSessionEvent has opened a queue for
            // this id. A new session gives up after 300 polls, while a running one (bNewSession
            // false) polls with no limit.
            while ((bNewSession == false) || ((bNewSession && totalTime < MAX_WAIT_TIME))) {
                synchronized (mSessionEventMap) {
                    queue = mSessionEventMap.get(session.mSessionId);
                }

                if (queue != null)
                    break;

                try {
                    session.wait(SLEEP_TIME);
                    totalTime += SLEEP_TIME;
                } catch (InterruptedException e) {
                    return SessionInfo.ERROR;
                } catch (Exception ignored) {

                }
            }

            // A null queue here means the minute ran out, and the method reports ERROR.
            if (queue == null || totalTime > MAX_WAIT_TIME)
                return SessionInfo.ERROR;

            String status = null;
            // The second phase shares the same time budget, so a new session gets one minute in
            // total for both the queue and its first status. On timeout, status stays null and
            // parseSessionStatus returns -1.
            while ((bNewSession == false) || ((bNewSession && totalTime < MAX_WAIT_TIME))) {
                synchronized (queue) {
                    status = queue.poll();
                }

                if (status != null)
                    break;

                try {
                    session.wait(SLEEP_TIME);
                    totalTime += SLEEP_TIME;
                } catch (InterruptedException e) {
                    return SessionInfo.ERROR;
                } catch (Exception e) {
                }
            }

            return parseSessionStatus(status);
        } else {
            DLog.d_service(TAG, "waitSessionEvent, session.id is null");
            // -1 equals NOT_INITIALIZED, and the monitor handles it as a failure.
            return -1;
        }
    }

    /**
     * Maps a status string to a SessionInfo code; null, empty or unknown strings give -1. For
     * example, "TRANSPORTING" gives NOTAVAILABLE (10002), which the monitor reports as progress.
     */
    private int parseSessionStatus(String status) {
        int result = -1;
        if (status != null && !status.isEmpty()) {
            if (SessionInfo.EVENT_TRANSPORT_STATUS_READY.equals(status))
                result = SessionInfo.AVAILABLE;
            else if (SessionInfo.EVENT_TRANSPORT_STATUS_TRANSPORTING.equals(status))
                result = SessionInfo.NOTAVAILABLE;
            else if (SessionInfo.EVENT_TRANSPORT_STATUS_CANCEL.equals(status))
                result = SessionInfo.CANCELED;
            else if (SessionInfo.EVENT_TRANSPORT_STATUS_ERROR.equals(status))
                result = SessionInfo.ERROR;
            else if (SessionInfo.EVENT_TRANSPORT_STATUS_FINISHED.equals(status))
                result = SessionInfo.FINISHED;
        }
        return result;
    }

    @Override
    public void eventNotifyReceived(String subID, long seq, String varName, String value) {
        // Only TransportStatus changes count, and subID is not matched to any session, because
        // each entry in the value names its own session id.
        if (subID != null && varName != null && varName.equals("TransportStatus")) {
            DLog.d_service(TAG, "<EVENT>:" + subID + "," + value);
            // The value holds comma-separated sessionId:status pairs. For example,
            // "abc:READY_FOR_TRANSPORT,def:FINISHED" queues READY_FOR_TRANSPORT for abc and
            // FINISHED for def; a token with no colon or with more than one is dropped.
            StringTokenizer st = new StringTokenizer(value, ",");
            while (st.hasMoreTokens()) {
                String[] keyvalue = st.nextToken().split(":");
                if (keyvalue.length == 2) {
                    sendSessionEvent(keyvalue[0], keyvalue[1]);
                }
            }
        }
    }

    /**
     * Treats sentSize as a delta on a running total, so two messages of 4096 bytes leave mSentSize
     * at 8192; ids with no live session are ignored.
     */
    private void updateSessionProgress(String sessionId, long sentSize) {
        WeakReference<SessionInfo> sessionRef = null;

        synchronized (mSessionMap) {
            sessionRef = mSessionMap.get(sessionId);
        }

        if (sessionRef != null) {
            SessionInfo session = sessionRef.get();
            if (session != null) {
                // Synchronizes on the session just as SessionMonitor does; the monitor's wait
                // releases that lock on every poll, so this update is not held off for a whole
                // transfer.
                synchronized (session) {
                    session.mSentSize += sentSize;
                }
            }
        }
    }

    private void sendSessionEvent(String sessionId, String event) {
        if (sessionId == null || sessionId.isEmpty()) {
            DLog.w_service(TAG, "session id of received event is null or empty!");
            return;
        }

        if (event == null || event.isEmpty()) {
            DLog.w_service(TAG, "received event is null or empty! session id: " + sessionId);
            return;
        }

        // The lookup and the creation happen under the map lock, so the two event sources cannot
        // create two queues for one id.
        synchronized (mSessionEventMap) {
            LinkedBlockingQueue<String> queue = mSessionEventMap.get(sessionId);

            // a session's queue is only opened by a ready or canceled event
            if (queue == null) {
                // Any other status that arrives first, such as TRANSPORTING or FINISHED, is
                // dropped, even though the handler has already added its bytes to the session.
                if (SessionInfo.EVENT_TRANSPORT_STATUS_READY.equals(event) || SessionInfo.EVENT_TRANSPORT_STATUS_CANCEL.equals(event)) {
                    queue = new LinkedBlockingQueue<String>();
                    queue.offer(event);
                    mSessionEventMap.put(sessionId, queue);
                }
            } else {
                queue.offer(event);
            }
        }
    }

    /**
     * Drives one session from creation to end on an executor thread; each loop iteration waits for
     * the next status and acts on it while holding the session's lock.
     */
    private class SessionMonitor implements Runnable {
        private SessionInfo mSession = null;
        /**
         * Resolved in run from the session's udn through the control point, and captured by the
         * close and cancel tasks.
         */
        private Device mDevice = null;

        private SessionMonitor(SessionInfo session) {
            mSession = session;
        }

        @Override
        public void run() {
            int status = SessionInfo.NOT_INITIALIZED;
            boolean bMonitoring = true;
            // Only the first wait is limited to one minute; later waits poll until an event
            // arrives.
            boolean bNewSession = true;

            try {
                DeviceManager dm = ServiceManager.getDeviceManager();
                if (dm != null) {
                    if (mSession != null) {
                        mDevice = dm.getDeviceFromControlPoint(mSession.mDeviceUdn);

                        while (bMonitoring) {
                            synchronized (mSession) {
                                status = waitSessionEvent(mSession, bNewSession);
                                bNewSession = false;

                                File file = null;
                                switch (status) {
                                // Sends the file on top of the stack without removing it, so a
                                // later FINISHED pops that same file; when no file is left,
                                // monitoring stops.
                                case SessionInfo.AVAILABLE:
                                    if (mSession.hasWorkingFile()) {
                                        file = mSession.peekWorkingFile();
                                        mFileShareAPI.transportItem(mDevice, mSession.mSessionId, file);
                                    } else
                                        bMonitoring = false;
                                    break;
                                // The sizes cover the whole session, because mTotalSize and
                                // mSentSize are totals over all files, while the path names the
                                // file currently on top of the stack.
                                case SessionInfo.NOTAVAILABLE:
                                    file = mSession.peekWorkingFile();
                                    Bundle tranferBundle = new Bundle();
                                    if (file != null) {
                                        tranferBundle.putString("BUNDLE_STRING_FILE_PATH", file.getAbsolutePath());
                                    } else {
                                        tranferBundle.putString("BUNDLE_STRING_FILE_PATH", "");
                                    }
                                    tranferBundle.putString("BUNDLE_STRING_SESSIONID", mSession.mSessionId);
                                    tranferBundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
                                    tranferBundle.putLong("BUNDLE_LONG_FILE_SIZE", mSession.mTotalSize);
                                    tranferBundle.putLong("BUNDLE_LONG_FILE_PROGRESS", mSession.mSentSize);
                                    notifyEvent("com.sec.android.allshare.event.EVENT_FILE_RECEIVER_PROGRESS", mSession.mDeviceUdn, tranferBundle);
                                    DLog.d_service(TAG, "Sent File: " + mSession);
                                    break;
                                case SessionInfo.FINISHED:
                                    // Removes the file that has just finished and reports it as
                                    // completed. Once the stack is empty, a separate executor task
                                    // closes the session and frees the device outside the session
                                    // lock, and the loop keeps waiting for further events.
                                    file = mSession.popWorkingFile();
                                    Bundle donwnloadCompleteBundle = new Bundle();
                                    if (file != null) {
                                        donwnloadCompleteBundle.putString("BUNDLE_STRING_FILE_PATH", file.getAbsolutePath());
                                    } else {
                                        donwnloadCompleteBundle.putString("BUNDLE_STRING_FILE_PATH", "");
                                    }
                                    donwnloadCompleteBundle.putString("BUNDLE_STRING_SESSIONID", mSession.mSessionId);
                                    donwnloadCompleteBundle.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
                                    notifyEvent("com.sec.android.allshare.event.EVENT_FILE_RECEIVER_COMPLECTED", mSession.mDeviceUdn, donwnloadCompleteBundle);

                                    if (!mSession.hasWorkingFile()) {
                                        mExecutor.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    mFileShareAPI.closeSession(mDevice, mSession.mSessionId);
                                                } catch (UPnPException e) {

                                                } finally {
                                                    mDevice.setBusy(false);
                                                    DLog.i_service(TAG, "[SessionInfo.FINISHED][" + mSession.mSessionId + "] mDevice.setBusy( false )");
                                                }
                                            }
                                        });
                                    }
                                    break;
                                // Cancel, error and -1 (a timeout or an unknown status) all report
                                // FAILED with the current top file, cancel the session on a
                                // separate task and end the loop.
                                case SessionInfo.CANCELED:
                                case SessionInfo.ERROR:
                                case -1:
                                    file = mSession.peekWorkingFile();
                                    Bundle failBundle = new Bundle();
                                    if (file != null) {
                                        failBundle.putString("BUNDLE_STRING_FILE_PATH", file.getAbsolutePath());
                                    } else {
                                        failBundle.putString("BUNDLE_STRING_FILE_PATH", "");
                                    }
                                    DLog.d_service(TAG, "sessionID : " + mSession.mSessionId);
                                    failBundle.putString("BUNDLE_STRING_SESSIONID", mSession.mSessionId);
                                    failBundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.name());
                                    notifyEvent("com.sec.android.allshare.event.EVENT_FILE_RECEIVER_FAILED", mSession.mDeviceUdn, failBundle);
                                    mExecutor.execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                mFileShareAPI.cancelSession(mDevice, mSession.mSessionId);
                                            } catch (UPnPException e) {

                                            } finally {

                                                if (mDevice != null) {
                                                    mDevice.setBusy(false);
                                                    DLog.i_service(TAG, "[ERROR][CANCEL][" + mSession.mSessionId + "] mDevice.setBusy( false )");
                                                }

                                            }
                                        }
                                    });

                                    bMonitoring = false;
                                    break;
                                }
                            }

                        }

                    } else {
                        DLog.w_service(TAG, "SessionMonitor : mSession == null");
                        return;
                    }
                } else {
                    return;
                }

            } catch (UPnPException e) {
                // Only error code 2 is reported to subscribers as a failure, but every
                // UPnPException frees the device.
                synchronized (mSession) {
                    File file = mSession.peekWorkingFile();
                    Bundle failBundle = new Bundle();

                    if (e.getErrorCode() == 2) {
                        if (file != null) {
                            failBundle.putString("BUNDLE_STRING_FILE_PATH", file.getAbsolutePath());
                        } else {
                            failBundle.putString("BUNDLE_STRING_FILE_PATH", "");
                        }
                        failBundle.putString("BUNDLE_STRING_SESSIONID", mSession.mSessionId);
                        failBundle.putString("BUNDLE_ENUM_ERROR", ERROR.FAIL.name());
                        notifyEvent("com.sec.android.allshare.event.EVENT_FILE_RECEIVER_FAILED", mSession.mDeviceUdn, failBundle);
                    }

                    mDevice.setBusy(false);
                    DLog.i_service(TAG, "[Exception][" + mSession.mSessionId + "] mDevice.setBusy( false )");
                }
            } catch (Exception e) {

            }

            // Every path that reaches this point, including caught exceptions, removes the id from
            // both maps; the early returns for a missing manager or session skip this step.
            synchronized (mSessionMap) {
                mSessionMap.remove(mSession.mSessionId);
            }

            synchronized (mSessionEventMap) {
                mSessionEventMap.remove(mSession.mSessionId);
            }
        }

    }

    /**
     * Holds per-session state shared by the monitor, the handler thread and eventNotifyReceived;
     * the event strings are the status values carried in TransportStatus and queued by
     * sendSessionEvent.
     */
    private class SessionInfo {
        private static final String EVENT_TRANSPORT_STATUS_READY = "READY_FOR_TRANSPORT";
        private static final String EVENT_TRANSPORT_STATUS_TRANSPORTING = "TRANSPORTING";
        private static final String EVENT_TRANSPORT_STATUS_CANCEL = "CANCELED";
        private static final String EVENT_TRANSPORT_STATUS_ERROR = "ERROR";
        private static final String EVENT_TRANSPORT_STATUS_FINISHED = "FINISHED";

        private static final int NOT_INITIALIZED = -1;

        /**
         * These are the codes returned by parseSessionStatus; NOT_INITIALIZED shares -1 with the
         * result for an unknown status.
         */
        private static final int AVAILABLE = 10001;
        private static final int NOTAVAILABLE = 10002;
        private static final int CANCELED = 10003;
        private static final int ERROR = 10004;
        private static final int FINISHED = 10005;

        private String mDeviceUdn = "";
        private String mSessionId = "";
        private long mTotalSize = 0;
        /**
         * Grows only through updateSessionProgress, under the session lock.
         */
        private long mSentSize = 0;

        /**
         * Stores the files given to transfer in reverse order.
         */
        private ArrayList<File> mGivenFileList = new ArrayList<File>();
        private Stack<File> mWorkingFileStack = new Stack<File>();

        public SessionInfo(String sessionID) {
            mSessionId = sessionID;
        }

        /**
         * Copies the list in reverse, so the first given file ends up on top of the stack: [a, b,
         * c] is stored as [c, b, a] and pushed in that order, and peek then returns a, so the
         * files go out as a, b, c. A second call appends to mGivenFileList instead of replacing
         * it.
         */
        public void setFileList(ArrayList<File> fileList) {
            int count = fileList.size();
            for (int i = count - 1; i >= 0; i--) {
                mGivenFileList.add(fileList.get(i));
            }

            mWorkingFileStack.clear();
            mWorkingFileStack.addAll(mGivenFileList);

        }

        /**
         * Locks the session object, the same lock the monitor already holds when it calls this,
         * and Java monitors are reentrant.
         */
        public synchronized File popWorkingFile() {
            return mWorkingFileStack.isEmpty() ? null : mWorkingFileStack.pop();
        }

        public synchronized File peekWorkingFile() {
            return mWorkingFileStack.isEmpty() ? null : mWorkingFileStack.peek();
        }

        @Override
        public String toString() {
            // For example, "abc:500/1500" means 500 of a 1500-byte session have been sent.
            return mSessionId + ":" + mSentSize + "/" + mTotalSize;
        }

        public synchronized boolean hasWorkingFile() {
            return !mWorkingFileStack.isEmpty();
        }
    }
}
