/*
 * Stand-in for the DLNA stack library's media controller (outside code that this project calls);
 * written from the project's call sites (MediaManager). Each call posts one action on the device's
 * standard UPnP AV service (AVTransport, RenderingControl, ConnectionManager, ContentDirectory),
 * instance 0, or on the plain vendor names shared with the stand-in devices: AVTransport
 * X_SetSlideShowEffectHint(SlideShowEffectHint) / X_SetAutoSlideShowMode(AutoSlideShowMode) with
 * "1"/"0", and the SyncServer service (urn:dmc-samsung-com:service:SyncServer:1) actions
 * SetSyncConnectionInfo, SetAutoSyncConnectionInfo, OptionalCommand with out-arg Result.
 * Errors: DMCAPIException 12 (no device), 401 (no such action), 3 (UPnP status 410), 501 (other
 * failure), 7 (unreadable answer). Subscriptions and events go through the ControlPoint.
 */
package com.sec.android.allshare.stack.dlna.upnp.control;

import com.sec.android.allshare.stack.dlna.content.BrowseResultContents;
import com.sec.android.allshare.stack.dlna.content.ContentItem;
import com.sec.android.allshare.stack.dlna.content.ContentMediaInfo;
import com.sec.android.allshare.stack.dlna.content.ContentPositionInfo;
import com.sec.android.allshare.stack.dlna.content.ContentResource;
import com.sec.android.allshare.stack.dlna.content.ProtocolInfo;
import com.sec.android.allshare.stack.dlna.content.SearchResultContents;
import com.sec.android.allshare.stack.upnp.http.HTTP;
import com.sec.android.allshare.stack.upnp.upnp.Action;
import com.sec.android.allshare.stack.upnp.upnp.Argument;
import com.sec.android.allshare.stack.upnp.upnp.ArgumentList;
import com.sec.android.allshare.stack.upnp.upnp.ControlPoint;
import com.sec.android.allshare.stack.upnp.upnp.Device;
import com.sec.android.allshare.stack.upnp.upnp.Service;
import com.sec.android.allshare.stack.upnp.upnp.UPnPStatus;
import com.sec.android.allshare.stack.upnp.upnp.event.IEventListener;
import com.sec.android.allshare.stack.upnp.util.NetworkUtils;
import com.sec.android.allshare.stack.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DigitalMediaControllerAPI {
    private static final String TAG = "DMCAPI";
    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String CMS = "urn:schemas-upnp-org:service:ConnectionManager:1";
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static final String MAIN_TV = "urn:samsung.com:service:MainTVServer2:1";
    private static final String SYNC = "urn:dmc-samsung-com:service:SyncServer:1";

    private final ControlPoint mControlPoint;

    public DigitalMediaControllerAPI(ControlPoint controlPoint) {
        mControlPoint = controlPoint;
    }

    /* ---- events and subscriptions ---- */

    public void addEventListener(IEventListener listener) {
        mControlPoint.addEventListener(listener);
    }

    public void removeEventListener(IEventListener listener) {
        mControlPoint.removeEventListener(listener);
    }

    public Device getDeviceBySID(String sid) {
        return mControlPoint.getDeviceBySID(sid);
    }

    public boolean subscribe(Service service) {
        return service != null && mControlPoint.subscribe(service);
    }

    /* AVTransport (its LastChange carries TransportState / AVTransportURI). */
    public boolean subscribePlayer(Device dev) {
        return dev != null && subscribe(dev.getService(AVT));
    }

    public boolean subscribeServer(Device dev) {
        return dev != null && subscribe(dev.getService(CDS));
    }

    public boolean subscribeMainTV(Device dev) {
        return dev != null && subscribe(dev.getService(MAIN_TV));
    }

    private boolean unsubscribe(Service service) {
        return service != null && mControlPoint.unsubscribe(service);
    }

    public boolean unsubscribePlayer(Device dev) {
        return dev != null && unsubscribe(dev.getService(AVT));
    }

    public boolean unsubscribeServer(Device dev) {
        return dev != null && unsubscribe(dev.getService(CDS));
    }

    /* ---- posting ---- */

    private static Action findAction(Device dev, String serviceType, String name) throws DMCAPIException {
        if (dev == null) {
            throw new DMCAPIException(12);
        }
        Service service = dev.getService(serviceType);
        Action action = service == null ? null : service.getAction(name);
        if (action == null) {
            throw new DMCAPIException(401);
        }
        return action;
    }

    private static void post(Action action) throws DMCAPIException {
        if (!action.postControlAction()) {
            UPnPStatus status = action.getControlStatus();
            String msg = action.getStatusByString();
            DLog.w_stack(TAG, action.getName() + " failed: " + msg);
            throw new DMCAPIException(status != null && status.getCode() == 410 ? 3 : 501, msg, status);
        }
    }

    /* Sets the (name, value) pairs, posts, and returns the out-args; one call at a time per Action. */
    private static HashMap<String, String> invoke(Device dev, String serviceType, String name, String... in)
            throws DMCAPIException {
        Action action = findAction(dev, serviceType, name);
        HashMap<String, String> out = new HashMap<String, String>();
        synchronized (action) {
            for (int i = 0; i + 1 < in.length; i += 2) {
                action.setArgumentValue(in[i], in[i + 1]);
            }
            post(action);
            for (Argument arg : action.getOutputArgumentList()) {
                out.put(arg.getName(), arg.getValue());
            }
        }
        return out;
    }

    private static String required(HashMap<String, String> out, String name) throws DMCAPIException {
        String value = out.get(name);
        if (value == null) {
            throw new DMCAPIException(7);
        }
        return value;
    }

    /* ---- ContentDirectory ---- */

    private static List<ContentItem> parseResult(HashMap<String, String> out) throws DMCAPIException {
        List<ContentItem> items = ContentItem.parseDIDL(required(out, "Result"));
        if (items == null) {
            throw new DMCAPIException(7);
        }
        return items;
    }

    /* End when StartingIndex + NumberReturned reaches TotalMatches (or, with TotalMatches 0 = unknown, when fewer came back). */
    private static boolean isEnd(HashMap<String, String> out, int start, int count, int parsed) {
        int returned = parsed;
        int total = 0;
        try {
            returned = Integer.parseInt(out.get("NumberReturned").trim());
            total = Integer.parseInt(out.get("TotalMatches").trim());
        } catch (RuntimeException e) {
            // absent: keep the parsed count, total unknown
        }
        return total > 0 ? start + returned >= total : count <= 0 || returned < count;
    }

    public BrowseResultContents browseItemByObjectId(Device dev, String objectId, int startIndex, int requestCount)
            throws DMCAPIException {
        HashMap<String, String> out = invoke(dev, CDS, "Browse", "ObjectID", objectId,
                "BrowseFlag", "BrowseDirectChildren", "Filter", "*", "StartingIndex", String.valueOf(startIndex),
                "RequestedCount", String.valueOf(requestCount), "SortCriteria", "");
        List<ContentItem> items = parseResult(out);
        return new BrowseResultContents(items, startIndex, isEnd(out, startIndex, requestCount, items.size()));
    }

    /* The object itself, or null when the Result holds none. */
    public ContentItem browseItemMetadata(Device dev, String objectId) throws DMCAPIException {
        List<ContentItem> items = parseResult(invoke(dev, CDS, "Browse", "ObjectID", objectId,
                "BrowseFlag", "BrowseMetadata", "Filter", "*", "StartingIndex", "0", "RequestedCount", "0",
                "SortCriteria", ""));
        return items.isEmpty() ? null : items.get(0);
    }

    public SearchResultContents searchItem(Device dev, String searchCriteria, int startIndex, int requestCount,
            String sortCriteria) throws DMCAPIException {
        HashMap<String, String> out = invoke(dev, CDS, "Search", "ContainerID", "0",
                "SearchCriteria", searchCriteria, "Filter", "*", "StartingIndex", String.valueOf(startIndex),
                "RequestedCount", String.valueOf(requestCount), "SortCriteria", sortCriteria);
        List<ContentItem> items = parseResult(out);
        return new SearchResultContents(items, isEnd(out, startIndex, requestCount, items.size()));
    }

    /* CreateObject in container "0"; returns the importUri of the created item's <res>, or null. */
    public String createObject(ContentItem item, Device server) throws DMCAPIException {
        List<ContentItem> created = parseResult(invoke(server, CDS, "CreateObject", "ContainerID", "0",
                "Elements", item.toDIDL(null, true)));
        ContentResource res = created.isEmpty() ? null : created.get(0).getDefaultResouce();
        return res == null ? null : res.getImportUri();
    }

    /* ---- ConnectionManager / AVTransport ---- */

    /* The renderer's Sink has an entry whose protocol and mime match the item's default <res>. */
    public boolean isSupportProtocolInfo(Device dev, ContentItem item) throws DMCAPIException {
        String sink = invoke(dev, CMS, "GetProtocolInfo").get("Sink");
        ContentResource res = item.getDefaultResouce();
        if (sink == null || res == null) {
            return false;
        }
        ProtocolInfo mine = ProtocolInfo.parseProtocolInfo(res.getProtocolInfo());
        for (String entry : sink.split(",")) {
            if (!entry.trim().isEmpty() && mine.matches(ProtocolInfo.parseProtocolInfo(entry))) {
                return true;
            }
        }
        return false;
    }

    /* URI = the default <res> URL, metadata = the item's DIDL-Lite; 0.0.0.0 hosts rewritten for the device. */
    public void setAvtTransport(Device dev, ContentItem item) throws DMCAPIException {
        if (dev == null) {
            throw new DMCAPIException(12);
        }
        String deviceIP = HTTP.getHost(dev.getLocation());
        ContentResource res = item.getDefaultResouce();
        String url = res == null ? "" : NetworkUtils.replaceWildCardIPAddress(res.getResourceUrl(), deviceIP);
        invoke(dev, AVT, "SetAVTransportURI", "InstanceID", "0", "CurrentURI", url,
                "CurrentURIMetaData", item.toDIDL(deviceIP, false));
    }

    public void setAvtTransport(Device dev, String uri, String metaData) throws DMCAPIException {
        invoke(dev, AVT, "SetAVTransportURI", "InstanceID", "0", "CurrentURI", uri, "CurrentURIMetaData", metaData);
    }

    public void play(Device dev, int speed) throws DMCAPIException {
        invoke(dev, AVT, "Play", "InstanceID", "0", "Speed", String.valueOf(speed));
    }

    public void pauseItem(Device dev) throws DMCAPIException {
        invoke(dev, AVT, "Pause", "InstanceID", "0");
    }

    public void stopItem(Device dev) throws DMCAPIException {
        invoke(dev, AVT, "Stop", "InstanceID", "0");
    }

    public void seek(Device dev, int instanceId, String unit, String target) throws DMCAPIException {
        invoke(dev, AVT, "Seek", "InstanceID", String.valueOf(instanceId), "Unit", unit, "Target", target);
    }

    public void playNext(Device dev, int instanceId) throws DMCAPIException {
        invoke(dev, AVT, "Next", "InstanceID", String.valueOf(instanceId));
    }

    public void playPrevious(Device dev, int instanceId) throws DMCAPIException {
        invoke(dev, AVT, "Previous", "InstanceID", String.valueOf(instanceId));
    }

    public ContentPositionInfo getPosition(Device dev) throws DMCAPIException {
        HashMap<String, String> out = invoke(dev, AVT, "GetPositionInfo", "InstanceID", "0");
        return new ContentPositionInfo(out.get("RelTime"), out.get("Track"));
    }

    public ContentMediaInfo getMediaInfo(Device dev) throws DMCAPIException {
        return new ContentMediaInfo(invoke(dev, AVT, "GetMediaInfo", "InstanceID", "0").get("MediaDuration"));
    }

    public String getTransportInfo(Device dev) throws DMCAPIException {
        return required(invoke(dev, AVT, "GetTransportInfo", "InstanceID", "0"), "CurrentTransportState");
    }

    public void setSlideShowEffectHint(Device dev, int instanceId, boolean on) throws DMCAPIException {
        invoke(dev, AVT, "X_SetSlideShowEffectHint", "InstanceID", String.valueOf(instanceId),
                "SlideShowEffectHint", on ? "1" : "0");
    }

    public void setAutoSlideShowMode(Device dev, int instanceId, boolean on) throws DMCAPIException {
        invoke(dev, AVT, "X_SetAutoSlideShowMode", "InstanceID", String.valueOf(instanceId),
                "AutoSlideShowMode", on ? "1" : "0");
    }

    /* ---- RenderingControl ---- */

    public void setVolume(Device dev, int instanceId, String channel, int volume) throws DMCAPIException {
        invoke(dev, RCS, "SetVolume", "InstanceID", String.valueOf(instanceId), "Channel", channel,
                "DesiredVolume", String.valueOf(volume));
    }

    public int getVolume(Device dev, int instanceId, String channel) throws DMCAPIException {
        String volume = required(invoke(dev, RCS, "GetVolume", "InstanceID", String.valueOf(instanceId),
                "Channel", channel), "CurrentVolume");
        try {
            return Integer.parseInt(volume.trim());
        } catch (NumberFormatException e) {
            throw new DMCAPIException(7);
        }
    }

    public void setMute(Device dev, int instanceId, String channel, boolean mute) throws DMCAPIException {
        invoke(dev, RCS, "SetMute", "InstanceID", String.valueOf(instanceId), "Channel", channel,
                "DesiredMute", mute ? "1" : "0");
    }

    public String getMute(Device dev, int instanceId, String channel) throws DMCAPIException {
        return required(invoke(dev, RCS, "GetMute", "InstanceID", String.valueOf(instanceId),
                "Channel", channel), "CurrentMute");
    }

    /* ---- SyncServer ---- */

    public String setSyncConnectionInfo(Device dev, String ipAddress, String portNumber, String model,
            String connectionType) throws DMCAPIException {
        return invoke(dev, SYNC, "SetSyncConnectionInfo", "IPAddress", ipAddress, "PortNumber", portNumber,
                "Model", model, "ConnectionType", connectionType).get("Result");
    }

    public String setAutoSyncConnectionInfo(Device dev, String uniqueId, String ipAddress, String portNumber,
            String model, String connectionType) throws DMCAPIException {
        return invoke(dev, SYNC, "SetAutoSyncConnectionInfo", "UniqueID", uniqueId, "IPAddress", ipAddress,
                "PortNumber", portNumber, "Model", model, "ConnectionType", connectionType).get("Result");
    }

    public String optionalCommand(Device dev, String ipAddress, String commandName, String arg1, String arg2)
            throws DMCAPIException {
        return invoke(dev, SYNC, "OptionalCommand", "IPAddress", ipAddress, "CommandName", commandName,
                "Arg1", arg1, "Arg2", arg2).get("Result");
    }

    /* ---- generic ---- */

    /* Sets the action's input arguments in their declared order from inArgs; returns the out-args. */
    public ArgumentList sendAction(Device dev, String serviceType, String actionName, ArrayList<String> inArgs)
            throws DMCAPIException {
        Action action = findAction(dev, serviceType, actionName);
        synchronized (action) {
            int i = 0;
            for (Argument arg : action.getArgumentList()) {
                if (arg.isInDirection() && inArgs != null && i < inArgs.size()) {
                    action.setArgumentValue(arg.getName(), inArgs.get(i++));
                }
            }
            post(action);
            return action.getOutputArgumentList();
        }
    }
}
