/*
 * Stand-in for the stack library's file-transfer client (outside code that this project calls);
 * written from the project's call sites (FileReceiverCore). It drives the device's
 * urn:samsung.com:service:FileTransport:1 service with the plain action names CreateSession,
 * TransportItem, CloseSession and CancelSession, and sends each file's bytes by HTTP POST to the
 * UploadURL that TransportItem returns, on a thread of its own. Progress, cancel and error go to
 * the handler set with setFileEventHandler as messages 1003, 1005 and 1006 whose Bundle holds
 * "KEY_SESSION_ID" and "KEY_SENT_SIZE" (bytes since the previous message).
 */
package com.sec.android.allshare.stack.fileshare.control;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.sec.android.allshare.stack.upnp.upnp.Action;
import com.sec.android.allshare.stack.upnp.upnp.Device;
import com.sec.android.allshare.stack.upnp.upnp.Service;
import com.sec.android.allshare.stack.upnp.upnp.UPnPException;
import com.sec.android.allshare.stack.util.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileShareAPI {
    private static final String TAG = "FileShareAPI";
    private static final String FILE_TRANSPORT_SERVICE = "urn:samsung.com:service:FileTransport:1";

    private static final int MSG_TRANSPORTING = 1003;
    private static final int MSG_CANCELED = 1005;
    private static final int MSG_ERROR = 1006;

    private static final int CHUNK_SIZE = 64 * 1024;

    private volatile Handler mFileEventHandler = null;

    /** Sessions created here and not yet closed or cancelled. */
    private final Set<String> mOpenSessions = Collections.synchronizedSet(new HashSet<String>());

    public FileShareAPI() {
    }

    /** Nothing to open beforehand: each call makes its own SOAP and upload connections. */
    public void start() {
    }

    /** Drops the handler, whose looper the caller quits right after this. */
    public void stop() {
        mFileEventHandler = null;
    }

    public void setFileEventHandler(Handler handler) {
        mFileEventHandler = handler;
    }

    public String createSession(Device dev, String senderName, String appName, String firstFileName, int fileCount,
            long totalBytes) throws UPnPException {
        Action action = getAction(dev, "CreateSession");
        action.setArgumentValue("SenderName", senderName);
        action.setArgumentValue("AppName", appName);
        action.setArgumentValue("FileName", firstFileName);
        action.setArgumentValue("FileCount", fileCount);
        action.setArgumentValue("TotalSize", Long.toString(totalBytes));
        post(action);

        String sessionId = action.getArgumentValue("SessionID");
        if (sessionId != null)
            mOpenSessions.add(sessionId);
        return sessionId;
    }

    /**
     * Asks the device for an upload URL for the file, then POSTs the file's bytes there on a thread
     * of its own, so this returns once the device has taken the item; a cancelSession for this
     * session stops the upload after the current chunk.
     */
    public void transportItem(Device dev, String sessionId, File file) throws UPnPException {
        Action action = getAction(dev, "TransportItem");
        action.setArgumentValue("SessionID", sessionId);
        action.setArgumentValue("FileName", file.getName());
        action.setArgumentValue("FileSize", Long.toString(file.length()));
        try {
            post(action);
        } catch (UPnPException e) {
            // Cancelled meanwhile (the device refuses the item): the queued 1005 ends the session.
            if (!mOpenSessions.contains(sessionId))
                return;
            throw e;
        }

        String uploadUrl = action.getArgumentValue("UploadURL");
        DLog.d_stack(TAG, "transportItem " + sessionId + " " + file + " -> " + uploadUrl);

        /*
         * The caller (the session's monitor) holds the session's lock, which the progress updates
         * need too; so the bytes go on a thread of their own.
         */
        new Thread(() -> upload(sessionId, file, uploadUrl), "FileShare upload " + sessionId).start();
    }

    /** POSTs the file to uploadUrl; a failure is reported as message 1006. */
    private void upload(String sessionId, File file, String uploadUrl) {
        HttpURLConnection con = null;
        InputStream in = null;
        try {
            con = (HttpURLConnection) new URL(uploadUrl).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setFixedLengthStreamingMode(file.length());

            in = new FileInputStream(file);
            OutputStream out = con.getOutputStream();
            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            while ((read = in.read(buffer)) > 0) {
                if (!mOpenSessions.contains(sessionId)) {
                    // Cancelled meanwhile: the 1005 message already queued ends the session.
                    DLog.d_stack(TAG, "transportItem " + sessionId + " cancelled");
                    return;
                }
                out.write(buffer, 0, read);
                postMessage(MSG_TRANSPORTING, sessionId, read);
            }
            out.close();

            int code = con.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("upload answered HTTP " + code);
        } catch (IOException e) {
            DLog.w_stack(TAG, "transportItem " + sessionId + " failed", e);
            postMessage(MSG_ERROR, sessionId, 0);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (con != null)
                con.disconnect();
        }
    }

    public void closeSession(Device dev, String sessionId) throws UPnPException {
        mOpenSessions.remove(sessionId);
        Action action = getAction(dev, "CloseSession");
        action.setArgumentValue("SessionID", sessionId);
        post(action);
    }

    /**
     * Posts CancelSession; for a session still open here it also posts 1005, so the session's
     * monitor ends even without the device's CANCELED event.
     */
    public void cancelSession(Device dev, String sessionId) throws UPnPException {
        boolean wasOpen = mOpenSessions.remove(sessionId);
        Action action = getAction(dev, "CancelSession");
        action.setArgumentValue("SessionID", sessionId);
        post(action);
        if (wasOpen)
            postMessage(MSG_CANCELED, sessionId, 0);
    }

    private Action getAction(Device dev, String name) throws UPnPException {
        Service service = (dev == null) ? null : dev.getService(FILE_TRANSPORT_SERVICE);
        Action action = (service == null) ? null : service.getAction(name);
        if (action == null)
            throw new UPnPException(401, "no " + name + " action on " + FILE_TRANSPORT_SERVICE);
        return action;
    }

    private void post(Action action) throws UPnPException {
        if (!action.postControlAction()) {
            int code = action.getControlStatus().getCode();
            DLog.w_stack(TAG, action.getName() + " failed: " + action.getStatusByString());
            throw new UPnPException(code, action.getName() + ": " + action.getStatusByString());
        }
    }

    private void postMessage(int what, String sessionId, long sentSize) {
        Handler handler = mFileEventHandler;
        if (handler == null)
            return;
        Bundle data = new Bundle();
        data.putString("KEY_SESSION_ID", sessionId);
        data.putLong("KEY_SENT_SIZE", sentSize);
        Message msg = handler.obtainMessage(what);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
