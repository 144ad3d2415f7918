/*
 * Runs a worker thread that delivers outgoing CVMessage objects to client Messengers. Action
 * responses go to the single Messenger carried in the message, and events go to every subscriber
 * registered for them. Messages are queued through putQ and sent by run in arrival order, so
 * replies and events from one producer keep their sequence. Shutdown works as in the allocation
 * worker: setStopFlag sets a flag and enqueues a finalize message, so the waiting loop wakes and
 * ends, dropping whatever is still queued.
 */
package com.sec.android.allshare.framework.io;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.sec.android.allshare.framework.ServiceManager;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.stack.util.DLog;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

public class MessagePublishTask extends Thread {
	private final String mTag = this.getClass().getSimpleName();
	private final String mActionFINI = "com.sec.android.allshare.framework.io.ACTION_FINI";
	private LinkedBlockingQueue<CVMessage> mQueue = null;
	private boolean mStopFlag = false;

	public MessagePublishTask() {
		super();
		mQueue = new LinkedBlockingQueue<CVMessage>();
		mStopFlag = false;
	}

	private boolean handleResponseMessage(CVMessage cvm) {
		boolean ret = false;

		Messenger dest_um = cvm.getMessenger();
		if (dest_um == null) {
			DLog.w_service(mTag, "Oops~~. invalid destination");
			ret = false;
		} else {
			try {
				Message msg = Message.obtain();
				// The whole CVMessage travels as a parcelable under RES_MSG_KEY. A RemoteException
				// is only logged, and the method still reports success.
				msg.getData().putParcelable("RES_MSG_KEY", cvm);
				dest_um.send(msg);
			} catch (RemoteException e) {
				DLog.w_service(mTag, "handleResponseMessage RemoteException ", e);
			}
			ret = true;
		}
		return ret;

	}

	private boolean handleEventMessage(CVMessage cvm) {
		String evt_id = cvm.getEventID();
		String category = cvm.getBundle().getString("BUNDLE_STRING_CATEGORY");

		CopyOnWriteArrayList<Messenger> listSubscriber = null;
		// Global events are matched by event ID, and device events by the device ID in the bundle.
		// Any other category leaves the list null, so the event is dropped with a debug log.
		if ("com.sec.android.allshare.event.GLOBAL".equals(category)) {
			listSubscriber = ServiceManager.getSubscriberManager().getGlobalEventSubscriber(evt_id);
		} else if ("com.sec.android.allshare.event.DEVICE".equals(category)) {
			String dev_id = cvm.getBundle().getString("BUNDLE_STRING_ID");
			listSubscriber = ServiceManager.getSubscriberManager().getDeviceEventSubscriber(dev_id);
		}

		if (listSubscriber == null) {
			DLog.d_service(mTag, "No subscriber waiting event : " + evt_id);
		} else {
			// The copy-on-write list's iterator walks a snapshot. Removing a subscriber whose send
			// failed therefore does not disturb the loop, and every other subscriber still gets
			// the event.
			Iterator<Messenger> iter = listSubscriber.iterator();
			while (iter.hasNext()) {
				Messenger sub = iter.next();
				if (sub != null) {
					try {
						Message msg = Message.obtain();
						msg.getData().putParcelable("EVT_MSG_KEY", cvm);
						sub.send(msg);
					} catch (RemoteException e) {
						listSubscriber.remove(sub);
						DLog.w_service(mTag, "handleEventMessage RemoteException", e);
					}
				}
			}
		}
		return true;
	}

	private boolean handlePublishMessage(CVMessage cvm) {
		int msg_type = cvm.getMsgType();
		boolean ret = true;

		switch (msg_type) {
		case 1:
			DLog.w_service(mTag, "Oops~~. Undefined Context Variable type...");
			break;

		case 3:
			// action response
			handleResponseMessage(cvm);
			break;

		case 4:
			// event
			handleEventMessage(cvm);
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
		CVMessage msg = new CVMessage();
		msg.setActionID(mActionFINI);
		putQ(msg);
	}

	/**
	 * Returns 0 once the message is queued and -1 if the wait is interrupted. The queue was built
	 * with no set capacity, so put does not normally wait for room.
	 */
	public synchronized int putQ(CVMessage msg) {
		int ret;
		try {
			mQueue.put(msg);
			ret = 0;
		} catch (InterruptedException e) {
			DLog.w_service(mTag, "putQ InterruptedException ", e);
			ret = -1;
		}
		return ret;
	}

	public void run() {
		CVMessage msg;

		while (true) {
			try {
				msg = mQueue.take();
				handlePublishMessage(msg);
			} catch (InterruptedException e) {
				DLog.w_service(mTag, "run InterruptedException", e);
			}

			if (mStopFlag) {
				mQueue.clear();
				break;
			}
		}

	}
}
