/*
 * Answers blocking image-viewer queries. responseSync reads the action ID and request Bundle and
 * builds a reply Bundle for one of three cases. Viewer state maps the media manager's
 * renderer-state string for the device onto ImageViewerState. Controller setup copies a device's
 * TV resolution and zoom/rotate support from the device manager's RCR list. Redirect support is
 * read from the image-viewer list. Every path ends in response(actionID, b), so an unmatched
 * action or a missing device still gets a reply, with an empty Bundle.
 */
package com.sec.android.allshare.framework.handler.playercontrol;

import android.os.Bundle;

import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.DeviceManager;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.SyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.media.ImageViewer;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ImageViewerSyncActionHandler extends SyncActionHandler {

    public ImageViewerSyncActionHandler(ServiceManager mg) {
        super(mg);
    }

    @Override
    protected void defineHandler() {
        // Each ID registered here must match a string compared in responseSync, so the two change
        // together; the third ID has no package prefix, and its branch compares against that same
        // unprefixed string.
        setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_VIEWER_STATE_SYNC");
        setActionID("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SET_VIEW_CONTROLLER_SYNC");
        setActionID("ACTION_IMAGE_VIEWER_IS_SUPPORT_REDIRECT_SYNC");
    }

    @Override
    protected void initHandler() {
    }

    @Override
    protected void finiHandler() {
    }

    @Override
    protected CVMessage responseSync(CVMessage cvm) {
        String actionID = cvm.getActionID();
        Bundle reqb = cvm.getBundle();
        String name = reqb.getString("BUNDLE_STRING_NAME");
        Bundle b = new Bundle();
        // compareTo(...) == 0 holds exactly when the strings are equal, so this is a plain
        // equality test like the equals used further down.
        if (actionID.compareTo("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_GET_VIEWER_STATE_SYNC") == 0) {
            String id = reqb.getString("BUNDLE_STRING_ID");
            b.putString("BUNDLE_STRING_NAME", name);
            // The state travels as the enum constant's name, so a device absent from the
            // image-viewer list is reported as "UNKNOWN" rather than failing.
            b.putString("BUNDLE_STRING_IMAGE_VIEWEW_STATE", getImageViewerState(id).name());
        } else if (actionID.compareTo("com.sec.android.allshare.action.ACTION_IMAGE_VIEWER_SET_VIEW_CONTROLLER_SYNC") == 0) {
            String deviceId = reqb.getString("BUNDLE_STRING_DEVICE_ID");
            // The ID is matched by substring against RCR device IDs, not as an exact map key; see
            // getRCRDeviceByID.
            DeviceItem deviceItem = getRCRDeviceByID(deviceId);

            // With no matching device the reply carries none of these four keys, so the receiver
            // reads whatever defaults it applies for absent entries.
            if (deviceItem != null) {
                b.putInt("BUNDLE_INT_TV_WIDTH_RESOLUTION", deviceItem.getTVWidthResolution());
                b.putInt("BUNDLE_INT_TV_HEIGHT_RESOLUTION", deviceItem.getTVHeightResolution());
                b.putBoolean("BUNDLE_BOOLEAN_ZOOMABLE", deviceItem.isZoomServiceSupport());
                b.putBoolean("BUNDLE_BOOLEAN_ROTATABLE", deviceItem.isRotateServiceSupport());
            }
        } else {
            // Reached for every action not matched above; only the redirect action adds a key, and
            // any other action falls through to an empty reply.
            if (cvm.getActionID().equals("ACTION_IMAGE_VIEWER_IS_SUPPORT_REDIRECT_SYNC")) {
                DeviceManager deviceManager = ServiceManager.getDeviceManager();
                Map<String, DeviceItem> map = deviceManager.getImageViewerList();
                String id = reqb.getString("BUNDLE_STRING_ID");

                if (map.get(id) != null) {
                    b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_REDIRECT",
                            map.get(id).isWebContentPlayServiceSupport());
                }
                return response(actionID, b);
            }

        }
        return response(actionID, b);
    }

    /**
     * Starts from UNKNOWN and overwrites it only for a recognised renderer state: BUFFERING gives
     * BUFFERING, PLAYING gives SHOWING, and both STOPPED and NOMEDIA give STOPPED. A null state or
     * any other event string leaves UNKNOWN, as does a device missing from the image-viewer list.
     */
    private ImageViewer.ImageViewerState getImageViewerState(String id) {

        ImageViewer.ImageViewerState viewerState = ImageViewer.ImageViewerState.UNKNOWN;
        DeviceItem device = ServiceManager.getDeviceManager().getImageViewerList().get(id);
        if (device == null) {
            return viewerState;
        } else {
            String state = ServiceManager.getMediaManager().getPlayerState(id);
            if (state != null) {
                if (state.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_BUFFERING")) {
                    viewerState = ImageViewer.ImageViewerState.BUFFERING;
                } else if (state.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_PLAYING")) {
                    viewerState = ImageViewer.ImageViewerState.SHOWING;
                } else if (state.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED")) {
                    viewerState = ImageViewer.ImageViewerState.STOPPED;
                } else if (state.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_NOMEDIA")) {
                    viewerState = ImageViewer.ImageViewerState.STOPPED;
                }
            }
            return viewerState;
        }
    }

    private Map<String, DeviceItem> getRCRDeviceMap() {
        DeviceManager deviceManager = ServiceManager.getDeviceManager();
        return deviceManager.getRCRList();
    }

    /**
     * Walks the RCR map and returns the first item whose device ID contains deviceId as a
     * substring, so "abc" matches "uuid:abc-1". When several devices match, the result depends on
     * the map's iteration order. A null map, an empty key set or no match gives null.
     */
    private DeviceItem getRCRDeviceByID(String deviceId) {

        String key = null;
        DeviceItem item = null;

        Map<String, DeviceItem> deviceMap = getRCRDeviceMap();
        if (deviceMap == null) {
            return item;
        }

        Set<String> keySet = deviceMap.keySet();
        if (keySet == null || keySet.isEmpty()) {
            return item;
        }

        for (final Iterator<String> i = keySet.iterator(); i.hasNext();) {
            key = i.next();
            item = deviceMap.get(key);
            if (item.getDeviceID().contains(deviceId)) {
                return item;
            }
        }
        return null;
    }
}
