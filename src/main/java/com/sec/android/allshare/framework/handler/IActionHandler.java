/*
 * Common contract for action handlers: set up, tear down, and report the handler's ID, its sync or
 * async type, and the actions it serves.
 */
package com.sec.android.allshare.framework.handler;

import java.util.ArrayList;

public interface IActionHandler {

    public static final String ACTION_TYPE_SYNC = "ACTION_TYPE_SYNC";
    public static final String ACTION_TYPE_ASYNC = "ACTION_TYPE_ASYNC";

    /**
     * Bundle key under which an async request message is carried to the worker Handler.
     */
    public static final String REQUEST_MESSAGE_DATA = "REQUEST_MESSAGE_DATA";

    public void initActionHandler();

    public void finiActionHandler();

    public String getHandlerID();

    public String getActionType();

    public ArrayList<String> getActionList();

}
