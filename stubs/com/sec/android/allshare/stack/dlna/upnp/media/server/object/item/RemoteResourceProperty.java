/*
 * Stand-in for the DLNA stack library's <res> that points at a remote URL (outside code that this
 * project calls); written from the project's call sites.
 */
package com.sec.android.allshare.stack.dlna.upnp.media.server.object.item;

import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ResourceProperty;

public class RemoteResourceProperty extends ResourceProperty {

    public RemoteResourceProperty(String url, String protocolInfo) {
        super(url, protocolInfo);
    }
}
