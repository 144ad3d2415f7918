/*
 * Fallback async handler for the unsupported action ID. Every request it receives is answered with
 * an error reply carrying NOT_SUPPORTED_FRAMEWORK_VERSION. The reply is built on the shared thread
 * pool and published through the base worker's response. It needs no setup, teardown or
 * cancellation.
 */
package com.sec.android.allshare.framework.handler;

import android.os.Bundle;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.iface.CVMessage;

public class UnsupportedASyncActionHandler extends AsyncActionHandler {

    public UnsupportedASyncActionHandler(ServiceManager serviceManager) {
        super(serviceManager);
    }

    @Override
    protected void defineHandler() {
        // This is the only action this handler registers for.
        setActionID("com.sec.android.allshare.action.ACTION_UNSSUPPORTED_ACTION");
    }

    @Override
    protected void initHandler() {
    }

    @Override
    protected void finiHandler() {
    }

    @Override
    protected ActionWorker createActionWorker() {
        return new UnsupportedActionWorker();
    }

    /**
     * There is nothing to cancel, because each reply is sent as soon as its task runs.
     */
    @Override
    protected void cancelRequest(long req_id) {

    }

    private class UnsupportedActionWorker extends ActionWorker {
        @Override
        public void work(final CVMessage cvMessage) {
            // The reply is built on the shared pool rather than on the Handler's thread. It still
            // uses the IDs and Messenger the base Handler copied into this worker.
            excutor.execute(new Runnable() {
                @Override
                public void run() {
                    ERROR err = ERROR.NOT_SUPPORTED_FRAMEWORK_VERSION;

                    Bundle bundle = new Bundle();

                    bundle.putString("BUNDLE_ENUM_ERROR",
                            err.name());

                    response(bundle); // Reply failed result.
                }
            });

        }

    }

}
