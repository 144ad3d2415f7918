/*
 * Connects the framework to UPnP media renderers and servers through a DigitalMediaControllerAPI
 * built on the DeviceManager's control point. Control calls such as play, seek, volume and browse
 * go straight to that API and come back as ERROR codes, and a device is dropped from the
 * DeviceManager whenever a failure maps to INVALID_DEVICE. Incoming UPnP events become Bundles
 * sent to the ServiceManager and are also passed to per-SID listeners. Player state is kept in
 * mPlayerEventMap from three sources: events, a 60 s poll of every player, and a 6 s poll of each
 * player that reports TRANSITIONING. The constructor starts the 60 s poll, and fini must stop
 * polling before the control point is released.
 */
package com.sec.android.allshare.framework;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.Item;
import com.sec.android.allshare.framework.helper.TimeUtil;
import com.sec.android.allshare.stack.dlna.content.BrowseResultContents;
import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.dlna.content.ContentMediaInfo;
import com.sec.android.allshare.stack.dlna.content.ContentPositionInfo;
import com.sec.android.allshare.stack.dlna.content.ContentsHelper;
import com.sec.android.allshare.stack.dlna.content.SearchResultContents;
import com.sec.android.allshare.stack.dlna.upnp.control.DMCAPIException;
import com.sec.android.allshare.stack.dlna.upnp.control.DigitalMediaControllerAPI;
import com.sec.android.allshare.stack.dlna.upnp.media.server.SimpleMediaServer;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.ResourceProperty;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.item.ItemNode;
import com.sec.android.allshare.stack.dlna.upnp.media.server.object.item.RemoteResourceProperty;
import com.sec.android.allshare.stack.upnp.upnp.ArgumentList;
import com.sec.android.allshare.stack.upnp.upnp.Device;
import com.sec.android.allshare.stack.upnp.upnp.Service;
import com.sec.android.allshare.stack.upnp.upnp.event.IEventListener;
import com.sec.android.allshare.stack.upnp.util.NetworkUtils;
import com.sec.android.allshare.stack.util.DLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class MediaManager {

	/**
	 * Maps a player id to the last event string reported for it, not the raw UPnP state. Guarded
	 * by mPlayerMapMutex. It is static, but init replaces it whenever an instance is built.
	 */
	private static HashMap<String, String> mPlayerEventMap = null;
	/**
	 * Cache from a key (UDN, search capability, search text and item types, joined with no
	 * separator) to a built search criteria string. convertSearchCriteriaFromSearchString clears
	 * it once it holds more than 100 entries.
	 */
	private static HashMap<String, String> mSearchCriteriaMap = null;
	/**
	 * Device ids passed to subscribeServicebyID and not yet unsubscribed. The by-id methods check
	 * it to skip a repeat subscribe or an unsubscribe that has no subscription. fini clears it and
	 * sets it to null.
	 */
	private static ArrayList<String> mSubscriptionList = null;
	/**
	 * Last provider event per device id, written when a SystemUpdateID notification arrives.
	 */
	private static HashMap<String, String> mProviderEventMap = null;

	/**
	 * Units accepted by seek. seekContent(device, target) always uses REL_TIME.
	 */
	public static final String SEEK_UNIT_TRACK_NR = "TRACK_NR";
	public static final String SEEK_UNIT_REL_TIME = "REL_TIME";	
	
	private final String mTag = this.getClass().getSimpleName();
	private ServiceManager mServiceManager = null;
	private DeviceManager mDeviceManager = null;

	private DigitalMediaControllerAPI mControlPoint = null;
	private Context mContext = null;
	
	/**
	 * Player ids that currently have a buffering poll running. setOnBuffering removes an entry
	 * instead of storing false, so any entry present is true.
	 */
	private HashMap<String, Boolean> mOnBufferingDeviceMap = null;
	/**
	 * At most one buffering poll task per player id. Starting a new one cancels and replaces the
	 * old one.
	 */
	private HashMap<String, BufferingPlayerStatePollingTask> mBufferingPlayerMap = null;
	/**
	 * Snapshot of AV players and image viewers that updatePlayerList rebuilds before each poll
	 * round. Guarded by mPlayerListMutex.
	 */
	private HashMap<String, DeviceItem> mPlayerList = null;
	private PlayerStatePollingTask mPlayersPollingTask = null;
	/**
	 * 60000 ms, so the background poll of all players runs once a minute.
	 */
	private static final long DEFAULT_STATE_POLLING_TIME = 60000L;
	/**
	 * 6000 ms between checks of a player that is buffering.
	 */
	private static final long SHORT_STATE_POLLING_TIME = 6000L;
	private Object mBufferingStateMapMutex = new Object();
	private Object mBufferingPlayerPollingMutex = new Object();
	private Object mPlayersPollingMutex = new Object();
	private Object mPlayerListMutex = new Object();
	private Object mPlayerMapMutex = new Object();
	/**
	 * Set by stopStatePolling and read through isStopStatePolling at the end of each round of the
	 * long poll.
	 */
	private boolean mIsPollingStopped = false;

	/**
	 * Every UPnP event first goes to notifyUPnPEvent, which turns it into a framework broadcast.
	 * It is then passed to any listener registered for that SID through subscribe.
	 */
	private IEventListener mUPnPEventListener = new IEventListener() {
		public void eventNotifyReceived(String sid, long seq, String varName, String value) {
			notifyUPnPEvent(sid, seq, varName, value);
			mEventListenerMap.notifyEvent(sid, seq, varName, value);
		}
	};
	/**
	 * init assigns a fresh map, so listeners registered before init are not kept.
	 */
	private EventListenerMap mEventListenerMap = new EventListenerMap();
	
	/**
	 * Maps a subscription SID to the set of listeners that want its events.
	 */
	private class EventListenerMap extends HashMap<String, HashSet<IEventListener>> {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Adds the listener to the existing set for the key instead of replacing the set, creating
		 * the set on first use. Because it is a HashSet, adding the same listener twice keeps one
		 * entry.
		 */
		public HashSet<IEventListener> put(String key, IEventListener listener) {
			HashSet<IEventListener> set = this.get(key);
			if(set == null) {
				set = new HashSet<IEventListener>();
				set.add(listener);
				super.put(key, set);
			} else {
				set.add(listener);
			}
			
			return set;
		}
		
		/**
		 * Any Exception or Error thrown by one listener is swallowed, so the rest of the set still
		 * receives the event.
		 */
		public void notifyEvent(String sid, long seq, String varName, String value) {
			HashSet<IEventListener> listenerSet = this.get(sid);
			if(listenerSet != null) {
				for(IEventListener listener : listenerSet) {
					if(listener == null) continue;
					
					try {
						listener.eventNotifyReceived(sid, seq, varName, value);
					} catch(Exception e) {
						
					} catch(Error e) {
						
					}
				}
			}
		}
	}

	/**
	 * serviceManager must not be null: its application context is read at once, and init starts
	 * the state polling task.
	 */
	public MediaManager(ServiceManager serviceManager) {
		mServiceManager = serviceManager;
		mContext = mServiceManager.getApplicationContext();
		init(mContext);

	}

	/**
	 * The control point wrapper is created and the event listener attached before the maps are
	 * built. Polling starts last, because the polling task reads mPlayerList and the player state
	 * map.
	 */
	private void init(Context context) {
		mDeviceManager = ServiceManager.getDeviceManager();
		mControlPoint = new DigitalMediaControllerAPI(mDeviceManager.getControlPoint());
		mControlPoint.addEventListener(mUPnPEventListener);
		mSubscriptionList = new ArrayList<String>();
		mEventListenerMap = new EventListenerMap();
		mPlayerEventMap = new HashMap<String, String>();
		mSearchCriteriaMap = new HashMap<String, String>();
		mProviderEventMap = new HashMap<String, String>();
		mPlayerList = new HashMap<String, DeviceItem>();
		mOnBufferingDeviceMap = new HashMap<String, Boolean>();
		mBufferingPlayerMap = new HashMap<String, BufferingPlayerStatePollingTask>();
		startStatePolling();
	}
	
	/**
	 * Without a ServiceManager (for example after fini) the event is only logged and dropped.
	 */
	private void notifyEvent2ServiceManager(String event, Bundle bundle) {
		if(mServiceManager != null) {
			mServiceManager.notifyEvent2Subscriber(event, bundle);
		} else {
			DLog.w_service(mTag, "Oops! ServiceManager is null");
		}
	}



	/**
	 * Maps a UPnP TransportState value to a framework event string, for example "PAUSED_PLAYBACK"
	 * to EVENT_RENDERER_STATE_PAUSED. "NOTHING" and any unlisted value give null, which
	 * notifyStateEvent treats as nothing to report.
	 */
	public String convertToAllShareEventString(String upnpPlayerState) {
		String allsharePlayerState = null; 

		if ("STOPPED".equals(upnpPlayerState) == true) {
			allsharePlayerState = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED";
		} else if ("TRANSITIONING".equals(upnpPlayerState) == true) {
			allsharePlayerState = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_BUFFERING";
		} else if ("PLAYING".equals(upnpPlayerState) == true) {
			allsharePlayerState = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PLAYING";
		} else if ("PAUSED_PLAYBACK".equals(upnpPlayerState) == true) {
			allsharePlayerState = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PAUSED";
		} else if ("NO_MEDIA_PRESENT".equals(upnpPlayerState) == true) {
			allsharePlayerState = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_NOMEDIA";
		} else if ("NOTHING".equals(upnpPlayerState) == true) {
			allsharePlayerState = null;
		} 
		return allsharePlayerState;
	}

	/**
	 * Picks one of four notifications by variable name: TransportState, AVTransportURI,
	 * SystemUpdateID or A_ARG_TYPE_LastChange. Other names are ignored. Each handler finds the
	 * device by SID, so events from an SID the control point no longer knows are dropped without a
	 * broadcast.
	 */
	private void notifyUPnPEvent(String sid, long seq, String varName, String value) {
		Bundle b = new Bundle();
		String event = "";
		if("TransportState".equals(varName)) {
			if ("STOPPED".equals(value) == true) {
				
				event = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_STOPPED";
			} else if ("TRANSITIONING".equals(value) == true) {
				event = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_BUFFERING";
			} else if ("PLAYING".equals(value) == true) {
				
				event = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PLAYING";
			} else if ("PAUSED_PLAYBACK".equals(value) == true) {
				
				event = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_PAUSED";
			} else if ("NO_MEDIA_PRESENT".equals(value) == true) {
				event = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_NOMEDIA";
			} else {
				// A "NOTHING" state, or any state not listed, returns before any broadcast or
				// state update.
				return;
			}
			b.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");

			Device device = mControlPoint.getDeviceBySID(sid);
			if(device != null) {
				DeviceItem deviceItem = new DeviceItem(device);
				String id = deviceItem.getID();

				DLog.d_service(mTag, "[PLAYER STATE] call putPlayerState");
				// The state is stored before the broadcast, so a subscriber that calls
				// getPlayerState while handling the event sees the new value.
				putPlayerState(id, event);

				b.putString("BUNDLE_STRING_ID", id);
				b.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());

				notifyEvent2ServiceManager(event, b);

				// Only the first TRANSITIONING event for a player starts a 6 s buffering poll.
				// While the buffering flag is set, repeated TRANSITIONING events leave the running
				// task alone. The task clears the flag once the player leaves TRANSITIONING.
				if("TRANSITIONING".equals(value) == true && isOnBuffering(id) == false) {
					setOnBuffering(id, true);
					startBufferingStatePolling(id);
				}
			}
		} else if("AVTransportURI".equals(varName)) {
			// A null or empty URI is ignored. Otherwise the new URI itself is sent as the app item
			// id of a content-changed event.
			if(value != null && !value.isEmpty()) {
				event = "com.sec.android.allshare.event.EVENT_RENDERER_STATE_CONTENT_CHANGED";

				b.putString("BUNDLE_STRING_APP_ITEM_ID", value);
				b.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
				Device device = mControlPoint.getDeviceBySID(sid);
				if(device != null) {
					DeviceItem deviceItem = new DeviceItem(device);
					String id = deviceItem.getID();
					b.putString("BUNDLE_STRING_ID", id);
					b.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
					
					notifyEvent2ServiceManager(event, b);
					DLog.d_service(mTag, "notifyUPnPEvent "+event+" : "+deviceItem.getFriendlyName());
				}
			}
        } else if("SystemUpdateID".equals(varName)) {
			event = "com.sec.android.allshare.event.EVENT_PROVIDER_CONTENTS_UPDATED";
            b.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
            Device device = mControlPoint.getDeviceBySID(sid);
            if(device != null) {
            	DeviceItem deviceItem = new DeviceItem(device);
                String id = deviceItem.getID();
                b.putString("BUNDLE_STRING_ID", id);
                b.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
                
                // Remembers the latest provider event for this device before broadcasting it.
                mProviderEventMap.put(id, event);
                notifyEvent2ServiceManager(event, b);
                DLog.d_service(mTag, "notifyUPnPEvent "+event+" : "+deviceItem.getFriendlyName());
            }
        } else if("A_ARG_TYPE_LastChange".equals(varName)) {
            // Takes the text between the first <EventID> and the next </EventID>. Example: for
            // "<x><EventID>42</EventID></x>" the start tag is at 3, startIndex is 3+9=12, endIndex
            // is 14, and the id is "42". A missing tag on either side ends the method with no
            // event.
            String strStartKey = "<EventID>";
            String strEndKey = "</EventID>";
            if (value == null) {
                return;
            }
            int startTagIndex = value.indexOf(strStartKey);
            if (startTagIndex < 0) {
                return;
            }
            int startIndex = startTagIndex + strStartKey.length();
            int endIndex = value.indexOf(strEndKey, startIndex);
            if (endIndex < 0) {
                return;
            }
            String strEventID = value.substring(startIndex, endIndex);
            event = "com.sec.android.allshare.event.EVENT_MAIN_TV_AGENT";
            b.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
            Device device = mControlPoint.getDeviceBySID(sid);
            if(device != null) {
            	DeviceItem deviceItem = new DeviceItem(device);
                String id = deviceItem.getID();
                b.putString("BUNDLE_STRING_ID", id);
                b.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
                
                b.putString("BUNDLE_STRING_MAIN_TV_EVENT_ID", strEventID);
                // The full XML is forwarded alongside the extracted id so subscribers can read the
                // other fields.
                b.putString("BUNDLE_STRING_MAIN_TV_EVENT_XML", value);
                notifyEvent2ServiceManager(event, b);
                
            }
        }
		
	}

	/**
	 * Chooses the subscribe call by device type: 4096 uses subscribePlayer, 8192 subscribeServer
	 * and 12288 subscribeMainTV. Any other type, or a missing control point, returns false.
	 */
	private boolean subscribeService(DeviceItem device) {

		boolean result = false;

		if(mControlPoint == null) return false;
		switch (device.getDeviceType()) {
		case DeviceItem.DEVICE_DMR:
			result = mControlPoint.subscribePlayer(getDevice(device));
			break;
		case DeviceItem.DEVICE_DMS:
			result = mControlPoint.subscribeServer(getDevice(device));
			break;
		case DeviceItem.DEVICE_TVCONTROLLER:
			result = mControlPoint.subscribeMainTV(getDevice(device));
			break;
		}
		
		return result;
	}

	/**
	 * Maps DMCAPIException codes onto ERROR values, for example 17 to ITEM_NOT_EXIST and 6 to
	 * NO_RESPONSE. Unlisted codes, like 501, become FAIL. Callers compare the result's name with
	 * INVALID_DEVICE to decide whether to remove the device.
	 */
	private ERROR matchErrorCode(DMCAPIException e){
		ERROR error;
		switch(e.getErrorCode()){
		case 2: 
		case 11: 
		case 12: 
		case 4: 
			error = ERROR.INVALID_ARGUMENT; 
			break;
		case 3: 
		case 9:
		case 10: 
			error = ERROR.INVALID_DEVICE; 
			break;
		case 17: 
			error = ERROR.ITEM_NOT_EXIST; 
			break;
		case 6:
			error = ERROR.NO_RESPONSE; 
			break;
		case 7:
			error = ERROR.BAD_RESPONSE; 
			break;
		case 8: 
			error = ERROR.OUT_OF_MEMORY; 
			break;
		case -2: 
			error = ERROR.FEATURE_NOT_SUPPORTED; 
			break;
		case 401: 
			error = ERROR.FEATURE_NOT_SUPPORTED; 
			break;
		case 501: 
			error = ERROR.FAIL; 
			break;
		default:
			error = ERROR.FAIL; 
			break;
		}
		return error;
	}

	/**
	 * Both polling kinds stop before mControlPoint is cleared, because the tasks call it. Setting
	 * mServiceManager to null also makes a running buffering task return the next time it wakes.
	 */
	public void fini() {
		stopStatePolling();
		stopBufferingStatePolling();
		mControlPoint.removeEventListener(mUPnPEventListener);
		mControlPoint = null;
		mSubscriptionList.clear();
		mSubscriptionList = null;
		mServiceManager = null;
	}

	/**
	 * Called once per browse or search request. It gets the items, the offset, the capped request
	 * size, the search string ("" for browse), a completion flag, the item types and the error.
	 */
	public interface IContentItemChangedListener {
		public abstract void onContentItemAdded(DeviceItem targetProvider, List<ContentItem> items, int position, int depth, String objectId, boolean complete,
				ArrayList<String> itemType, ERROR error);
		
	}

	/**
	 * Runs the browse on the caller's thread and reports through the listener, not a return value.
	 * Request sizes above 200 are capped, so 500 becomes 200. On failure the listener gets null
	 * items with complete set to true, and an INVALID_DEVICE result also removes the device.
	 */
	public void browseContents(final DeviceItem deviceItem, final String objectID, final int offset, final int requestSize, final IContentItemChangedListener listener) {
		int reqSize = requestSize;
		if (requestSize > 200) {
			reqSize = 200;
		}
		
		try {
			BrowseResultContents result = mControlPoint.browseItemByObjectId(getDevice(deviceItem), objectID, offset, reqSize);
			listener.onContentItemAdded(deviceItem, result.getContents(), result.getOffset(), reqSize, "", result.getIsEndOfItems(), null, ERROR.SUCCESS);
		} catch (DMCAPIException e) {
			ERROR error = matchErrorCode(e);
			if(error.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
			
			listener.onContentItemAdded(deviceItem, null, offset, reqSize, "", true, null, error);
		}
	}

	/**
	 * The checks run in order. A null search string reports INVALID_ARGUMENT, a device with no
	 * search capability reports FEATURE_NOT_SUPPORTED, and a device that ignores notifications and
	 * asks for exactly two types reports INVALID_OBJECT with complete false. Only then is the
	 * query built and sent. A null result reports ITEM_NOT_EXIST; otherwise the items are passed
	 * on with the server's end-of-items flag.
	 */
	public void searchContents(final DeviceItem targetDMS, final String searchString, final int offset, final int requestSize, final IContentItemChangedListener listener, final ArrayList<String> itemTypeList) {
		try {
			String searchCriteria = "";
			String sortCriteria = "";
			if(searchString == null) {
				listener.onContentItemAdded(targetDMS, null, offset, requestSize, searchString, true, itemTypeList, ERROR.INVALID_ARGUMENT);
				return;
			}
			
			int reqSize = requestSize;
			if (requestSize > 200) {
				reqSize = 200;
			}
			
			String searchCap = targetDMS.getSearchCap();
			if(searchCap == null) {
				listener.onContentItemAdded(targetDMS, null, offset, reqSize, searchString, true, itemTypeList, ERROR.FEATURE_NOT_SUPPORTED);
				return;
			}

			// Changes the caller's list in place. The same list, without ITEM_UNKNOWN, is what the
			// listener later receives.
			itemTypeList.remove(Item.MediaType.ITEM_UNKNOWN.name());
			if(targetDMS.isIgnoreNotification() && itemTypeList.size() == 2) {
				listener.onContentItemAdded(targetDMS, null, offset, reqSize, searchString, false, itemTypeList, ERROR.INVALID_OBJECT);
				return;
			}
			
			searchCriteria = convertSearchCriteriaFromSearchString(targetDMS, searchCap, searchString, itemTypeList);
			// Sort criteria is always empty, so the server's default order is used.
			SearchResultContents result = mControlPoint.searchItem(getDevice(targetDMS), searchCriteria, offset, reqSize, sortCriteria);

			if (result == null) {
				listener.onContentItemAdded(targetDMS, null, offset, reqSize, searchString, false, itemTypeList, ERROR.ITEM_NOT_EXIST);
			} else {
				listener.onContentItemAdded(targetDMS, result.getContents(), offset, reqSize, searchString, result.getIsEndOfItems(), itemTypeList, ERROR.SUCCESS);
			}
		} catch (DMCAPIException e) {
			ERROR error = matchErrorCode(e);
			if(error.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(targetDMS);
			}
			// The capped size is worked out again here because reqSize is out of scope in the
			// catch block.
			listener.onContentItemAdded(targetDMS, null, offset, requestSize > 200 ? 200 : requestSize, searchString, true, itemTypeList, error);
		}
	}

	private String convertSearchCriteriaFromSearchString(DeviceItem targetDMS, String searchCap, String searchString, ArrayList<String> itemTypeList) {
		String searchCriteria = null;
		if(searchCap.contains("dc:title") || searchCap.contains("upnp:artist") || searchCap.contains("upnp:album")) {
			if(searchString.isEmpty() && (itemTypeList == null || itemTypeList.size() == 0)) {
				searchCriteria = "@refID exists false";
				return searchCriteria;
			}
			
			StringBuilder searchCriteriaKey = new StringBuilder();
			searchCriteriaKey = searchCriteriaKey.append(targetDMS.getUdn())
				    							    .append(searchCap)
													.append(searchString);
			for(String itemType : itemTypeList) {
				searchCriteriaKey = searchCriteriaKey.append(itemType);
			}
			
			String searchCriteriaKeyString = searchCriteriaKey.toString();
			if(mSearchCriteriaMap.containsKey(searchCriteriaKeyString)) {
				searchCriteria = mSearchCriteriaMap.get(searchCriteriaKeyString);
			} else {
				StringBuilder searchCriteriaStr = new StringBuilder();
				String refID = "";
				StringBuilder upnpClass = new StringBuilder();
				
				// Each supported field adds 'field contains "text" or ', and the final 4-character
				// " or " is then cut. Example: with title and artist supported and text abc, the
				// result is (dc:title contains "abc" or upnp:artist contains "abc").
				if(!searchString.isEmpty()) {
					// Escape backslashes and quotes inside the quoted search value
					String quotedSearchString = searchString.replace("\\", "\\\\").replace("\"", "\\\"");
					searchCriteriaStr.append('(');
					if(searchCap.contains("dc:title")) {
						searchCriteriaStr = searchCriteriaStr.append("dc:title")
															 .append(" contains ")
															 .append('\"').append(quotedSearchString).append('\"')
															 .append(" or ");
					}
					if(searchCap.contains("upnp:artist")) {
						searchCriteriaStr = searchCriteriaStr.append("upnp:artist")
															 .append(" contains ")
															 .append('\"').append(quotedSearchString).append('\"')
															 .append(" or ");
					}
					if(searchCap.contains("upnp:album")) {
						searchCriteriaStr = searchCriteriaStr.append("upnp:album")
															 .append(" contains ")
															 .append('\"').append(quotedSearchString).append('\"')
															 .append(" or ");
					}
					int length = searchCriteriaStr.length();
					searchCriteriaStr.delete(length-4, length);
					searchCriteriaStr.append(')');
				}
				// refID holds "false" only when the server supports @refID. Its length check below
				// then adds the clause that leaves out reference items.
				if(searchCap.contains("@refID")) {
					refID = "false";
				}
				// A class filter is built only when the server can filter on upnp:class and at
				// least one type remains.
				if(searchCap.contains("upnp:class") && itemTypeList.size() > 0) {
					upnpClass = createUPnPClassString(upnpClass, itemTypeList);
				}
				// The class filter stands alone when there is no text clause; otherwise it is
				// joined to the text clause with " and ".
				if(upnpClass.length() > 1) {
					if(searchString.isEmpty()) {
						searchCriteriaStr = searchCriteriaStr.append(upnpClass);						
					} else {
						searchCriteriaStr = searchCriteriaStr.append(" and ").append(upnpClass);						
					}
				}
				if(refID.length() > 1) {
					searchCriteriaStr = searchCriteriaStr.append(searchCriteriaStr.length() > 0 ? " and " : "")
							.append("@refID exists false");
				} 
				searchCriteria = searchCriteriaStr.toString();
				// The cache is kept small by clearing it entirely once it exceeds 100 entries,
				// then storing the new one.
				if(mSearchCriteriaMap.size() > 100) {
					mSearchCriteriaMap.clear();
				}
				mSearchCriteriaMap.put(searchCriteriaKeyString, searchCriteria);
			}
		}
		return searchCriteria;
	}

	/**
	 * For one type it appends a single clause, for example upnp:class derivedfrom
	 * "object.item.audioItem". For several types it wraps a list of such clauses joined by " or "
	 * in parentheses. A lone ITEM_UNKNOWN returns an empty builder, so the caller adds no class
	 * filter.
	 */
	private StringBuilder createUPnPClassString(StringBuilder upnpClass, ArrayList<String> itemTypeList) {
		if(itemTypeList != null && itemTypeList.size() > 1) {
			upnpClass = upnpClass.append("(");
			for(String itemType : itemTypeList) {
				if(itemType.equals(Item.MediaType.ITEM_UNKNOWN.name())) {
					upnpClass.delete(upnpClass.length()-1, upnpClass.length());
				} else {
					upnpClass = upnpClass.append("upnp:class").append(" derivedfrom ").append('"');
					upnpClass = upnpClass.append(convertUPnPClassFromItemType(itemType))
										 .append('"')
										 .append(" or ");
				}
			}
			upnpClass = upnpClass.delete(upnpClass.length()-3, upnpClass.length())
								 .append(")");
		} else if(itemTypeList != null && itemTypeList.size() == 1) {
			if(itemTypeList.get(0).equals(Item.MediaType.ITEM_UNKNOWN.name())) {
				return new StringBuilder();
			} else {
				upnpClass = upnpClass.append("upnp:class").append(" derivedfrom ").append('"');
				for(String itemType : itemTypeList) {
					upnpClass = upnpClass.append(convertUPnPClassFromItemType(itemType)).append('"');
				}
			}
		}
		return upnpClass;
	}

	/**
	 * Maps item type names to UPnP class prefixes. Folders map to object.container, and any other
	 * name gives null.
	 */
	private String convertUPnPClassFromItemType(String type) {
		return type.equals(Item.MediaType.ITEM_VIDEO.name()) ? "object.item.videoItem" :
				type.equals(Item.MediaType.ITEM_AUDIO.name()) ? "object.item.audioItem" :
				type.equals(Item.MediaType.ITEM_IMAGE.name()) ? "object.item.imageItem" :
				type.equals(Item.MediaType.ITEM_FOLDER.name()) ? "object.container" :
					null;
	}

	/**
	 * Asks the control point whether the renderer accepts the item's protocol before sending it;
	 * if not, it returns FEATURE_NOT_SUPPORTED without a request. A failure whose message is the
	 * HTTP 401 status line is reported as INVALID_DEVICE, but removing the device still depends
	 * only on the mapped code.
	 */
	public ERROR setAVTransportURI(final DeviceItem deviceItem, ContentItem contentItem) {
		ERROR err = ERROR.SUCCESS;
		boolean isSupportProtocol = false;
		
		try {
			isSupportProtocol = mControlPoint.isSupportProtocolInfo(getDevice(deviceItem), contentItem);
			if(isSupportProtocol == true) {
				mControlPoint.setAvtTransport(getDevice(deviceItem), contentItem);
			} else {
				return ERROR.FEATURE_NOT_SUPPORTED;
			}
			
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
			if(e.getMsg().equals("HTTP/1.1 401 Unauthorised")) {
				err = ERROR.INVALID_DEVICE;
			}
		}
		
		return err;
	}

	/**
	 * Sends a bare URI with an empty metadata string and no protocol check.
	 */
	public ERROR setAVTransportURI(final DeviceItem deviceItem, String contentURI) {
		ERROR err = ERROR.SUCCESS;
		try {
			mControlPoint.setAvtTransport(getDevice(deviceItem), contentURI, "");
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
		}
		return err;
	}

	/**
	 * Common body of the playContent overloads; the speed is passed through unchanged.
	 */
	private ERROR play(final DeviceItem deviceItem, int speed) {
		ERROR err = ERROR.SUCCESS;
		try {
			mControlPoint.play(getDevice(deviceItem), speed);
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
		}
		return err;
	}

	public ERROR playContent(final DeviceItem deviceItem) {
		return play(deviceItem, 1);
	}

	public ERROR playContent(final DeviceItem deviceItem, final int speed) {
		return play(deviceItem, speed);
	}

	/**
	 * For devices that pass the TV check, it seeks before Play. For those made before 2012 it then
	 * reads the position back: the relative time from getTimeLong, times 1000, is compared with
	 * position, and a gap over 5000 marks the seek failed. Example: 88 becomes 88000 against
	 * 90000, a gap of 2000, so the seek stands.
	 */
	public ERROR playContent(final DeviceItem deviceItem, final long position) {
		ERROR seekEr = ERROR.FAIL, er = ERROR.FAIL;

		/* Seek to some offset */
		// Samsung TVs get the seek before playback starts
		if (deviceItem.isSamsungTV()) {
			seekEr = seekContent(deviceItem, TimeUtil.getTimeString(position));
		}

		er = play(deviceItem, 1);

		if (er.equals(ERROR.SUCCESS)) {
			// For Samsung TVs made before 2012, check that the seek took effect
			if (deviceItem.isSamsungTV() && deviceItem.getSamsungDTVManufactureYear() < 2012 && seekEr.equals(ERROR.SUCCESS)) {
				ContentPositionInfo info = getPositionInfo(deviceItem);
				long relPosition = 0;
				if (info != null) {
					relPosition = TimeUtil.getTimeLong(info.getRelTime()) * 1000;
				}

				if (Math.abs(relPosition - position) > 5 * 1000) {
					seekEr = ERROR.FAIL;
				}
			}

			// If the seek was not confirmed and a non-zero position was asked for, a PlaySeek
			// thread retries it once the player reports playing. The call still returns SUCCESS,
			// because Play itself succeeded.
			if (position > 0 && !seekEr.equals(ERROR.SUCCESS)) {
				Thread t = new Thread(new PlaySeek(deviceItem, position));
				t.start();
			}
			er = ERROR.SUCCESS;
		}

		return er;
	}

	public ERROR pauseContent(final DeviceItem deviceItem) {
		ERROR err = ERROR.SUCCESS;
		try {
			mControlPoint.pauseItem(getDevice(deviceItem));
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
		}
		return err;
	}

	public ERROR stopContent(final DeviceItem deviceItem) {
		ERROR err = ERROR.SUCCESS;
		try {
			mControlPoint.stopItem(getDevice(deviceItem));
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
		}
		return err;
	}

	/**
	 * Returns null on any control point failure. The error is only logged, and the device is not
	 * removed.
	 */
	public ContentPositionInfo getPositionInfo(DeviceItem deviceItem) {
		ContentPositionInfo result = null;
		try {
			result = mControlPoint.getPosition(getDevice(deviceItem));
		} catch (DMCAPIException e) {
			DLog.w_service(mTag, "getPositionInfo  DMCAPIException", e);
		}

		return result;
	}

	public ContentMediaInfo getMediaInfo(DeviceItem deviceItem) {
		ContentMediaInfo result = null;
		try {
			result = mControlPoint.getMediaInfo(getDevice(deviceItem));
		} catch (DMCAPIException e) {
			DLog.w_service(mTag, "getMediaInfo DMCAPIException",e);
		}
		return result;
	}

	/**
	 * Returns the renderer's TransportState string, or null when the query fails.
	 */
	public String getTransportInfo(DeviceItem deviceItem) {
		String result = null;
		try {
			result = mControlPoint.getTransportInfo(getDevice(deviceItem));
		} catch (DMCAPIException e) {
			DLog.w_service(mTag, "getTransportInfo DMCAPIException",e);
		}
		return result;
	}

	/**
	 * Sets the volume on instance 0, channel "Master".
	 */
	public ERROR setVolume(DeviceItem deviceItem, int volume) {
		ERROR err = ERROR.SUCCESS;
		try {
			mControlPoint.setVolume(getDevice(deviceItem), 0, "Master", volume);
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
		}
		return err;
	}

	/**
	 * Returns -1 when the query fails.
	 */
	public int getVolume(DeviceItem deviceItem) {
		int result = -1;
		try {
			result = mControlPoint.getVolume(getDevice(deviceItem), 0, "Master");
		} catch (DMCAPIException e) {
			DLog.w_service(mTag, "getVolume DMCAPIException",e);
		}
		return result;
	}

	/**
	 * Uses instance 0.
	 */
	public ERROR setSlideShowEffectHint(DeviceItem deviceItem, boolean onoff) {
		ERROR err = ERROR.SUCCESS;
		try {
			mControlPoint.setSlideShowEffectHint(getDevice(deviceItem), 0, onoff);
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
		} 
		return err;
	}

	public ERROR setAutoSlideShowMode(DeviceItem deviceItem, boolean onoff) {
		ERROR err = ERROR.SUCCESS;
		try {
			mControlPoint.setAutoSlideShowMode(getDevice(deviceItem), 0, onoff);
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
		}
		return err;
	}

	public ERROR setMute(DeviceItem deviceItem, boolean desireMute) {
		ERROR err = ERROR.SUCCESS;
		try {
			mControlPoint.setMute(getDevice(deviceItem), 0, "Master", desireMute);
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
		}
		return err;
	}

	/**
	 * Returns the raw mute string from the renderer, or null on failure, so callers must handle
	 * both spellings the renderer may use.
	 */
	public String getMute(DeviceItem deviceItem) {
		String result = null;
		try {
			result = mControlPoint.getMute(getDevice(deviceItem), 0, "Master");
		} catch (DMCAPIException e) {
			DLog.w_service(mTag, "getMute DMCAPIException",e);
			return result;
		}
		
		if("TRUE".equalsIgnoreCase(result) || "1".equalsIgnoreCase(result)) {
		}
		
		return result;
	}

	/**
	 * Reads the transport state first and refuses with INVALID_STATE while the player is
	 * TRANSITIONING; otherwise it sends Seek on instance 0.
	 */
	private ERROR seek(final DeviceItem deviceItem, String unit, String target) {
		ERROR err = ERROR.SUCCESS;
		try {
			Device device = getDevice(deviceItem);
			String state = mControlPoint.getTransportInfo(device);

			if(state.equals("TRANSITIONING")) {
				err = ERROR.INVALID_STATE;
			} else {
				mControlPoint.seek(device, 0, unit, target);
			}
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
		}
		return err;
	}

	/*
	 * Seek (0:00:00 ~ )
	 */
	public ERROR seekContent(final DeviceItem deviceItem, String target) {
		return seek(deviceItem, SEEK_UNIT_REL_TIME, target);   
	}

	/**
	 * Lets the caller choose the unit, for example SEEK_UNIT_TRACK_NR with a track number as
	 * target.
	 */
	public ERROR seekContent(final DeviceItem deviceItem, String unit, String target) {
		return seek(deviceItem, unit, target);
	}

	/**
	 * Next on instance 0. Errors are mapped as in the other control calls.
	 */
	public ERROR playNext(final DeviceItem deviceItem) {
		ERROR err = ERROR.SUCCESS;
		try {
			mControlPoint.playNext(getDevice(deviceItem), 0);
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
		}
		return err;
	}

	public ERROR playPrevious(final DeviceItem deviceItem) {
		ERROR err = ERROR.SUCCESS;
		try {
			mControlPoint.playPrevious(getDevice(deviceItem), 0);
		} catch (DMCAPIException e) {
			err = matchErrorCode(e);
			if(err.name().equals(ERROR.INVALID_DEVICE.name())) {
				ServiceManager.getDeviceManager().removeDeviceNode(deviceItem);
			}
		}
		return err;
	}

	/**
	 * Only server (8192) and player (4096) types are unsubscribed. Other types, or a missing
	 * control point, return false.
	 */
	public boolean unSubscribeService(DeviceItem device) {
		boolean result = false;
		
		if(device.getDeviceType() == DeviceItem.DEVICE_DMS) {
			if(mControlPoint != null) {
				result = mControlPoint.unsubscribeServer(getDevice(device));
			}			
		} else if(device.getDeviceType() == DeviceItem.DEVICE_DMR) {
			if(mControlPoint != null) {
				result = mControlPoint.unsubscribePlayer(getDevice(device));
			}
		}
		
		return result;
		
	}

	/**
	 * Looks the device up by id directly in the control point.
	 */
	public Device getDevice(String deviceItemId) {
		return mDeviceManager.getDeviceFromControlPoint(deviceItemId);
	}

	/**
	 * Resolves through the DeviceManager from the item itself.
	 */
	public Device getDevice(DeviceItem deviceItem) {
		return mDeviceManager.getDevice(deviceItem);
	}
	/**
	 * Builds a new DeviceItem wrapper around whatever the control point returns for the id.
	 */
	public DeviceItem getDeviceItem(String deviceItemId) {
		Device device = mDeviceManager.getDeviceFromControlPoint(deviceItemId);
		return new DeviceItem(device);
	}

	/**
	 * The subscribe request runs on a new thread so the network call does not block the caller.
	 * The id is recorded in mSubscriptionList before that thread starts, and later calls check the
	 * list to skip repeat requests.
	 */
	public synchronized void subscribeServicebyID(final String device_id) {
		if(mSubscriptionList.contains(device_id)) {
			DLog.w_service(mTag, "device subscribe already request subscription");
		} else {
			mSubscriptionList.add(device_id);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					DeviceItem mDeviceItem = getDeviceItem(device_id);
					if (mDeviceItem != null) {
						subscribeService(mDeviceItem);
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Runs only for ids in mSubscriptionList, removing the id at once and unsubscribing on a new
	 * thread.
	 */
	public synchronized void unSubscribeServicebyID(final String device_id) {
		if(!mSubscriptionList.contains(device_id)) {
			DLog.w_service(mTag, "device subscribe there is no subscription");
		} else {
			mSubscriptionList.remove(device_id);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					DeviceItem mDeviceItem = getDeviceItem(device_id);
					if (mDeviceItem != null) {
						unSubscribeService(mDeviceItem);
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Returns the subscription SID, or "" when an argument is null or the subscription fails.
	 * Events for that SID then reach the listener through mEventListenerMap.
	 */
	public String subscribe(final Service service, final IEventListener listener) {
		String sid = "";
		if(service == null || listener == null) return sid;

		if(mControlPoint.subscribe(service)) {
			sid = service.getSID();
			mEventListenerMap.put(sid, listener);
		}
		return sid;
	}

	/**
	 * Returns the server's result string, or null when the request fails.
	 */
	public String createObject(ContentItem item, DeviceItem targetServer) {
		String result = null;
		try {
			result = mControlPoint.createObject(item, getDevice(targetServer));
		} catch (DMCAPIException e) {
			DLog.w_service(mTag, "createObject DMCAPIException", e);
		}

		return result;
	}

	/**
	 * Converts each bundle by URI scheme. content: and file: URIs become items registered on
	 * simpleServer, with the wildcard host in the resource URI replaced by the target device's IP.
	 * Any other scheme becomes a remote item that points at the URI itself. Null bundles and items
	 * that fail conversion are skipped, and IDs from count go only to remote items, starting at 0.
	 */
	public ArrayList<ContentItem> createItemListFromBundleList(ArrayList<Bundle> bundleList, SimpleMediaServer simpleServer, DeviceItem deviceItem) {

		ArrayList<ContentItem> itemList = new ArrayList<ContentItem>();

		int count = 0;
		for (Bundle bundle : bundleList) {
			Uri uri = (bundle==null?null:bundle.getParcelable("BUNDLE_PARCELABLE_ITEM_URI"));
			String mimeType = (bundle==null?null:bundle.getString("BUNDLE_STRING_ITEM_MIMETYPE"));

			if (uri != null) {
				ItemNode itemNode = null;

				// The content and file branches both need simpleServer; without it those URIs fall
				// through to the remote branch.
				if ((uri.getScheme() != null) && uri.getScheme().equals("content")  && (simpleServer != null)) {
					itemNode = ContentsHelper.convertUriToItemNode(ServiceManager.getContext(), uri, null);
					if (itemNode == null)
						continue;
					simpleServer.registerContent(itemNode);
					ResourceProperty resourceProperty = itemNode.getDefaultResource();
					if (null != resourceProperty)
						itemNode.updateResourceUri(NetworkUtils.replaceWildCardIPAddress(resourceProperty.getValue(), deviceItem.getDeviceIP()));					
				} else if ((uri.getScheme() != null) && uri.getScheme().equals("file")  && (simpleServer != null)) { 
					File file = new File(uri.getPath());
					boolean isImage = mimeType.contains("image");
					itemNode = ContentsHelper.convertDataToItemNode(ServiceManager.getContext(), file.getAbsolutePath(), file.getName(), mimeType, null, isImage);
					if (itemNode == null)
						continue;
					simpleServer.registerContent(itemNode);
					ResourceProperty resourceProperty = itemNode.getDefaultResource();
					if (null != resourceProperty)
						itemNode.updateResourceUri(NetworkUtils.replaceWildCardIPAddress(resourceProperty.getValue(), deviceItem.getDeviceIP()));				
				} else {
					itemNode =  new ItemNode();
					itemNode.setID(count);
					itemNode.setTitle(bundle==null?"":bundle.getString("BUNDLE_STRING_ITEM_TITLE"));
					// Protocol info takes the form http-get:*:<mime>:*; for example "video/mp4"
					// gives http-get:*:video/mp4:*.
					RemoteResourceProperty rp = new RemoteResourceProperty(uri.toString(), "http-get:*:"+mimeType+":*" );

					// The mime type is checked for audio, then image, then video. Any other type
					// keeps the resource but gets no UPnP class.
					if (mimeType.contains("audio")) {
						itemNode.setUPnPClass("object.item.audioItem");
						rp.setAttribute("resolution",bundle==null?"":bundle.getString("BUNDLE_STRING_IMAGE_ITEM_RESOLUTION"));
						rp.setAttribute("size",bundle==null?"-1":""+bundle.getLong("BUNDLE_LONG_ITEM_FILE_SIZE"));
						rp.setAttribute("duration",bundle==null?"-1":""+bundle.getLong("BUNDLE_LONG_AUDIO_ITEM_DURATION"));
					} else if (mimeType.contains("image")) {
						itemNode.setUPnPClass("object.item.imageItem");
						rp.setAttribute("resolution",bundle==null?"":bundle.getString("BUNDLE_STRING_IMAGE_ITEM_RESOLUTION"));
						rp.setAttribute("size",bundle==null?"-1":""+bundle.getLong("BUNDLE_LONG_ITEM_FILE_SIZE"));
						rp.setAttribute("duration","-1");
					} else if (mimeType.contains("video")) {
						itemNode.setUPnPClass("object.item.videoItem");
						rp.setAttribute("resolution",bundle==null?"":bundle.getString("BUNDLE_STRING_IMAGE_ITEM_RESOLUTION"));
						rp.setAttribute("size",bundle==null?"-1":""+bundle.getLong("BUNDLE_LONG_ITEM_FILE_SIZE"));
						rp.setAttribute("duration",bundle==null?"-1":""+bundle.getLong("BUNDLE_LONG_VIDEO_ITEM_DURATION"));
					}
					
					itemNode.addResource(rp);
					count++;
				}
				if (itemNode != null) {
					ContentItem contentItem = new ContentItem(itemNode); 
					itemList.add(contentItem);
				}
			}
		}
		return itemList;
	}

	/**
	 * Same conversion as the bundle version with one mime type for the whole list. The file branch
	 * passes null as the mime type to the helper. Remote URIs carry their data in the TITLE,
	 * MIMETYPE and URI query parameters and are always classed as images.
	 */
	public ArrayList<ContentItem> createItemListFromUriList(ArrayList<Uri> uriList, String mimeType, SimpleMediaServer simpleServer, DeviceItem deviceItem) {

		ArrayList<ContentItem> itemList = new ArrayList<ContentItem>();

		int count = 0;
		for (Uri uri : uriList) {
			if (uri != null) {
				ItemNode itemNode = null;

				if ((uri.getScheme() != null) && uri.getScheme().equals("content")  && (simpleServer != null)) {
					itemNode = ContentsHelper.convertUriToItemNode(ServiceManager.getContext(), uri, null);
					if (itemNode == null)
						continue;
					simpleServer.registerContent(itemNode);
					ResourceProperty resourceProperty = itemNode.getDefaultResource();
					if (null != resourceProperty)
						itemNode.updateResourceUri(NetworkUtils.replaceWildCardIPAddress(resourceProperty.getValue(), deviceItem.getDeviceIP()));					
				} else if ((uri.getScheme() != null) && uri.getScheme().equals("file")  && (simpleServer != null)) { 
					File file = new File(uri.getPath());
					boolean isImage = mimeType.contains("image");
					itemNode = ContentsHelper.convertDataToItemNode(ServiceManager.getContext(), file.getAbsolutePath(), file.getName(), null, null, isImage);
					if (itemNode == null)
						continue;
					simpleServer.registerContent(itemNode);
					ResourceProperty resourceProperty = itemNode.getDefaultResource();
					if (null != resourceProperty)
						itemNode.updateResourceUri(NetworkUtils.replaceWildCardIPAddress(resourceProperty.getValue(), deviceItem.getDeviceIP()));					
				} else {
					itemNode =  new ItemNode();
					itemNode.setTitle(uri.getQueryParameter("TITLE"));
					itemNode.setID(count);
					itemNode.setUPnPClass("object.item.imageItem");
					String mime = uri.getQueryParameter("MIMETYPE");
					String uriStr = uri.getQueryParameter("URI");
					RemoteResourceProperty rp = new RemoteResourceProperty(uriStr, "http-get:*:"+mime+":*" );
					itemNode.addResource(rp);
					count++;
				}
				if (itemNode != null) {
					ContentItem contentItem = new ContentItem(itemNode); 
					itemList.add(contentItem);
				}
			}
		}
		return itemList;
	}


	/**
	 * Fetches metadata for one object id. Returns null when the request fails.
	 */
	private ContentItem createContentItem(String objectID, DeviceItem deviceItem) {
		ContentItem contentItem = null;
		try {
			contentItem = mControlPoint.browseItemMetadata(getDevice(deviceItem), objectID);
		} catch (DMCAPIException e) {
			DLog.w_service(mTag, "createContentItem DMCAPIException", e);
		}
		return contentItem;
	}

	/**
	 * Reads the object id and server id from the bundle, looks the server up in the provider list,
	 * and browses the metadata. Any missing step returns null.
	 */
	public ContentItem createContentItem(Bundle itemBundle) {
		ContentItem contentItem = null;
		if(itemBundle == null ) return null;

		String objectID = itemBundle.getString("BUNDLE_STRING_OBJECT_ID");
		String id = itemBundle.getString("BUNDLE_STRING_ID");

		HashMap<String, DeviceItem> serverMap = mDeviceManager.getProviderList();
		if(serverMap == null) return null;

		DeviceItem server = serverMap.get(id);
		if(server == null) return null;

		contentItem = createContentItem(objectID, server);
		if(contentItem == null) return null;

		return contentItem;
	}

	/**
	 * Returns the last stored event string for the player, or null if none has been recorded.
	 */
	public String getPlayerState(String id) {
		synchronized(mPlayerMapMutex) {
			String state = null;
			if(mPlayerEventMap.containsKey(id)) {
				state = mPlayerEventMap.get(id);
			}
			return state;
		}
	}

	/**
	 * Null ids are ignored. The map is recreated if it has been cleared to null.
	 */
	private void putPlayerState(String id, String state) {
		synchronized(mPlayerMapMutex) {
			DLog.d_service(mTag, "[PLAYER STATE] putPlayerState");
			if(mPlayerEventMap == null) {
				mPlayerEventMap = new HashMap<String, String>();
			}
			if(id != null) {
				mPlayerEventMap.put(id, state);
			}
		}
	}

	/**
	 * Rebuilds the snapshot from scratch each time: AV players first, then image viewers, and an
	 * id in both keeps the image viewer entry. If the AV player list is null, the snapshot stays
	 * empty.
	 */
	private void updatePlayerList() {
		DLog.d_service(mTag, "[PLAYER STATE] updatePlayerList");
		synchronized(mPlayerListMutex) {
			
			DLog.d_service(mTag, "[PLAYER STATE] updatePlayerList()");
			
			mPlayerList.clear();
			if(mDeviceManager == null || mDeviceManager.getAVPlayerList() == null) return;
			HashMap<String, DeviceItem> AVPlayerList = mDeviceManager.getAVPlayerList();
			if(AVPlayerList != null) {
				for(Map.Entry<String, DeviceItem> entry : AVPlayerList.entrySet()) {
					mPlayerList.put(entry.getKey(), entry.getValue());
				}
			}
			HashMap<String, DeviceItem> ImageViewerList = mDeviceManager.getImageViewerList();
			if(ImageViewerList != null) {
				for(Map.Entry<String, DeviceItem> entry : ImageViewerList.entrySet()) {
					mPlayerList.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/**
	 * A player with no stored state always counts as changed, so the first poll of a player always
	 * produces an event.
	 */
	private boolean isStateChanged(String id, String newState) {
		if(id == null || newState == null) {
			return false;
		}
		
		String oldState = null;
		
		synchronized(mPlayerMapMutex) {
			oldState = mPlayerEventMap.get(id);
		}		
		
		if(oldState == null) return true;
		return !oldState.equals(newState);
	}
	
	/**
	 * Returns the device's reply, or null when the call fails; the exception is discarded.
	 */
	public String setSyncConnectionInfo(DeviceItem deviceItem, String ipAddress, String portNumber, String deviceModel, String ConnectionType) {
		String result = null;
		try {
			result = mControlPoint.setSyncConnectionInfo(getDevice(deviceItem), ipAddress, portNumber, deviceModel, ConnectionType);
		} catch (DMCAPIException e) {
		}
		return result;
	}
	
	public String setAutoSyncConnectionInfo(DeviceItem deviceItem, String uniqueID, String ipAddress, String portNumber, String deviceModel, String ConnectionType) {
		String result = null;
		try {
			result = mControlPoint.setAutoSyncConnectionInfo(getDevice(deviceItem), uniqueID, ipAddress, portNumber, deviceModel, ConnectionType);
		} catch (DMCAPIException e) {
		}
		return result;
	}
	public String optionalCommand(DeviceItem deviceItem, String ipAddress, String commandName, String type, String text) {
		String result = null;
		try {
			result = mControlPoint.optionalCommand(getDevice(deviceItem), ipAddress, commandName, type, text);
		} catch (DMCAPIException e) {
		}
		return result;
	}
	
	/**
	 * A null deviceItem is turned into code 12 so it takes the same logged path as other failures.
	 * The method returns null on any failure and the output arguments on success.
	 */
	public ArgumentList sendAction(DeviceItem deviceItem, String typeOfService, String action, ArrayList<String> inArgs) {
        ArgumentList outArgs = null;
        try {
        	if(deviceItem == null)
    			throw new DMCAPIException(12);
        	// Convert DeviceItem to Device
        	Device device = getDevice(deviceItem);
        	
        	// Send action through UPnP Stack Layer
        	outArgs = mControlPoint.sendAction(device, typeOfService, action, inArgs);
        } catch (DMCAPIException e) {
        	DLog.w_service(mTag, "sendAction DMCAPIException", e);
        }    
        
        return outArgs;
	}
	
	/**
	 * Sends an event only when the mapped state differs from the stored one. Example: a poll reads
	 * PLAYING while the stored value is already the PLAYING event string, so nothing is sent.
	 */
	private void notifyStateEvent(String state, String playerID) {
		DLog.d_service(mTag, "[PLAYER STATE] notifyStateEvent ");
		if(state == null || playerID == null) {
			return;
		}
		
		String newState = convertToAllShareEventString(state);
		if(newState == null) {
			return;
		}
		
		if(isStateChanged(playerID, newState)) {
			Bundle b = new Bundle();
			b.putString("BUNDLE_STRING_CATEGORY", "com.sec.android.allshare.event.DEVICE");
			b.putString("BUNDLE_STRING_ID", playerID);
			b.putString("BUNDLE_ENUM_ERROR", ERROR.SUCCESS.name());
			
			DLog.d_service(mTag, "[PLAYER STATE] Put PlayerState");
			putPlayerState(playerID, newState);
			DLog.d_service(mTag, "[PLAYER STATE] Notify Changed Event");
			notifyEvent2ServiceManager(newState, b);
		}
	}
	
	/**
	 * Any task already running for this player is cancelled before a new one starts. The thread
	 * pool executor lets buffering tasks run alongside the long-running poll started with execute,
	 * which would otherwise hold the default serial executor indefinitely.
	 */
	private void startBufferingStatePolling(String playerId) {
		DLog.d_service(mTag, "[PLAYER STATE] startBufferingStatePolling");
		
		synchronized(mBufferingPlayerPollingMutex) {
			DLog.d_service(mTag, "[PLAYER STATE] check mBufferingPlayerMap in startBufferingStatePolling");
			
			if(mBufferingPlayerMap == null) {
				mBufferingPlayerMap = new HashMap<String, BufferingPlayerStatePollingTask>();
			}
			
			if(mBufferingPlayerMap.containsKey(playerId)) {
				BufferingPlayerStatePollingTask task = mBufferingPlayerMap.get(playerId);
				if(task != null && !task.isCancelled()) {
					task.cancel(true);
				}
			}
			
			BufferingPlayerStatePollingTask newTask = new BufferingPlayerStatePollingTask();
			mBufferingPlayerMap.put(playerId, newTask);
			DLog.d_service(mTag, "[PLAYER STATE] put player in mBufferingPlayerMap");
			DLog.d_service(mTag, "[PLAYER STATE] New Task execute");
			newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, playerId);
		}
	}
	
	/**
	 * Cancels every buffering task and empties the map.
	 */
	private void stopBufferingStatePolling() {
		synchronized (mBufferingPlayerPollingMutex) {
			BufferingPlayerStatePollingTask task = null;
			Collection<String> playerIDs = mBufferingPlayerMap.keySet();
			for(String id : playerIDs) {
				task = mBufferingPlayerMap.get(id);
				if(task != null && !task.isCancelled()) {
					task.cancel(true);
				}
			}
			mBufferingPlayerMap.clear();
		}
	}
	
	/**
	 * Returns false when the player has no entry.
	 */
	private boolean isOnBuffering(String playerID) {
		boolean OnBuffering = false;
		
		DLog.d_service(mTag, "[PLAYER STATE] isOnBuffering()");
		
		synchronized (mBufferingStateMapMutex) {
			if(mOnBufferingDeviceMap.isEmpty()) {
				DLog.d_service(mTag, "[PLAYER STATE] mOnBufferingDeviceMap is Empty");
				return OnBuffering;
			} else if(!mOnBufferingDeviceMap.containsKey(playerID)){
				DLog.d_service(mTag, "[PLAYER STATE] mOnBufferingDeviceMap does not contain player");
				return OnBuffering;
			} 
			OnBuffering = mOnBufferingDeviceMap.get(playerID);
			
			if(OnBuffering) {
				DLog.d_service(mTag, "[PLAYER STATE] OnBuffering : True");
			} else {
				DLog.d_service(mTag, "[PLAYER STATE] OnBuffering : False");
			}
		}
		
		return OnBuffering;
	}
	
	/**
	 * Passing false removes the entry, which keeps the map holding only players that are still
	 * buffering.
	 */
	private void setOnBuffering(String playerID, boolean isBuffering) {
		DLog.d_service(mTag, "[PLAYER STATE] Call setOnBuffering()");
		synchronized (mBufferingStateMapMutex) {
			DLog.d_service(mTag, "[PLAYER STATE] setOnBuffering");
			mOnBufferingDeviceMap.put(playerID, isBuffering);
			
			if(!isBuffering) {
				mOnBufferingDeviceMap.remove(playerID);
			}
		}
	}
	
	/**
	 * Resets the stop flag before creating the task so its loop does not end after the first
	 * round.
	 */
	private void startStatePolling() {
		synchronized (mPlayersPollingMutex) {
			mIsPollingStopped = false;
			
			mPlayersPollingTask = new PlayerStatePollingTask();
			mPlayersPollingTask.execute();
		}
	}
	
	/**
	 * Sets the flag first, then cancel(true) interrupts the task's sleep, which ends the task at
	 * once; a task interrupted mid-round ends at its next sleep.
	 */
	private void stopStatePolling() {
		synchronized (mPlayersPollingMutex) {
			mIsPollingStopped = true;
			
			if(mPlayersPollingTask != null && !mPlayersPollingTask.isCancelled()) {
				mPlayersPollingTask.cancel(true);
			}
			if(mPlayersPollingTask != null && mPlayersPollingTask.isCancelled()) {
				mPlayersPollingTask = null;
			}
		}
	}
	
	private boolean isStopStatePolling() {
		boolean isStop = false;
		synchronized (mPlayersPollingMutex) {
			isStop = mIsPollingStopped;
		}
		return isStop;
	}
	
	/**
	 * Sleeps before each round, so the first check of all players comes a minute after init.
	 * mPlayerListMutex is held through every network query in the round, so updatePlayerList calls
	 * from buffering tasks wait until the round ends. Each state read goes through
	 * notifyStateEvent, which sends only changes.
	 */
	private class PlayerStatePollingTask extends AsyncTask <Void, Void, String> {
		String mPlayerState = null;

		@Override
		protected String doInBackground(Void... params) {
			do {
				try {
					Thread.sleep(DEFAULT_STATE_POLLING_TIME);
				} catch (InterruptedException e) {
					return null;
				}
				
				DLog.d_service(mTag, "[PLAYER STATE] Call PlayerStatePollingTask updatePlayerList()");

				updatePlayerList();
				synchronized (mPlayerListMutex) {						
					Collection<DeviceItem> players = mPlayerList.values();
					
					DLog.d_service(mTag, "[PLAYER STATE] PlayerStatePollingTask get players");
										
					if(players.size() == 0){
						DLog.d_service(mTag, "[PLAYER STATE] no players ");
					} else {
						for(DeviceItem player : players) {
							try {
								mPlayerState = mControlPoint.getTransportInfo(getDevice(player));
								DLog.d_service(mTag, "[PLAYER STATE] getTransportInfo() - Device name: "+player.getFriendlyName() + 
															"( "+ mPlayerState + " )");
								String playerID = player.getID();
								notifyStateEvent(mPlayerState, playerID);
							} catch (DMCAPIException e) {
								e.printStackTrace();
							}		
						}
					}
				}
			} while(!isStopStatePolling());
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			DLog.d_service(mTag, "[PLAYER STATE] PlayerStatePollingTask - onPostExecute Finished");
		}
	}
	
	/**
	 * Every 6 s it checks one buffering player until that player reports a state other than
	 * TRANSITIONING. It returns at once when it is cancelled, when mServiceManager has been cleared
	 * by fini, when the player has left the list or when its state query fails.
	 */
	private class BufferingPlayerStatePollingTask extends AsyncTask <String, Void, String> {
		String mDeviceID = null;
		DeviceItem mDeviceItem = null;
		String mPlayerState = null;
		
		@Override
		protected String doInBackground(String... params) {
			DLog.d_service(mTag, "[PLAYER STATE] BufferingPlayerStatePollingTask: doInBackground");
			mDeviceID = params[0];
			
			do {
				try {
					Thread.sleep(SHORT_STATE_POLLING_TIME);
				} catch (InterruptedException e) {
					return null;
				}
				
				if(mServiceManager == null) {
					DLog.d_service(mTag, "[PLAYER STATE] mServiceManager is null");
					return null;
				}
				DLog.d_service(mTag, "[PLAYER STATE] Call BufferingPlayerStatePollingTask updatePlayerList()");
				
				updatePlayerList();
				synchronized (mPlayerListMutex) {
					mDeviceItem = mPlayerList.get(mDeviceID);
				}
				
				if(mDeviceItem == null) {
					DLog.d_service(mTag, "[PLAYER STATE] BufferingPlayerStatePollingTask Device: mDeviceItem is null");
					// A player that has left ends the task; onPostExecute clears its flag.
					return null;
				} else {
					DLog.d_service(mTag, "[PLAYER STATE] BufferingPlayerStatePollingTask Device: "+mDeviceItem.getFriendlyName());
				}
				
				try {
					mPlayerState = mControlPoint.getTransportInfo(getDevice(mDeviceItem));
					DLog.d_service(mTag, "[PLAYER STATE] getTransportInfo() - Buffeing Device name: "+mDeviceItem.getFriendlyName() +
															"( "+ mPlayerState + " )");
				} catch (DMCAPIException e) {
					e.printStackTrace();
					// So does a failed query; the one-minute poll still watches the player.
					return null;
				}		
				
				// The buffering flag is cleared once the player leaves TRANSITIONING, so the next
				// TRANSITIONING event can start a new poll.
				if(!mPlayerState.equals("TRANSITIONING")) {
					setOnBuffering(mDeviceID, false);
				}
				notifyStateEvent(mPlayerState, mDeviceID);
				
					
			} while(mPlayerState == null || mPlayerState.equals("TRANSITIONING"));
			return null;
		}
		
		/**
		 * onPostExecute runs only when the task ends normally, not when it is cancelled, and
		 * clears the flag again on the main thread.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			DLog.v_service(mTag, "[PLAYER STATE] BufferingPlayerStatePollingTask - onPostExecute Finished");
			setOnBuffering(mDeviceID, false);
		}
	}
	
	/**
	 * Waits for the stored player state to show playing, then seeks to the saved position with
	 * REL_TIME. The stored value is an event string, so contains("PLAYING") matches
	 * EVENT_RENDERER_STATE_PLAYING. It gives up after 50 sleeps of 500 ms, about 25 s.
	 */
	private class PlaySeek implements Runnable {
		private long mPosition;
		private DeviceItem mSelectedPlayer;

		PlaySeek(DeviceItem deviceItem, long position) {
			mPosition = position;
			mSelectedPlayer = deviceItem;
		}
		@Override
		public void run() {
			int count = 0;
			while (true) {
				String upnpPlayerState = getPlayerState(mSelectedPlayer.getID());
				if(upnpPlayerState != null && upnpPlayerState.contains("PLAYING")) {
					DLog.w_service(mTag, "PlaySeek Device manager:"+String.valueOf(mPosition));
					String positionStr = TimeUtil.getTimeString(mPosition);
					try {
						mControlPoint.seek(getDevice(mSelectedPlayer), 0, "REL_TIME",  positionStr);
						break;
					} catch (DMCAPIException e) {
						DLog.w_service(mTag, "PlaySeek mControlPoint.seek DMCAPIException ", e);
						// A UPnP status of 402 ends the retries; any other seek failure tries
						// again after the next sleep.
						if(e.getUPnPStatus().getCode() == 402) {
							break;
						}
					}
				}
				// count only grows when the sleep finishes without interruption, so interrupts do
				// not use up attempts.
				try {
					Thread.sleep(500);
					count++;
					if (count >= 50) {
						break;
					}
				} catch (InterruptedException e) {}
				
			}
		}

	}
}
