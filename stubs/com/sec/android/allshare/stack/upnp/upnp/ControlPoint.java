/*
 * Stand-in for the UPnP stack library's control point (outside code that this project calls);
 * written from the project's call sites.
 *
 * SSDP: start() opens one UDP socket (ephemeral port) per chosen interface address of each
 * DiscoveryInfo and sends an M-SEARCH for each search target to each of the info's addresses
 * ("host" = port 1900, or "host:port"). A receive thread per socket takes the answers and the
 * NOTIFY alive/byebye messages sent to it. A new UDN makes a worker fetch LOCATION, parse the root
 * and embedded devices (each a Device of its own) and their SCPDs, then report deviceAdded. Devices
 * leave on byebye, max-age expiry, a refresh they do not answer, removeDeviceItem: deviceRemoved is
 * reported while the device can still be looked up, then it is forgotten with its subscriptions.
 * While these sockets are closed (screen off), refreshAll searches on sockets of its own.
 * GENA: subscribe() sends SUBSCRIBE with a callback on the control point's own HTTP server
 * (all local addresses, ephemeral port; the CALLBACK names the address facing the device,
 * path /evt/<n>), renews before expiry; NOTIFY bodies reach every IEventListener once per variable,
 * a variable named LastChange split into its inner variables (value = the "val" attribute).
 */
package com.sec.android.allshare.stack.upnp.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sec.android.allshare.stack.upnp.http.HTTP;
import com.sec.android.allshare.stack.upnp.upnp.device.IDeviceChangeListener;
import com.sec.android.allshare.stack.upnp.upnp.event.IEventListener;
import com.sec.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;
import com.sec.android.allshare.stack.upnp.util.NetworkUtils;
import com.sec.android.allshare.stack.upnp.xml.Node;
import com.sec.android.allshare.stack.util.DLog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ControlPoint {
    private static final String TAG = "ControlPoint";
    private static final int SSDP_PORT = 1900;
    private static final int DEFAULT_MAX_AGE_S = 1800;
    private static final int GENA_TIMEOUT_S = 1800;
    private static final int EXPIRY_CHECK_S = 5;
    /* MX 1 plus a margin: how long a search waits for answers. */
    private static final int SEARCH_WAIT_S = 3;
    private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SECONDS = Pattern.compile("Second-(\\d+)", Pattern.CASE_INSENSITIVE);

    /** One SSDP address of a DiscoveryInfo, with its HOST header text. */
    private static final class Target {
        final InetSocketAddress mAddress;
        final String mHost;

        Target(InetSocketAddress address, String host) {
            mAddress = address;
            mHost = host;
        }
    }

    /** A search/listen socket bound to one interface address. */
    private static final class SsdpSocket {
        final DatagramSocket mSocket;
        final DiscoveryInfo mInfo;
        final String mNicName;
        final List<Target> mTargets;

        SsdpSocket(DatagramSocket socket, DiscoveryInfo info, String nicName, List<Target> targets) {
            mSocket = socket;
            mInfo = info;
            mNicName = nicName;
            mTargets = targets;
        }
    }

    private DiscoveryInfo[] mDiscoveryInfos = new DiscoveryInfo[0];
    private final List<IDeviceChangeListener> mDeviceChangeListeners = new CopyOnWriteArrayList<IDeviceChangeListener>();
    private final List<IEventListener> mEventListeners = new CopyOnWriteArrayList<IEventListener>();
    /* Known devices by ID (UDN), and description URLs being fetched; both guarded by mDevices. */
    private final Map<String, Device> mDevices = new LinkedHashMap<String, Device>();
    private final Set<String> mPendingLocations = new HashSet<String>();
    private final List<SsdpSocket> mSsdpSockets = new ArrayList<SsdpSocket>();
    /* Subscribed services by SID, and by the key of their callback path /evt/<key>. */
    private final Map<String, Service> mSubscriptions = new ConcurrentHashMap<String, Service>();
    private final Map<String, Service> mCallbacks = new ConcurrentHashMap<String, Service>();
    private final AtomicInteger mCallbackCounter = new AtomicInteger();

    private HttpServer mEventServer;
    private ExecutorService mNotifyExecutor;
    private ExecutorService mWorker;
    private ScheduledExecutorService mTimer;
    private volatile boolean mStarted = false;
    private volatile String mName = "";

    public ControlPoint() {
    }

    public void setDiscoveryInfos(DiscoveryInfo[] infos) {
        mDiscoveryInfos = infos == null ? new DiscoveryInfo[0] : infos.clone();
    }

    public boolean addDeviceChangeListener(IDeviceChangeListener listener) {
        return !mDeviceChangeListeners.contains(listener) && mDeviceChangeListeners.add(listener);
    }

    public boolean removeDeviceChangeListener(IDeviceChangeListener listener) {
        return mDeviceChangeListeners.remove(listener);
    }

    public boolean addEventListener(IEventListener listener) {
        return !mEventListeners.contains(listener) && mEventListeners.add(listener);
    }

    public boolean removeEventListener(IEventListener listener) {
        return mEventListeners.remove(listener);
    }

    /** The name this control point goes by in its searches (USER-AGENT), set from the framework. */
    public void updateName(String name) {
        mName = name;
    }

    // ---------------------------------------------------------------- lifecycle

    public synchronized boolean start() {
        if (mStarted) {
            return true;
        }
        try {
            mWorker = Executors.newFixedThreadPool(4, daemon("UPnP-description"));
            mTimer = Executors.newSingleThreadScheduledExecutor(daemon("UPnP-timer"));
            mNotifyExecutor = Executors.newSingleThreadExecutor(daemon("GENA-notify"));
            mEventServer = HttpServer.create(new InetSocketAddress(0), 0);
            mEventServer.createContext("/evt/", this::handleNotify);
            mEventServer.setExecutor(mNotifyExecutor);
            // The server's dispatcher thread takes its daemon flag from the thread that starts it.
            Thread starter = daemon("GENA-start").newThread(mEventServer::start);
            starter.start();
            starter.join();
        } catch (IOException | InterruptedException e) {
            DLog.w_stack(TAG, "start failed", e);
            shutdown();
            return false;
        }
        mStarted = true;
        openSSDPListenSockets();
        mTimer.scheduleWithFixedDelay(
                () -> removeDevices(d -> d.mExpireTime < System.currentTimeMillis()),
                EXPIRY_CHECK_S, EXPIRY_CHECK_S, TimeUnit.SECONDS);
        refreshAll();
        return true;
    }

    /** Closes every socket, ends subscriptions and threads, and forgets the devices without callbacks. */
    public synchronized boolean stop() {
        if (!mStarted) {
            return true;
        }
        for (Service s : new ArrayList<Service>(mSubscriptions.values())) {
            unsubscribe(s);
        }
        mStarted = false;
        closeSSDPListenSockets();
        shutdown();
        synchronized (mDevices) {
            mDevices.clear();
            mPendingLocations.clear();
        }
        mSubscriptions.clear();
        mCallbacks.clear();
        return true;
    }

    private void shutdown() {
        if (mEventServer != null) {
            mEventServer.stop(0);
            mEventServer = null;
        }
        for (ExecutorService e : new ExecutorService[] { mNotifyExecutor, mWorker, mTimer }) {
            if (e != null) {
                e.shutdownNow();
            }
        }
    }

    private static ThreadFactory daemon(final String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    // ---------------------------------------------------------------- SSDP sockets and search

    public void openSSDPListenSockets() {
        if (!mStarted) {
            return;
        }
        synchronized (mSsdpSockets) {
            if (!mSsdpSockets.isEmpty()) {
                return;
            }
            for (DiscoveryInfo info : mDiscoveryInfos) {
                openSockets(info, mSsdpSockets);
            }
        }
    }

    public void closeSSDPListenSockets() {
        synchronized (mSsdpSockets) {
            for (SsdpSocket s : mSsdpSockets) {
                s.mSocket.close();
            }
            mSsdpSockets.clear();
        }
    }

    public void refreshSsdpNotifyListenSocket() {
        synchronized (mSsdpSockets) {
            closeSSDPListenSockets();
            openSSDPListenSockets();
        }
    }

    /** Opens a socket on each address of the interfaces the info chooses, adding it to into. */
    private void openSockets(DiscoveryInfo info, List<SsdpSocket> into) {
        String nic = info.getNetworkInterfaceName();
        List<NetworkInterface> nics;
        try {
            nics = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (IOException e) {
            DLog.w_stack(TAG, "no network interfaces", e);
            return;
        }
        for (NetworkInterface ni : nics) {
            try {
                if (!ni.isUp() || (!"*".equals(nic) && !ni.getName().equals(nic))
                        || (ni.isLoopback() && !info.isSupportLoopback())) {
                    continue;
                }
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr.isLinkLocalAddress() && !info.isSupportLinkLocal()) {
                        continue;
                    }
                    List<Target> targets = targets(info, addr, ni);
                    if (targets.isEmpty()) {
                        continue; // no SSDP address of this address family
                    }
                    final SsdpSocket s = new SsdpSocket(new DatagramSocket(new InetSocketAddress(addr, 0)), info,
                            "*".equals(nic) ? ni.getName() : nic, targets);
                    into.add(s);
                    daemon("SSDP-" + s.mNicName + "-" + addr.getHostAddress()).newThread(() -> receive(s)).start();
                    DLog.d_stack(TAG, "SSDP socket " + s.mSocket.getLocalSocketAddress() + " on " + s.mNicName);
                }
            } catch (IOException e) {
                DLog.w_stack(TAG, "cannot open SSDP socket on " + ni.getName(), e);
            }
        }
    }

    /** The info's SSDP addresses of the same family as local; IPv6 link-scope groups get the interface as scope. */
    private static List<Target> targets(DiscoveryInfo info, InetAddress local, NetworkInterface ni) {
        List<Target> result = new ArrayList<Target>();
        for (String a : info.getMulticastAddresses()) {
            String host = a.trim();
            int port = SSDP_PORT;
            try {
                int colon = host.lastIndexOf(':');
                if (host.startsWith("[")) {
                    int close = host.indexOf(']');
                    if (colon > close) {
                        port = Integer.parseInt(host.substring(colon + 1));
                    }
                    host = host.substring(1, close);
                } else if (colon >= 0 && colon == host.indexOf(':')) {
                    port = Integer.parseInt(host.substring(colon + 1));
                    host = host.substring(0, colon);
                }
                InetAddress dst = InetAddress.getByName(host);
                if ((dst instanceof Inet6Address) != (local instanceof Inet6Address)) {
                    continue;
                }
                if (dst instanceof Inet6Address && dst.isMCLinkLocal()) {
                    dst = Inet6Address.getByAddress(null, dst.getAddress(), ni);
                }
                String hostHeader = (dst instanceof Inet6Address ? "[" + host + "]" : host) + ":" + port;
                result.add(new Target(new InetSocketAddress(dst, port), hostHeader));
            } catch (IOException | RuntimeException e) {
                DLog.w_stack(TAG, "bad SSDP address " + a, e);
            }
        }
        return result;
    }

    private List<SsdpSocket> sockets() {
        synchronized (mSsdpSockets) {
            return new ArrayList<SsdpSocket>(mSsdpSockets);
        }
    }

    /**
     * M-SEARCH for every search target of every socket's info; a device that has not answered
     * SEARCH_WAIT_S seconds later is taken as gone. While the listen sockets are closed (screen
     * off), it searches on sockets of its own, closed when the wait ends.
     */
    public void refreshAll() {
        final long searched = System.currentTimeMillis();
        List<SsdpSocket> sockets = sockets();
        final List<SsdpSocket> own = new ArrayList<SsdpSocket>();
        if (sockets.isEmpty() && mStarted) {
            for (DiscoveryInfo info : mDiscoveryInfos) {
                openSockets(info, own);
            }
            sockets = own;
        }
        for (SsdpSocket s : sockets) {
            for (String st : s.mInfo.getSearchTargets()) {
                search(s, st);
            }
        }
        if (!sockets.isEmpty() && mStarted) {
            try {
                mTimer.schedule(() -> {
                    own.forEach(s -> s.mSocket.close());
                    removeDevices(d -> d.mSeenTime < searched);
                }, SEARCH_WAIT_S, TimeUnit.SECONDS);
            } catch (RejectedExecutionException e) {
                own.forEach(s -> s.mSocket.close()); // stopped meanwhile
            }
        }
    }

    public void refreshTarget(String st) {
        searchTarget(st);
    }

    public void searchTarget(String st) {
        for (SsdpSocket s : sockets()) {
            search(s, st);
        }
    }

    private void search(SsdpSocket s, String st) {
        for (Target t : s.mTargets) {
            String msg = "M-SEARCH * HTTP/1.1\r\nHOST: " + t.mHost + "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: "
                    + st + "\r\nUSER-AGENT: " + mName + " UPnP/1.0\r\n\r\n";
            byte[] b = msg.getBytes(StandardCharsets.US_ASCII);
            try {
                s.mSocket.send(new DatagramPacket(b, b.length, t.mAddress));
            } catch (IOException e) {
                DLog.w_stack(TAG, "M-SEARCH to " + t.mHost + " failed", e);
            }
        }
    }

    private void receive(SsdpSocket s) {
        byte[] buf = new byte[8192];
        while (!s.mSocket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                s.mSocket.receive(p);
            } catch (IOException e) {
                break; // closed
            }
            try {
                handleSsdp(new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1), s);
            } catch (RuntimeException e) {
                DLog.w_stack(TAG, "bad SSDP message from " + p.getSocketAddress(), e);
            }
        }
    }

    /** Handles a search answer or a NOTIFY alive/byebye. */
    private void handleSsdp(String msg, SsdpSocket s) {
        String[] lines = msg.split("\r?\n");
        Map<String, String> h = new HashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            HttpUtil.putHeader(h, lines[i]);
        }
        String[] first = lines[0].trim().split(" ");
        String usn = h.get("USN");
        if (usn == null || first.length < 2) {
            return;
        }
        int sep = usn.indexOf("::");
        String udn = sep < 0 ? usn : usn.substring(0, sep);
        if (first[0].equals("NOTIFY")) {
            String nts = h.get("NTS");
            if ("ssdp:byebye".equals(nts)) {
                removeDevices(d -> d.mUDN.equals(udn) || d.mRootUDN.equals(udn));
                return;
            }
            if (!"ssdp:alive".equals(nts)) {
                return;
            }
        } else if (!first[0].startsWith("HTTP/") || !first[1].equals("200")) {
            return;
        }
        String location = h.get("LOCATION");
        if (location == null) {
            return;
        }
        int maxAge = DEFAULT_MAX_AGE_S;
        Matcher m = MAX_AGE.matcher(h.getOrDefault("CACHE-CONTROL", ""));
        if (m.find()) {
            maxAge = Integer.parseInt(m.group(1));
        }
        final long expire = System.currentTimeMillis() + maxAge * 1000L;

        synchronized (mDevices) {
            Device known = mDevices.get(udn);
            if (known != null) {
                // Announced again: the device and the others of its description stay.
                for (Device d : mDevices.values()) {
                    if (d.mRootUDN.equals(known.mRootUDN)) {
                        d.mExpireTime = expire;
                        d.mSeenTime = System.currentTimeMillis();
                    }
                }
                return;
            }
            if (!mStarted || !mPendingLocations.add(location)) {
                return;
            }
        }
        try {
            mWorker.execute(() -> fetchDevices(location, expire, s.mNicName));
        } catch (RejectedExecutionException e) {
            // stopped meanwhile
        }
    }

    // ---------------------------------------------------------------- description

    private void fetchDevices(String location, long expire, String nicName) {
        List<Device> found = new ArrayList<Device>();
        try {
            Node root = HttpUtil.getXml(location);
            String base = HttpUtil.childText(root, "URLBase");
            Node dev = HttpUtil.child(root, "device");
            if (dev != null) {
                parseDevice(dev, base.isEmpty() ? location : base, location, nicName, null, found);
            }
        } catch (Exception e) {
            DLog.w_stack(TAG, "description " + location + " failed", e);
        }
        List<Device> added = new ArrayList<Device>();
        synchronized (mDevices) {
            mPendingLocations.remove(location);
            if (!mStarted) {
                return;
            }
            for (Device d : found) {
                if (!mDevices.containsKey(d.getID())) {
                    d.mExpireTime = expire;
                    d.mSeenTime = System.currentTimeMillis();
                    mDevices.put(d.getID(), d);
                    added.add(d);
                }
            }
        }
        for (Device d : added) {
            DLog.d_stack(TAG, "device added " + d.getID() + " " + d.getDeviceType() + " on " + nicName);
            for (IDeviceChangeListener l : mDeviceChangeListeners) {
                try {
                    l.deviceAdded(d);
                } catch (RuntimeException e) {
                    DLog.w_stack(TAG, "deviceAdded listener failed", e);
                }
            }
        }
    }

    private void parseDevice(Node n, String base, String location, String nicName, String rootUdn,
            List<Device> out) {
        Device d = new Device();
        d.mDeviceType = HttpUtil.childText(n, "deviceType");
        d.mFriendlyName = HttpUtil.childText(n, "friendlyName");
        d.mManufacture = HttpUtil.childText(n, "manufacturer");
        d.mModelName = HttpUtil.childText(n, "modelName");
        d.mModelNumber = HttpUtil.childText(n, "modelNumber");
        d.mModelDescription = HttpUtil.childText(n, "modelDescription");
        d.mUDN = HttpUtil.childText(n, "UDN");
        d.mSECProductCapability = HttpUtil.childText(n, "productCapability");
        d.mASFProductType = HttpUtil.child(n, "productType") == null ? null : HttpUtil.childText(n, "productType");
        d.mSECDeviceID = HttpUtil.child(n, "secDeviceID") == null ? null : HttpUtil.childText(n, "secDeviceID");
        d.mLocation = location;
        d.mBoundInterfaceName = nicName;
        d.mRootUDN = rootUdn == null ? d.mUDN : rootUdn;

        Node icons = HttpUtil.child(n, "iconList");
        for (int i = 0; icons != null && i < icons.getNNodes(); i++) {
            Node icon = icons.getNode(i);
            d.mIconList.add(new Icon(HttpUtil.childText(icon, "url"), HttpUtil.childText(icon, "width"),
                    HttpUtil.childText(icon, "height"), HttpUtil.childText(icon, "depth"),
                    HttpUtil.childText(icon, "mimetype")));
        }

        Node services = HttpUtil.child(n, "serviceList");
        for (int i = 0; services != null && i < services.getNNodes(); i++) {
            Node sn = services.getNode(i);
            Service s = new Service(d, HttpUtil.childText(sn, "serviceType"),
                    resolve(base, HttpUtil.childText(sn, "controlURL")),
                    resolve(base, HttpUtil.childText(sn, "eventSubURL")));
            loadScpd(s, resolve(base, HttpUtil.childText(sn, "SCPDURL")));
            d.mServices.add(s);
        }
        if (!d.mUDN.isEmpty()) {
            out.add(d);
        }

        Node embedded = HttpUtil.child(n, "deviceList");
        for (int i = 0; embedded != null && i < embedded.getNNodes(); i++) {
            parseDevice(embedded.getNode(i), base, location, nicName, d.mRootUDN, out);
        }
    }

    /** Reads the actions and their arguments (SCPD order) into s; a service whose SCPD fails has none. */
    private static void loadScpd(Service s, String url) {
        try {
            Node actions = HttpUtil.child(HttpUtil.getXml(url), "actionList");
            for (int i = 0; actions != null && i < actions.getNNodes(); i++) {
                Node an = actions.getNode(i);
                Action a = new Action(s, HttpUtil.childText(an, "name"));
                Node args = HttpUtil.child(an, "argumentList");
                for (int j = 0; args != null && j < args.getNNodes(); j++) {
                    Node arg = args.getNode(j);
                    a.addArgument(new Argument(HttpUtil.childText(arg, "name"), HttpUtil.childText(arg, "direction")));
                }
                s.mActions.add(a);
            }
        } catch (Exception e) {
            DLog.w_stack(TAG, "SCPD " + url + " failed", e);
        }
    }

    private static String resolve(String base, String url) {
        if (url.isEmpty()) {
            return "";
        }
        try {
            return new URL(new URL(base), url).toString();
        } catch (MalformedURLException e) {
            return url;
        }
    }

    // ---------------------------------------------------------------- device list

    public Device getDevice(String id) {
        synchronized (mDevices) {
            return mDevices.get(id);
        }
    }

    public DeviceList getDeviceList() {
        DeviceList list = new DeviceList();
        synchronized (mDevices) {
            list.addAll(mDevices.values());
        }
        return list;
    }

    /** Devices found on the network interface of that (configured) name; empty when none. */
    public DeviceList getDeviceList(String nic) {
        DeviceList list = new DeviceList();
        synchronized (mDevices) {
            for (Device d : mDevices.values()) {
                if (d.getBoundInterfaceName().equals(nic)) {
                    list.add(d);
                }
            }
        }
        return list;
    }

    public void removeDeviceItem(String id) {
        removeDevices(d -> d.getID().equals(id));
    }

    private void removeDevices(Predicate<Device> which) {
        List<Device> removed = new ArrayList<Device>();
        synchronized (mDevices) {
            for (Device d : mDevices.values()) {
                if (which.test(d)) {
                    removed.add(d);
                }
            }
        }
        for (Device d : removed) {
            DLog.d_stack(TAG, "device removed " + d.getID());
            for (IDeviceChangeListener l : mDeviceChangeListeners) {
                try {
                    l.deviceRemoved(d);
                } catch (RuntimeException e) {
                    DLog.w_stack(TAG, "deviceRemoved listener failed", e);
                }
            }
            /* Forgotten after the listeners, which still look it up by ID; its subscriptions end with it. */
            synchronized (mDevices) {
                mDevices.remove(d.getID(), d);
            }
            for (Service s : d.mServices) {
                drop(s);
            }
        }
    }

    // ---------------------------------------------------------------- GENA

    /** SUBSCRIBEs to the service's events (or renews a current subscription); sets its SID. */
    public boolean subscribe(Service s) {
        if (s == null || s.mEventSubURL.isEmpty() || !mStarted) {
            return false;
        }
        if (s.mSID != null) {
            if (renew(s)) {
                return true;
            }
            drop(s);
        }
        String local = NetworkUtils.getLocalAddressFor(HTTP.getHost(s.mEventSubURL));
        HttpServer server = mEventServer;
        if (local == null || server == null) {
            return false;
        }
        String key = Integer.toString(mCallbackCounter.incrementAndGet());
        // Registered first: the device may send its initial NOTIFY before its answer is read.
        mCallbacks.put(key, s);
        try {
            HttpUtil.Response r = HttpUtil.request("SUBSCRIBE", s.mEventSubURL,
                    "CALLBACK: <http://" + local + ":" + server.getAddress().getPort() + "/evt/" + key + ">",
                    "NT: upnp:event", "TIMEOUT: Second-" + GENA_TIMEOUT_S);
            String sid = r.mHeaders.get("SID");
            if (r.mCode == 200 && sid != null) {
                synchronized (s) {
                    s.mSID = sid;
                    s.mCallbackKey = key;
                }
                mSubscriptions.put(sid, s);
                scheduleRenew(s, r);
                return true;
            }
            DLog.w_stack(TAG, "SUBSCRIBE " + s.mEventSubURL + ": " + r.mStatusLine);
        } catch (IOException e) {
            DLog.w_stack(TAG, "SUBSCRIBE " + s.mEventSubURL + " failed", e);
        }
        mCallbacks.remove(key);
        return false;
    }

    public boolean unsubscribe(Service s) {
        String sid = s == null ? null : s.mSID;
        if (sid == null) {
            return false;
        }
        drop(s);
        try {
            HttpUtil.Response r = HttpUtil.request("UNSUBSCRIBE", s.mEventSubURL, "SID: " + sid);
            return r.mCode == 200;
        } catch (IOException e) {
            DLog.w_stack(TAG, "UNSUBSCRIBE " + s.mEventSubURL + " failed", e);
            return false;
        }
    }

    /** The device owning the service subscribed under sid; null if unknown. */
    public Device getDeviceBySID(String sid) {
        Service s = sid == null ? null : mSubscriptions.get(sid);
        return s == null ? null : s.getDevice();
    }

    private boolean renew(Service s) {
        String sid = s.mSID;
        if (sid == null) {
            return false;
        }
        try {
            HttpUtil.Response r = HttpUtil.request("SUBSCRIBE", s.mEventSubURL, "SID: " + sid,
                    "TIMEOUT: Second-" + GENA_TIMEOUT_S);
            if (r.mCode == 200) {
                scheduleRenew(s, r);
                return true;
            }
            DLog.w_stack(TAG, "renew " + sid + ": " + r.mStatusLine);
        } catch (IOException e) {
            DLog.w_stack(TAG, "renew " + sid + " failed", e);
        }
        return false;
    }

    /** Schedules the renewal a minute (short timeouts: half the time) before the granted timeout ends. */
    private void scheduleRenew(final Service s, HttpUtil.Response r) {
        int timeout = GENA_TIMEOUT_S;
        Matcher m = SECONDS.matcher(r.mHeaders.getOrDefault("TIMEOUT", ""));
        if (m.find()) {
            timeout = Integer.parseInt(m.group(1));
        }
        long delay = timeout > 120 ? timeout - 60 : Math.max(1, timeout / 2);
        synchronized (s) {
            if (s.mRenewTask != null) {
                s.mRenewTask.cancel(false);
            }
            try {
                s.mRenewTask = mTimer.schedule(() -> {
                    if (!renew(s)) {
                        drop(s);
                    }
                }, delay, TimeUnit.SECONDS);
            } catch (RejectedExecutionException e) {
                s.mRenewTask = null; // stopped meanwhile
            }
        }
    }

    /** Forgets the subscription of s locally. */
    private void drop(Service s) {
        synchronized (s) {
            if (s.mRenewTask != null) {
                s.mRenewTask.cancel(false);
                s.mRenewTask = null;
            }
            if (s.mSID != null) {
                mSubscriptions.remove(s.mSID);
            }
            if (s.mCallbackKey != null) {
                mCallbacks.remove(s.mCallbackKey);
            }
            s.mSID = null;
            s.mCallbackKey = null;
        }
    }

    /** GENA NOTIFY on /evt/<key>: answers 200, then delivers each variable to the event listeners. */
    private void handleNotify(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Service s = mCallbacks.get(path.substring(path.lastIndexOf('/') + 1));
            String sid = ex.getRequestHeaders().getFirst("SID");
            String seqText = ex.getRequestHeaders().getFirst("SEQ");
            String known = s == null ? null : s.mSID;
            if (!"NOTIFY".equals(ex.getRequestMethod()) || s == null || sid == null
                    || (known != null && !known.equals(sid))) {
                ex.sendResponseHeaders(412, -1);
                return;
            }
            Node propertySet;
            try (InputStream in = ex.getRequestBody()) {
                propertySet = UPnP.getXMLParser().parse(in);
            } catch (Exception e) {
                DLog.w_stack(TAG, "bad NOTIFY body for " + sid, e);
                ex.sendResponseHeaders(400, -1);
                return;
            }
            if (known == null) {
                // The initial NOTIFY overtook the SUBSCRIBE answer: the SID is known from here.
                mSubscriptions.putIfAbsent(sid, s);
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();

            long seq = 0;
            try {
                seq = Long.parseLong(seqText == null ? "0" : seqText.trim());
            } catch (NumberFormatException e) {
                // keeps 0
            }
            for (int i = 0; i < propertySet.getNNodes(); i++) {
                Node property = propertySet.getNode(i);
                for (int j = 0; j < property.getNNodes(); j++) {
                    Node var = property.getNode(j);
                    String name = HttpUtil.localName(var);
                    if (!name.equals("LastChange") || !deliverLastChange(sid, seq, var.getValue())) {
                        deliverEvent(sid, seq, name, var.getValue());
                    }
                }
            }
        } finally {
            ex.close();
        }
    }

    /** <Event><InstanceID val="0"><X val="..."/>...</InstanceID></Event>: one callback each; false if unparsable. */
    private boolean deliverLastChange(String sid, long seq, String value) {
        Node event;
        try {
            event = UPnP.getXMLParser().parse(value);
        } catch (Exception e) {
            return false;
        }
        for (int i = 0; i < event.getNNodes(); i++) {
            Node instance = event.getNode(i);
            if (!HttpUtil.localName(instance).equals("InstanceID")) {
                continue;
            }
            deliverEvent(sid, seq, "InstanceID", instance.getAttributeValue("val"));
            for (int j = 0; j < instance.getNNodes(); j++) {
                Node var = instance.getNode(j);
                deliverEvent(sid, seq, HttpUtil.localName(var), var.getAttributeValue("val"));
            }
        }
        return true;
    }

    private void deliverEvent(String sid, long seq, String name, String value) {
        for (IEventListener l : mEventListeners) {
            try {
                l.eventNotifyReceived(sid, seq, name, value);
            } catch (RuntimeException e) {
                DLog.w_stack(TAG, "event listener failed", e);
            }
        }
    }
}
