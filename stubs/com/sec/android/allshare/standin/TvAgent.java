/*
 * Stand-in TV control service (part of the StandIn program, not a rebuilt device):
 * urn:samsung.com:service:MainTVServer2:1 with the actions and argument names the framework's
 * ControlManager posts, each answering Result ("OK", or "NOTOK" when the request does not fit the
 * state). It keeps channel, source, browser, schedules, AV-off, antenna mode and views, and events
 * A_ARG_TYPE_LastChange = <Event><EventID>n</EventID><Changed>what</Changed></Event> on each change.
 * The list URLs it hands out (channel list, schedules, programmes, views) are served under /tv/.
 */
package com.sec.android.allshare.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TvAgent {
    private static final List<String> SOURCES = List.of("TV", "HDMI1", "HDMI2", "AV", "COMPONENT");
    /**
     * Every PIN action is checked against this one fixed value, unlike a real TV, where the owner
     * can change the PIN.
     */
    private static final String PIN = "0000";

    private final StandIn mHost;
    final StandIn.Svc mSvc;

    private String mChannel = "11";
    private String mChannelListType = "TV";
    private int mSatelliteId;
    private final List<String> mChannels = new ArrayList<>(List.of("7", "9", "11", "13"));
    private int mChannelListVersion = 1;
    private String mSource = "TV";
    private int mSourceId;
    private int mAntennaMode = 1;
    private boolean mBrowserRunning;
    private String mBrowserUrl = "";
    private String mBrowserMode = "TabMode";
    private int mZoom = 100;
    private final List<String> mHistory = new ArrayList<>();
    private int mHistoryPos = -1;
    /** UID -> {ReservationType, RemindInfo}. */
    private final Map<String, String[]> mSchedules = new LinkedHashMap<>();
    private int mNextUid;
    private String mAvOff = "Off";
    /** view URL -> what it shows. */
    private final Map<String, String> mViews = new LinkedHashMap<>();
    private int mNextView;
    private int mEventId;

    TvAgent(StandIn host) {
        mHost = host;
        mSvc = new StandIn.Svc("urn:samsung.com:service:MainTVServer2:1", "MainTVServer2", "A_ARG_TYPE_LastChange",
                this::invoke,
                "SendBrowserCommand:BrowserCommand:Result", "RunBrowser:BrowserURL:Result", "StopBrowser::Result",
                "GetCurrentBrowserURL::Result,BrowserURL", "GetCurrentBrowserMode::Result,BrowserMode",
                "GetDTVInformation::Result,DTVInformation",
                "SetMainTVSource:ID#,UIID#,Source:Result", "GetCurrentExternalSource::Result,CurrentExternalSource,ID#",
                "GetSourceList::Result,SourceList", "GetCurrentMainTVChannel::Result,CurrentChannel",
                "SetMainTVChannel:ChannelListType,SatelliteID#,Channel:Result",
                "SetMainTVChannelPIN:ChannelListType,SatelliteID#,Channel,PIN:Result",
                "GetDetailChannelInformation:AntennaMode#,Channel:Result,DetailChannelInformation",
                "GetChannelListURL::Result,ChannelListVersion,SupportChannelList,ChannelListURL,ChannelListType,"
                        + "SatelliteID#",
                "DeleteChannelListPIN:AntennaMode#,ChannelList,PIN:Result", "DeleteChannelList:AntennaMode#,ChannelList:Result",
                "SetAntennaMode:AntennaMode#:Result",
                "GetAllProgramInformationURL:AntennaMode#,Channel:Result,AllProgramInformationURL",
                "GetCurrentProgramInformationURL::Result,CurrentProgInfoURL",
                "GetDetailProgramInformation:AntennaMode#,Channel,StartTime:Result,DetailProgramInformation",
                "GetScheduleListURL::Result,ScheduleListURL",
                "AddSchedule:ReservationType,RemindInfo:Result,ConfilctRemindInfo,ConfilctRemindInfoURL",
                "ChangeSchedule:ReservationType,RemindInfo:Result,ConfilctRemindInfo,ConfilctRemindInfoURL",
                "DeleteSchedule:UID:Result", "GetAVOffStatus::Result,AVOffStatus", "SetAVOff:AVOff:Result",
                "GetBannerInformation::Result,BannerInformation", "StartCloneView:ForcedFlag:Result,CloneViewURL",
                "StartExtSourceView:Source,ID#:Result,ForcedFlag,ExtSourceViewURL",
                "startSecondTVView:AntennaMode#,ChannelListType,SatelliteID#,Channel,ForcedFlag:Result,SecondTVURL",
                "StopView:ViewURL:Result");
        mSvc.mValue = "<Event><EventID>0</EventID></Event>";
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized String channel() {
        return mChannel;
    }

    public synchronized List<String> channels() {
        return new ArrayList<>(mChannels);
    }

    /** The EventID of the last A_ARG_TYPE_LastChange sent. */
    public synchronized int lastEventId() {
        return mEventId;
    }

    // ---------------------------------------------------------------- actions

    private synchronized Map<String, String> invoke(String action, Map<String, String> in) throws StandIn.Fault {
        Map<String, String> out = new HashMap<>();
        String result = "OK";
        String channel = str(in, "Channel");
        switch (action) {
            case "SendBrowserCommand":
                result = browserCommand(str(in, "BrowserCommand"));
                break;
            case "RunBrowser":
                String url = str(in, "BrowserURL");
                if (url.isEmpty()) {
                    result = "NOTOK";
                } else {
                    mBrowserRunning = true;
                    visit(url);
                }
                break;
            case "StopBrowser":
                if (mBrowserRunning) {
                    mBrowserRunning = false;
                    mBrowserUrl = "";
                    mHistory.clear();
                    mHistoryPos = -1;
                    changed("Browser");
                } else {
                    result = "NOTOK";
                }
                break;
            case "GetCurrentBrowserURL":
                out.put("BrowserURL", mBrowserUrl);
                break;
            case "GetCurrentBrowserMode":
                out.put("BrowserMode", mBrowserMode);
                break;
            case "GetDTVInformation":
                out.put("DTVInformation", "<DTVInformation><ModelName>Stand-in TV</ModelName><Source>" + StandIn.esc(mSource)
                        + "</Source><Channel>" + StandIn.esc(mChannel) + "</Channel><AntennaMode>" + mAntennaMode
                        + "</AntennaMode><AVOff>" + StandIn.esc(mAvOff) + "</AVOff><Browser>" + mBrowserRunning
                        + "</Browser></DTVInformation>");
                break;
            case "SetMainTVSource":
                String src = sourceName(str(in, "Source"));
                if (src == null) {
                    result = "NOTOK";
                } else {
                    mSource = src;
                    mSourceId = num(in, "ID");
                    changed("Source");
                }
                break;
            case "GetCurrentExternalSource":
                out.put("CurrentExternalSource", mSource);
                out.put("ID", String.valueOf(mSourceId));
                break;
            case "GetSourceList":
                StringBuilder sl = new StringBuilder("<SourceList><CurrentSource>" + mSource + "</CurrentSource>");
                for (int i = 0; i < SOURCES.size(); i++) {
                    sl.append("<Source><SourceType>").append(SOURCES.get(i)).append("</SourceType><ID>").append(i)
                            .append("</ID></Source>");
                }
                out.put("SourceList", sl.append("</SourceList>").toString());
                break;
            case "GetCurrentMainTVChannel":
                out.put("CurrentChannel", mChannel);
                break;
            case "SetMainTVChannelPIN":
                if (!PIN.equals(str(in, "PIN"))) {
                    result = "NOTOK";
                    break;
                }
                // fall through: the PIN is right
            case "SetMainTVChannel":
                if (channel.isEmpty()) {
                    result = "NOTOK";
                } else {
                    mChannel = channel;
                    mChannelListType = str(in, "ChannelListType");
                    mSatelliteId = num(in, "SatelliteID");
                    mSource = "TV";
                    changed("Channel");
                }
                break;
            case "GetDetailChannelInformation":
                out.put("DetailChannelInformation", "<DetailChannelInformation><Channel>" + StandIn.esc(channel)
                        + "</Channel><AntennaMode>" + num(in, "AntennaMode") + "</AntennaMode><InChannelList>"
                        + mChannels.contains(channel) + "</InChannelList><ProgramTitle>" + StandIn.esc(title(channel))
                        + "</ProgramTitle></DetailChannelInformation>");
                break;
            case "GetChannelListURL":
                out.put("ChannelListVersion", String.valueOf(mChannelListVersion));
                out.put("SupportChannelList", "TV");
                out.put("ChannelListURL", mHost.url("/tv/channellist"));
                out.put("ChannelListType", mChannelListType);
                out.put("SatelliteID", String.valueOf(mSatelliteId));
                break;
            case "DeleteChannelListPIN":
                if (!PIN.equals(str(in, "PIN"))) {
                    result = "NOTOK";
                    break;
                }
                // fall through: the PIN is right
            case "DeleteChannelList":
                boolean removed = mChannels.removeAll(Arrays.asList(str(in, "ChannelList").split("\\s*,\\s*")));
                if (removed) {
                    mChannelListVersion++;
                    changed("ChannelList");
                }
                result = removed ? "OK" : "NOTOK";
                break;
            case "SetAntennaMode":
                mAntennaMode = num(in, "AntennaMode");
                changed("AntennaMode");
                break;
            case "GetAllProgramInformationURL":
                out.put("AllProgramInformationURL", programsUrl(channel));
                break;
            case "GetCurrentProgramInformationURL":
                out.put("CurrentProgInfoURL", programsUrl(mChannel));
                break;
            case "GetDetailProgramInformation":
                out.put("DetailProgramInformation", "<DetailProgramInformation><Channel>" + StandIn.esc(channel)
                        + "</Channel><StartTime>" + StandIn.esc(str(in, "StartTime")) + "</StartTime><Title>"
                        + StandIn.esc(title(channel)) + "</Title></DetailProgramInformation>");
                break;
            case "GetScheduleListURL":
                out.put("ScheduleListURL", mHost.url("/tv/schedulelist"));
                break;
            case "AddSchedule":
            case "ChangeSchedule":
                result = schedule(action.equals("AddSchedule"), str(in, "ReservationType"), str(in, "RemindInfo"), out);
                break;
            case "DeleteSchedule":
                if (mSchedules.remove(str(in, "UID")) != null) {
                    changed("Schedule");
                } else {
                    result = "NOTOK";
                }
                break;
            case "GetAVOffStatus":
                out.put("AVOffStatus", mAvOff);
                break;
            case "SetAVOff":
                String off = str(in, "AVOff");
                if (off.isEmpty()) {
                    result = "NOTOK";
                } else if (!off.equals(mAvOff)) {
                    mAvOff = off;
                    changed("AVOff");
                }
                break;
            case "GetBannerInformation":
                out.put("BannerInformation", "<BannerInformation><Source>" + StandIn.esc(mSource) + "</Source><Channel>"
                        + StandIn.esc(mChannel) + "</Channel><ProgramTitle>" + StandIn.esc(title(mChannel))
                        + "</ProgramTitle></BannerInformation>");
                break;
            case "StartCloneView":
                out.put("CloneViewURL", view("clone of " + mSource + " " + mChannel));
                break;
            case "StartExtSourceView":
                String ext = sourceName(str(in, "Source"));
                if (ext == null) {
                    result = "NOTOK";
                } else {
                    out.put("ForcedFlag", mViews.isEmpty() ? "NotForced" : "Forced");
                    out.put("ExtSourceViewURL", view("source " + ext));
                }
                break;
            case "startSecondTVView":
                if (channel.isEmpty()) {
                    result = "NOTOK";
                } else {
                    out.put("SecondTVURL", view("channel " + channel + " antenna " + num(in, "AntennaMode")));
                }
                break;
            case "StopView":
                if (mViews.remove(str(in, "ViewURL")) != null) {
                    changed("View");
                } else {
                    result = "NOTOK";
                }
                break;
            default:
                throw new StandIn.Fault(401, "Invalid Action");
        }
        out.put("Result", result);
        return out;
    }

    private String browserCommand(String command) throws StandIn.Fault {
        if (command.equals("SetTabMode") || command.equals("SetPointerMode")) {
            mBrowserMode = command.substring(3);
            changed("BrowserMode");
            return "OK";
        }
        if (!mBrowserRunning) {
            return "NOTOK";
        }
        switch (command) {
            case "GoHomepage":
                visit(mHost.url("/tv/home"));
                return "OK";
            case "GoBack":
            case "GoForward":
                int pos = mHistoryPos + (command.equals("GoBack") ? -1 : 1);
                if (pos < 0 || pos >= mHistory.size()) {
                    return "NOTOK";
                }
                mHistoryPos = pos;
                mBrowserUrl = mHistory.get(pos);
                changed("Browser");
                return "OK";
            case "Refresh":
            case "Stop":
                return "OK";
            case "SetZoomIn":
            case "SetZoomOut":
            case "SetZoomDefault":
                mZoom = command.equals("SetZoomDefault") ? 100 : Math.max(50, Math.min(300, mZoom
                        + (command.equals("SetZoomIn") ? 25 : -25)));
                changed("BrowserZoom");
                return "OK";
            default:
                throw new StandIn.Fault(402, "Invalid Args");
        }
    }

    private void visit(String url) {
        while (mHistory.size() > mHistoryPos + 1) {
            mHistory.remove(mHistory.size() - 1);
        }
        mHistory.add(url);
        mHistoryPos = mHistory.size() - 1;
        mBrowserUrl = url;
        changed("Browser");
    }

    /** Adds or changes a schedule; the UID is RemindInfo's <UID> (a new one for an add without it). */
    private String schedule(boolean add, String type, String info, Map<String, String> out) {
        String uid = tag(info, "UID");
        out.put("ConfilctRemindInfo", "");
        out.put("ConfilctRemindInfoURL", "");
        if (add && uid == null) {
            uid = String.valueOf(++mNextUid);
        }
        if (uid == null || (add == mSchedules.containsKey(uid))) {
            return "NOTOK";
        }
        String start = tag(info, "StartTime");
        for (Map.Entry<String, String[]> e : mSchedules.entrySet()) {
            if (start != null && !e.getKey().equals(uid) && start.equals(tag(e.getValue()[1], "StartTime"))) {
                out.put("ConfilctRemindInfo", e.getValue()[1]);
                out.put("ConfilctRemindInfoURL", mHost.url("/tv/schedulelist"));
                return "CONFLICT";
            }
        }
        mSchedules.put(uid, new String[] {type, info});
        changed("Schedule");
        return "OK";
    }

    private String view(String what) {
        String url = mHost.url("/tv/view/" + ++mNextView);
        mViews.put(url, what);
        changed("View");
        return url;
    }

    private String programsUrl(String channel) {
        return mHost.url("/tv/programs?channel=" + URLEncoder.encode(channel, StandardCharsets.UTF_8));
    }

    private void changed(String what) {
        String v = "<Event><EventID>" + ++mEventId + "</EventID><Changed>" + what + "</Changed></Event>";
        mHost.event(mSvc, v);
    }

    /**
     * Programme titles are built from the channel string alone, so every start time on a channel
     * gets the same title. A real TV takes its titles from the broadcast's programme guide.
     */
    private static String title(String channel) {
        return "Stand-in programme on " + channel;
    }

    private static String sourceName(String s) {
        for (String src : SOURCES) {
            if (src.equalsIgnoreCase(s)) {
                return src;
            }
        }
        return null;
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String str(Map<String, String> in, String name) {
        String v = in.get(name);
        return v == null ? "" : v.trim();
    }

    private static int num(Map<String, String> in, String name) {
        return Integer.parseInt(str(in, name));
    }

    // ---------------------------------------------------------------- /tv/ documents

    void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = null;
        synchronized (this) {
            if (path.equals("/tv/channellist")) {
                StringBuilder b = new StringBuilder("<ChannelList><Version>" + mChannelListVersion + "</Version>");
                for (String c : mChannels) {
                    b.append("<Channel>").append(StandIn.esc(c)).append("</Channel>");
                }
                body = b.append("</ChannelList>").toString();
            } else if (path.equals("/tv/schedulelist")) {
                StringBuilder b = new StringBuilder("<ScheduleList>");
                for (Map.Entry<String, String[]> e : mSchedules.entrySet()) {
                    b.append("<Schedule><UID>").append(StandIn.esc(e.getKey())).append("</UID><ReservationType>")
                            .append(StandIn.esc(e.getValue()[0])).append("</ReservationType><RemindInfo>")
                            .append(StandIn.esc(e.getValue()[1])).append("</RemindInfo></Schedule>");
                }
                body = b.append("</ScheduleList>").toString();
            } else if (path.equals("/tv/programs")) {
                String q = String.valueOf(ex.getRequestURI().getRawQuery());
                String c = URLDecoder.decode(q.startsWith("channel=") ? q.substring(8) : "", StandardCharsets.UTF_8);
                body = "<ProgramList><Channel>" + StandIn.esc(c) + "</Channel><Program><Title>" + StandIn.esc(title(c))
                        + "</Title></Program></ProgramList>";
            } else if (path.equals("/tv/home")) {
                body = "<html><body>Stand-in TV home</body></html>";
            } else {
                String what = mViews.get(mHost.url(path));
                body = what == null ? null : "view: " + what;
            }
        }
        if (body == null) {
            StandIn.reply(ex, 404, "text/plain", StandIn.utf8("not found"));
        } else {
            StandIn.reply(ex, 200, body.startsWith("<html") ? "text/html" : body.startsWith("<") ? StandIn.XML
                    : "text/plain", StandIn.utf8(body));
        }
    }
}
