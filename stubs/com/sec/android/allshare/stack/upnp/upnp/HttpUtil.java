/*
 * Part of the stand-in for the UPnP stack library (outside code that this project calls); written
 * from the project's call sites. Plain HTTP helpers: GET of an XML document, body-less GENA
 * requests (SUBSCRIBE/UNSUBSCRIBE) over a Socket, header parsing and XML escaping.
 */
package com.sec.android.allshare.stack.upnp.upnp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.sec.android.allshare.stack.upnp.xml.Node;
import com.sec.android.allshare.stack.upnp.xml.ParserException;

public final class HttpUtil {
    static final int CONNECT_TIMEOUT_MS = 5000;
    static final int READ_TIMEOUT_MS = 15000;

    /** Status and headers (names upper-cased) of an answer. */
    static final class Response {
        int mCode;
        String mStatusLine;
        Map<String, String> mHeaders;
    }

    private HttpUtil() {
    }

    /** GETs url and parses its body as XML. */
    static Node getXml(String url) throws IOException, ParserException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        try {
            if (c.getResponseCode() != 200) {
                throw new IOException(url + ": " + c.getHeaderField(0));
            }
            try (InputStream in = c.getInputStream()) {
                return UPnP.getXMLParser().parse(in);
            }
        } finally {
            c.disconnect();
        }
    }

    /** Sends "method path HTTP/1.1" with the given header lines and no body; reads the head of the answer. */
    static Response request(String method, String url, String... headerLines) throws IOException {
        URL u = new URL(url);
        int port = u.getPort() == -1 ? 80 : u.getPort();
        String path = u.getFile().isEmpty() ? "/" : u.getFile();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(InetAddress.getByName(u.getHost()), port), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(READ_TIMEOUT_MS);
            StringBuilder req = new StringBuilder();
            req.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
            req.append("HOST: ").append(u.getHost()).append(':').append(port).append("\r\n");
            for (String h : headerLines) {
                req.append(h).append("\r\n");
            }
            req.append("Content-Length: 0\r\nConnection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            BufferedReader r = new BufferedReader(
                    new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            Response resp = new Response();
            resp.mStatusLine = r.readLine();
            String[] status = resp.mStatusLine == null ? new String[0] : resp.mStatusLine.split(" ");
            if (status.length < 2 || !status[0].startsWith("HTTP/")) {
                throw new IOException(method + " " + url + ": bad answer " + resp.mStatusLine);
            }
            resp.mCode = Integer.parseInt(status[1]);
            resp.mHeaders = new HashMap<String, String>();
            String line;
            while ((line = r.readLine()) != null && !line.isEmpty()) {
                putHeader(resp.mHeaders, line);
            }
            return resp;
        } catch (NumberFormatException e) {
            throw new IOException(method + " " + url + ": bad status", e);
        }
    }

    /** Adds "Name: value" to headers under the upper-cased name. */
    static void putHeader(Map<String, String> headers, String line) {
        int i = line.indexOf(':');
        if (i > 0) {
            headers.put(line.substring(0, i).trim().toUpperCase(Locale.ROOT), line.substring(i + 1).trim());
        }
    }

    public static String escapeXml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Element name without its namespace prefix. */
    static String localName(Node n) {
        String name = n.getName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** First child element of n with that local name, or null. */
    static Node child(Node n, String localName) {
        for (int i = 0; i < n.getNNodes(); i++) {
            if (localName(n.getNode(i)).equals(localName)) {
                return n.getNode(i);
            }
        }
        return null;
    }

    /** Trimmed text of the first child element with that local name; "" when absent. */
    static String childText(Node n, String localName) {
        Node c = child(n, localName);
        return c == null ? "" : c.getValue().trim();
    }
}
