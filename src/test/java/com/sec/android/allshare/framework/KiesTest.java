package com.sec.android.allshare.framework;

import static com.sec.android.allshare.framework.ServiceHarness.A;
import static com.sec.android.allshare.framework.ServiceHarness.bundle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.sec.android.allshare.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The sync-server commands, answered with the stand-in sync server's Result. */
@RunWith(RobolectricTestRunner.class)
public class KiesTest {
    /**
     * Common prefix of the request and reply keys for this device type.
     */
    private static final String K = "BUNDLE_STRING_KIES_DEVICE_";
    private StandIn mStandIn;
    private ServiceHarness mService;
    private String mId;

    @Before
    public void setUp() throws Exception {
        // No media or receive folder is given.
        mService = ServiceHarness.withStandIn(null, null);
        mStandIn = mService.mStandIn;
        Bundle sync = mService.awaitDevice("DEVICE_KIES", "Stand-in Sync Server", 20000);
        assertNotNull(sync);
        mId = sync.getString("BUNDLE_STRING_ID");
    }

    @After
    public void tearDown() {
        mService.close();
    }

    /**
     * The newest recorded request; with none recorded, calls.get(-1) throws
     * IndexOutOfBoundsException.
     */
    private Map<String, String> lastCall() {
        List<Map<String, String>> calls = mStandIn.syncServer().calls();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void commandsReachTheSyncServer() throws Exception {
        Bundle reply = mService.async(A + "ACTION_KIES_DEVICE_SET_SYNC_CONNECTION", bundle("BUNDLE_STRING_ID", mId,
                K + "IPADDRESS", "127.0.0.2", K + "PORTNUMBER", "4000", K + "MODEL", "GT-1", K + "CONNECTIONTYPE", "WIFI"),
                20000);
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        // The reply echoes request fields such as the port, and has no unique id when none was
        // sent.
        assertEquals("OK", reply.getString(K + "RESULT"));
        assertEquals("4000", reply.getString(K + "PORTNUMBER"));
        assertFalse(reply.containsKey(K + "UNIQUEID"));
        assertEquals(Map.of("action", "SetSyncConnectionInfo", "IPAddress", "127.0.0.2", "PortNumber", "4000",
                "Model", "GT-1", "ConnectionType", "WIFI"), mStandIn.syncServer().connection());

        reply = mService.async(A + "ACTION_KIES_DEVICE_SET_AUTO_SYNC_CONNECTION", bundle("BUNDLE_STRING_ID", mId,
                K + "UNIQUEID", "u-1", K + "IPADDRESS", "127.0.0.3", K + "PORTNUMBER", "4001", K + "MODEL", "GT-2",
                K + "CONNECTIONTYPE", "USB"), 20000);
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("OK", reply.getString(K + "RESULT"));
        // The auto form adds UniqueID and echoes it back.
        assertEquals("u-1", reply.getString(K + "UNIQUEID"));
        assertEquals(Map.of("action", "SetAutoSyncConnectionInfo", "UniqueID", "u-1", "IPAddress", "127.0.0.3",
                "PortNumber", "4001", "Model", "GT-2", "ConnectionType", "USB"), mStandIn.syncServer().connection());

        reply = mService.async(A + "ACTION_KIES_DEVICE_OPTIONAL_COMMAND", bundle("BUNDLE_STRING_ID", mId,
                K + "IPADDRESS", "127.0.0.2", K + "COMMANDNAME", "Backup", K + "ARG1", "a", K + "ARG2", "b"), 20000);
        assertEquals("SUCCESS", reply.getString("BUNDLE_ENUM_ERROR"));
        assertEquals("Backup:OK", reply.getString(K + "RESULT"));
        assertEquals("b", reply.getString(K + "ARG2"));
        // Optional commands are checked in calls() rather than connection().
        assertEquals(Map.of("action", "OptionalCommand", "IPAddress", "127.0.0.2", "CommandName", "Backup",
                "Arg1", "a", "Arg2", "b"), lastCall());
    }

    /** A fault from the device is swallowed into NO_RESPONSE; an unknown id is INVALID_DEVICE. */
    @Test
    public void faultsAndUnknownDevices() throws Exception {
        Bundle reply = mService.async(A + "ACTION_KIES_DEVICE_SET_SYNC_CONNECTION", bundle("BUNDLE_STRING_ID", mId,
                K + "IPADDRESS", "127.0.0.2", K + "PORTNUMBER", "port", K + "MODEL", "GT-1", K + "CONNECTIONTYPE", "WIFI"),
                20000);
        assertEquals("NO_RESPONSE", reply.getString("BUNDLE_ENUM_ERROR"));
        assertNull(reply.getString(K + "RESULT"));
        assertEquals("port", lastCall().get("PortNumber"));

        reply = mService.async(A + "ACTION_KIES_DEVICE_OPTIONAL_COMMAND", bundle("BUNDLE_STRING_ID", "uuid:none",
                K + "COMMANDNAME", "Backup"), 20000);
        assertEquals("INVALID_DEVICE", reply.getString("BUNDLE_ENUM_ERROR"));
        // For an unknown id the result key is absent from the reply.
        assertFalse(reply.containsKey(K + "RESULT"));
    }
}
