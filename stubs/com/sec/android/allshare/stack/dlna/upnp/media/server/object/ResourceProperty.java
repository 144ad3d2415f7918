/*
 * Stand-in for the DLNA stack library's DIDL-Lite <res> (outside code that this project calls);
 * written from the project's call sites. The value is the resource URL; before
 * SimpleMediaServer.registerContent it may be a local file:// or content:// source.
 */
package com.sec.android.allshare.stack.dlna.upnp.media.server.object;

import com.sec.android.allshare.stack.dlna.content.ProtocolInfo;

public class ResourceProperty extends ContentProperty {

    public ResourceProperty(String url, String protocolInfo) {
        super("res", url);
        setAttribute("protocolInfo", protocolInfo);
    }

    /* Third field of protocolInfo, e.g. "video/mp4". */
    public String getMimeType() {
        return ProtocolInfo.parseProtocolInfo(getAttributeValue("protocolInfo")).getMimeType();
    }

    public void addAttribute(String name, String value) {
        setAttribute(name, value);
    }
}
