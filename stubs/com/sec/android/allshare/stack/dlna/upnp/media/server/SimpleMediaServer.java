/*
 * Stand-in for the DLNA stack library's local media HTTP server (outside code that this project
 * calls); written from the project's call sites. registerContent gives every file:// or
 * content:// value of an ItemNode (its <res> and e.g. its caption property) the URL
 * http://0.0.0.0:<port>/content/<n> on the wildcard host, and the server answers GET there with
 * the bytes (files directly, content:// through the ContentResolver).
 */
package com.sec.android.allshare.stack.dlna.upnp.media.server;

import android.content.Context;
import android.net.Uri;

import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ContentProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ResourceProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.item.ItemNode;
import com.sec.android.allshare.stack.util.DLog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SimpleMediaServer {
    private static final String TAG = "SimpleMediaServer";
    private final Context mContext;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private final AtomicInteger mNextId = new AtomicInteger();
    /* id -> { source, mime type } */
    private final Map<String, String[]> mContents = new ConcurrentHashMap<String, String[]>();

    public SimpleMediaServer(Context ctx) {
        mContext = ctx;
    }

    public synchronized void startServer() {
        if (mServer != null) {
            return;
        }
        try {
            mServer = HttpServer.create(new InetSocketAddress("0.0.0.0", 0), 0);
            mServer.createContext("/content/", this::serve);
            mExecutor = Executors.newCachedThreadPool();
            mServer.setExecutor(mExecutor);
            mServer.start();
            DLog.d_stack(TAG, "listening on port " + mServer.getAddress().getPort());
        } catch (IOException e) {
            DLog.w_stack(TAG, "startServer failed", e);
            mServer = null;
        }
    }

    public synchronized boolean isServerStarted() {
        return mServer != null;
    }

    public synchronized void stopServer() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public void registerContent(ItemNode node) {
        if (node == null) {
            return;
        }
        for (ResourceProperty res : node.getResourceList()) {
            publish(res, res.getMimeType());
        }
        for (ContentProperty prop : node.getPropertyList()) {
            publish(prop, null);
        }
    }

    private void publish(ContentProperty prop, String mimeType) {
        String source = prop.getValue();
        if (source == null || !(source.startsWith("file://") || source.startsWith("content://"))) {
            return;
        }
        int port;
        synchronized (this) {
            if (mServer == null) {
                DLog.w_stack(TAG, "registerContent while the server is stopped");
                return;
            }
            port = mServer.getAddress().getPort();
        }
        String id = String.valueOf(mNextId.getAndIncrement());
        mContents.put(id, new String[] { source, mimeType == null || mimeType.contains("*")
                ? "application/octet-stream" : mimeType });
        prop.setValue("http://0.0.0.0:" + port + "/content/" + id);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String[] content = mContents.get(exchange.getRequestURI().getPath().substring("/content/".length()));
            if (content == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = -1;
            InputStream in;
            try {
                if (content[0].startsWith("file://")) {
                    File file = new File(content[0].substring("file://".length()));
                    in = new FileInputStream(file);
                    length = file.length();
                } else {
                    in = mContext.getContentResolver().openInputStream(Uri.parse(content[0]));
                }
            } catch (IOException | RuntimeException e) {
                DLog.w_stack(TAG, "cannot open " + content[0], e);
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            try (InputStream is = in) {
                exchange.getResponseHeaders().set("Content-Type", content[1]);
                exchange.sendResponseHeaders(200, length == 0 ? -1 : length < 0 ? 0 : length);
                is.transferTo(exchange.getResponseBody());
            }
        } finally {
            exchange.close();
        }
    }
}
