/*
 * Routes asynchronous TV control requests to the control manager and reports each outcome through
 * the worker's response call. The handler passes the action IDs it handles to setActionID in
 * defineHandler, and createActionWorker returns a TVControllerWorker. The worker's work method
 * reads the target device ID from the request bundle and looks the device up in the device
 * manager's TV controller map. It then picks a branch by comparing the message's action ID. Each
 * branch starts its own thread, calls one control manager method with the request bundle (or
 * fields read from it) and the device item, and answers with a bundle built from the result.
 */
package com.sec.android.allshare.framework.handler.tvcontroller;

import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;

import java.util.Map;

/**
 * Holds no state of its own, and its lifecycle hooks are empty; every request is handled by the
 * worker that createActionWorker returns.
 */
public class TVControllerASyncActionHandler extends AsyncActionHandler {

    /**
     * Passes the service manager to the base handler. The worker never uses this instance: it
     * reaches the device and control managers through ServiceManager's static getters.
     */
    public TVControllerASyncActionHandler(ServiceManager serviceManager) {
        super(serviceManager);

    }

    /**
     * Each string given to setActionID here is matched verbatim against cvm.getActionID() in
     * TVControllerWorker.work. A renamed ID must therefore change in both places, or requests
     * carrying it match no branch and get no response from work.
     */
    @Override
    protected void defineHandler() {
        // The general UPnP and both DTV information actions hand the whole request bundle to the
        // control manager and return its bundle as is.
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GENERAL_UPNP_ACTION");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_DTV_INFORMATION");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_DTV_INIT_INFO");
        // Browser actions: each of these gets a single string back from the control manager, which
        // the worker wraps in a new bundle under a fixed key.
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTCURRENTURL");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_RUN_BROWSER");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_STOP_BROWSER");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GOHOME_BROWSER");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_REFRESH");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_NEXTPAGE");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_PREVIOUSPAGE");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_STOPPAGE");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_MODE");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_ZOOMIN");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_ZOOMOUT");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_ZOOMDEFAULT");

        // Browser mode query and the two scroll actions; all three are answered from single-string
        // control manager calls with no null check.
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GETBROWSERMODE");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_BROWSER_SCROLLUP");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_BROWSER_SCROLLDOWN");

        // Source, channel, program, schedule, antenna, AV off, banner and view actions all follow
        // the bundle-in, bundle-out pattern, with the request bundle forwarded whole.
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_SET_MAIN_TV_SOURCE");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_CURRENT_EXTERNAL_SOURCE");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_SOURCE_LIST");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_CURRENT_MAIN_TV_CHANNEL");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_SET_MAIN_TV_CHANNEL");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_SET_MAIN_TV_CHANNEL_PIN");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_DETAIL_CHANNEL_INFORMATION");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_CHANNELLIST_URL");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_DELETE_CHANNELLIST");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_DELETE_CHANNELLIST_PIN");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_ALL_PROGRAM_INFORMATION_URL");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_CURRENT_PROGRAM_INFORMATION_URL");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_DETAIL_PROGRAM_INFORMATION");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_SCHEDULELIST_URL");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_ADD_SCHEDULE");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_CHANGE_SCHEDULE");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_DELETE_SCHEDULE");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_SET_ANTENNA_MODE");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_AV_OFF_STATUS");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_SET_AV_OFF");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_BANNERINFORMATION");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_START_CLONE_VIEW");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_START_EXT_SOURCE_VIEW");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_START_SECOND_TV_VIEW");
        setActionID("com.sec.android.allshare.action.ACTION_CONTROL_TV_STOP_VIEW");
    }

    /**
     * Nothing to set up, because the handler keeps no fields that need initialising.
     */
    @Override
    protected void initHandler() {
    }

    /**
     * Nothing to release here. The threads the worker starts are never stored, so this hook has
     * nothing to join or stop.
     */
    @Override
    protected void finiHandler() {
    }

    /**
     * Called by the base handler to obtain the object whose work method runs each request.
     */
    @Override
    protected ActionWorker createActionWorker() {
        // A new worker is created on every call. Being an inner class, it is tied to this handler
        // instance but holds no fields of its own.
        return new TVControllerWorker();
    }

    /**
     * Ignores the id. Nothing in this class keeps track of the threads started for requests, so
     * there is nothing here to stop.
     */
    @Override
    protected void cancelRequest(long id) {
    }

    /**
     * Keeps all per-request state in local finals captured by the anonymous Runnables in work.
     * Concurrent requests therefore share no mutable fields inside the worker.
     */
    private class TVControllerWorker extends ActionWorker {

        /**
         * Stays on the caller's thread only for the bundle read, the device lookup and the branch
         * choice. The control manager call and the response happen on a newly started thread, so
         * work returns before any result exists. If the action ID matches no branch, no thread
         * starts and work sends nothing at all.
         */
        @Override
        public void work(final CVMessage cvm) {
            // Declared final so every anonymous Runnable below can capture it and pass it,
            // unchanged, to the control manager.
            final Bundle bundle = cvm.getBundle();
            // Bundle reads unparcel with this class loader, so it must be set before the first
            // getString. Otherwise, classes the framework put into the bundle could not be loaded
            // when the values are read.
            bundle.setClassLoader(ServiceManager.class.getClassLoader());
            // The device ID is the key into the TV controller map. If the bundle has no such
            // entry, getString returns null.
            String ID = bundle.getString("BUNDLE_STRING_ID");

            // Fetched on every request rather than cached in the worker, so each request sees
            // whatever map the device manager returns at that moment.
            Map<String, DeviceItem> itemList = ServiceManager.getDeviceManager().getTVControllerList();
            // A null map is the only case answered on the caller's thread. The return stops any
            // branch from running.
            if (itemList == null) {
                // ERROR.INVALID_DEVICE.name() yields the string "INVALID_DEVICE", which
                // responseFailMsg places under BUNDLE_ENUM_ERROR.
                responseFailMsg(ERROR.INVALID_DEVICE.name());
                return;
            }

            // A null ID, or one absent from the map, is not rejected here. deviceItem is then null
            // and is handed as is to whichever control manager method the chosen branch calls.
            final DeviceItem deviceItem = itemList.get(ID);

            // Branches compare with String.equals, and the first match wins. Each ID string
            // appears in exactly one test, so reordering the branches does not change which one
            // runs.
            if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GENERAL_UPNP_ACTION")) {
                // Every branch starts a fresh, unpooled thread per request, so N requests in
                // flight mean N threads running side by side.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Bundle-in, bundle-out: the control manager receives the full request
                        // bundle, and the bundle it returns, null included, goes straight to
                        // response.
                        Bundle b = null;
                        try {
                            b = ServiceManager.getControlManager().doGeneralUPnPAction(bundle, deviceItem);
                        } catch (NumberFormatException e) {
                            // An int slot whose value is no int: nothing is posted, and the reply
                            // is the same as for any other failure.
                        }
                        // Inside the anonymous Runnable a plain this means the Runnable, so the
                        // call is qualified with TVControllerWorker.this to reach the worker's
                        // response.
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_DTV_INFORMATION")
                    || cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_DTV_INIT_INFO")) {
                // Both DTV information IDs share this branch and the same call. Its only inputs
                // are the request bundle and the device item, so any difference between the two
                // requests has to travel in the bundle.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getDTVInfomation(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTCURRENTURL")) {
                // The URL query needs no input from the request beyond the device.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The returned string is placed in a new bundle under
                        // BUNDLE_STRING_BROWSER_URL and always sent, even when it is null.
                        String ret = ServiceManager.getControlManager().getCurrentBrowserUrl(deviceItem);
                        Bundle b = new Bundle();
                        b.putString("BUNDLE_STRING_BROWSER_URL", ret);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GETBROWSERMODE")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Same shape as the URL query: the returned mode string goes under
                        // BUNDLE_STRING_BROWSER_MODE, and the bundle is sent whatever the value.
                        String ret = ServiceManager.getControlManager().getBrowserMode(deviceItem);
                        Bundle b = new Bundle();
                        b.putString("BUNDLE_STRING_BROWSER_MODE", ret);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_RUN_BROWSER")) {
                // Read on the calling thread and kept final, so the thread can both pass the URL
                // to runBrowser and echo it back in the reply.
                final String url = bundle.getString("BUNDLE_STRING_BROWSER_URL");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The URL read above is the only request field this call receives,
                        // alongside the device item.
                        String result = ServiceManager.getControlManager().runBrowser(url, deviceItem);
                        Bundle b = new Bundle();
                        b.putString("BUNDLE_STRING_BROWSER_OPEN", result);
                        b.putString("BUNDLE_STRING_BROWSER_URL", url);
                        // A null result replaces the whole reply with response(null). Otherwise
                        // the reply carries both the open result and the URL that was requested,
                        // for example the URL sent plus whatever string runBrowser returned.
                        if (result == null) {
                            TVControllerWorker.this.response(null);
                        } else {
                            b.putString("BUNDLE_STRING_BROWSER_OPEN", result);
                            TVControllerWorker.this.response(b);
                        }
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_STOP_BROWSER")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stopping needs only the device, so nothing further is read from the
                        // request bundle.
                        String result = ServiceManager.getControlManager().stopBrowser(deviceItem);
                        Bundle b = new Bundle();
                        // A null result sends null instead of a bundle, and a non-null one goes
                        // under BUNDLE_STRING_BROWSER_STOP.
                        if (result == null) {
                            TVControllerWorker.this.response(null);
                        } else {
                            b.putString("BUNDLE_STRING_BROWSER_STOP", result);
                            TVControllerWorker.this.response(b);
                        }
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GOHOME_BROWSER")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // From this branch through the zoom branches, replies share one shape. A
                        // null result gives response(null); otherwise the string goes under
                        // BUNDLE_STRING_TV_IVY_RESULT.
                        String result = ServiceManager.getControlManager().goBrwoserHomePage(deviceItem);
                        Bundle b = new Bundle();
                        if (result == null) {
                            TVControllerWorker.this.response(null);
                        } else {
                            b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
                            TVControllerWorker.this.response(b);
                        }
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_REFRESH")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Refresh needs only the device and replies in the same
                        // null-or-BUNDLE_STRING_TV_IVY_RESULT form.
                        String result = ServiceManager.getControlManager().browserRefreashPage(deviceItem);
                        Bundle b = new Bundle();
                        if (result == null) {
                            TVControllerWorker.this.response(null);
                        } else {
                            b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
                            TVControllerWorker.this.response(b);
                        }
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_NEXTPAGE")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Forward navigation uses the same reply form, with no request fields
                        // read.
                        String result = ServiceManager.getControlManager().goBrowserNextPage(deviceItem);
                        Bundle b = new Bundle();
                        if (result == null) {
                            TVControllerWorker.this.response(null);
                        } else {
                            b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
                            TVControllerWorker.this.response(b);
                        }
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_PREVIOUSPAGE")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Backward navigation mirrors the next-page branch, differing only in the
                        // control manager method.
                        String result = ServiceManager.getControlManager().goBrowserPreviousPage(deviceItem);
                        Bundle b = new Bundle();
                        if (result == null) {
                            TVControllerWorker.this.response(null);
                        } else {
                            b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
                            TVControllerWorker.this.response(b);
                        }
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_STOPPAGE")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Stopping the page load uses the same reply form as the other navigation
                        // branches.
                        String result = ServiceManager.getControlManager().goBrowserStopPage(deviceItem);
                        Bundle b = new Bundle();
                        if (result == null) {
                            TVControllerWorker.this.response(null);
                        } else {
                            b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
                            TVControllerWorker.this.response(b);
                        }
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_ZOOMIN")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The three zoom branches differ only in which control manager method they
                        // call; each needs just the device.
                        String result = ServiceManager.getControlManager().browserZoomIn(deviceItem);
                        Bundle b = new Bundle();
                        if (result == null) {
                            TVControllerWorker.this.response(null);
                        } else {
                            b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
                            TVControllerWorker.this.response(b);
                        }
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_ZOOMOUT")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Zoom out uses the same reply form as zoom in.
                        String result = ServiceManager.getControlManager().browserZoomOut(deviceItem);
                        Bundle b = new Bundle();
                        if (result == null) {
                            TVControllerWorker.this.response(null);
                        } else {
                            b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
                            TVControllerWorker.this.response(b);
                        }
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_ZOOMDEFAULT")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Resetting the zoom uses the same reply form as the other two zoom
                        // branches.
                        String result = ServiceManager.getControlManager().browserZoomDefault(deviceItem);
                        Bundle b = new Bundle();
                        if (result == null) {
                            TVControllerWorker.this.response(null);
                        } else {
                            b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
                            TVControllerWorker.this.response(b);
                        }
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_REQUESTBROWSER_MODE")) {
                // The requested mode is read before the thread starts so it can both choose the
                // call and be echoed back in the reply.
                final String keycmd = bundle.getString("BUNDLE_STRING_BROWSER_INPUT_MODE");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts as null, so a mode that matches neither test skips both calls and
                        // ends in response(null).
                        String result = null;
                        // Matching ignores case, so "settabmode" and "SETTABMODE" both select
                        // browserSetTabMode. A null keycmd matches neither test, because
                        // equalsIgnoreCase returns false for a null argument.
                        if ("SetTabMode".equalsIgnoreCase(keycmd)) {
                            result = ServiceManager.getControlManager().browserSetTabMode(deviceItem);
                        } else if ("SetPointerMode".equalsIgnoreCase(keycmd)) {
                            result = ServiceManager.getControlManager().browserSetPointerMode(deviceItem);
                        }
                        // Null here means either an unrecognised mode or a null result from the
                        // chosen call; both send null rather than a bundle.
                        if (result == null) {
                            TVControllerWorker.this.response(null);
                        } else {
                            Bundle b = new Bundle();
                            b.putString("BUNDLE_STRING_TV_IVY_RESULT", result);
                            // Echoing keycmd lets the receiver tell which of the two modes this
                            // reply answers.
                            b.putString("BUNDLE_STRING_BROWSER_INPUT_MODE", keycmd);
                            TVControllerWorker.this.response(b);
                        }
                    }
                }).start();
            }  else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_BROWSER_SCROLLUP")) {
                // Calls getCurrentBrowserUrl and replies with the URL under
                // BUNDLE_STRING_BROWSER_URL, matching the REQUESTCURRENTURL branch step for step.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String ret = ServiceManager.getControlManager().getCurrentBrowserUrl(deviceItem);
                        Bundle b = new Bundle();
                        b.putString("BUNDLE_STRING_BROWSER_URL", ret);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if(cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_BROWSER_SCROLLDOWN")) {
                // Same call and reply as the scroll-up branch, so the two IDs produce replies of
                // the same form.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String ret = ServiceManager.getControlManager().getCurrentBrowserUrl(deviceItem);
                        Bundle b = new Bundle();
                        b.putString("BUNDLE_STRING_BROWSER_URL", ret);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_SET_MAIN_TV_SOURCE")) {
                // From here to the end, every branch forwards the request bundle and device item
                // to one control manager method and returns its bundle as is. The keys in both
                // bundles are defined by those methods, not here.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Any source selection is carried in the request bundle; this side reads
                        // none of it.
                        Bundle b = ServiceManager.getControlManager().setMainTVSource(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_CURRENT_EXTERNAL_SOURCE")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getCurrentExternalSource(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_SOURCE_LIST")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getSourceList(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_CURRENT_MAIN_TV_CHANNEL")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getCurrentMainTVChannel(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_SET_MAIN_TV_CHANNEL")) {
                // Channel setting gets the whole request bundle, so whatever identifies the
                // channel travels inside it rather than as a separate argument.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().setMainTVChannel(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_SET_MAIN_TV_CHANNEL_PIN")) {
                // Nothing from the request bundle is read or checked on this side;
                // setMainTVChannelPIN receives it whole.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().setMainTVChannelPIN(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_DETAIL_CHANNEL_INFORMATION")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getDetailChannelInformation(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_CHANNELLIST_URL")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getChannelListURL(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_DELETE_CHANNELLIST_PIN")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().deleteChannelListPIN(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_DELETE_CHANNELLIST")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().deleteChannelList(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_ALL_PROGRAM_INFORMATION_URL")) {
                // The program information URL queries return whatever bundle the control manager
                // builds, null included.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getAllProgramInformationURL(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_CURRENT_PROGRAM_INFORMATION_URL")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getCurrentProgramInformationURL(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_DETAIL_PROGRAM_INFORMATION")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getDetailProgramInformation(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_SCHEDULELIST_URL")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getScheduleListURL(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_ADD_SCHEDULE")) {
                // Adding, changing and deleting schedules each take the whole request bundle, so
                // schedule fields travel inside it rather than as separate arguments.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().addSchedule(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_CHANGE_SCHEDULE")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().changeSchedule(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_DELETE_SCHEDULE")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().deleteSchedule(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_SET_ANTENNA_MODE")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().setAntennaMode(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_AV_OFF_STATUS")) {
                // The AV off status query and the AV off setter both forward the request bundle
                // unchanged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getAVOffStatus(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_SET_AV_OFF")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().setAVOff(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_GET_BANNERINFORMATION")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().getBannerInformation(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_START_CLONE_VIEW")) {
                // The view actions (clone, external source, second TV and stop) share the same
                // forwarding shape and answer with whatever bundle the control manager returns.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().startCloneView(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_START_EXT_SOURCE_VIEW")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().startExtSourceView(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_START_SECOND_TV_VIEW")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().startSecondTVView(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_CONTROL_TV_STOP_VIEW")) {
                // This is the last branch; an action ID that fails every test, including this one,
                // leaves work without any response.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bundle b = ServiceManager.getControlManager().stopView(bundle, deviceItem);
                        TVControllerWorker.this.response(b);
                    }
                }).start();
            }
        }

        /**
         * Builds the only error reply in this class and, unlike the branches in work, sends it on
         * the calling thread.
         */
        @Override
        protected void responseFailMsg(String reason) {
            Bundle b = new Bundle();
            // The reason string is stored as given. work passes an ERROR constant's name, such as
            // "INVALID_DEVICE", so the value under BUNDLE_ENUM_ERROR is that constant's name text.
            b.putString("BUNDLE_ENUM_ERROR", reason);
            response(b);
        }
    }
}
