/*
 * Stand-in for the DLNA stack library's plain <res> factory (outside code that this project
 * calls); written from the project's call sites (InstantPlay passes null, mime, "0", 0, 0, "0").
 * Zero values are left out of the <res> attributes.
 */
package com.sec.android.allshare.stack.dlna.upnp.media.server.object.item;

import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ResourceProperty;

public class SimpleResourceProperty extends ResourceProperty {

    private SimpleResourceProperty(String url, String protocolInfo) {
        super(url, protocolInfo);
    }

    /* dlnaProfile is the fourth protocolInfo field ("*" when null). */
    public static ResourceProperty createSimpleResourceProperty(String url, String dlnaProfile,
            String mimeType, String size, int width, int height, String duration) {
        SimpleResourceProperty res = new SimpleResourceProperty(url,
                "http-get:*:" + mimeType + ":" + (dlnaProfile == null ? "*" : dlnaProfile));
        if (size != null && !size.equals("0")) {
            res.setAttribute("size", size);
        }
        if (width > 0 && height > 0) {
            res.setAttribute("resolution", width + "x" + height);
        }
        if (duration != null && !duration.equals("0")) {
            res.setAttribute("duration", duration);
        }
        return res;
    }
}
