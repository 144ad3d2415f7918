/*
 * Stand-in for the UPnP stack library's action argument (outside code that this project calls);
 * written from the project's call sites. The value ("" at first) stays until it is set again.
 */
package com.sec.android.allshare.stack.upnp.upnp;

public class Argument {
    private final String mName;
    private final boolean mIn;
    private volatile String mValue = "";

    Argument(String name, String direction) {
        mName = name;
        mIn = "in".equalsIgnoreCase(direction.trim());
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    void setValue(String value) {
        mValue = value;
    }

    public boolean isInDirection() {
        return mIn;
    }

    public boolean isOutDirection() {
        return !mIn;
    }
}
