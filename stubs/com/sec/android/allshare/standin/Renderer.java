/*
 * Stand-in TV media renderer (part of the StandIn program, not a rebuilt device): AVTransport,
 * RenderingControl and ConnectionManager answered from its own state. Play fetches the current URI
 * over HTTP (for an M3U playlist the list, then the current track); LastChange is evented on
 * AVTransport whenever TransportState or AVTransportURI changes.
 */
package com.sec.android.allshare.standin;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers AVTransport, RenderingControl and ConnectionManager actions for instance 0 from fields
 * guarded by this object's lock, and events AVTransport's LastChange through the host when
 * TransportState or AVTransportURI changes. SetAVTransportURI only stores the URI and stops. Play
 * releases the lock while it fetches the URI over HTTP, then re-checks that the URI is unchanged
 * and still TRANSITIONING before moving to PLAYING, so a URI set in the meantime is not
 * overridden. Nothing is decoded or rendered. The position comes from the wall clock and is capped
 * at the duration, and the state stays PLAYING past that point instead of playback ending.
 */
public final class Renderer {
    static final String SINK = "http-get:*:audio/mpeg:*,http-get:*:video/mp4:*,http-get:*:image/jpeg:*,"
            + "http-get:*:image/png:*,http-get:*:audio/x-mpegurl:SEC.PLAYLIST_IMAGE,"
            + "http-get:*:audio/x-mpegurl:SEC.PLAYLIST_AUDIO,http-get:*:audio/x-mpegurl:SEC.PLAYLIST_VIDEO";
    /**
     * Reported as the duration whenever the metadata carries no positive res duration, instead of
     * a duration read from the media itself.
     */
    private static final long DEFAULT_DURATION = 5 * 60 * 1000L;

    private final StandIn mHost;
    final StandIn.Svc mAvt, mRcs, mCm;

    private String mState = "NO_MEDIA_PRESENT";
    private String mUri = "";
    private String mMeta = "";
    /** The tracks once the URI was fetched: the playlist's items, or just the URI; null before. */
    private List<String> mTracks;
    private int mTrack = 1;
    private long mPosMs;
    private long mPlayStart;
    private int mVolume = 20;
    private boolean mMute;
    private boolean mEffectHint;
    private boolean mAutoSlideShow;
    private final List<String> mFetched = new ArrayList<>();

    Renderer(StandIn host) {
        mHost = host;
        mAvt = new StandIn.Svc("urn:schemas-upnp-org:service:AVTransport:1", "AVTransport", "LastChange", this::avt,
                "SetAVTransportURI:InstanceID#,CurrentURI,CurrentURIMetaData:",
                "GetMediaInfo:InstanceID#:NrTracks#,MediaDuration,CurrentURI,CurrentURIMetaData,NextURI,NextURIMetaData,"
                        + "PlayMedium,RecordMedium,WriteStatus",
                "GetTransportInfo:InstanceID#:CurrentTransportState,CurrentTransportStatus,CurrentSpeed",
                "GetPositionInfo:InstanceID#:Track#,TrackDuration,TrackMetaData,TrackURI,RelTime,AbsTime,RelCount#,"
                        + "AbsCount#",
                "Stop:InstanceID#:", "Play:InstanceID#,Speed:", "Pause:InstanceID#:", "Seek:InstanceID#,Unit,Target:",
                "Next:InstanceID#:", "Previous:InstanceID#:",
                "X_SetSlideShowEffectHint:InstanceID#,SlideShowEffectHint:",
                "X_SetAutoSlideShowMode:InstanceID#,AutoSlideShowMode:");
        mAvt.mValue = lastChange(true, true);
        mRcs = new StandIn.Svc("urn:schemas-upnp-org:service:RenderingControl:1", "RenderingControl", null, this::rcs,
                "GetVolume:InstanceID#,Channel:CurrentVolume#", "SetVolume:InstanceID#,Channel,DesiredVolume#:",
                "GetMute:InstanceID#,Channel:CurrentMute", "SetMute:InstanceID#,Channel,DesiredMute:");
        mCm = new StandIn.Svc("urn:schemas-upnp-org:service:ConnectionManager:1", "ConnectionManager", null,
                (a, in) -> Map.of("Source", "", "Sink", SINK), "GetProtocolInfo::Source,Sink");
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized String transportState() {
        return mState;
    }

    public synchronized String currentUri() {
        return mUri;
    }

    public synchronized String currentMetaData() {
        return mMeta;
    }

    /** The current track, 1-based. */
    public synchronized int track() {
        return mTrack;
    }

    /** The fetched playlist's items (or just the URI); empty before the first Play. */
    public synchronized List<String> tracks() {
        return mTracks == null ? List.of() : new ArrayList<>(mTracks);
    }

    /** Every URL fetched successfully, in order. */
    public synchronized List<String> fetchedUrls() {
        return new ArrayList<>(mFetched);
    }

    public synchronized long positionMillis() {
        long pos = mState.equals("PLAYING") ? mPosMs + System.currentTimeMillis() - mPlayStart : mPosMs;
        return Math.min(pos, duration());
    }

    public synchronized int volume() {
        return mVolume;
    }

    public synchronized boolean mute() {
        return mMute;
    }

    public synchronized boolean slideShowEffectHint() {
        return mEffectHint;
    }

    public synchronized boolean autoSlideShowMode() {
        return mAutoSlideShow;
    }

    // ---------------------------------------------------------------- AVTransport

    private Map<String, String> avt(String action, Map<String, String> in) throws StandIn.Fault {
        if (Long.parseLong(in.get("InstanceID").trim()) != 0) {
            throw new StandIn.Fault(718, "Invalid InstanceID");
        }
        Map<String, String> out = new HashMap<>();
        switch (action) {
            case "SetAVTransportURI":
                setUri(in.get("CurrentURI").trim(), in.get("CurrentURIMetaData"));
                break;
            case "Play":
                play();
                break;
            case "Pause":
                synchronized (this) {
                    if (!mState.equals("PLAYING")) {
                        throw new StandIn.Fault(701, "Transition not available");
                    }
                    mPosMs = positionMillis();
                    state("PAUSED_PLAYBACK", false);
                }
                break;
            case "Stop":
                synchronized (this) {
                    if (!mUri.isEmpty()) {
                        mPosMs = 0;
                        state("STOPPED", false);
                    }
                }
                break;
            case "Seek":
                seek(in.get("Unit").trim(), in.get("Target").trim());
                break;
            case "Next":
            case "Previous":
                int track;
                synchronized (this) {
                    track = mTrack + (action.equals("Next") ? 1 : -1);
                }
                seekTrack(track);
                break;
            case "X_SetSlideShowEffectHint":
                synchronized (this) {
                    mEffectHint = flag(in.get("SlideShowEffectHint"));
                }
                break;
            case "X_SetAutoSlideShowMode":
                synchronized (this) {
                    mAutoSlideShow = flag(in.get("AutoSlideShowMode"));
                }
                break;
            case "GetTransportInfo":
                out.put("CurrentTransportState", transportState());
                out.put("CurrentTransportStatus", "OK");
                // Play ignores its Speed argument, so CurrentSpeed is always reported as 1.
                out.put("CurrentSpeed", "1");
                break;
            case "GetMediaInfo":
                synchronized (this) {
                    out.put("NrTracks", mUri.isEmpty() ? "0" : mTracks == null ? "1" : String.valueOf(mTracks.size()));
                    out.put("MediaDuration", time(mUri.isEmpty() ? 0 : duration()));
                    out.put("CurrentURI", mUri);
                    out.put("CurrentURIMetaData", mMeta);
                    out.put("PlayMedium", mUri.isEmpty() ? "NONE" : "NETWORK");
                    out.put("RecordMedium", "NOT_IMPLEMENTED");
                    out.put("WriteStatus", "NOT_IMPLEMENTED");
                }
                break;
            case "GetPositionInfo":
                synchronized (this) {
                    String rel = time(positionMillis());
                    out.put("Track", mUri.isEmpty() ? "0" : String.valueOf(mTrack));
                    out.put("TrackDuration", time(mUri.isEmpty() ? 0 : duration()));
                    out.put("TrackMetaData", mTracks != null && mTracks.size() > 1 ? "" : mMeta);
                    out.put("TrackURI", mTracks != null && mTrack <= mTracks.size() ? mTracks.get(mTrack - 1) : mUri);
                    out.put("RelTime", rel);
                    out.put("AbsTime", rel);
                    // In AVTransport, 2147483647 marks a counter as not implemented, and both
                    // counters always report it here.
                    out.put("RelCount", "2147483647");
                    out.put("AbsCount", "2147483647");
                }
                break;
            default:
                throw new StandIn.Fault(401, "Invalid Action");
        }
        return out;
    }

    private synchronized void setUri(String uri, String meta) throws StandIn.Fault {
        if (uri.isEmpty()) {
            throw new StandIn.Fault(402, "Invalid Args");
        }
        boolean uriChanged = !uri.equals(mUri);
        mUri = uri;
        mMeta = meta == null ? "" : meta;
        mTracks = null;
        mTrack = 1;
        mPosMs = 0;
        state("STOPPED", uriChanged);
    }

    private void play() throws StandIn.Fault {
        String uri;
        synchronized (this) {
            if (mUri.isEmpty()) {
                throw new StandIn.Fault(701, "Transition not available");
            }
            if (mState.equals("PLAYING") || mState.equals("TRANSITIONING")) {
                return;
            }
            if (mState.equals("PAUSED_PLAYBACK")) {
                mPlayStart = System.currentTimeMillis();
                state("PLAYING", false);
                return;
            }
            uri = mUri;
            state("TRANSITIONING", false);
        }
        fetchCurrent(uri);
        synchronized (this) {
            if (uri.equals(mUri) && mState.equals("TRANSITIONING")) {
                mPlayStart = System.currentTimeMillis();
                state("PLAYING", false);
            }
        }
    }

    /** Fetches the URI (and, for a playlist, then the current track); on failure the state is STOPPED. */
    private void fetchCurrent(String uri) throws StandIn.Fault {
        List<String> tracks;
        int track;
        synchronized (this) {
            tracks = mTracks;
            track = Math.max(mTrack, 1);
        }
        try {
            boolean fetched = false;
            if (tracks == null) {
                String[] type = new String[1];
                byte[] body = StandIn.fetch(uri, type);
                record(uri, uri);
                String text = new String(body, 0, Math.min(body.length, 7), StandardCharsets.ISO_8859_1);
                if (type[0].toLowerCase().contains("mpegurl") || text.startsWith("#EXTM3U")) {
                    tracks = new ArrayList<>();
                    for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
                        if (!line.trim().isEmpty() && !line.startsWith("#")) {
                            tracks.add(URI.create(uri).resolve(line.trim()).toString());
                        }
                    }
                } else {
                    tracks = Collections.singletonList(uri);
                    fetched = true;
                }
                synchronized (this) {
                    if (uri.equals(mUri)) {
                        mTracks = tracks;
                    }
                }
            }
            if (track > tracks.size()) {
                stopped(uri);
                throw new StandIn.Fault(711, "Illegal seek target");
            }
            if (!fetched) {
                String t = tracks.get(track - 1);
                StandIn.fetch(t, new String[1]);
                record(uri, t);
            }
        } catch (IOException | IllegalArgumentException e) {
            stopped(uri);
            throw new StandIn.Fault(716, "Resource not found");
        }
    }

    private synchronized void record(String uri, String fetched) {
        if (uri.equals(mUri)) {
            mFetched.add(fetched);
        }
    }

    private synchronized void stopped(String uri) {
        if (uri.equals(mUri)) {
            mPosMs = 0;
            state("STOPPED", false);
        }
    }

    private void seek(String unit, String target) throws StandIn.Fault {
        if (unit.equals("TRACK_NR")) {
            if (!target.matches("\\d+")) {
                throw new StandIn.Fault(711, "Illegal seek target");
            }
            seekTrack(Math.max(Integer.parseInt(target), 1));
        } else if (unit.equals("REL_TIME") || unit.equals("ABS_TIME")) {
            long ms = parseTime(target);
            synchronized (this) {
                if (mUri.isEmpty()) {
                    throw new StandIn.Fault(701, "Transition not available");
                }
                if (ms < 0 || ms > duration()) {
                    throw new StandIn.Fault(711, "Illegal seek target");
                }
                mPosMs = ms;
                mPlayStart = System.currentTimeMillis();
            }
        } else {
            throw new StandIn.Fault(710, "Seek mode not supported");
        }
    }

    /** Selects a track (1-based); while playing it is fetched. */
    private void seekTrack(int track) throws StandIn.Fault {
        String uri;
        synchronized (this) {
            if (mUri.isEmpty()) {
                throw new StandIn.Fault(701, "Transition not available");
            }
            if (track < 1 || (mTracks != null && track > mTracks.size())) {
                throw new StandIn.Fault(711, "Illegal seek target");
            }
            mTrack = track;
            mPosMs = 0;
            mPlayStart = System.currentTimeMillis();
            if (!mState.equals("PLAYING") || mTracks == null) {
                return;
            }
            uri = mUri;
        }
        fetchCurrent(uri);
    }

    // ---------------------------------------------------------------- RenderingControl

    private Map<String, String> rcs(String action, Map<String, String> in) throws StandIn.Fault {
        if (Long.parseLong(in.get("InstanceID").trim()) != 0) {
            throw new StandIn.Fault(718, "Invalid InstanceID");
        }
        if (!"Master".equals(in.get("Channel").trim())) {
            throw new StandIn.Fault(402, "Invalid Args");
        }
        synchronized (this) {
            switch (action) {
                case "GetVolume":
                    return Map.of("CurrentVolume", String.valueOf(mVolume));
                case "SetVolume":
                    int v = Integer.parseInt(in.get("DesiredVolume").trim());
                    if (v < 0 || v > 100) {
                        throw new StandIn.Fault(402, "Invalid Args");
                    }
                    mVolume = v;
                    return Map.of();
                case "GetMute":
                    return Map.of("CurrentMute", mMute ? "1" : "0");
                default:
                    mMute = flag(in.get("DesiredMute"));
                    return Map.of();
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Sets the state and events LastChange with what changed. Called holding the lock. */
    private void state(String state, boolean uriChanged) {
        boolean stateChanged = !state.equals(mState);
        mState = state;
        if (stateChanged || uriChanged) {
            mHost.event(mAvt, lastChange(stateChanged, uriChanged), lastChange(true, true));
        }
    }

    private String lastChange(boolean state, boolean uri) {
        return "<Event><InstanceID val=\"0\">" + (state ? "<TransportState val=\"" + mState + "\"/>" : "")
                + (uri ? "<AVTransportURI val=\"" + StandIn.esc(mUri) + "\"/>" : "") + "</InstanceID></Event>";
    }

    private static boolean flag(String v) throws StandIn.Fault {
        v = v.trim();
        if (v.equals("1") || v.equalsIgnoreCase("true")) {
            return true;
        } else if (v.equals("0") || v.equalsIgnoreCase("false")) {
            return false;
        }
        throw new StandIn.Fault(402, "Invalid Args");
    }

    /** The media duration: the metadata's res duration, else five minutes. */
    private long duration() {
        Matcher m = Pattern.compile("duration=\"([^\"]+)\"").matcher(mMeta);
        long ms = m.find() ? parseTime(m.group(1)) : -1;
        return ms > 0 ? ms : DEFAULT_DURATION;
    }

    /** "H:MM:SS[.fff]" to milliseconds; -1 if malformed. */
    static long parseTime(String t) {
        Matcher m = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(\\.\\d+)?").matcher(t.trim());
        if (!m.matches()) {
            return -1;
        }
        long ms = (Long.parseLong(m.group(1)) * 3600 + Long.parseLong(m.group(2)) * 60 + Long.parseLong(m.group(3)))
                * 1000;
        if (m.group(4) != null) {
            ms += Math.round(Double.parseDouble("0" + m.group(4)) * 1000);
        }
        return ms;
    }

    static String time(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
