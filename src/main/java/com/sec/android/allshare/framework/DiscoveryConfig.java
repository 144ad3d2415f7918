/*
 * Loads DiscoveryInfo settings from an XML file in the app's private files directory, copying it
 * from the bundled assets the first time it is missing. Each top-level discoveryinfo element
 * becomes one DiscoveryInfo through DiscoveryInfo.Builder, and elements that lack a required
 * attribute are skipped. When the file can't be opened or read, a single built-in default entry is
 * returned. A file that fails to parse is deleted and loaded again once from the assets.
 */
package com.sec.android.allshare.framework;

import android.content.Context;

import com.sec.android.allshare.stack.upnp.upnp.UPnP;
import com.sec.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;
import com.sec.android.allshare.stack.upnp.xml.Attribute;
import com.sec.android.allshare.stack.upnp.xml.Node;
import com.sec.android.allshare.stack.upnp.xml.Parser;
import com.sec.android.allshare.stack.upnp.xml.ParserException;
import com.sec.android.allshare.stack.util.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class DiscoveryConfig {
    private static final String TAG = "DiscoveryConfig";

    private static final String DISCOVERY_INFO_FILENAME = "discovery_infos.xml";

    private DiscoveryConfig() {
    }

    public static DiscoveryInfo[] load(Context context) {
        return load(context, true);
    }

    /**
     * reTryIfFail limits recovery to one retry. The public call passes true and the retry passes
     * false, so a broken asset copy cannot cause endless reloading.
     */
    private static DiscoveryInfo[] load(Context context, boolean reTryIfFail) {
        FileInputStream is = openConfigFileInput(context);

        if (is == null) {
            DLog.w_service(TAG, "Fail to load a DiscoveryConfig File. use a default one!");
            return new DiscoveryInfo[] { getDefaultDiscoveryInfo() };
        }

        ArrayList<DiscoveryInfo> result = new ArrayList<DiscoveryInfo>();
        Parser parser = UPnP.getXMLParser();
        try {
            Node n = parser.parse(is);

            try {
                is.close();
            } catch (IOException e) {
            }

            if (n == null) {
                DLog.w_service(TAG, "Fail to load a DiscoveryConfig File. use a default one!");
                return new DiscoveryInfo[] { getDefaultDiscoveryInfo() };
            }

            // Only direct children of the root are examined, and elements with any other name are
            // ignored.
            final int N = n.getNNodes();

            for (int j = 0; j < N; j++) {
                Node discoveyrInfoNode = n.getNode(j);
                if (discoveyrInfoNode.getName().equals("discoveryinfo") == false) {
                    continue;
                }

                DiscoveryInfo info = parseDiscovertInfo(discoveyrInfoNode);
                if (info != null) {
                    result.add(info);
                }
            }
        } catch (ParserException e) {
            // Deleting the private copy makes the retry's openConfigFileInput copy a fresh file
            // from the assets.
            context.deleteFile(DISCOVERY_INFO_FILENAME);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e2) {
                }
            }
            return reTryIfFail ? load(context, false) : new DiscoveryInfo[] { getDefaultDiscoveryInfo() };
        } catch (Exception e) {
            DLog.w_stack(TAG, "DiscoveryInfo Load Exception: ", e);
            return new DiscoveryInfo[] { getDefaultDiscoveryInfo() };
        }

        // If parsing succeeded but no element was usable, this returns an empty array, not the
        // default.
        return result.toArray(new DiscoveryInfo[0]);
    }

    /**
     * Returns null, which drops the entry, if any of nicName, nicType, linkLocal or loopback is
     * absent. The multicast and search-target lists are optional.
     */
    private static DiscoveryInfo parseDiscovertInfo(Node n) {
        DiscoveryInfo.Builder builder = new DiscoveryInfo.Builder();
        Attribute a = n.getAttribute("nicName");

        if (a == null) {
            return null;
        }
        builder.setNI(a.getValue());

        a = n.getAttribute("nicType");
        if (a == null) {
            return null;
        }
        builder.setNIType(a.getValue());

        a = n.getAttribute("linkLocal");
        if (a == null) {
            return null;
        }
        // Boolean.parseBoolean yields true only for the text true, ignoring case; any other value
        // means false.
        builder.setSupportLinkLocal(Boolean.parseBoolean(a.getValue()));

        a = n.getAttribute("loopback");
        if (a == null) {
            return null;
        }
        builder.setSupportLoopback(Boolean.parseBoolean(a.getValue()));

        Node multicastAddrNode = n.getNode("multicastaddress-list");
        if (multicastAddrNode != null) {
            String[] multicastAddrs = parseMulticastAddressList(multicastAddrNode);

            for (String addr : multicastAddrs) {
                builder.addMulticastAddress(addr);
            }
        }

        Node searchTargetNode = n.getNode("searchtarget-list");
        if (searchTargetNode != null) {
            String[] searchTargets = parseSearchTargetList(searchTargetNode);

            for (String s : searchTargets) {
                builder.addSearchTarget(s);
            }
        }

        return builder.build();
    }

    private static String[] parseSearchTargetList(Node n) {
        ArrayList<String> result = new ArrayList<String>();

        for (int i = 0; i < n.getNNodes(); i++) {
            Node node = n.getNode(i);

            if (node.getName().equals("searchtarget") == false) {
                continue;
            }

            // Every asterisk becomes 1, so a target ending in MediaRenderer:* is searched as
            // MediaRenderer:1.
            result.add(node.getValue().replace('*', '1'));
        }

        return result.toArray(new String[0]);
    }

    private static String[] parseMulticastAddressList(Node n) {
        ArrayList<String> result = new ArrayList<String>();

        for (int i = 0; i < n.getNNodes(); i++) {
            Node node = n.getNode(i);

            if (node.getName().equals("multicastaddress") == false) {
                continue;
            }

            result.add(node.getValue());
        }

        return result.toArray(new String[0]);
    }

    /**
     * Returns null when the file is found neither in private storage nor in the assets, and the
     * caller then uses the default.
     */
    private static FileInputStream openConfigFileInput(Context context) {
        FileInputStream is = null;
        try {
            is = context.openFileInput(DISCOVERY_INFO_FILENAME);
        } catch (FileNotFoundException e) {
            moveConfigFileFromAssetToDir(context);
            try {
                is = context.openFileInput(DISCOVERY_INFO_FILENAME);
            } catch (FileNotFoundException e2) {
            }
        }

        return is;
    }

    /**
     * Used whenever the file can't be opened, read or parsed. It covers all interfaces and three
     * multicast groups, disables link-local and loopback, and searches for renderers, servers and
     * the other listed device kinds.
     */
    private static DiscoveryInfo getDefaultDiscoveryInfo() {
        DiscoveryInfo.Builder builder = new DiscoveryInfo.Builder();

        builder.setNI("*"); // All available network interface!

        builder.addMulticastAddress("239.255.255.250");
        builder.addMulticastAddress("239.255.255.177");
        builder.addMulticastAddress("FF02::C");

        builder.setSupportLinkLocal(false);
        builder.setSupportLoopback(false);

        builder.addSearchTarget("urn:schemas-upnp-org:device:CE:1");

        builder.addSearchTarget("urn:samsung.com:device:RemoteControlReceiver:1");

        builder.addSearchTarget("urn:samsung.com:device:MainTVServer2:1");

        builder.addSearchTarget("urn:samsung.com:device:FileTransferServer:1");

        builder.addSearchTarget("urn:dmc-samsung-com:device:SyncServer:1");

        builder.addSearchTarget("urn:schemas-upnp-org:device:MediaRenderer:1");
        builder.addSearchTarget("urn:schemas-upnp-org:device:MediaServer:1");

        return builder.build();
    }

    /**
     * Copies the asset into the files directory in 256 KB chunks. Any failure is swallowed after
     * closing both streams, so the caller only sees that the file still can't be opened.
     */
    private static void moveConfigFileFromAssetToDir(Context context) {
        InputStream in = null;
        OutputStream out = null;

        try {
            in = context.getAssets().open(DISCOVERY_INFO_FILENAME);
            File outFile = new File(context.getFilesDir(), DISCOVERY_INFO_FILENAME);

            out = new FileOutputStream(outFile);

            byte[] buf = new byte[256 * 1024]; // 256KB
            int len;

            // read returns -1 at the end of the stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            out.flush();
            out.close();

            in.close();
        } catch (Exception e) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e2) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                }
            }
        }
    }
}
