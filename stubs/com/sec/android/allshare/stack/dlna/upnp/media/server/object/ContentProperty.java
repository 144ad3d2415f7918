/*
 * Stand-in for the DLNA stack library's DIDL-Lite property (outside code that this project calls);
 * written from the project's call sites. One child element of an item, e.g.
 * <sec:CaptionInfoEx sec:type="SRT">url</sec:CaptionInfoEx>.
 */
package com.sec.android.allshare.stack.dlna.upnp.media.server.object;

import com.sec.android.allshare.stack.upnp.xml.Attribute;

import java.util.ArrayList;
import java.util.List;

public class ContentProperty {
    private final String mName;
    private String mValue;
    private final ArrayList<Attribute> mAttributes = new ArrayList<Attribute>();

    public ContentProperty(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public void addAttribute(Attribute attr) {
        mAttributes.add(attr);
    }

    /* Replaces an attribute of the same name, or adds it. */
    public void setAttribute(String name, String value) {
        for (int i = 0; i < mAttributes.size(); i++) {
            if (mAttributes.get(i).getName().equals(name)) {
                mAttributes.set(i, new Attribute(name, value));
                return;
            }
        }
        mAttributes.add(new Attribute(name, value));
    }

    public String getAttributeValue(String name) {
        for (Attribute a : mAttributes) {
            if (a.getName().equals(name)) {
                return a.getValue();
            }
        }
        return null;
    }

    public List<Attribute> getAttributeList() {
        return mAttributes;
    }
}
