/*
 * Stand-in for the UPnP stack library's GENA event callback (outside code that this project
 * calls); written from the project's call sites. Called once per evented variable.
 */
package com.sec.android.allshare.stack.upnp.upnp.event;

public interface IEventListener {
    void eventNotifyReceived(String sid, long seq, String varName, String value);
}
