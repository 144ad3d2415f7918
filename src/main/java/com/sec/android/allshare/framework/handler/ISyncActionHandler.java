/*
 * Handlers that return their reply CVMessage directly from the request call.
 */
package com.sec.android.allshare.framework.handler;

import com.sec.android.allshare.iface.CVMessage;

/**
* This interface should be implemented by
* all action handlers which does not need a response from stack
*/
public interface ISyncActionHandler extends IActionHandler {

    public CVMessage responseSyncActionRequest(CVMessage cvMessage);
}
