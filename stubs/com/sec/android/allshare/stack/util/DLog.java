/*
 * Stand-in for the UPnP stack library's logger (outside code that this project calls); written
 * from the project's call sites. Every method forwards to android.util.Log under the given tag.
 */
package com.sec.android.allshare.stack.util;

import android.util.Log;

public final class DLog {
    private DLog() {
    }

    public static void d_service(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i_service(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v_service(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w_service(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w_service(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void d_stack(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w_stack(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w_stack(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }
}
