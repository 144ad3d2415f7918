/*
 * Stand-in for the UPnP stack library's network helpers (outside code that this project calls);
 * written from the project's call sites.
 */
package com.sec.android.allshare.stack.upnp.util;

import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.regex.Matcher;

import com.sec.android.allshare.stack.util.DLog;

public final class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    private NetworkUtils() {
    }

    /** True when ip belongs to one of this machine's interfaces (loopback included). */
    public static boolean isLocalIPAddress(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        try {
            InetAddress addr = InetAddress.getByName(ip);
            return addr.isLoopbackAddress() || NetworkInterface.getByInetAddress(addr) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The address of this machine that faces remoteIp: a UDP socket connected to it (nothing is
     * sent) reports the local address the routing table picks. IPv6 results come in brackets, ready
     * for a URL. Null when remoteIp cannot be reached.
     */
    public static String getLocalAddressFor(String remoteIp) {
        try {
            InetAddress remote = InetAddress.getByName(remoteIp);
            if (remote.isLoopbackAddress()) {
                return remote instanceof Inet6Address ? "[::1]" : "127.0.0.1";
            }
            DatagramSocket s = new DatagramSocket();
            try {
                s.connect(remote, 9);
                InetAddress local = s.getLocalAddress();
                if (local == null || local.isAnyLocalAddress()) {
                    return null;
                }
                if (local instanceof Inet6Address) {
                    String a = local.getHostAddress();
                    int scope = a.indexOf('%');
                    return "[" + (scope < 0 ? a : a.substring(0, scope)) + "]";
                }
                return local.getHostAddress();
            } finally {
                s.close();
            }
        } catch (Exception e) {
            DLog.w_stack(TAG, "no local address for " + remoteIp, e);
            return null;
        }
    }

    /** Replaces the wildcard host 0.0.0.0 of url by the local address facing deviceIP (if known). */
    public static String replaceWildCardIPAddress(String url, String deviceIP) {
        if (url == null || deviceIP == null || !url.contains("//0.0.0.0")) {
            return url;
        }
        String local = getLocalAddressFor(deviceIP);
        if (local == null) {
            return url;
        }
        return url.replaceFirst("//0\\.0\\.0\\.0(?=[:/?]|$)", Matcher.quoteReplacement("//" + local));
    }
}
