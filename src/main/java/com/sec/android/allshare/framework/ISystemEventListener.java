/*
 * Callback interface that delivers one system event as a string plus a Bundle of related data.
 */
package com.sec.android.allshare.framework;

import android.os.Bundle;

public interface ISystemEventListener {

    /**
     * Notifies a System Event
     * 
     * @param aEvent
     *            The event.
     * @param aData
     *            The data related to the event.
     */
    public void eventNotifyReceived(String aEvent, Bundle aData);
}
