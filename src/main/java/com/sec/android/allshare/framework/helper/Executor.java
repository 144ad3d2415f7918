/*
 * Static helpers that use the ServiceManager context to build the service's start notification,
 * show a toast and send a bare broadcast. Each one needs ServiceManager.getContext() to return a
 * live context when it is called.
 */
package com.sec.android.allshare.framework.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.Toast;

import com.sec.android.allshare.framework.R;
import com.sec.android.allshare.framework.ServiceManager;

public class Executor {
    public static Notification makeStartNotification() {
        Notification noti = new Notification();
        noti.icon = R.drawable.icon;
        noti.tickerText = "AllShare Service Started.";
        noti.when = System.currentTimeMillis();
        noti.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Tapping the notification opens the AllShareDestroyer activity, which is named explicitly
        // by package and class.
        Intent reload_intent = new Intent();
        reload_intent.setClassName("com.sec.android.allshare.framework", "com.sec.android.allshare.framework.launcher.AllShareDestroyer");
        PendingIntent pintent = PendingIntent.getActivity(ServiceManager.getContext(), 0,
                reload_intent, 0);

        noti.setLatestEventInfo(ServiceManager.getContext(),
                "AllShare Service Works Hard.",
                "Experience New Convergence Life.",
                pintent);
        return noti;
    }

    /**
     * flag_long picks LENGTH_LONG; false gives LENGTH_SHORT.
     */
    public static void displayToast(String msg, boolean flag_long) {
        int what_size;
        if (flag_long)
            what_size = Toast.LENGTH_LONG;
        else
            what_size = Toast.LENGTH_SHORT;

        Toast display = Toast.makeText(
                ServiceManager.getContext(), msg, what_size);

        display.show();
    }


    public static void sendBroadcastMsg(String action)
    {
        // The intent carries only an action, with no extras or target package, so every receiver
        // registered for that action gets it.
        Intent i = new Intent();
        i.setAction(action);
        ServiceManager.getContext().sendBroadcast(i);
    }
}
