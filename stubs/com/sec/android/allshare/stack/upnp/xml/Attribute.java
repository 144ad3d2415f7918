/*
 * Stand-in for the UPnP stack library's XML attribute (outside code that this project calls);
 * written from the project's call sites.
 */
package com.sec.android.allshare.stack.upnp.xml;

public class Attribute {
    private final String mName;
    private final String mValue;

    public Attribute(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }
}
