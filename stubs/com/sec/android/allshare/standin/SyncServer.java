/*
 * Stand-in sync server (part of the StandIn program, not a rebuilt device):
 * urn:dmc-samsung-com:service:SyncServer:1 with SetSyncConnectionInfo, SetAutoSyncConnectionInfo and
 * OptionalCommand as named in the project's contract. It records each call; Result is "OK" for the
 * connection info (kept as the current connection) and "<CommandName>:OK" for OptionalCommand.
 */
package com.sec.android.allshare.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class SyncServer {
    final StandIn.Svc mSvc;
    private final List<Map<String, String>> mCalls = new ArrayList<>();
    private Map<String, String> mConnection = Map.of();

    SyncServer() {
        mSvc = new StandIn.Svc("urn:dmc-samsung-com:service:SyncServer:1", "SyncServer", null, this::invoke,
                "SetSyncConnectionInfo:IPAddress,PortNumber,Model,ConnectionType:Result",
                "SetAutoSyncConnectionInfo:UniqueID,IPAddress,PortNumber,Model,ConnectionType:Result",
                "OptionalCommand:IPAddress,CommandName,Arg1,Arg2:Result");
    }

    /** Every call received: "action" plus its arguments. */
    public synchronized List<Map<String, String>> calls() {
        return new ArrayList<>(mCalls);
    }

    /** The arguments of the last accepted Set(Auto)SyncConnectionInfo. */
    public synchronized Map<String, String> connection() {
        return mConnection;
    }

    private synchronized Map<String, String> invoke(String action, Map<String, String> in) throws StandIn.Fault {
        Map<String, String> call = new LinkedHashMap<>();
        call.put("action", action);
        call.putAll(in);
        mCalls.add(call);
        if (action.equals("OptionalCommand")) {
            String name = in.get("CommandName").trim();
            if (name.isEmpty()) {
                throw new StandIn.Fault(402, "Invalid Args");
            }
            return Map.of("Result", name + ":OK");
        }
        if (in.get("IPAddress").trim().isEmpty() || !in.get("PortNumber").trim().matches("\\d{1,5}")) {
            throw new StandIn.Fault(402, "Invalid Args");
        }
        mConnection = call;
        return Map.of("Result", "OK");
    }
}
