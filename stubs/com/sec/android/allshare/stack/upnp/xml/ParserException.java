/*
 * Stand-in for the UPnP stack library's XML parse failure (outside code that this project calls);
 * written from the project's call sites.
 */
package com.sec.android.allshare.stack.upnp.xml;

public class ParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParserException(Exception cause) {
        super(cause);
    }
}
