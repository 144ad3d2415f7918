/*
 * Stand-in for the DLNA stack library's DIDL-Lite item under construction (outside code that this
 * project calls); written from the project's call sites. ContentItem wraps it and writes it out.
 */
package com.sec.android.allshare.stack.dlna.upnp.media.server.object.item;

import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ContentProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ResourceProperty;

import java.util.ArrayList;
import java.util.List;

public class ItemNode {
    private String mID = "0";
    private String mTitle = "";
    private String mUPnPClass = "";
    private final ArrayList<ResourceProperty> mResources = new ArrayList<ResourceProperty>();
    private final ArrayList<ContentProperty> mProperties = new ArrayList<ContentProperty>();

    public void setID(int id) {
        mID = String.valueOf(id);
    }

    public String getID() {
        return mID;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setUPnPClass(String upnpClass) {
        mUPnPClass = upnpClass;
    }

    public String getUPnPClass() {
        return mUPnPClass;
    }

    public void addResource(ResourceProperty res) {
        mResources.add(res);
    }

    public List<ResourceProperty> getResourceList() {
        return mResources;
    }

    public void addProperty(ContentProperty prop) {
        mProperties.add(prop);
    }

    public List<ContentProperty> getPropertyList() {
        return mProperties;
    }

    /* The first <res>, or null. */
    public ResourceProperty getDefaultResource() {
        return mResources.isEmpty() ? null : mResources.get(0);
    }

    public void updateResourceUri(String newUrl) {
        ResourceProperty res = getDefaultResource();
        if (res != null) {
            res.setValue(newUrl);
        }
    }
}
