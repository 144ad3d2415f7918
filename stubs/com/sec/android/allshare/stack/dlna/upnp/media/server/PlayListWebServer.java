/*
 * Stand-in for the DLNA stack library's playlist HTTP server (outside code that this project
 * calls); written from the project's call sites. Plain format chosen for this project and its
 * stand-in renderer: addPlayList serves an M3U text ("#EXTM3U", then one item URL per line) as
 * audio/x-mpegurl at http://<ip facing the renderer>:<port>/playlist/<n>. A renderer that plays
 * playlists lists http-get:*:audio/x-mpegurl:SEC.PLAYLIST_IMAGE (_AUDIO, _VIDEO) in its Sink.
 */
package com.sec.android.allshare.stack.dlna.upnp.media.server;

import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.dlna.content.ContentResource;
import com.sec.android.allshare.stack.upnp.util.NetworkUtils;
import com.sec.android.allshare.stack.util.DLog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PlayListWebServer {
    private static final String TAG = "PlayListWebServer";
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private final AtomicInteger mNextId = new AtomicInteger();
    private final Map<String, byte[]> mPlayLists = new ConcurrentHashMap<String, byte[]>();

    public static boolean isSupportImagePlaylistPlayerProtocol(String protocolInfo) {
        return protocolInfo != null && protocolInfo.contains("SEC.PLAYLIST_IMAGE");
    }

    public static boolean isSupportAudioPlaylistPlayerProtocol(String protocolInfo) {
        return protocolInfo != null && protocolInfo.contains("SEC.PLAYLIST_AUDIO");
    }

    public static boolean isSupportVideoPlaylistPlayerProtocol(String protocolInfo) {
        return protocolInfo != null && protocolInfo.contains("SEC.PLAYLIST_VIDEO");
    }

    public synchronized void start() {
        if (mServer != null) {
            return;
        }
        try {
            mServer = HttpServer.create(new InetSocketAddress("0.0.0.0", 0), 0);
            mServer.createContext("/playlist/", this::serve);
            mExecutor = Executors.newCachedThreadPool();
            mServer.setExecutor(mExecutor);
            mServer.start();
        } catch (IOException e) {
            DLog.w_stack(TAG, "start failed", e);
            mServer = null;
        }
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /* The playlist's URL, or null when the server is stopped or no item has a resource. */
    public String addPlayList(ArrayList<ContentItem> items, String mimeType, String deviceIP) {
        int port;
        synchronized (this) {
            if (mServer == null) {
                return null;
            }
            port = mServer.getAddress().getPort();
        }
        StringBuilder m3u = new StringBuilder("#EXTM3U\n");
        int count = 0;
        for (ContentItem item : items) {
            ContentResource res = item.getDefaultResouce();
            if (res != null && !res.getResourceUrl().isEmpty()) {
                m3u.append(NetworkUtils.replaceWildCardIPAddress(res.getResourceUrl(), deviceIP)).append('\n');
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        String id = String.valueOf(mNextId.getAndIncrement());
        mPlayLists.put(id, m3u.toString().getBytes(StandardCharsets.UTF_8));
        return NetworkUtils.replaceWildCardIPAddress("http://0.0.0.0:" + port + "/playlist/" + id, deviceIP);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] body = mPlayLists.get(exchange.getRequestURI().getPath().substring("/playlist/".length()));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }
}
