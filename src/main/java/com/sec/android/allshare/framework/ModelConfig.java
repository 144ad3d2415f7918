/*
 * Reads settings stored as attribute/value rows in a content provider, through the
 * ServiceManager's ContentResolver, and derives the friendly name this device advertises.
 */
package com.sec.android.allshare.framework;

import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;

public class ModelConfig {
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.sec.android.nearby.mediaserver.config/config");
    protected ServiceManager mServiceManager = null;

    public ModelConfig(ServiceManager servicemanager) {
        mServiceManager = servicemanager;
    }

    /**
     * Scans every row in _id order and keeps the value of the last row whose attribute equals key.
     * Returns null when the key or the provider is absent.
     */
    protected String queryValue(String key) {
        String value = null;

        Cursor c = mServiceManager.getContentResolver().query(CONTENT_URI, new String[] {
                "_id", "attribute", "value"
        }, null,
                null, "_id ASC");
        if (c != null) {
            while (c.moveToNext()) {
                String attr = c.getString(1);
                if (attr.equals(key)) {
                    value = c.getString(2);
                }
            }
            c.close();
        }

        return value;
    }

    /**
     * Stops at the first match; a null cursor or an SQLException from the query gives false.
     */
    protected boolean isContainAttribute(String key) {
        boolean ret = false;
        Cursor c = null;

        try {
            c = mServiceManager.getContentResolver().query(CONTENT_URI, new String[] {
                    "_id", "attribute", "value"
            }, null,
                    null,
                    "_id ASC");
            if (c == null)
                return ret;
        } catch (SQLException e) {
            return ret;
        }

        while (c.moveToNext()) {
            String attr = c.getString(1);
            if (attr.equals(key)) {
                ret = true;
                break;
            }
        }

        c.close();

        return ret;
    }

    /**
     * Uses the stored friendlyName when it exists and is non-null. Otherwise it builds a prefix
     * plus Build.MODEL, so a model ABC gives [Mobile]ABC.
     */
    public String getFriendlyName() {
        boolean isExist = isContainAttribute("friendlyName");
        String name = "[Mobile]Samsung Mobile";
        if (isExist) {
            String friendlyName = queryValue("friendlyName");
            if (friendlyName != null)
                name = friendlyName;
            else
                isExist = false;
        }

        if (isExist == false) {
            String deviceType = "[Mobile]";
            String TABLET = "TABLET";
            if ("".equals(TABLET)) {
                deviceType = "[Tablet]";
            }
            // The null check keeps the text null out of the fallback name.
            if (Build.MODEL != null)
                name = deviceType + Build.MODEL;
            else
                name = deviceType + "Samsung Mobile";
        }

        return name;
    }
}
