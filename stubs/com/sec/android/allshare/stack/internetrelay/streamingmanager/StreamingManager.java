/*
 * Stand-in for the stack library's web-link relay server (outside code that this project calls);
 * written from the project's call sites (InstantPlay). An HTTP server on 0.0.0.0 (ephemeral
 * port) re-serves registered sources to renderers: registerURL(source, mime) answers
 * http://0.0.0.0:<port>/relay/<n> (the DLNA layer puts the renderer-facing address in), and a GET
 * of that URL streams the source: an http(s) URL fetched with HttpURLConnection, or a local file
 * path (subtitles). The Content-Type is the registered mime type, else the upstream's. A subtitle
 * linked through RelayHandler is named in the header "CaptionInfo.sec". When the source cannot be
 * fetched the relay answers 502 (404 for a missing file or an upstream 404) and calls
 * weblinkRelayError(source, -1).
 */
package com.sec.android.allshare.stack.internetrelay.streamingmanager;

import com.sec.android.allshare.stack.internetrelay.weblinkrelay.RelayHandler;
import com.sec.android.allshare.stack.util.DLog;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamingManager {
    private static final String TAG = "StreamingManager";
    private static final String RELAY_PATH = "/relay/";

    private HttpServer mServer = null;
    private ExecutorService mExecutor = null;
    private int mPort = 0;

    private final AtomicInteger mNextId = new AtomicInteger(1);
    private final ConcurrentHashMap<Integer, Source> mSources = new ConcurrentHashMap<Integer, Source>();
    private final RelayHandler mRelayHandler = new RelayHandler();
    private volatile IStreamingManagerListener mListener = null;

    private static class Source {
        final String mUri;
        final String mMimeType;

        Source(String uri, String mimeType) {
            mUri = uri;
            mMimeType = mimeType;
        }
    }

    public StreamingManager() {
        try {
            mServer = HttpServer.create(new InetSocketAddress(0), 0);
            mServer.createContext(RELAY_PATH, this::handle);
            mExecutor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "RelayServer");
                t.setDaemon(true);
                return t;
            });
            mServer.setExecutor(mExecutor);
            mServer.start();
            mPort = mServer.getAddress().getPort();
            DLog.d_stack(TAG, "relay server on port " + mPort);
        } catch (IOException e) {
            DLog.w_stack(TAG, "relay server did not start", e);
            mServer = null;
        }
    }

    public void setStreamingServerListener(IStreamingManagerListener listener) {
        mListener = listener;
    }

    public RelayHandler getRelayHandler() {
        return mRelayHandler;
    }

    /** Returns the relay URL for sourceUri, or null when the server is not running. */
    public String registerURL(String sourceUri, String mimeType) {
        if (mServer == null || sourceUri == null)
            return null;
        int id = mNextId.getAndIncrement();
        mSources.put(id, new Source(sourceUri, mimeType));
        String relayUrl = relayUrl(id);
        DLog.d_stack(TAG, "registerURL " + sourceUri + " -> " + relayUrl);
        return relayUrl;
    }

    public void terminate() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
        mSources.clear();
    }

    private String relayUrl(int id) {
        return "http://0.0.0.0:" + mPort + RELAY_PATH + id;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Source src = null;
            int id = -1;
            try {
                id = Integer.parseInt(ex.getRequestURI().getPath().substring(RELAY_PATH.length()));
                src = mSources.get(id);
            } catch (NumberFormatException ignored) {
            }
            if (src == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }

            String subtitle = mRelayHandler.getSubtitleURL(relayUrl(id));
            if (subtitle != null) {
                // The subtitle's relay URL carries the wildcard host too: name the address the
                // renderer reached us on.
                String host = ex.getLocalAddress().getAddress().getHostAddress();
                if (host.indexOf(':') >= 0)
                    host = "[" + host + "]";
                ex.getResponseHeaders().set("CaptionInfo.sec", subtitle.replace("://0.0.0.0:", "://" + host + ":"));
            }

            if (src.mUri.startsWith("/"))
                relayFile(ex, src);
            else
                relayWeb(ex, src);
        } catch (IOException e) {
            // Mostly the renderer closing the connection while the body is sent.
            DLog.d_stack(TAG, "relay " + ex.getRequestURI() + " ended: " + e);
        } finally {
            ex.close();
        }
    }

    private void relayWeb(HttpExchange ex, Source src) throws IOException {
        HttpURLConnection con = null;
        int code;
        try {
            con = (HttpURLConnection) new URL(src.mUri).openConnection();
            code = con.getResponseCode();
        } catch (Exception e) {
            DLog.w_stack(TAG, "relay fetch of " + src.mUri + " failed", e);
            code = -1;
        }
        if (code != HttpURLConnection.HTTP_OK) {
            if (con != null)
                con.disconnect();
            fail(ex, src, code == HttpURLConnection.HTTP_NOT_FOUND ? 404 : 502);
            return;
        }

        try {
            Headers h = ex.getResponseHeaders();
            String type = (src.mMimeType != null) ? src.mMimeType : con.getContentType();
            if (type != null)
                h.set("Content-Type", type);
            long length = con.getContentLengthLong();
            // 0 tells HttpServer to send chunked, -1 to send no body.
            ex.sendResponseHeaders(code, length > 0 ? length : (length == 0 ? -1 : 0));
            if (length != 0) {
                try (InputStream in = con.getInputStream()) {
                    copy(in, ex.getResponseBody());
                }
            }
        } finally {
            con.disconnect();
        }
    }

    private void relayFile(HttpExchange ex, Source src) throws IOException {
        File file = new File(src.mUri);
        if (!file.isFile() || !file.canRead()) {
            fail(ex, src, 404);
            return;
        }
        String type = src.mMimeType;
        if (type == null)
            type = URLConnection.guessContentTypeFromName(file.getName());
        ex.getResponseHeaders().set("Content-Type", (type != null) ? type : "application/octet-stream");
        long length = file.length();
        ex.sendResponseHeaders(200, length > 0 ? length : -1);
        if (length > 0) {
            try (InputStream in = new FileInputStream(file)) {
                copy(in, ex.getResponseBody());
            }
        }
    }

    private void fail(HttpExchange ex, Source src, int status) throws IOException {
        DLog.w_stack(TAG, "relay cannot serve " + src.mUri + ", answering " + status);
        ex.sendResponseHeaders(status, -1);
        IStreamingManagerListener listener = mListener;
        if (listener != null)
            listener.weblinkRelayError(src.mUri, -1);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = in.read(buffer)) > 0)
            out.write(buffer, 0, read);
        out.flush();
    }
}
