/*
 * Stand-in for the DLNA stack library's MediaStore helper (outside code that this project calls);
 * written from the project's call sites. It builds ItemNodes from content:// URIs (through the
 * ContentResolver) and from file paths. The default <res> holds the local source (file://path, or
 * the content:// URI when no readable _data exists) until SimpleMediaServer.registerContent gives
 * it its HTTP URL; a subtitle becomes a sec:CaptionInfoEx property with a file:// value.
 */
package com.sec.android.allshare.stack.dlna.content;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ContentProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ResourceProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.item.ItemNode;
import com.sec.android.allshare.stack.upnp.xml.Attribute;
import com.sec.android.allshare.stack.util.DLog;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;

public class ContentsHelper {
    private static final String TAG = "ContentsHelper";

    public static ItemNode convertUriToItemNode(Context ctx, Uri contentUri, String subtitlePath) {
        HashMap<String, String> row = parseUri(ctx, contentUri);
        if (row == null) {
            return null;
        }
        String path = row.get("_data");
        File file = path == null ? null : new File(path);
        String title = row.get("title") != null ? row.get("title")
                : row.get("_display_name") != null ? row.get("_display_name") : file != null ? file.getName() : null;
        String mime = row.get("mime_type") != null ? row.get("mime_type") : path != null ? guessMimeType(path) : null;
        String source = file != null && file.canRead() ? "file://" + file.getAbsolutePath() : contentUri.toString();
        ItemNode node = buildNode(title, mime, false, source, subtitlePath);
        ResourceProperty res = node.getDefaultResource();

        String size = row.get("_size");
        if (size == null && file != null && file.isFile()) {
            size = String.valueOf(file.length());
        }
        if (size != null) {
            res.setAttribute("size", size);
        }
        try {
            long ms = Long.parseLong(row.get("duration"));
            res.setAttribute("duration", String.format(Locale.ROOT, "%d:%02d:%02d.%03d",
                    ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000));
        } catch (NumberFormatException e) {
            // no duration column (images) or no value
        }
        if (row.get("width") != null && row.get("height") != null) {
            res.setAttribute("resolution", row.get("width") + "x" + row.get("height"));
        }
        return node;
    }

    /* title and mimeType may be null: the file name and the extension's type are used then. */
    public static ItemNode convertDataToItemNode(Context ctx, String absFilePath, String title,
            String mimeType, String subtitlePath, boolean isImage) {
        if (absFilePath == null || !new File(absFilePath).isFile()) {
            return null;
        }
        File file = new File(absFilePath);
        ItemNode node = buildNode(title != null ? title : file.getName(),
                mimeType != null ? mimeType : guessMimeType(absFilePath), isImage,
                "file://" + file.getAbsolutePath(), subtitlePath);
        node.getDefaultResource().setAttribute("size", String.valueOf(file.length()));
        return node;
    }

    /* The MediaStore.Files URI of the file, or null when it is not indexed. */
    public static Uri queryContentUri(Context ctx, String absFilePath, String mimeType) {
        if (ctx == null || absFilePath == null) {
            return null;
        }
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor c = ctx.getContentResolver().query(files, new String[] { "_id" }, "_data=?",
                new String[] { absFilePath }, null)) {
            return c != null && c.moveToFirst() ? ContentUris.withAppendedId(files, c.getLong(0)) : null;
        } catch (RuntimeException e) {
            DLog.w_stack(TAG, "queryContentUri " + absFilePath, e);
            return null;
        }
    }

    /* The columns of the URI's first row (non-null, non-blob ones), or null. */
    public static HashMap<String, String> parseUri(Context ctx, Uri contentUri) {
        if (ctx == null || contentUri == null) {
            return null;
        }
        try (Cursor c = ctx.getContentResolver().query(contentUri, null, null, null, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (!c.isNull(i) && c.getType(i) != Cursor.FIELD_TYPE_BLOB) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
            }
            return row;
        } catch (RuntimeException e) {
            DLog.w_stack(TAG, "parseUri " + contentUri, e);
            return null;
        }
    }

    private static String guessMimeType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : URLConnection.guessContentTypeFromName(new File(path).getName());
    }

    private static ItemNode buildNode(String title, String mime, boolean isImage, String source,
            String subtitlePath) {
        ItemNode node = new ItemNode();
        node.setTitle(title);
        String m = mime == null ? "" : mime;
        node.setUPnPClass(m.startsWith("audio/") ? "object.item.audioItem"
                : m.startsWith("video/") ? "object.item.videoItem"
                : m.startsWith("image/") || isImage ? "object.item.imageItem" : "object.item.videoItem");
        node.addResource(new ResourceProperty(source, "http-get:*:" + (mime == null ? "*" : mime) + ":*"));
        if (subtitlePath != null && new File(subtitlePath).isFile()) {
            File sub = new File(subtitlePath);
            ContentProperty caption = new ContentProperty("sec:CaptionInfoEx", "file://" + sub.getAbsolutePath());
            caption.addAttribute(new Attribute("sec:type",
                    sub.getName().substring(sub.getName().lastIndexOf('.') + 1).toUpperCase(Locale.ROOT)));
            node.addProperty(caption);
        }
        return node;
    }
}
