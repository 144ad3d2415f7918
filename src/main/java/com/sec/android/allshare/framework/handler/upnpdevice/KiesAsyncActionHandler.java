/*
 * Handles three Kies device requests on a background executor. Each request names a device id in
 * its bundle; the worker looks that id up in the device manager's Kies device list and passes the
 * request fields to the matching media manager call. It then replies with a bundle that holds the
 * result, an error name and the echoed inputs. defineHandler registers the action ids, and
 * createActionWorker supplies the worker whose work method runs every request.
 */
package com.sec.android.allshare.framework.handler.upnpdevice;

import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.DeviceItem;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;

import java.util.Map;

public class KiesAsyncActionHandler extends AsyncActionHandler {
    public KiesAsyncActionHandler(ServiceManager p_service_manager) {
        super(p_service_manager);
    }

    @Override
    protected void defineHandler() {
        // The worker checks the action id against these same strings. Any id that is not the
        // optional command takes the sync branch, and one matching neither sync id leaves the
        // result null, so the reply says NO_RESPONSE.
        setActionID("com.sec.android.allshare.action.ACTION_KIES_DEVICE_SET_SYNC_CONNECTION");
        setActionID("com.sec.android.allshare.action.ACTION_KIES_DEVICE_SET_AUTO_SYNC_CONNECTION");
        setActionID("com.sec.android.allshare.action.ACTION_KIES_DEVICE_OPTIONAL_COMMAND");
    }

    @Override
    protected void initHandler() {

    }

    @Override
    protected void finiHandler() {

    }

    @Override
    protected ActionWorker createActionWorker() {
        return new ProviderWorker();
    }

    private class ProviderWorker extends ActionWorker {
        /**
         * Holds the device id of the request being run. It is set inside run, before the device
         * lookup, and is shared by every request this worker handles.
         */
        String mId;

        @Override
        public void work(final CVMessage cvm) {
            // The request runs on excutor, so work returns at once. The reply is sent later
            // through response or responseFailMsg.
            excutor.execute(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = cvm.getBundle();
                    Bundle resBundle;
                    mId = bundle.getString("BUNDLE_STRING_ID");
                    Map<String, DeviceItem> deviceMap = ServiceManager.getDeviceManager().getKiesDeviceList();
                    // A missing device list and an unknown id both end the same way: a fail
                    // message with INVALID_DEVICE and no result bundle.
                    if (deviceMap == null) {
                        responseFailMsg(ERROR.INVALID_DEVICE.name());
                        return;
                    }
                    DeviceItem deviceItem = deviceMap.get(mId);
                    if (deviceItem == null) {
                        responseFailMsg(ERROR.INVALID_DEVICE.name());
                        return;
                    }
                    String resultValue = null;
                    String ipAddress = bundle.getString("BUNDLE_STRING_KIES_DEVICE_IPADDRESS");
                    // The optional command passes its command name and two free-form arguments
                    // through unchanged. Any of them may be null if the bundle lacks the key.
                    if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_KIES_DEVICE_OPTIONAL_COMMAND") == true) {
                        String commandName = bundle.getString("BUNDLE_STRING_KIES_DEVICE_COMMANDNAME");
                        String arg1 = bundle.getString("BUNDLE_STRING_KIES_DEVICE_ARG1");
                        String arg2 = bundle.getString("BUNDLE_STRING_KIES_DEVICE_ARG2");

                        resultValue = ServiceManager.getMediaManager().optionalCommand(deviceItem, ipAddress, commandName, arg1, arg2);
                        // A null result becomes NO_RESPONSE and anything else becomes SUCCESS. The
                        // result string is still put into the bundle when it is null.
                        String error = ERROR.SUCCESS.name();
                        if (resultValue == null)
                            error = ERROR.NO_RESPONSE.name();

                        // The request fields are copied back unchanged alongside the result and
                        // error.
                        resBundle = new Bundle();
                        resBundle.putString("BUNDLE_ENUM_ERROR", error);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_RESULT", resultValue);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_IPADDRESS", ipAddress);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_COMMANDNAME", commandName);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_ARG1", arg1);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_ARG2", arg2);
                        response(resBundle);
                    } else {
                        String portNumber = bundle.getString("BUNDLE_STRING_KIES_DEVICE_PORTNUMBER");
                        String model = bundle.getString("BUNDLE_STRING_KIES_DEVICE_MODEL");
                        String connectionType = bundle.getString("BUNDLE_STRING_KIES_DEVICE_CONNECTIONTYPE");
                        // The bundle is created before the branch so that the auto-sync case can
                        // add its unique id to it.
                        resBundle = new Bundle();
                        // Both sync actions take the same address, port, model and connection
                        // type; only auto-sync also sends a unique id.
                        if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_KIES_DEVICE_SET_SYNC_CONNECTION") == true) {
                            resultValue = ServiceManager.getMediaManager()
                                    .setSyncConnectionInfo(deviceItem, ipAddress, portNumber, model, connectionType);
                        } else if (cvm.getActionID().equals("com.sec.android.allshare.action.ACTION_KIES_DEVICE_SET_AUTO_SYNC_CONNECTION") == true) {
                            String uniqueID = bundle
                                    .getString("BUNDLE_STRING_KIES_DEVICE_UNIQUEID");
                            resultValue = ServiceManager.getMediaManager()
                                    .setAutoSyncConnectionInfo(deviceItem, uniqueID, ipAddress, portNumber, model, connectionType);
                            // Only the auto-sync reply carries the unique id; the plain sync reply
                            // has no such key.
                            resBundle.putString("BUNDLE_STRING_KIES_DEVICE_UNIQUEID", uniqueID);
                        }
                        String error = ERROR.SUCCESS.name();
                        if (resultValue == null)
                            error = ERROR.NO_RESPONSE.name();

                        resBundle.putString("BUNDLE_ENUM_ERROR", error);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_RESULT", resultValue);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_IPADDRESS", ipAddress);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_PORTNUMBER", portNumber);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_MODEL", model);
                        resBundle.putString("BUNDLE_STRING_KIES_DEVICE_CONNECTIONTYPE", connectionType);

                        response(resBundle);
                    }
                }
            });
        }
    }

    /**
     * Does nothing. A request already handed to the executor still runs and still sends its reply.
     */
    @Override
    protected void cancelRequest(long req_id) {
    }
}
