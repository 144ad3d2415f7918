/*
 * Runs a worker thread that drains a queue of incoming CVMessage requests and hands each one to
 * the asynchronous action handler registered for its action ID. Producers call putQ from any
 * thread, and run blocks on the queue and dispatches the messages one at a time in arrival order.
 * Shutdown goes through setStopFlag, which raises a flag and then enqueues a finalize message, so
 * the blocked loop wakes up, sees the flag and exits.
 */
package com.sec.android.allshare.framework.io;

import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.stack.util.DLog;

import java.util.concurrent.LinkedBlockingQueue;

public class MessageAllocateTask extends Thread {
	private final String mTag = this.getClass().getSimpleName();
	private final String mActionFINI = "com.sec.android.allshare.framework.io.ACTION_FINI";
	private LinkedBlockingQueue<CVMessage> mQueue = null;
	private boolean mStopFlag = false;

	private ServiceManager mServiceManager = null;

	public MessageAllocateTask(ServiceManager sm) {
		super();
		mServiceManager = sm;
		mQueue = new LinkedBlockingQueue<CVMessage>();
		mStopFlag = false;
	}

	private boolean handleRequestMessage(CVMessage cvm) {

		boolean ret = false;
		String action_id = cvm.getActionID();

		if (mServiceManager != null) {
			// Handlers are looked up by the message's action ID. An unknown ID falls back to the
			// handler registered under the unsupported-action key.
			AsyncActionHandler handler = (AsyncActionHandler) mServiceManager.getAsyncActionHandlerMap().get(action_id);
			if (handler == null) {
				DLog.w_service(mTag, "Oops~~! No such action handler...");
				DLog.w_service(mTag, "      ==> " + action_id);
				handler = (AsyncActionHandler) mServiceManager.getAsyncActionHandlerMap().get(
						"com.sec.android.allshare.action.ACTION_UNSSUPPORTED_ACTION");
			}
			handler.responseAsyncActionRequest(cvm);
			ret = true;
		} else {
			DLog.w_service(mTag, "handleRequestMessage : mServiceManager is null");
		}

		return ret;

	}

	private boolean handleAllocateMessage(CVMessage cvm) {
		boolean ret = true;
		int msg_type = cvm.getMsgType();

		switch (msg_type) {
		case 1:
			DLog.w_service(mTag, "Oops~~. Undefined Context Variable type...");
			break;

		case 2:
			// action request
			handleRequestMessage(cvm);
			break;

		default:
			if (cvm.getActionID().equals(mActionFINI)) {
				DLog.d_service(mTag, "Received finalize message...");
				ret = false;
			} else {
				DLog.w_service(mTag, "Oops~~. Invalid Context Variable type...");
				ret = false;
			}
			break;
		}

		return ret;
	}

	public void setStopFlag() {
		DLog.i_service(mTag, "SetStopFlag");
		mStopFlag = true;
		// This sentinel message wakes a take() that would otherwise wait forever on an empty
		// queue, so the loop gets a chance to read the flag.
		CVMessage msg = new CVMessage();
		msg.setActionID(mActionFINI);
		putQ(msg);
	}

	public synchronized boolean putQ(CVMessage msg) {
		boolean ret;
		try {
			mQueue.put(msg);
			ret = true;
		} catch (InterruptedException e) {
			DLog.w_service(mTag, "putQ InterruptedException ", e);
			ret = false;
		}
		return ret;
	}

	public void run() {
		CVMessage msg;

		while (true) {
			try {
				msg = mQueue.take();
				handleAllocateMessage(msg);
			} catch (InterruptedException e) {
				DLog.w_service(mTag, "run InterruptedException", e);
			}

			// The flag is checked after each message, so once it is set the loop ends after the
			// next message. clear() then drops any messages still waiting.
			if (mStopFlag) {
				mQueue.clear();
				break;
			}
		}

	}
}
