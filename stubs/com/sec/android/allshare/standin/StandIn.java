/*
 * Stand-in devices for runs and tests on loopback: these are not the real devices rebuilt, only plain
 * stand-ins presenting what the framework drives (plain JDK, no project classes). Root devices:
 * a TV (MediaRenderer, RemoteControlReceiver and MainTVServer2, the first two with the same secDeviceID),
 * a MediaServer over a folder, a FileTransferServer storing into a folder and a SyncServer. SSDP answers
 * M-SEARCH by unicast on 127.0.0.1:<port> and sends ssdp:byebye by unicast to every searcher on stop()
 * or removeDevice() (unless told not to); one HTTP server on 127.0.0.1 serves descriptions, SCPDs, SOAP
 * control and GENA.
 * Names shared with the stack (productCapability, productType, secDeviceID, the vendor services and
 * actions) are the plain names of the project's contract.
 *
 *   java -cp target/classes com.sec.android.allshare.standin.StandIn --port 1900 --media DIR --receive DIR
 * In-process: StandIn s = StandIn.start(0, mediaDir, receiveDir); ... s.stop();
 */
package com.sec.android.allshare.standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The devices only answer discovery. UPnP devices multicast ssdp:alive when they start and again
 * within max-age, but nothing here announces itself. A control point therefore finds these devices
 * only by sending M-SEARCH to this socket, and it loses them only through byebye or by letting
 * max-age run out.
 */
public final class StandIn {
    public static final String UDN_DMR = "uuid:standin-tv-dmr";
    public static final String UDN_RCR = "uuid:standin-tv-rcr";
    public static final String UDN_MAINTV = "uuid:standin-tv-main";
    public static final String UDN_DMS = "uuid:standin-dms";
    public static final String UDN_FTR = "uuid:standin-ftr";
    public static final String UDN_SYNC = "uuid:standin-sync";

    static final String SERVER = "Linux/6 UPnP/1.0 StandIn/1.0";
    static final String XML = "text/xml; charset=\"utf-8\"";
    private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<s:Envelope xmlns:s=\"http://"
            + "schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    private static final byte[] ICON = icon();

    /** A UPnP error answered as a SOAP fault. */
    static final class Fault extends Exception {
        final int mCode;

        Fault(int code, String description) {
            super(description);
            mCode = code;
        }
    }

    interface Handler {
        Map<String, String> invoke(String action, Map<String, String> in) throws Fault;
    }

    /** One action: input and output argument names; a trailing '#' marks an integer argument. */
    static final class Act {
        final String mName;
        final String[] mIn, mOut;

        Act(String spec) {
            String[] p = spec.split(":", -1);
            mName = p[0];
            mIn = p[1].isEmpty() ? new String[0] : p[1].split(",");
            mOut = p[2].isEmpty() ? new String[0] : p[2].split(",");
        }
    }

    /** A service: its actions (specs "Name:in1,in2#:out1"), handler and the evented variable. */
    static final class Svc {
        final String mType, mName, mVar;
        final Map<String, Act> mActs = new LinkedHashMap<>();
        final Handler mHandler;
        String mValue = "";
        Dev mDev;

        Svc(String type, String name, String evented, Handler handler, String... acts) {
            mType = type;
            mName = name;
            mVar = evented;
            mHandler = handler;
            for (String a : acts) {
                Act act = new Act(a);
                mActs.put(act.mName, act);
            }
        }

        String base() {
            return "/" + mDev.key() + "/" + mName + "/";
        }
    }

    /** A root device: type, UDN, description fields in order, services. */
    static final class Dev {
        final String mUdn, mType;
        final String[] mFields;
        final List<Svc> mSvcs = new ArrayList<>();
        volatile boolean mRemoved;

        Dev(String udn, String type, String[] fields, Svc... svcs) {
            mUdn = udn;
            mType = type;
            mFields = fields;
            for (Svc s : svcs) {
                s.mDev = this;
                mSvcs.add(s);
            }
        }

        String key() {
            return mUdn.substring(5);
        }

        List<String> targets() {
            List<String> t = new ArrayList<>();
            t.add("upnp:rootdevice");
            t.add(mUdn);
            t.add(mType);
            for (Svc s : mSvcs) {
                t.add(s.mType);
            }
            return t;
        }
    }

    private static final class Sub {
        final String mSid;
        final Svc mSvc;
        final List<String> mCallbacks;
        long mExpiry;
        long mSeq;

        Sub(String sid, Svc svc, List<String> callbacks) {
            mSid = sid;
            mSvc = svc;
            mCallbacks = callbacks;
        }
    }

    private final DatagramSocket mSsdp;
    private final HttpServer mHttp;
    private final ExecutorService mPool;
    final ScheduledExecutorService mEvents;
    private final List<Dev> mDevs = new ArrayList<>();
    private final Set<InetSocketAddress> mSearchers = new LinkedHashSet<>();
    private final Map<String, Sub> mSubs = new LinkedHashMap<>();
    private final Renderer mRenderer;
    private final TvAgent mTv;
    private final MediaServer mServer;
    private final FileReceiver mFiles;
    private final SyncServer mSync;

    private StandIn(int ssdpPort, File mediaDir, File receiveDir) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        mSsdp = new DatagramSocket(new InetSocketAddress(lo, ssdpPort));
        mHttp = HttpServer.create(new InetSocketAddress(lo, 0), 50);
        mPool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        mEvents = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-events");
            t.setDaemon(true);
            return t;
        });
        mHttp.setExecutor(mPool);

        String[] tv = {"friendlyName", "Stand-in TV", "manufacturer", "Samsung Electronics", "modelName", "Stand-in TV",
                "modelNumber", "1.0"};
        String secId = "STANDIN-TV-0001";
        mRenderer = new Renderer(this);
        mDevs.add(new Dev(UDN_DMR, "urn:schemas-upnp-org:device:MediaRenderer:1", concat(tv, "modelDescription",
                "Samsung TV DMR", "productCapability", "Resolution:1920X1080,ImageZoom,ImageRotate,ImageMove,"
                        + "WebURIPlayable,SeekTRACK_nr,NavigateInPause,Y2013", "secDeviceID", secId),
                mRenderer.mAvt, mRenderer.mRcs, mRenderer.mCm));
        mDevs.add(new Dev(UDN_RCR, "urn:samsung.com:device:RemoteControlReceiver:1", concat(tv, "modelDescription",
                "Samsung TV RCR", "productCapability", "Resolution:1920X1080,ImageZoom,ImageRotate,ImageMove",
                "secDeviceID", secId)));
        mTv = new TvAgent(this);
        mDevs.add(new Dev(UDN_MAINTV, "urn:samsung.com:device:MainTVServer2:1", concat(tv, "modelDescription",
                "Samsung TV MainTVServer2", "productType", "MainTV"), mTv.mSvc));
        mServer = new MediaServer(this, mediaDir);
        mDevs.add(new Dev(UDN_DMS, "urn:schemas-upnp-org:device:MediaServer:1", new String[] {"friendlyName",
                "Stand-in Media Server", "manufacturer", "Stand-in", "modelName", "Stand-in DMS", "modelNumber", "1.0",
                "modelDescription", "Stand-in media server over a folder"}, mServer.mCds, mServer.mCm));
        mFiles = new FileReceiver(this, receiveDir);
        mDevs.add(new Dev(UDN_FTR, "urn:samsung.com:device:FileTransferServer:1", new String[] {"friendlyName",
                "Stand-in File Receiver", "manufacturer", "Stand-in", "modelName", "Stand-in FTR", "modelNumber", "1.0",
                "modelDescription", "Stand-in file transfer server"}, mFiles.mSvc));
        mSync = new SyncServer();
        mDevs.add(new Dev(UDN_SYNC, "urn:dmc-samsung-com:device:SyncServer:1", new String[] {"friendlyName",
                "Stand-in Sync Server", "manufacturer", "Stand-in", "modelName", "Stand-in Sync", "modelNumber", "1.0",
                "modelDescription", "Stand-in sync server"}, mSync.mSvc));

        mHttp.createContext("/", guard(this::handle));
        mHttp.createContext("/media/", guard(mServer::serveFile));
        mHttp.createContext("/upload/", guard(mServer::upload));
        mHttp.createContext("/ft/", guard(mFiles::upload));
        mHttp.createContext("/tv/", guard(mTv::serve));
        mHttp.start();
        Thread t = new Thread(this::ssdpLoop, "standin-ssdp");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the devices; ssdpPort 0 = ephemeral; null folders = new temporary folders. */
    public static StandIn start(int ssdpPort, File mediaDir, File receiveDir) throws IOException {
        if (mediaDir == null) {
            mediaDir = Files.createTempDirectory("standin-media").toFile();
        }
        if (receiveDir == null) {
            receiveDir = Files.createTempDirectory("standin-receive").toFile();
        }
        mediaDir.mkdirs();
        receiveDir.mkdirs();
        return new StandIn(ssdpPort, mediaDir, receiveDir);
    }

    public int ssdpPort() {
        return mSsdp.getLocalPort();
    }

    public int httpPort() {
        return mHttp.getAddress().getPort();
    }

    /** The description URL (SSDP LOCATION) of a device. */
    public String location(String udn) {
        return url("/" + udn.substring(5) + ".xml");
    }

    public List<String> udns() {
        List<String> l = new ArrayList<>();
        for (Dev d : mDevs) {
            l.add(d.mUdn);
        }
        return l;
    }

    public Renderer renderer() {
        return mRenderer;
    }

    public TvAgent tv() {
        return mTv;
    }

    public MediaServer mediaServer() {
        return mServer;
    }

    public FileReceiver fileReceiver() {
        return mFiles;
    }

    public SyncServer syncServer() {
        return mSync;
    }

    /** The device no longer answers M-SEARCH or HTTP; with byebye it says so to every searcher first. */
    public void removeDevice(String udn, boolean byebye) {
        for (Dev d : mDevs) {
            if (d.mUdn.equals(udn) && !d.mRemoved) {
                d.mRemoved = true;
                if (byebye) {
                    byebye(d);
                }
            }
        }
    }

    /** Byebye for every device, then closes SSDP, HTTP and the event thread. */
    public void stop() {
        for (Dev d : mDevs) {
            if (!d.mRemoved) {
                d.mRemoved = true;
                byebye(d);
            }
        }
        mSsdp.close();
        mHttp.stop(0);
        mEvents.shutdownNow();
        mPool.shutdownNow();
    }

    String url(String path) {
        return "http://127.0.0.1:" + httpPort() + path;
    }

    // ---------------------------------------------------------------- SSDP

    private void ssdpLoop() {
        byte[] buf = new byte[4096];
        while (!mSsdp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                mSsdp.receive(p);
            } catch (IOException e) {
                break;
            }
            String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1);
            String st = header(msg, "ST");
            // Only the ST header is checked. The MAN: "ssdp:discover" header, which UPnP requires
            // of an M-SEARCH, is never looked at. MX is ignored as well, so answers go out at once
            // instead of after a random delay of up to MX seconds.
            if (!msg.startsWith("M-SEARCH") || st == null) {
                continue;
            }
            InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
            synchronized (mSearchers) {
                mSearchers.add(from);
            }
            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
            for (Dev d : mDevs) {
                if (d.mRemoved) {
                    continue;
                }
                for (String t : d.targets()) {
                    if (st.equals("ssdp:all") || st.equals(t)) {
                        send(from, "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nDATE: " + date + "\r\nEXT: \r\n"
                                + "LOCATION: " + location(d.mUdn) + "\r\nSERVER: " + SERVER + "\r\nST: " + t
                                + "\r\nUSN: " + usn(d, t) + "\r\nContent-Length: 0\r\n\r\n");
                    }
                }
            }
        }
    }

    private void byebye(Dev d) {
        List<InetSocketAddress> to;
        synchronized (mSearchers) {
            to = new ArrayList<>(mSearchers);
        }
        for (InetSocketAddress a : to) {
            for (String t : d.targets()) {
                send(a, "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: " + t + "\r\nNTS: ssdp:byebye\r\nUSN: "
                        + usn(d, t) + "\r\nContent-Length: 0\r\n\r\n");
            }
        }
    }

    private static String usn(Dev d, String t) {
        return t.equals(d.mUdn) ? d.mUdn : d.mUdn + "::" + t;
    }

    private void send(InetSocketAddress to, String msg) {
        byte[] b = msg.getBytes(StandardCharsets.ISO_8859_1);
        try {
            mSsdp.send(new DatagramPacket(b, b.length, to));
        } catch (IOException ignored) {
            // the searcher is gone
        }
    }

    private static String header(String msg, String name) {
        for (String line : msg.split("\r?\n")) {
            int c = line.indexOf(':');
            if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name)) {
                return line.substring(c + 1).trim();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- HTTP: descriptions, SOAP, GENA

    private interface Route {
        void handle(HttpExchange ex) throws IOException;
    }

    private static HttpHandler guard(Route r) {
        return ex -> {
            try {
                r.handle(ex);
            } catch (Exception e) {
                try {
                    reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                    // headers were already sent
                }
            } finally {
                ex.close();
            }
        };
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/icon.png")) {
            reply(ex, 200, "image/png", ICON);
            return;
        }
        for (Dev d : mDevs) {
            if (d.mRemoved) {
                continue;
            }
            if (path.equals("/" + d.key() + ".xml")) {
                reply(ex, 200, XML, utf8(describe(d)));
                return;
            }
            for (Svc s : d.mSvcs) {
                if (path.equals(s.base() + "scpd.xml")) {
                    reply(ex, 200, XML, utf8(scpd(s)));
                    return;
                } else if (path.equals(s.base() + "control") && method.equals("POST")) {
                    control(ex, s);
                    return;
                } else if (path.equals(s.base() + "event")) {
                    gena(ex, s, method);
                    return;
                }
            }
        }
        reply(ex, 404, "text/plain", utf8("not found"));
    }

    private String describe(Dev d) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor>"
                + "</specVersion><device><deviceType>" + d.mType + "</deviceType>");
        for (int i = 0; i < d.mFields.length; i += 2) {
            b.append('<').append(d.mFields[i]).append('>').append(esc(d.mFields[i + 1])).append("</")
                    .append(d.mFields[i]).append('>');
        }
        b.append("<UDN>").append(d.mUdn).append("</UDN><iconList><icon><mimetype>image/png</mimetype><width>120</width>"
                + "<height>120</height><depth>24</depth><url>icon.png</url></icon></iconList><serviceList>");
        for (Svc s : d.mSvcs) {
            String[] t = s.mType.split(":");
            b.append("<service><serviceType>").append(s.mType).append("</serviceType><serviceId>urn:")
                    .append(t[1].replace("schemas-upnp-org", "upnp-org")).append(":serviceId:").append(s.mName)
                    .append("</serviceId><SCPDURL>").append(s.base()).append("scpd.xml</SCPDURL><controlURL>")
                    .append(s.base()).append("control</controlURL><eventSubURL>").append(s.base())
                    .append("event</eventSubURL></service>");
        }
        return b.append("</serviceList></device></root>\n").toString();
    }

    private static String scpd(Svc s) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><specVersion><major>1</major><minor>0</minor>"
                + "</specVersion><actionList>");
        Map<String, String> vars = new LinkedHashMap<>();
        for (Act a : s.mActs.values()) {
            b.append("<action><name>").append(a.mName).append("</name><argumentList>");
            for (int io = 0; io < 2; io++) {
                for (String arg : io == 0 ? a.mIn : a.mOut) {
                    String name = arg.replace("#", "");
                    String var = "A_ARG_TYPE_" + name;
                    if (arg.endsWith("#") || !vars.containsKey(var)) {
                        vars.put(var, arg.endsWith("#") ? "i4" : "string");
                    }
                    b.append("<argument><name>").append(name).append("</name><direction>").append(io == 0 ? "in" : "out")
                            .append("</direction><relatedStateVariable>").append(var)
                            .append("</relatedStateVariable></argument>");
                }
            }
            b.append("</argumentList></action>");
        }
        b.append("</actionList><serviceStateTable>");
        if (s.mVar != null) {
            b.append("<stateVariable sendEvents=\"yes\"><name>").append(s.mVar).append("</name><dataType>")
                    .append(s.mVar.equals("SystemUpdateID") ? "ui4" : "string").append("</dataType></stateVariable>");
        }
        for (Map.Entry<String, String> v : vars.entrySet()) {
            b.append("<stateVariable sendEvents=\"no\"><name>").append(v.getKey()).append("</name><dataType>")
                    .append(v.getValue()).append("</dataType></stateVariable>");
        }
        return b.append("</serviceStateTable></scpd>\n").toString();
    }

    /**
     * The action name comes only from the first element of the SOAP body. The SOAPACTION header,
     * which UPnP control requests carry and devices match against the body, is not read, so a
     * missing or different header still gets the body's action run.
     */
    private void control(HttpExchange ex, Svc s) throws IOException {
        byte[] req = readAll(ex.getRequestBody());
        String name = null;
        Map<String, String> in = new HashMap<>();
        try {
            Element body = child(parse(req).getDocumentElement(), "Body");
            Element action = body == null ? null : child(body, null);
            if (action != null) {
                name = action.getLocalName();
                for (Node n = action.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        in.put(n.getLocalName(), n.getTextContent());
                    }
                }
            }
        } catch (Exception e) {
            name = null;
        }
        Act act = name == null ? null : s.mActs.get(name);
        try {
            if (act == null) {
                throw new Fault(401, "Invalid Action");
            }
            for (String arg : act.mIn) {
                String v = in.get(arg.replace("#", ""));
                if (v == null || (arg.endsWith("#") && !isLong(v.trim()))) {
                    throw new Fault(402, "Invalid Args");
                }
            }
            Map<String, String> out;
            try {
                out = s.mHandler.invoke(name, in);
            } catch (RuntimeException e) {
                throw new Fault(501, "Action Failed");
            }
            StringBuilder b = new StringBuilder(ENVELOPE + "<u:" + name + "Response xmlns:u=\"" + s.mType + "\">");
            for (String arg : act.mOut) {
                String n = arg.replace("#", "");
                String v = out == null ? null : out.get(n);
                b.append('<').append(n).append('>').append(esc(v == null ? "" : v)).append("</").append(n).append('>');
            }
            b.append("</u:").append(name).append("Response></s:Body></s:Envelope>\n");
            ex.getResponseHeaders().set("EXT", "");
            ex.getResponseHeaders().set("SERVER", SERVER);
            reply(ex, 200, XML, utf8(b.toString()));
        } catch (Fault f) {
            reply(ex, 500, XML, utf8(ENVELOPE + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError"
                    + "</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + f.mCode
                    + "</errorCode><errorDescription>" + esc(f.getMessage()) + "</errorDescription></UPnPError></detail>"
                    + "</s:Fault></s:Body></s:Envelope>\n"));
        }
    }

    private void gena(HttpExchange ex, Svc s, String method) throws IOException {
        Headers h = ex.getRequestHeaders();
        String sid = h.getFirst("SID");
        Sub sub;
        synchronized (mSubs) {
            sub = sid == null ? null : mSubs.get(sid);
            if (sid != null && (sub == null || sub.mSvc != s)) {
                reply(ex, 412, "text/plain", new byte[0]);
                return;
            }
            if (method.equals("UNSUBSCRIBE") && sub != null) {
                mSubs.remove(sid);
                reply(ex, 200, "text/plain", new byte[0]);
                return;
            }
            if (!method.equals("SUBSCRIBE")) {
                reply(ex, method.equals("UNSUBSCRIBE") ? 412 : 405, "text/plain", new byte[0]);
                return;
            }
            int timeout = 1800;
            Matcher m = Pattern.compile("(?i)Second-(\\d+)").matcher(String.valueOf(h.getFirst("TIMEOUT")));
            if (m.find()) {
                timeout = (int) Math.min(Long.parseLong(m.group(1)), 86400);
            }
            if (sub == null) {
                List<String> callbacks = new ArrayList<>();
                Matcher c = Pattern.compile("<([^>]+)>").matcher(String.valueOf(h.getFirst("CALLBACK")));
                while (c.find()) {
                    callbacks.add(c.group(1));
                }
                if (callbacks.isEmpty() || !"upnp:event".equals(h.getFirst("NT"))) {
                    reply(ex, 412, "text/plain", new byte[0]);
                    return;
                }
                sub = new Sub("uuid:" + UUID.randomUUID(), s, callbacks);
                mSubs.put(sub.mSid, sub);
                if (s.mVar != null) {
                    // initial event, queued before any later change and sent once the answer is out
                    final Sub first = sub;
                    final String value = s.mValue;
                    mEvents.execute(() -> {
                        sleep(100);
                        notify(first, value);
                    });
                }
            }
            // A renewal with a known SID reaches here whatever NT or CALLBACK it also carries.
            // UPnP answers 400 Bad Request to a SID combined with either header, but here the
            // subscription is renewed. A subscription past its expiry is dropped only when notify
            // next runs for it, so until then its SID can still be renewed rather than answered
            // with 412.
            sub.mExpiry = System.currentTimeMillis() + timeout * 1000L;
            ex.getResponseHeaders().set("SID", sub.mSid);
            ex.getResponseHeaders().set("TIMEOUT", "Second-" + timeout);
        }
        ex.getResponseHeaders().set("SERVER", SERVER);
        reply(ex, 200, "text/plain", new byte[0]);
    }

    /** Sets the evented variable and sends it to the service's subscribers, in order. */
    void event(Svc s, String value) {
        event(s, value, value);
    }

    /** As event(s, value), but later subscribers' initial event carries kept instead. */
    void event(Svc s, String value, String kept) {
        synchronized (mSubs) {
            s.mValue = kept;
            for (Sub sub : mSubs.values()) {
                if (sub.mSvc == s) {
                    mEvents.execute(() -> notify(sub, value));
                }
            }
        }
    }

    private void notify(Sub sub, String value) {
        long seq;
        synchronized (mSubs) {
            if (sub.mExpiry < System.currentTimeMillis()) {
                mSubs.remove(sub.mSid);
            }
            if (mSubs.get(sub.mSid) != sub) {
                return;
            }
            seq = sub.mSeq;
            sub.mSeq = seq == 0xffffffffL ? 1 : seq + 1;
        }
        byte[] body = utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<e:propertyset xmlns:e=\"urn:schemas-upnp-org:"
                + "event-1-0\"><e:property><" + sub.mSvc.mVar + ">" + esc(value) + "</" + sub.mSvc.mVar
                + "></e:property></e:propertyset>\n");
        for (String cb : sub.mCallbacks) {
            try {
                URL u = new URL(cb);
                int port = u.getPort() < 0 ? 80 : u.getPort();
                try (Socket so = new Socket()) {
                    so.connect(new InetSocketAddress(u.getHost(), port), 3000);
                    so.setSoTimeout(5000);
                    OutputStream o = so.getOutputStream();
                    String path = u.getFile().isEmpty() ? "/" : u.getFile();
                    o.write(("NOTIFY " + path + " HTTP/1.1\r\nHOST: " + u.getHost() + ":" + port + "\r\nCONTENT-TYPE: "
                            + XML + "\r\nCONTENT-LENGTH: " + body.length + "\r\nNT: upnp:event\r\nNTS: upnp:propchange"
                            + "\r\nSID: " + sub.mSid + "\r\nSEQ: " + seq + "\r\nConnection: close\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    o.write(body);
                    o.flush();
                    try {
                        // delivered once written; wait for the status line only
                        InputStream i = so.getInputStream();
                        for (int b = 0; b >= 0 && b != '\n'; b = i.read()) {
                            // skip to the end of the status line
                        }
                    } catch (IOException ignored) {
                        // no answer in time
                    }
                }
                return;
            } catch (IOException e) {
                // try the next callback URL
            }
        }
    }

    // ---------------------------------------------------------------- small helpers

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean none = body.length == 0 || ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none) {
            ex.getResponseBody().write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0;) {
            o.write(buf, 0, n);
        }
        return o.toByteArray();
    }

    /** HTTP GET of the whole body (its first megabyte is returned); type[0] receives the content type. */
    static byte[] fetch(String url, String[] type) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(20000);
        try {
            if (c.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
            }
            type[0] = String.valueOf(c.getContentType());
            ByteArrayOutputStream kept = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            try (InputStream in = c.getInputStream()) {
                for (int n; (n = in.read(buf)) > 0;) {
                    kept.write(buf, 0, Math.max(0, Math.min(n, (1 << 20) - kept.size())));
                }
            }
            return kept.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /** The first child element with this local name (any when null). */
    static Element child(Element e, String local) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (local == null || local.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static boolean isLong(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String[] concat(String[] a, String... b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** A 120x120 24-bit PNG: a blue disc on white. */
    private static byte[] icon() {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 120; y++) {
            raw.write(0);
            for (int x = 0; x < 120; x++) {
                boolean in = (x - 60) * (x - 60) + (y - 60) * (y - 60) < 50 * 50;
                raw.write(in ? 0x20 : 0xff);
                raw.write(in ? 0x60 : 0xff);
                raw.write(in ? 0xc0 : 0xff);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, 120, 0, 0, 0, 120, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(png, data.length);
        png.writeBytes(t);
        png.writeBytes(data);
        int32(png, crc.getValue());
    }

    private static void int32(ByteArrayOutputStream o, long v) {
        o.write((int) (v >>> 24));
        o.write((int) (v >>> 16));
        o.write((int) (v >>> 8));
        o.write((int) v);
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws Exception {
        int port = 1900;
        File media = null;
        File receive = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--media")) {
                media = new File(args[i + 1]);
            } else if (args[i].equals("--receive")) {
                receive = new File(args[i + 1]);
            }
        }
        StandIn s = start(port, media, receive);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("SSDP 127.0.0.1:" + s.ssdpPort());
        for (String udn : s.udns()) {
            System.out.println(udn + " " + s.location(udn));
        }
        System.out.println("media " + s.mediaServer().folder() + ", receive " + s.fileReceiver().folder());
        Thread.currentThread().join();
    }
}
