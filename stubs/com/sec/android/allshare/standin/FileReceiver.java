/*
 * Stand-in file-transfer receiver (part of the StandIn program, not a rebuilt device):
 * urn:samsung.com:service:FileTransport:1 with CreateSession / TransportItem / CloseSession /
 * CancelSession as named in the project's contract. A POST to the UploadURL is stored in the folder.
 * TransportStatus is evented as "<SessionID>:<STATUS>": READY_FOR_TRANSPORT shortly after CreateSession,
 * TRANSPORTING while a file arrives, FINISHED per file and then READY_FOR_TRANSPORT again (after the last
 * file that ready ends the sender's session), CANCELED on CancelSession, ERROR when storing fails.
 */
package com.sec.android.allshare.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FileReceiver {
    private final StandIn mHost;
    private final File mDir;
    final StandIn.Svc mSvc;
    private final Map<String, Session> mSessions = new LinkedHashMap<>();
    private final List<File> mReceived = new ArrayList<>();
    private int mNextSession;

    private static final class Session {
        String mId;
        int mCount, mItems;
        String mStatus = "";
        volatile boolean mCanceled;
        /** item number -> file name announced by TransportItem. */
        final Map<String, String> mNames = new HashMap<>();
    }

    FileReceiver(StandIn host, File dir) {
        mHost = host;
        mDir = dir;
        mSvc = new StandIn.Svc("urn:samsung.com:service:FileTransport:1", "FileTransport", "TransportStatus",
                this::invoke, "CreateSession:SenderName,AppName,FileName,FileCount#,TotalSize#:SessionID",
                "TransportItem:SessionID,FileName,FileSize#:UploadURL", "CloseSession:SessionID:",
                "CancelSession:SessionID:");
    }

    public File folder() {
        return mDir;
    }

    /** The files stored so far, in order. */
    public synchronized List<File> receivedFiles() {
        return new ArrayList<>(mReceived);
    }

    /** Session id -> last status sent ("CLOSED" once closed), for every session created. */
    public synchronized Map<String, String> sessions() {
        Map<String, String> m = new LinkedHashMap<>();
        for (Session s : mSessions.values()) {
            m.put(s.mId, s.mStatus);
        }
        return m;
    }

    private synchronized Map<String, String> invoke(String action, Map<String, String> in) throws StandIn.Fault {
        if (action.equals("CreateSession")) {
            Session s = new Session();
            s.mId = String.valueOf(++mNextSession);
            s.mCount = Integer.parseInt(in.get("FileCount").trim());
            if (s.mCount < 1) {
                throw new StandIn.Fault(402, "Invalid Args");
            }
            mSessions.put(s.mId, s);
            mHost.mEvents.schedule(() -> status(s, "READY_FOR_TRANSPORT"), 300, TimeUnit.MILLISECONDS);
            return Map.of("SessionID", s.mId);
        }
        Session s = mSessions.get(in.get("SessionID").trim());
        if (s == null || s.mCanceled || s.mStatus.equals("CLOSED")) {
            throw new StandIn.Fault(402, "Invalid Args");
        }
        switch (action) {
            case "TransportItem":
                String n = String.valueOf(++s.mItems);
                s.mNames.put(n, in.get("FileName").trim());
                return Map.of("UploadURL", mHost.url("/ft/" + s.mId + "/" + n));
            case "CloseSession":
                s.mStatus = "CLOSED";
                return Map.of();
            case "CancelSession":
                s.mCanceled = true;
                status(s, "CANCELED");
                return Map.of();
            default:
                throw new StandIn.Fault(401, "Invalid Action");
        }
    }

    private synchronized void status(Session s, String status) {
        if (s.mStatus.equals("CLOSED") || (s.mCanceled && !status.equals("CANCELED"))) {
            return;
        }
        s.mStatus = status;
        mHost.event(mSvc, s.mId + ":" + status, "");
    }

    /** POST /ft/<session>/<n>: stores the body under the name TransportItem announced. */
    void upload(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        Session s;
        String name;
        synchronized (this) {
            s = p.length == 4 ? mSessions.get(p[2]) : null;
            name = s == null || !ex.getRequestMethod().equals("POST") ? null : s.mNames.remove(p[3]);
        }
        if (name == null || s.mCanceled) {
            StandIn.reply(ex, 404, "text/plain", StandIn.utf8("no such transfer"));
            return;
        }
        status(s, "TRANSPORTING");
        File tmp = File.createTempFile(".transfer", ".part", mDir);
        try (InputStream in = ex.getRequestBody(); OutputStream o = Files.newOutputStream(tmp.toPath())) {
            byte[] buf = new byte[65536];
            long last = System.currentTimeMillis();
            for (int r; (r = in.read(buf)) > 0 && !s.mCanceled;) {
                o.write(buf, 0, r);
                if (System.currentTimeMillis() - last > 1000) {
                    last = System.currentTimeMillis();
                    status(s, "TRANSPORTING");
                }
            }
        } catch (IOException e) {
            tmp.delete();
            status(s, "ERROR");
            throw e;
        }
        if (s.mCanceled) {
            tmp.delete();
            StandIn.reply(ex, 409, "text/plain", StandIn.utf8("canceled"));
            return;
        }
        synchronized (this) {
            File f = unique(mDir, new File(name).getName());
            Files.move(tmp.toPath(), f.toPath());
            mReceived.add(f);
            status(s, "FINISHED");
            status(s, "READY_FOR_TRANSPORT");
        }
        StandIn.reply(ex, 200, "text/plain", new byte[0]);
    }

    /** A file in dir named name, or "name (n).ext" if that exists. */
    static File unique(File dir, String name) {
        if (name.isEmpty() || name.startsWith(".")) {
            name = "file" + name;
        }
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; f.exists(); i++) {
            f = new File(dir, base + " (" + i + ")" + ext);
        }
        return f;
    }
}
