/*
 * Answers blocking queries on whether an AV player device supports an image, audio or video
 * playlist player. responseSync looks up the device by BUNDLE_STRING_ID in the device manager's AV
 * player list. It replies with one boolean from isSupportableDevice, and each action passes its
 * own numeric code and uses its own reply key. A null list or an unmatched action gets a reply
 * with a null Bundle rather than an empty one.
 */
package com.sec.android.allshare.framework.handler.playercontrol;

import android.os.Bundle;

import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.SyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;

import java.util.Map;

public class PlaylistPlayerSyncActionHandler extends SyncActionHandler {

    public PlaylistPlayerSyncActionHandler(ServiceManager mg) {
        super(mg);
    }

    @Override
    protected void defineHandler() {
        // The registration order here has no effect; responseSync checks audio, then video, then
        // image.
        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_IMAGE_PLAYLIST_PLAYER_SYNC");
        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_PLAYLIST_PLAYER_SYNC");
        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_PLAYLIST_PLAYER_SYNC");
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

        String id = reqb.getString("BUNDLE_STRING_ID");

        Map<String, DeviceItem> map = ServiceManager.getDeviceManager().getAVPlayerList();
        if (map == null) {
            return response(actionID, null);
        } else {
            if (cvm.getActionID().equals(
                    "com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_PLAYLIST_PLAYER_SYNC")) {
                Bundle b = new Bundle();
                if (map.get(id) != null) {
                    b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO_PLAYLIST_PLAYER",
                            map.get(id).isSupportableDevice(DeviceItem.DEVICE_DMR_AV_AUDIO_PLAYLISTPLAYER));
                }
                return response(actionID, b);
            } else if (cvm.getActionID().equals(
                    "com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_PLAYLIST_PLAYER_SYNC")) {
                Bundle b = new Bundle();
                if (map.get(id) != null) {
                    b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO_PLAYLIST_PLAYER",
                            map.get(id).isSupportableDevice(DeviceItem.DEVICE_DMR_AV_VIDEO_PLAYLISTPLAYER));
                }
                return response(actionID, b);

            } else if (cvm.getActionID().equals(
                    "com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_IMAGE_PLAYLIST_PLAYER_SYNC")) {
                Bundle b = new Bundle();
                // The image reply key is BUNDLE_BOOLEAN_SUPPORT_PLAYLIST_PLAYER, with no IMAGE in
                // its name, unlike the audio and video keys.
                if (map.get(id) != null) {
                    b.putBoolean("BUNDLE_BOOLEAN_SUPPORT_PLAYLIST_PLAYER",
                            map.get(id).isSupportableDevice(DeviceItem.DEVICE_DMR_IMAGE_PLAYLISTPLAYER));
                }
                return response(actionID, b);
            }
        }

        return response(actionID, null);
    }
}
