/*
 * Checks how DiscoveryConfig.load builds DiscoveryInfo entries from discovery_infos.xml in the
 * app's private files. Each test starts with the file deleted, write replaces it with the given
 * XML, and names reduces a result to its interface names for comparison. The tests cover parsing
 * and skipped entries, a missing file copied from the assets, a broken file replaced from them,
 * and a single default entry when nothing can be read.
 */
package com.sec.android.allshare.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sec.android.allshare.stack.upnp.upnp.ssdp.DiscoveryInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** DiscoveryConfig: parsing of discovery_infos.xml and its fallbacks (asset copy, reload, default). */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryConfigTest {
    /**
     * Name in the app's files directory that load reads and the asset copy writes.
     */
    private static final String FILE = "discovery_infos.xml";
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void noFile() {
        // Runs before each test; deleteFile returns false when there is no file, so a missing file
        // needs no check.
        mContext.deleteFile(FILE);
    }

    private void write(String xml) throws Exception {
        // MODE_PRIVATE truncates, so each write replaces the whole file.
        try (FileOutputStream out = mContext.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String[] names(DiscoveryInfo[] infos) {
        return Arrays.stream(infos).map(DiscoveryInfo::getNetworkInterfaceName).toArray(String[]::new);
    }

    @Test
    public void parsesTheEntriesSkippingIncompleteOnesAndSearchesStarAsOne() throws Exception {
        // Four entries: lo is complete, eth0 has no loopback attribute, eth1 sits under an <other>
        // element, and p2p0 uses yes and no.
        write("<discoveryinfos>"
                + "<discoveryinfo nicName=\"lo\" nicType=\"DEFAULT_WIFI_INTERFACE\" linkLocal=\"TRUE\" loopback=\"true\">"
                + "<multicastaddress-list><multicastaddress>127.0.0.1:5000</multicastaddress><other>x</other>"
                + "</multicastaddress-list><searchtarget-list><searchtarget>urn:a:device:MediaServer:*</searchtarget>"
                + "<searchtarget>ssdp:all</searchtarget></searchtarget-list></discoveryinfo>"
                + "<discoveryinfo nicName=\"eth0\" nicType=\"X\" linkLocal=\"false\"/>"
                + "<other nicName=\"eth1\" nicType=\"X\" linkLocal=\"false\" loopback=\"false\"/>"
                + "<discoveryinfo nicName=\"p2p0\" nicType=\"DEFAULT_P2P_INTERFACE\" linkLocal=\"yes\" loopback=\"no\"/>"
                + "</discoveryinfos>");
        DiscoveryInfo[] infos = DiscoveryConfig.load(mContext);
        // Only lo and p2p0 are kept: eth0 lacks loopback and eth1 is not a discoveryinfo element.
        assertArrayEquals(new String[] { "lo", "p2p0" }, names(infos));
        DiscoveryInfo lo = infos[0];
        assertEquals("DEFAULT_WIFI_INTERFACE", lo.getNetworkInterfaceType());
        // Both TRUE and true read as true.
        assertTrue(lo.isSupportLinkLocal());
        assertTrue(lo.isSupportLoopback());
        // The <other> element inside the address list is ignored.
        assertArrayEquals(new String[] { "127.0.0.1:5000" }, lo.getMulticastAddresses());
        // The trailing * of a search target becomes 1; ssdp:all is kept as it is.
        assertArrayEquals(new String[] { "urn:a:device:MediaServer:1", "ssdp:all" }, lo.getSearchTargets());
        DiscoveryInfo p2p = infos[1];
        // yes and no are not true, so both flags read false, yet the entry is kept.
        assertFalse(p2p.isSupportLinkLocal());
        assertFalse(p2p.isSupportLoopback());
        // Absent lists give empty arrays, not null.
        assertEquals(0, p2p.getMulticastAddresses().length);
        assertEquals(0, p2p.getSearchTargets().length);

        // A file that parses but has no usable entry gives no infos, not the default.
        write("<discoveryinfos><discoveryinfo nicName=\"lo\"/></discoveryinfos>");
        assertEquals(0, DiscoveryConfig.load(mContext).length);
    }

    @Test
    public void aMissingFileIsCopiedFromTheAssetsAndABrokenOneReloaded() throws Exception {
        // With no file, the asset's entries are loaded and the asset is copied into the files
        // directory.
        DiscoveryInfo[] copied = DiscoveryConfig.load(mContext);
        assertArrayEquals(new String[] { "wlan0", "p2p-wlan0-0" }, names(copied));
        assertTrue(new File(mContext.getFilesDir(), FILE).isFile());
        // The sixth search target of the asset's wlan0 entry.
        assertEquals("urn:schemas-upnp-org:device:MediaRenderer:1", copied[0].getSearchTargets()[5]);
        assertArrayEquals(new String[] { "239.255.255.250", "239.255.255.177", "FF02::C" },
                copied[1].getMulticastAddresses());

        // Unclosed XML that cannot be parsed.
        write("<discoveryinfos><discoveryinfo nicName=\"lo\"");
        // The broken file is replaced from the assets and loaded again, giving the asset's two
        // entries.
        assertArrayEquals(new String[] { "wlan0", "p2p-wlan0-0" }, names(DiscoveryConfig.load(mContext)));
        // The file on disk now holds the asset's content.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(mContext.getFilesDir(), FILE).toPath()),
                StandardCharsets.UTF_8).contains("p2p-wlan0-0"));
    }

    @Test
    public void nothingToLoadGivesTheDefault() throws Exception {
        // A directory in the file's place can neither be read nor replaced by the asset.
        assertTrue(new File(mContext.getFilesDir(), FILE).mkdirs());
        DiscoveryInfo[] infos = DiscoveryConfig.load(mContext);
        // One entry, named *, with loopback and link-local off.
        assertEquals(1, infos.length);
        DiscoveryInfo d = infos[0];
        assertEquals("*", d.getNetworkInterfaceName());
        assertFalse(d.isSupportLoopback());
        assertFalse(d.isSupportLinkLocal());
        assertArrayEquals(new String[] { "239.255.255.250", "239.255.255.177", "FF02::C" }, d.getMulticastAddresses());
        assertEquals(Arrays.asList("urn:schemas-upnp-org:device:CE:1", "urn:samsung.com:device:RemoteControlReceiver:1",
                "urn:samsung.com:device:MainTVServer2:1", "urn:samsung.com:device:FileTransferServer:1",
                "urn:dmc-samsung-com:device:SyncServer:1", "urn:schemas-upnp-org:device:MediaRenderer:1",
                "urn:schemas-upnp-org:device:MediaServer:1"), Arrays.asList(d.getSearchTargets()));
    }
}
