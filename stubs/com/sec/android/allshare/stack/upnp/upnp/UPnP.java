/*
 * Stand-in for the UPnP stack library's factory (outside code that this project calls); written
 * from the project's call sites.
 */
package com.sec.android.allshare.stack.upnp.upnp;

import com.sec.android.allshare.stack.upnp.xml.Parser;

public final class UPnP {
    private UPnP() {
    }

    public static Parser getXMLParser() {
        return new Parser();
    }
}
