/*
 * Stand-in for the UPnP stack library's HTTP helpers (outside code that this project calls);
 * written from the project's call sites.
 */
package com.sec.android.allshare.stack.upnp.http;

import java.net.MalformedURLException;
import java.net.URL;

public final class HTTP {
    private HTTP() {
    }

    /** Host part of url ("" when url cannot be parsed). */
    public static String getHost(String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /** Port of url, the scheme's default port when none is written (80 when url cannot be parsed). */
    public static int getPort(String url) {
        try {
            URL u = new URL(url);
            return u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
        } catch (MalformedURLException e) {
            return 80;
        }
    }
}
