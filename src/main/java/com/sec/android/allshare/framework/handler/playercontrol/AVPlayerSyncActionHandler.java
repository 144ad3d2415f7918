/*
 * Answers synchronous AV player queries: each CVMessage names one of four registered action IDs
 * and a device UDN, and responseSync replies with a Bundle holding either the player state name or
 * a support flag for that device. The state comes from getAVPlayerState, which turns the media
 * manager's renderer event string into an AVPlayer.AVPlayerState. The support flags come straight
 * from the DeviceItem found in the device manager's AV player list. An unmatched action or a
 * missing player list yields a response with a null bundle.
 */
package com.sec.android.allshare.framework.handler.playercontrol;

import android.os.Bundle;

import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.SyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.media.AVPlayer;

import java.util.Map;

public class AVPlayerSyncActionHandler extends SyncActionHandler {

    public AVPlayerSyncActionHandler(ServiceManager serviceManager) {
        super(serviceManager);
    }

    @Override
    protected void defineHandler() {
        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_GET_PLAYER_STATE_SYNC");
        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_SYNC");
        setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_SYNC");
        setActionID("ACTION_AV_PLAYER_IS_SUPPORT_REDIRECT_SYNC");
    }

    @Override
    protected void initHandler() {
    }

    @Override
    protected void finiHandler() {
    }

    /**
     * Every path builds its reply through response(actionID, ...), so the reply always carries the
     * request's action ID. A null player list returns before any branch runs.
     */
    @Override
    protected CVMessage responseSync(final CVMessage cvm) {
        CVMessage resMessage = null;
        String actionID = cvm.getActionID();

        Bundle rb = cvm.getBundle();
        String udn = rb.getString("BUNDLE_STRING_ID");

        Map<String, DeviceItem> deviceMap = ServiceManager.getDeviceManager().getAVPlayerList();

        if (deviceMap == null) {
            resMessage = response(actionID, null);
            return resMessage;
        }

        if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_GET_PLAYER_STATE_SYNC")) {

            Bundle outbundle = new Bundle();
            // The enum's name is sent rather than the enum, for example "PLAYING", so the receiver
            // must map the string back under the BUNDLE_STRING_AV_PLAER_STATE key.
            outbundle.putString("BUNDLE_STRING_AV_PLAER_STATE", getAVPlayerState(udn).name());
            resMessage = response(actionID, outbundle);

        } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_VIDEO_SYNC")) {

            // The video and audio checks differ only in the capability code passed to
            // isSupportableDevice on the device found by UDN.
            Bundle outbundle = new Bundle();
            if (deviceMap.get(udn) != null) {
                outbundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_VIDEO",
                        deviceMap.get(udn).isSupportableDevice(DeviceItem.DEVICE_DMR_AV_SUPPORT_VIDEO));
            }
            resMessage = response(actionID, outbundle);

        } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_IS_SUPPORT_AUDIO_SYNC")) {

            Bundle outbundle = new Bundle();
            if (deviceMap.get(udn) != null) {
                outbundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_AUDIO",
                        deviceMap.get(udn).isSupportableDevice(DeviceItem.DEVICE_DMR_AV_SUPPORT_AUDIO));
            }
            resMessage = response(actionID, outbundle);

        } else if (cvm.getActionID().equals("ACTION_AV_PLAYER_IS_SUPPORT_REDIRECT_SYNC")) {

            Bundle outbundle = new Bundle();
            if (deviceMap.get(udn) != null) {
                outbundle.putBoolean("BUNDLE_BOOLEAN_SUPPORT_REDIRECT",
                        deviceMap.get(udn).isWebContentPlayServiceSupport());
            }
            resMessage = response(actionID, outbundle);

        } else {
            resMessage = response(actionID, null);
        }

        return resMessage;
    }

    /**
     * Starts from UNKNOWN and keeps it when the UDN is not in the player list, when the media
     * manager has no state, or when the state string matches none of the five renderer events.
     * NOMEDIA is reported as STOPPED, so a renderer with nothing loaded looks stopped to callers.
     * For example, EVENT_RENDERER_STATE_PAUSED gives PAUSED.
     */
    private AVPlayer.AVPlayerState getAVPlayerState(String udn) {
        AVPlayer.AVPlayerState playerState = AVPlayer.AVPlayerState.UNKNOWN;
        DeviceItem device = ServiceManager.getDeviceManager().getAVPlayerList().get(udn);
        if (device != null) {
            String upnpPlayerState = ServiceManager.getMediaManager().getPlayerState(udn);
            if (upnpPlayerState != null) {
                if (upnpPlayerState.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_BUFFERING")) {
                    playerState = AVPlayer.AVPlayerState.BUFFERING;
                } else if (upnpPlayerState.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_PLAYING")) {
                    playerState = AVPlayer.AVPlayerState.PLAYING;
                } else if (upnpPlayerState.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED")) {
                    playerState = AVPlayer.AVPlayerState.STOPPED;
                } else if (upnpPlayerState.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_PAUSED")) {
                    playerState = AVPlayer.AVPlayerState.PAUSED;
                } else if (upnpPlayerState.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_NOMEDIA")) {
                    playerState = AVPlayer.AVPlayerState.STOPPED;
                }
            }
        }

        return playerState;
    }

}
