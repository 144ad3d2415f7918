/*
 * Handlers whose requests are queued and answered later; in-flight requests can be cancelled by
 * message ID.
 */
package com.sec.android.allshare.framework.handler;

import com.sec.android.allshare.iface.CVMessage;

/**
 * This interface should be implemented by
 * all action handlers which needs a response from stack
 *
 *
 */
public interface IAsyncActionHandler extends IActionHandler {

    public void responseAsyncActionRequest(CVMessage cvMessage);

    public void cancelActionRequest(long msgID);
}
