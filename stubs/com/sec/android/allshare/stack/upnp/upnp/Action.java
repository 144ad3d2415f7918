/*
 * Stand-in for the UPnP stack library's action (outside code that this project calls); written
 * from the project's call sites. Arguments come from the SCPD in its order; in-arguments keep their
 * values between posts. postControlAction empties the out-arguments, sends a SOAP 1.1 request to the
 * service's control URL and reads the out-arguments or the UPnP error of the answer; an unreachable
 * device or an HTTP answer that is neither 200 nor a SOAP fault gives status 410.
 */
package com.sec.android.allshare.stack.upnp.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.sec.android.allshare.stack.upnp.xml.Node;
import com.sec.android.allshare.stack.upnp.xml.ParserException;
import com.sec.android.allshare.stack.util.DLog;

public class Action {
    private static final String TAG = "Action";
    private static final int STATUS_UNREACHABLE = 410;

    private final Service mService;
    private final String mName;
    private final ArgumentList mArguments = new ArgumentList();
    private UPnPStatus mStatus = new UPnPStatus(0);
    private String mStatusString = "";

    Action(Service service, String name) {
        mService = service;
        mName = name;
    }

    void addArgument(Argument arg) {
        mArguments.add(arg);
    }

    public String getName() {
        return mName;
    }

    public void setArgumentValue(String name, String value) {
        Argument a = mArguments.getArgument(name);
        if (a == null) {
            DLog.w_stack(TAG, mName + " has no argument " + name);
            return;
        }
        a.setValue(value == null ? "" : value);
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, Integer.toString(value));
    }

    public Argument getArgument(String name) {
        return mArguments.getArgument(name);
    }

    /** Value of the argument; null when there is no such argument. */
    public String getArgumentValue(String name) {
        Argument a = mArguments.getArgument(name);
        return a == null ? null : a.getValue();
    }

    public ArgumentList getArgumentList() {
        return mArguments;
    }

    public ArgumentList getOutputArgumentList() {
        ArgumentList out = new ArgumentList();
        for (Argument a : mArguments) {
            if (a.isOutDirection()) {
                out.add(a);
            }
        }
        return out;
    }

    public synchronized UPnPStatus getControlStatus() {
        return mStatus;
    }

    public synchronized String getStatusByString() {
        return mStatusString;
    }

    private void setStatus(int code, String description, String statusLine) {
        mStatus = new UPnPStatus(code);
        mStatusString = statusLine != null ? statusLine : code + " " + description;
    }

    public synchronized boolean postControlAction() {
        /* A refused or failed post must not report the previous answer's out-arguments. */
        for (Argument a : getOutputArgumentList()) {
            a.setValue("");
        }
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
        body.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"");
        body.append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>");
        body.append("<u:").append(mName).append(" xmlns:u=\"")
                .append(HttpUtil.escapeXml(mService.getServiceType())).append("\">");
        for (Argument a : mArguments) {
            if (a.isInDirection()) {
                body.append('<').append(a.getName()).append('>').append(HttpUtil.escapeXml(a.getValue()))
                        .append("</").append(a.getName()).append('>');
            }
        }
        body.append("</u:").append(mName).append("></s:Body></s:Envelope>\r\n");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection c = null;
        String statusLine = null;
        try {
            c = (HttpURLConnection) new URL(mService.mControlURL).openConnection();
            c.setConnectTimeout(HttpUtil.CONNECT_TIMEOUT_MS);
            c.setReadTimeout(HttpUtil.READ_TIMEOUT_MS);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(bytes.length);
            c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            c.setRequestProperty("SOAPACTION", "\"" + mService.getServiceType() + "#" + mName + "\"");
            try (OutputStream out = c.getOutputStream()) {
                out.write(bytes);
            }
            int code = c.getResponseCode();
            statusLine = c.getHeaderField(0);

            if (code == 200) {
                Node envelope;
                try (InputStream in = c.getInputStream()) {
                    envelope = UPnP.getXMLParser().parse(in);
                }
                Node soapBody = HttpUtil.child(envelope, "Body");
                Node response = soapBody == null || soapBody.getNNodes() == 0 ? null : soapBody.getNode(0);
                if (response == null) {
                    setStatus(STATUS_UNREACHABLE, "no response element", statusLine);
                    return false;
                }
                for (int i = 0; i < response.getNNodes(); i++) {
                    Node n = response.getNode(i);
                    Argument a = mArguments.getArgument(HttpUtil.localName(n));
                    if (a != null && a.isOutDirection()) {
                        a.setValue(n.getValue());
                    }
                }
                setStatus(200, "OK", null);
                return true;
            }

            if (code == 500 && c.getErrorStream() != null) {
                // SOAP fault: Envelope/Body/Fault/detail/UPnPError/{errorCode,errorDescription}.
                Node envelope;
                try (InputStream in = c.getErrorStream()) {
                    envelope = UPnP.getXMLParser().parse(in);
                }
                Node error = findUPnPError(envelope);
                if (error != null) {
                    int errorCode = Integer.parseInt(HttpUtil.childText(error, "errorCode"));
                    setStatus(errorCode, HttpUtil.childText(error, "errorDescription"), null);
                    return false;
                }
            }
            setStatus(STATUS_UNREACHABLE, statusLine == null ? "bad HTTP answer" : statusLine, statusLine);
        } catch (IOException | ParserException | NumberFormatException e) {
            DLog.w_stack(TAG, mName + " to " + mService.mControlURL + " failed", e);
            setStatus(STATUS_UNREACHABLE, e.toString(), statusLine);
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
        return false;
    }

    private static Node findUPnPError(Node n) {
        if (HttpUtil.localName(n).equals("UPnPError")) {
            return n;
        }
        for (int i = 0; i < n.getNNodes(); i++) {
            Node found = findUPnPError(n.getNode(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
