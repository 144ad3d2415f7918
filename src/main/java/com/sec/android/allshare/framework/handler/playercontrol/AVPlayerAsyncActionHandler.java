/*
 * Carries out AV player requests against remote media renderers. Each incoming message is handed
 * to an executor, which looks up the target renderer by id in the device manager's AV player list
 * and branches on the action id to a media-manager call. Every branch builds a result Bundle keyed
 * by "BUNDLE_ENUM_ERROR" and passes it to response(). Items that already live on a media server
 * are played directly. Local files and content Uris are first turned into an ItemNode and
 * registered with the local SimpleMediaServer. Stop and all play paths hold a per-device
 * ReentrantLock from the device locker map, so their multi-step UPnP sequences on one renderer run
 * one at a time.
 */
package com.sec.android.allshare.framework.handler.playercontrol;

import android.net.Uri;
import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.framework.helper.ResourceUriHelper;
import com.sec.android.allshare.framework.helper.TimeUtil;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.media.AVPlayer;
import com.sec.android.allshare.media.ContentInfo;
import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.dlna.content.ContentMediaInfo;
import com.sec.android.allshare.stack.dlna.content.ContentPositionInfo;
import com.sec.android.allshare.stack.dlna.content.ContentResource;
import com.sec.android.allshare.stack.dlna.content.ContentsHelper;
import com.sec.android.allshare.stack.dlna.upnp.media.server.SimpleMediaServer;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ResourceProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.item.ItemNode;
import com.sec.android.allshare.stack.util.DLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registers the AV player action ids with the AsyncActionHandler base and supplies the worker that
 * runs them; it keeps no state of its own besides the log tag.
 */
public class AVPlayerAsyncActionHandler extends AsyncActionHandler{
	/**
	 * Log tag built from the runtime class name, so a subclass would log under its own simple
	 * name.
	 */
	private final String mTag = this.getClass().getSimpleName();

	public AVPlayerAsyncActionHandler(ServiceManager mgr) {
		super(mgr);
	}

	@Override
	protected void defineHandler() {
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_STOP");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_SEEK");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PAUSE");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_RESUME");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_VOLUME");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_MUTE");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_VOLUME");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MUTE");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_PLAY_POSITION");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MEDIA_INFO");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_PLAYER_STATE");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_URI");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_FILEPATH");
		setActionID("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_FILEPATH_WITH_METADATA");

	}

	@Override
	protected void initHandler() {

	}

	@Override
	protected void finiHandler() {

	}

	@Override
	protected ActionWorker createActionWorker() {
		return new AVPlayerActionWorker();
	}

	@Override
	protected void cancelRequest(long req_id) {

	}


	/**
	 * Runs one action per message off the caller's thread and reports its result through
	 * response().
	 */
	private class AVPlayerActionWorker extends ActionWorker {
		@Override
		public void work(final CVMessage cvm) {
			// Work is moved onto the executor so the caller's thread is not held up while the UPnP
			// requests round-trip to the device.
			excutor.execute(new Runnable() {
				@Override
				public void run() {
					Bundle bundle = cvm.getBundle();
					// The bundle has to use this class loader before getParcelable, because the
					// nested item Bundle and the ContentInfo parcelable must be unmarshalled with
					// the app's classes; without it, reading them can fail.
					bundle.setClassLoader(ServiceManager.class.getClassLoader());
					// All parameters are read up front whatever the action. A missing key yields
					// the Bundle default (null, 0 or false), so for example a SEEK without
					// "BUNDLE_LONG_POSITION" seeks to 0.
					String id = bundle.getString("BUNDLE_STRING_ID");
					Bundle itemBundle = bundle.getParcelable("BUNDLE_PARCELABLE_ITEM");
					String title = bundle.getString("BUNDLE_STRING_TITLE");
					ContentInfo ci = bundle.getParcelable("BUNDLE_PARCELABLE_CONTENT_INFO");
					long position = bundle.getLong("BUNDLE_LONG_POSITION");
					int volume = bundle.getInt("BUNDLE_INT_VOLUME");
					boolean isMute = bundle.getBoolean("BUNDLE_BOOLEAN_MUTE");

					Map<String, DeviceItem> map = ServiceManager
							.getDeviceManager().getAVPlayerList();
					// When the device list or the device is missing, the result goes out through
					// responsePlayFail, so non-play actions also get INVALID_DEVICE with the item,
					// Uri and content-info keys attached.
					if (map == null) {
						responsePlayFail(itemBundle, Uri.EMPTY, ci, ERROR.INVALID_DEVICE);
						return;
					}

					DeviceItem deviceItem = map.get(id);
					if (deviceItem == null) {
						responsePlayFail(itemBundle, Uri.EMPTY, ci, ERROR.INVALID_DEVICE);
						return;
					}

					// Play of a media-server item. The path is the default resource URL and stays
					// null when the item has no default resource.
					if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY")) {
						ContentItem contentItem = ServiceManager.getMediaManager().createContentItem(itemBundle);
						if (contentItem == null) {
							responsePlayFail(itemBundle, Uri.EMPTY, ci, ERROR.ITEM_NOT_EXIST);
							return;
						}
						String path = null;
						ContentResource cResource = contentItem.getDefaultResouce();
						if(cResource != null){
							path = cResource.getResourceUrl();
						}
						// A positive starting position selects the seek variant. For example, 30
						// becomes playContent(device, 30000); 0 or a missing ContentInfo plays
						// from the start.
						if (ci != null && ci.getStartingPosition() > 0) {
							playMediaServerAndSeek(
									itemBundle,
									contentItem, deviceItem, ci, path);
						} else {
							playMediaServerItem(itemBundle, contentItem, deviceItem, ci,
									path);
						}
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_STOP")) {
						stopItem(deviceItem);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_SEEK")) {
						seekItem(deviceItem, position);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_PAUSE")) {
						pauseItem(deviceItem);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_RESUME")) {
						resumeItem(deviceItem);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_VOLUME")) {
						requestSetVolumeItem(deviceItem, volume);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_SET_MUTE")) {
						requestSetMuteItem(deviceItem, isMute);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_PLAY_POSITION")) {
						requestPlayPositionItem(deviceItem);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_VOLUME")) {
						requestGetVolumeItem(deviceItem);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MUTE")) {
						requestGetMuteItem(deviceItem);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_URI")) {
						// The Uri is carried inside the item bundle, not in the top-level message
						// bundle.
						Uri uri = itemBundle
								.getParcelable("BUNDLE_PARCELABLE_ITEM_URI");
						requestPlayLocalContent(itemBundle, uri, deviceItem, ci);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_FILEPATH")) {
						// The plain file-path action passes null title and mime type, so the
						// lookup and node conversion work from the path alone.
						String filePath = itemBundle.getString("BUNDLE_STRING_FILEPATH");
						requestPlayLocalContent(itemBundle, deviceItem,
								filePath, null, null, ci);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_PLAY_LOCAL_CONTENS_FILEPATH_WITH_METADATA")){
						String filePath = itemBundle.getString("BUNDLE_STRING_FILEPATH");
						String mimeType = itemBundle.getString("BUNDLE_STRING_ITEM_MIMETYPE");
						requestPlayLocalContent(itemBundle, deviceItem,
								filePath, title, mimeType, ci);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_MEDIA_INFO")) {
						requestMediaInfo(deviceItem);
					} else if (cvm.getActionID().equals(
							"com.sec.android.allshare.action.ACTION_AV_PLAYER_REQUEST_GET_PLAYER_STATE")) {
						requestPlayerState(deviceItem);
					} else {
						// Unknown action ids are only logged; no response Bundle is produced for
						// them.
						DLog.w_service(mTag,
								"AVPlayerActionWorker - invalid action");
					}
				}
			});
		}

		/**
		 * Maps the renderer's transport state to an AVPlayerState. The raw transport info is first
		 * converted to an AllShare event string, and that string is then compared against the
		 * renderer-state events.
		 */
		private void requestPlayerState(DeviceItem deviceItem) {
			String actionString = ServiceManager.getMediaManager().getTransportInfo(deviceItem);
			AVPlayer.AVPlayerState playerState = AVPlayer.AVPlayerState.UNKNOWN;
			ERROR error = ERROR.SUCCESS;

			Bundle b = new Bundle();

			// No transport info at all is reported as NO_RESPONSE, with the state left as UNKNOWN.
			if (actionString == null) {
				error = ERROR.NO_RESPONSE;
				b.putString("BUNDLE_STRING_AV_PLAER_STATE",
						playerState.name());
				b.putString("BUNDLE_ENUM_ERROR", error.name());
				response(b);
				DLog.d_service(AVPlayerAsyncActionHandler.this.mTAG, "requestPlayerState Response : "
						+ error.name());
				return;
			}


			String state = ServiceManager.getMediaManager().convertToAllShareEventString(
					actionString);

			// Transport info that could not be converted is reported as BAD_RESPONSE, again with
			// UNKNOWN.
			if (state == null) {
				error = ERROR.BAD_RESPONSE;
				b.putString("BUNDLE_STRING_AV_PLAER_STATE",
						playerState.name());
				b.putString("BUNDLE_ENUM_ERROR", error.name());
				response(b);
				DLog.d_service(AVPlayerAsyncActionHandler.this.mTAG, "requestPlayerState Response : "
						+ error.name());
				return;
			}

			if (state.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_BUFFERING")){
				playerState = AVPlayer.AVPlayerState.BUFFERING;
			}
			else if(state.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_PLAYING")){
				playerState = AVPlayer.AVPlayerState.PLAYING;
			}
			else if(state.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED")){
				playerState = AVPlayer.AVPlayerState.STOPPED;
			}
			else if(state.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_PAUSED")){
				playerState = AVPlayer.AVPlayerState.PAUSED;
			}
			else if(state.equals("com.sec.android.allshare.event.EVENT_RENDERER_STATE_NOMEDIA")){
				playerState = AVPlayer.AVPlayerState.STOPPED;
			}

			// An event string that matches none of the five checks still reports SUCCESS, with the
			// state UNKNOWN.
			b.putString("BUNDLE_STRING_AV_PLAER_STATE",
					playerState.name());
			b.putString("BUNDLE_ENUM_ERROR", error.name());
			response(b);
			DLog.d_service(AVPlayerAsyncActionHandler.this.mTAG, "requestPlayerState Response : "
					+ error.name());

		}

		/**
		 * Reports the current media duration. A null media info gives FAIL. A duration of 0 or
		 * less gives INVALID_STATE. Both failures send -1, so a duration of 0 reaches the caller
		 * as -1 with INVALID_STATE.
		 */
		private void requestMediaInfo(DeviceItem deviceItem) {

			ContentMediaInfo contentMediaInfo = ServiceManager.getMediaManager().getMediaInfo(deviceItem);
			Bundle b = new Bundle();
			ERROR error = ERROR.FAIL;
			if (contentMediaInfo != null) {
				error = ERROR.SUCCESS;
				long nMediaDuration = contentMediaInfo.getMediaDurationLong();
				if (nMediaDuration <= 0) {
					error = ERROR.INVALID_STATE;
					b.putLong("BUNDLE_LONG_DURATION", -1);
				} else {
					b.putLong("BUNDLE_LONG_DURATION", nMediaDuration);
				}
			} else {
				error = ERROR.FAIL;
				b.putLong("BUNDLE_LONG_DURATION", -1);
			}
			b.putString("BUNDLE_ENUM_ERROR", error.name());
			response(b);
			DLog.d_service(mTag, "requestMediaInfo. response :" + error.name());
		}

		/**
		 * Plays a local file. The helper first looks for a content Uri for the path and mime type.
		 * If one is found, the node is built from that Uri so its stored metadata is used;
		 * otherwise the node is built from the raw file data together with the caller's title and
		 * mime type.
		 */
		private void requestPlayLocalContent(Bundle itemBundle, DeviceItem deviceItem,
				String filePath, String title, String mimeType, ContentInfo ci) {
			if(filePath == null) {
				responsePlayFail(itemBundle, Uri.EMPTY, ci, ERROR.INVALID_ARGUMENT);
				return;
			}

			Uri uri = ContentsHelper.queryContentUri(ServiceManager.getContext(), filePath, mimeType);

			String subTitlePath = getAbsFilepath(itemBundle.getString("BUNDLE_STRING_ITEM_SUBTITLE_PATH"));

			ItemNode itemNode = null;
			if (uri == null) {
				itemNode = ContentsHelper.convertDataToItemNode(ServiceManager
						.getContext(), filePath, title, mimeType,
						subTitlePath, false);
			} else {
				itemNode = ContentsHelper.convertUriToItemNode(ServiceManager
						.getContext(), uri, subTitlePath);
			}

			if (itemNode == null ) {
				// filePath is known to be non-null here, so the failure can echo a file Uri for
				// the requested path, letting the caller match the failure to its request.
				responsePlayFail(itemBundle, Uri.fromFile(new File(filePath)), ci, ERROR.INVALID_ARGUMENT);
				return;
			}

			this.playWithSimpleServer(itemBundle, deviceItem, ci, itemNode, filePath);

		}

		/**
		 * Plays a content Uri. Unlike the file-path variant, there is no fallback: if the Uri
		 * cannot be converted to a node, the request fails with INVALID_ARGUMENT.
		 */
		private void requestPlayLocalContent(Bundle itemBundle, Uri uri,
				DeviceItem deviceItem, ContentInfo ci) {
			if(uri == null){
				// With a null Uri, the failure response carries a null
				// "BUNDLE_PARCELABLE_ITEM_URI".
				responsePlayFail(itemBundle, uri, ci, ERROR.INVALID_ARGUMENT);
				return;
			}

			String subTitlePath = getAbsFilepath(itemBundle.getString("BUNDLE_STRING_ITEM_SUBTITLE_PATH"));

			ItemNode itemNode = ContentsHelper.convertUriToItemNode(ServiceManager
					.getContext(), uri, subTitlePath);

			if (itemNode == null) {
				responsePlayFail(itemBundle, uri, ci, ERROR.INVALID_ARGUMENT);
				return;
			}

			this.playWithSimpleServer(itemBundle, deviceItem, ci, itemNode, uri.toString());

		}

		/**
		 * Shared tail of both local-play paths: checks that the device manager and simple server
		 * exist, registers the node, wraps it in a ContentItem, then picks the plain or seeking
		 * play routine.
		 */
		private void playWithSimpleServer(Bundle itemBundle,
				DeviceItem deviceItem,
				ContentInfo ci, ItemNode itemNode , String path) {
			if (itemNode != null) {
				if (ServiceManager.getDeviceManager() == null) {
					responsePlayFail(itemBundle, Uri.EMPTY, ci, ERROR.FAIL);
					return;
				}
				SimpleMediaServer simpleServer = ServiceManager
						.getDeviceManager().getSimpleServer();
				if (simpleServer == null) {
					responsePlayFail(itemBundle, Uri.EMPTY, ci, ERROR.FAIL);
					return;
				}

				// The node is registered before any play request is built from it, so the local
				// server already holds the item by the time the renderer is given its URI.
				simpleServer.registerContent(itemNode);

				// Defaults to "" when the node has no default resource; the play routines write
				// this value into the item bundle either way.
				String oriMimeType = "";
				ResourceProperty localResouce = itemNode.getDefaultResource();
				if(localResouce != null){
					oriMimeType = localResouce.getMimeType();
				}

				ContentItem contentItem = new ContentItem(itemNode);
				// Same rule as for media-server items: only a starting position above 0 sends the
				// request through the seek variant.
				if (ci != null && ci.getStartingPosition() > 0) {
					playAndSeek(itemBundle, contentItem, deviceItem, ci, path, oriMimeType);
				} else {
					playItem(itemBundle, contentItem, deviceItem, ci,
							path, oriMimeType);
				}
			} else {
				responsePlayFail(itemBundle, Uri.EMPTY, ci, ERROR.INVALID_ARGUMENT);
				return;
			}

		}

		/**
		 * Builds the error reply for play-style requests. It echoes the Uri, the item bundle and
		 * the content info so the caller can tell which request failed. A null error is reported
		 * as INVALID_ARGUMENT.
		 */
		private void responsePlayFail(Bundle itemBundle, Uri uri,
				ContentInfo ci, ERROR error) {
			Bundle bundle = new Bundle();
			if (error != null) {
				bundle.putString("BUNDLE_ENUM_ERROR", error.name());
				DLog.w_service(mTag, "responsePlayFail. response :" + error.name());
			} else {
				bundle.putString("BUNDLE_ENUM_ERROR",
						ERROR.INVALID_ARGUMENT.name());
				DLog.w_service(mTag, "responsePlayFail. response :"
						+ ERROR.INVALID_ARGUMENT.name());
			}
			bundle.putParcelable("BUNDLE_PARCELABLE_ITEM_URI", uri);
			bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
			bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);
			response(bundle);
		}

		/**
		 * Reports the current playback position. The RelTime string from the position info is
		 * converted to a long by TimeUtil.getTimeLong. A null or empty RelTime gives NO_RESPONSE,
		 * and a null position info gives FAIL; both send -1.
		 */
		private void requestPlayPositionItem(DeviceItem deviceItem) {
			ContentPositionInfo contentPositionInfo = ServiceManager.getMediaManager().getPositionInfo(deviceItem);

			Bundle b = new Bundle();
			ERROR error = ERROR.FAIL;
			if (contentPositionInfo != null) {
				error = ERROR.SUCCESS;
				String relTime = contentPositionInfo.getRelTime();
				if (relTime == null || relTime.length() == 0) {
					error = ERROR.NO_RESPONSE;
					b.putLong("BUNDLE_LONG_POSITION", -1);
				} else {
					b.putLong("BUNDLE_LONG_POSITION", TimeUtil
							.getTimeLong(relTime));
				}
			} else {
				error = ERROR.FAIL;
				b.putLong("BUNDLE_LONG_POSITION", -1);
			}
			b.putString("BUNDLE_ENUM_ERROR", error.name());
			response(b);
		}

		/**
		 * Echoes the requested mute flag only when the device accepted it. Any other result
		 * reports false, whatever the device's actual state.
		 */
		private void requestSetMuteItem(DeviceItem deviceItem,
				boolean desireMute) {
			ERROR error = ServiceManager.getMediaManager().setMute(deviceItem, desireMute);
			Bundle bundle = new Bundle();
			bundle.putString("BUNDLE_ENUM_ERROR", error.name());
			if (error.equals(ERROR.SUCCESS)) {
				bundle.putBoolean("BUNDLE_BOOLEAN_MUTE", desireMute);
			} else {
				bundle.putBoolean("BUNDLE_BOOLEAN_MUTE", false);
			}
			response(bundle);
			DLog.d_service(mTag, "requestSetMuteItem. response :" + error.name());

		}

		/**
		 * The mute value comes back as text. "1" or "true" (any case, e.g. "TRUE") maps to muted;
		 * "0" or "false" maps to unmuted. A null reply is NO_RESPONSE, reported as unmuted.
		 */
		private void requestGetMuteItem(DeviceItem deviceItem) {
			String nMute = ServiceManager.getMediaManager().getMute(deviceItem);
			Bundle bundle = new Bundle();

			if (nMute == null) {
				bundle.putString("BUNDLE_ENUM_ERROR",
						ERROR.NO_RESPONSE.name());
				bundle.putBoolean("BUNDLE_BOOLEAN_MUTE", false);
			} else if (nMute.equals("1") || nMute.equalsIgnoreCase("true")) {
				bundle.putString("BUNDLE_ENUM_ERROR",
						ERROR.SUCCESS.name());
				bundle.putBoolean("BUNDLE_BOOLEAN_MUTE", true);
			} else if (nMute.equals("0") || nMute.equalsIgnoreCase("false")) {
				bundle.putString("BUNDLE_ENUM_ERROR",
						ERROR.SUCCESS.name());
				bundle.putBoolean("BUNDLE_BOOLEAN_MUTE", false);
			}
			response(bundle);
		}

		/**
		 * On success the requested volume is echoed; otherwise 0 is reported rather than the
		 * device's real level.
		 */
		private void requestSetVolumeItem(DeviceItem deviceItem, int desireVolume) {
			ERROR error = ServiceManager.getMediaManager().setVolume(deviceItem, desireVolume);
			Bundle bundle = new Bundle();
			bundle.putString("BUNDLE_ENUM_ERROR", error.name());
			if (error.equals(ERROR.SUCCESS)) {
				bundle.putInt("BUNDLE_INT_VOLUME", desireVolume);
			} else {
				bundle.putInt("BUNDLE_INT_VOLUME", 0);
			}
			response(bundle);
			DLog.d_service(mTag, "requestSetVolumeItem. response :" + error.name());
		}

		/**
		 * A volume of -1 from the media manager is treated as no reply. The value is still passed
		 * through unchanged, so the caller receives -1 together with NO_RESPONSE.
		 */
		private void requestGetVolumeItem(DeviceItem deviceItem) {
			int nVolume = ServiceManager.getMediaManager().getVolume(deviceItem);
			Bundle bundle = new Bundle();
			if (nVolume == -1) {
				bundle.putString("BUNDLE_ENUM_ERROR",
						ERROR.NO_RESPONSE.name());
			} else {
				bundle.putString("BUNDLE_ENUM_ERROR",
						ERROR.SUCCESS.name());
			}
			bundle.putInt("BUNDLE_INT_VOLUME", nVolume);
			response(bundle);
		}

		/**
		 * Resume is a plain play request on the URI already set on the device, with no seek
		 * position.
		 */
		private void resumeItem(DeviceItem deviceItem) {
			ERROR error = ServiceManager.getMediaManager().playContent(deviceItem);

			Bundle bundle = new Bundle();
			bundle.putString("BUNDLE_ENUM_ERROR", error.name());
			response(bundle);
			DLog.d_service(mTag, "resumeItem. response :" + error.name());
		}

		/**
		 * Pause sends no lock and no state check; the media manager's result is passed back as is.
		 */
		private void pauseItem(DeviceItem deviceItem) {
			ERROR error = ServiceManager.getMediaManager().pauseContent(deviceItem);

			Bundle bundle = new Bundle();
			bundle.putString("BUNDLE_ENUM_ERROR", error.name());
			response(bundle);
			DLog.d_service(mTag, "pauseItem. response :" + error.name());
		}

		/**
		 * The position arrives in milliseconds and is turned into the renderer's time-string form
		 * by TimeUtil.getTimeString before seeking.
		 */
		private void seekItem(DeviceItem deviceItem, long rel_time) {
			ERROR error = ServiceManager.getMediaManager().seekContent(deviceItem, TimeUtil
					.getTimeString(rel_time));
			Bundle bundle = new Bundle();
			bundle.putString("BUNDLE_ENUM_ERROR", error.name());
			// For example, 90500 reports 90; the fractional second is dropped.
			bundle.putLong("BUNDLE_LONG_POSITION", (int) (rel_time / 1000)); // milliseconds to seconds
			response(bundle);
			DLog.d_service(mTag, "seekItem. response :" + error.name());

		}

		/**
		 * Stops playback while holding the device's lock, so a stop cannot land in the middle of
		 * another thread's stop / set-URI / play sequence on the same renderer. A device with no
		 * lock entry is answered with INVALID_DEVICE.
		 */
		private void stopItem(DeviceItem deviceItem) {

			ConcurrentHashMap<String, ReentrantLock> deviceLockerMap = ServiceManager.getDeviceManager().getDeviceLockerMap();
			if(deviceLockerMap == null || !deviceLockerMap.containsKey(deviceItem.getID())){
				Bundle bundle = new Bundle();
				bundle.putString("BUNDLE_ENUM_ERROR", ERROR.INVALID_DEVICE.name());
				response(bundle);
				return;
			}

			ReentrantLock deviceLocker = deviceLockerMap.get(deviceItem.getID());
			// lock() is taken before the try, so the finally block only unlocks a lock this thread
			// actually holds.
			deviceLocker.lock();
			try {
				ERROR error = ServiceManager.getMediaManager().stopContent(deviceItem);
				Bundle bundle = new Bundle();
				bundle.putString("BUNDLE_ENUM_ERROR", error.name());
				response(bundle);
				DLog.d_service(mTag, "stopItem. response :" + error.name());
			} finally {
				deviceLocker.unlock();
			}
		}

		/**
		 * Plays a ContentItem built from a locally served node, starting from the beginning.
		 * Besides playing, it rewrites the caller's item bundle to describe where the content
		 * lives, and returns that bundle in the response.
		 */
		private void playItem(Bundle itemBundle, ContentItem contentItem, DeviceItem deviceItem,
				ContentInfo ci, String path, String oriMimeType) {
			ConcurrentHashMap<String, ReentrantLock> deviceLockerMap = ServiceManager.getDeviceManager().getDeviceLockerMap();
			if(deviceLockerMap == null || !deviceLockerMap.containsKey(deviceItem.getID())){
				responsePlayFail(itemBundle, Uri.EMPTY, ci, ERROR.INVALID_DEVICE);
				return;
			}

			ReentrantLock deviceLocker = deviceLockerMap.get(deviceItem.getID());
			deviceLocker.lock();
			try {
				// The device is stopped first unless its cached state contains "STOPPED"; an
				// unknown (null) state also triggers a stop. Many renderers reject a new transport
				// URI while playing.
				String upnpPlayerState = ServiceManager.getMediaManager().getPlayerState(deviceItem.getID());
				if (upnpPlayerState == null || !upnpPlayerState.contains("STOPPED")) {
					ServiceManager.getMediaManager().stopContent(deviceItem);
				}
				ERROR setAVTError = ServiceManager.getMediaManager().setAVTransportURI(
						deviceItem, contentItem);

				// A failed set-URI gets exactly one retry, after an explicit stop; the second
				// result is final.
				if (!setAVTError.equals(ERROR.SUCCESS)) {
					DLog.d_service(mTag,
							"playItem() setAVTransportURI() fail, try again stopContent() before setAVTransportURI()");
					ServiceManager.getMediaManager().stopContent(deviceItem);
					setAVTError = ServiceManager.getMediaManager()
							.setAVTransportURI(deviceItem, contentItem);
				}
				if (path != null) {
					// The prefix decides how the item is described. "http…" (this also covers
					// "https") is WEB_CONTENT with an ITEM_URI. "content…" is LOCAL_CONTENT with
					// an ITEM_URI. Anything else is treated as a file path. A null path leaves the
					// bundle as it was.
					if (path.startsWith("http")) {
						itemBundle.putParcelable(
								"BUNDLE_PARCELABLE_ITEM_URI", Uri
								.parse(path));
						itemBundle.putString(
								"BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
								"WEB_CONTENT");
					} else if (path.startsWith("content")) { //start with "content://"
						itemBundle.putParcelable(
								"BUNDLE_PARCELABLE_ITEM_URI", Uri
								.parse(path));
						itemBundle.putString(
								"BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
								"LOCAL_CONTENT");
					}else  {
						itemBundle.putString("BUNDLE_STRING_FILEPATH", path);
						itemBundle.putString(
								"BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
								"LOCAL_CONTENT");
					}
				}
				// The mime type is written even when it is "", so the key is always present after
				// a play attempt.
				itemBundle.putString("BUNDLE_STRING_ITEM_MIMETYPE", oriMimeType);

				Bundle bundle = new Bundle();
				// Play is sent only when setting the URI succeeded; the reported error is the play
				// result, or otherwise the set-URI failure.
				if (setAVTError.equals(ERROR.SUCCESS)) {
					ERROR playError = ServiceManager.getMediaManager().playContent(deviceItem);
					bundle.putString("BUNDLE_ENUM_ERROR",
							playError.name());
					DLog.d_service(mTag, "playItem. response :"
							+ playError.name());
				} else {
					bundle.putString("BUNDLE_ENUM_ERROR",
							setAVTError.name());
					DLog.d_service(mTag, "playItem. response :"
							+ setAVTError.name());
				}

				bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
				bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);

				// Also returns the item's resource URIs with the device IP removed.
				putDefaultResourceUriToResultBundle(bundle, contentItem);

				response(bundle);
			} finally {
				deviceLocker.unlock();
			}
		}

		/**
		 * Plays an item that already lives on a media server, from the start. It runs the same
		 * stop / set-URI / retry / play sequence as playItem, but leaves the caller's item bundle
		 * untouched.
		 */
		private void playMediaServerItem(Bundle itemBundle,
				ContentItem contentItem, DeviceItem deviceItem, ContentInfo ci, String path) {
			ConcurrentHashMap<String, ReentrantLock> deviceLockerMap = ServiceManager.getDeviceManager().getDeviceLockerMap();


			if(deviceLockerMap == null || !deviceLockerMap.containsKey(deviceItem.getID())){
				responsePlayFail(itemBundle, Uri.EMPTY, ci, ERROR.INVALID_DEVICE);
				return;
			}

			ReentrantLock deviceLocker = deviceLockerMap.get(deviceItem.getID());
			deviceLocker.lock();
			try {
				String upnpPlayerState = ServiceManager.getMediaManager().getPlayerState(deviceItem.getID());
				if (upnpPlayerState == null || !upnpPlayerState.contains("STOPPED")) {
					ServiceManager.getMediaManager().stopContent(deviceItem);
				}
				ERROR setAVTError = ServiceManager.getMediaManager().setAVTransportURI(
						deviceItem, contentItem);

				if (!setAVTError.equals(ERROR.SUCCESS)) {
					DLog.d_service(mTag,
							"playItem() setAVTransportURI() fail, try again stopContent() before setAVTransportURI()");
					ServiceManager.getMediaManager().stopContent(deviceItem);
					setAVTError = ServiceManager.getMediaManager().setAVTransportURI(deviceItem,
							contentItem);
				}
				Bundle bundle = new Bundle();

				if (setAVTError.equals(ERROR.SUCCESS)) {
					ERROR playError = ServiceManager.getMediaManager().playContent(deviceItem);
					bundle.putString("BUNDLE_ENUM_ERROR", playError.name());
					DLog.d_service(mTag,
							"playMediaServerItem. response play :" + playError.name());
				} else {
					bundle.putString("BUNDLE_ENUM_ERROR", setAVTError.name());
					DLog.d_service(mTag,
							"playMediaServerItem. response setavt:" + setAVTError.name());
				}

				bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
				bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);

				putDefaultResourceUriToResultBundle(bundle, contentItem);

				response(bundle);
			} finally {
				deviceLocker.unlock();
			}
		}

		/**
		 * Like playMediaServerItem, but once the URI is set it starts playback at the
		 * ContentInfo's starting position. That position is in seconds and is multiplied by 1000,
		 * so 45 becomes 45000 ms passed to playContent.
		 */
		private void playMediaServerAndSeek(Bundle itemBundle,
				ContentItem contentItem, DeviceItem deviceItem, ContentInfo ci, String path) {
			ConcurrentHashMap<String, ReentrantLock> deviceLockerMap = ServiceManager.getDeviceManager().getDeviceLockerMap();


			if(deviceLockerMap == null || !deviceLockerMap.containsKey(deviceItem.getID())){
				responsePlayFail(itemBundle, Uri.EMPTY, ci, ERROR.INVALID_DEVICE);
				return;
			}

			ReentrantLock deviceLocker = deviceLockerMap.get(deviceItem.getID());
			deviceLocker.lock();
			try {
				String upnpPlayerState = ServiceManager.getMediaManager().getPlayerState(deviceItem.getID());
				if (upnpPlayerState == null || !upnpPlayerState.contains("STOPPED")) {
					ServiceManager.getMediaManager().stopContent(deviceItem);
				}
				ERROR setAVTError = ServiceManager.getMediaManager().setAVTransportURI(
						deviceItem, contentItem);

				if (!setAVTError.equals(ERROR.SUCCESS)) {
					DLog.d_service(mTag,
							"playItem() setAVTransportURI() fail, try again stopContent() before setAVTransportURI()");
					ServiceManager.getMediaManager().stopContent(deviceItem);
					setAVTError = ServiceManager.getMediaManager().setAVTransportURI(deviceItem,
							contentItem);
				}
				Bundle bundle = new Bundle();

				if (setAVTError.equals(ERROR.SUCCESS)) {
					// Stays 0 when there is no ContentInfo, which is the same as playing from the
					// start.
					long seekRel_time = 0;
					if (ci != null) {
						seekRel_time = (ci.getStartingPosition() * 1000l);
					}
					ERROR playError = ServiceManager.getMediaManager().playContent(
							deviceItem, seekRel_time);

					bundle.putString("BUNDLE_ENUM_ERROR", playError.name());
					DLog.d_service(mTag,
							"playMediaServerAndSeek. response play :" + playError.name());

				} else {

					bundle.putString("BUNDLE_ENUM_ERROR", setAVTError.name());
					DLog.d_service(mTag,
							"playMediaServerAndSeek. response SetAVT:" + setAVTError.name());
				}

				bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
				bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);

				putDefaultResourceUriToResultBundle(bundle, contentItem);

				response(bundle);
			} finally {
				deviceLocker.unlock();
			}
		}

		/**
		 * Local-content counterpart of playMediaServerAndSeek. It combines playItem's rewrite of
		 * the item bundle with a play that starts at startingPosition × 1000 ms.
		 */
		private void playAndSeek(Bundle itemBundle,
				ContentItem contentItem, DeviceItem deviceItem,
				ContentInfo ci, String path, String oriMimeType) {
			ConcurrentHashMap<String, ReentrantLock> deviceLockerMap = ServiceManager.getDeviceManager().getDeviceLockerMap();
			if(deviceLockerMap == null || !deviceLockerMap.containsKey(deviceItem.getID())){
				responsePlayFail(itemBundle, Uri.EMPTY, ci, ERROR.INVALID_DEVICE);
				return;
			}

			ReentrantLock deviceLocker = deviceLockerMap.get(deviceItem.getID());
			deviceLocker.lock();
			try {
				String upnpPlayerState = ServiceManager.getMediaManager().getPlayerState(deviceItem.getID());
				if (upnpPlayerState == null || !upnpPlayerState.contains("STOPPED")) {
					ServiceManager.getMediaManager().stopContent(deviceItem);
				}
				ERROR setAVTError = ServiceManager.getMediaManager().setAVTransportURI(
						deviceItem, contentItem);

				if (!setAVTError.equals(ERROR.SUCCESS)) {
					DLog.d_service(mTag,
							"playItem() setAVTransportURI() fail, try again stopContent() before setAVTransportURI()");
					ServiceManager.getMediaManager().stopContent(deviceItem);
					setAVTError = ServiceManager.getMediaManager().setAVTransportURI(deviceItem,
							contentItem);
				}

				if (path != null) {
					if (path.startsWith("http")) {
						itemBundle.putParcelable(
								"BUNDLE_PARCELABLE_ITEM_URI", Uri
								.parse(path));
						itemBundle.putString(
								"BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
								"WEB_CONTENT");
					} else if (path.startsWith("content")) { //start with "content://"
						itemBundle.putParcelable(
								"BUNDLE_PARCELABLE_ITEM_URI", Uri
								.parse(path));
						itemBundle.putString(
								"BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
								"LOCAL_CONTENT");
					}else  {
						itemBundle.putString("BUNDLE_STRING_FILEPATH", path);
						itemBundle.putString(
								"BUNDLE_STRING_ITEM_CONSTRUCTOR_KEY",
								"LOCAL_CONTENT");
					}
				}
				itemBundle.putString("BUNDLE_STRING_ITEM_MIMETYPE", oriMimeType);

				Bundle bundle = new Bundle();
				if (setAVTError.equals(ERROR.SUCCESS)) {
					// For example, a starting position of 12 gives playContent(device, 12000).
					long seekRel_time = 0;
					if (ci != null) {
						seekRel_time = (ci.getStartingPosition() * 1000l);
					}
					ERROR playError = ServiceManager.getMediaManager().playContent(
							deviceItem, seekRel_time);

					bundle.putString("BUNDLE_ENUM_ERROR", playError.name());
					DLog.d_service(mTag,
							"playAndSeek. response play :" + playError.name());

				} else {

					bundle.putString("BUNDLE_ENUM_ERROR", setAVTError.name());
					DLog.d_service(mTag,
							"playAndSeek. response setavt :" + setAVTError.name());
				}

				bundle.putParcelable("BUNDLE_PARCELABLE_ITEM", itemBundle);
				bundle.putParcelable("BUNDLE_PARCELABLE_CONTENT_INFO", ci);

				putDefaultResourceUriToResultBundle(bundle, contentItem);

				response(bundle);
			} finally {
				deviceLocker.unlock();
			}
		}

		/**
		 * Stores the item's resource URIs, with the device IP stripped, under
		 * "BUNDLE_STRING_SERVER_URI_LIST" in the result.
		 */
		private void putDefaultResourceUriToResultBundle(Bundle bundle, ContentItem contentItem) {
			ArrayList<String> resourceUriList = ResourceUriHelper.getResourceUriListWithoutDeviceIP(contentItem);
			bundle.putStringArrayList("BUNDLE_STRING_SERVER_URI_LIST", resourceUriList);
		}

		private String getAbsFilepath(String uriOrPath) {
			if (uriOrPath == null || uriOrPath.isEmpty()) {
				return null;
			} else if (uriOrPath.startsWith("/")) {
				return uriOrPath;
			} else if (uriOrPath.startsWith("file://")) {
				return uriOrPath.substring("file://".length());
			} else if (uriOrPath.startsWith("content://")){
				Uri uri = Uri.parse(uriOrPath);
				if (uri == null) {
					DLog.w_service(mTag, "Parse uri failed: " + uriOrPath);
					return null;
				} else  {
					HashMap<String, String> map = ContentsHelper.
							parseUri(ServiceManager.getContext(), uri);
					if(map == null) {
						return null;
					} else {
						// The path is taken from the "_data" entry of the parsed row; a row
						// without it also yields null.
						return map.get("_data");
					}
				}
			} else {
				DLog.w_service(mTag, "Invalid file uri or path: " + uriOrPath);
				return null;
			}
		}
	}
}
