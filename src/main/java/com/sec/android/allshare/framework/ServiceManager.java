/*
 * An Android service that sets up the framework the first time it is started or bound. It builds
 * the message tasks, the action handler maps and the managers, starts the control point and tasks,
 * and broadcasts a start notice. Bound clients reach it through an ISubscriber stub: async
 * requests are queued to the allocate task, sync requests are answered directly by a registered
 * SyncActionHandler, and subscriptions go to SubscriberManager. The managers and context live in
 * static fields and are read through static getters. Unbinding schedules stopSelf after three
 * seconds unless a rebind cancels it, and onDestroy tears everything down.
 */
package com.sec.android.allshare.framework;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;

import com.sec.android.allshare.ERROR;
import com.sec.android.allshare.framework.handler.AsyncActionHandler;
import com.sec.android.allshare.framework.handler.IActionHandler;
import com.sec.android.allshare.framework.handler.SyncActionHandler;
import com.sec.android.allshare.framework.helper.ActionHandlerLoader;
import com.sec.android.allshare.framework.helper.Executor;
import com.sec.android.allshare.framework.io.MessageAllocateTask;
import com.sec.android.allshare.framework.io.MessagePublishTask;
import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;
import com.sec.android.allshare.stack.util.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This class is AllShare Service.
 * 
 */
public class ServiceManager extends Service {
	// service environment variables
	private static Context mContext = null;
	/**
	 * Set in initServiceManager and nulled in finiServiceManager; allocateCVMessage and
	 * publishCVMessage catch the NullPointerException that occurs while these are null.
	 */
	private static MessageAllocateTask mMessageAllocateTask = null;
	private static MessagePublishTask mMessagePublishTask = null;
	/**
	 * Used for each of the two awaitTermination waits, so a shutdown can block up to 18 seconds in
	 * total.
	 */
	private final static int AWAIT_TERMINATION_TIME_SEC = 9;

	private final String mTag = getClass().getSimpleName();

	/**
	 * Both maps are keyed by action ID and filled through registerActionHandler, so one handler
	 * can appear under several IDs.
	 */
	private HashMap<String, IActionHandler> mAsyncActionHandlerMap = null;
	private HashMap<String, IActionHandler> mSyncActionHandlerMap = null;

	/**
	 * Makes startServiceManager run its setup only once, although both onStartCommand and onBind
	 * call it; stopServiceManager clears it.
	 */
	private boolean mFlagRunning = false;

	/**
	 * A static list that is guarded by the instance-level mSystemEventListenerMutex; it exists
	 * only between init and fini.
	 */
	private static ArrayList<ISystemEventListener> mSystemEventListenerList = null;
	private static SubscriberManager mSubscriberManager = null;
	private static DeviceManager mDeviceManager = null;
	private static MediaManager mMediaManager = null;
	private static ControlManager mControlManager = null;
	private static SystemEventMonitor mSystemEventkMonitor = null;

	private static Object mContextMutex = new Object();
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the service, so
	 * mRunnableTimer runs there.
	 */
	private Handler mHandlerTimer = new Handler();
	private Object mSystemEventListenerMutex = new Object();

	@Override
	public void onCreate() {
		super.onCreate();
		DLog.d_service(mTag, "[ TRACE ] onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		DLog.d_service(mTag, "[ TRACE ] onStartCommand");

		startServiceManager(intent, flags, startId);

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// start intents are still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DLog.d_service(mTag, "[ TRACE ] onDestroy");

		stopServiceManager();
	}

	@Override
	public IBinder onBind(Intent intent) {
		DLog.d_service(mTag, "[ TRACE ] onBind");

		// start service for cases when bind before start service manually
		startServiceManager(intent, 0, 0);
		return bindServiceManager(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		DLog.d_service(mTag, "[ TRACE ] onRebind");
		super.onRebind(intent);
		// Cancels the stop that onUnbind scheduled, so a client that rebinds within three seconds
		// keeps the service alive.
		mHandlerTimer.removeCallbacks(mRunnableTimer);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		DLog.d_service(mTag, "[ TRACE ] onUnbind");
		super.onUnbind(intent);
		// Delays stopSelf by 3 * 1000 ms, which is 3 seconds. onRebind is only called later
		// because unbindServiceManager returns true.
		mHandlerTimer.postDelayed(mRunnableTimer, 3 * 1000);
		return unbindServiceManager(intent);
	}

	private Runnable mRunnableTimer = new Runnable() {
		@Override
		public void run() {
			DLog.d_service(mTag, "[ TRACE ] Stop Service");
			stopSelf();
		}
	};

	/**
	 * Every method delegates to a public method of this service and runs on a binder thread; the
	 * subscriber argument is passed on but the receiving methods do not use it.
	 */
	private ISubscriber.Stub mISubscriberStub = new ISubscriber.Stub() {

		@Override
		public boolean requestCVAsync(String subscriber, CVMessage cvm)
				throws RemoteException {
			return requestCVAsyncToHandler(subscriber, cvm);
		}

		@Override
		public CVMessage requestCVSync(String subscriber, CVMessage cvm)
				throws RemoteException {
			return requestCVSyncToHandler(subscriber, cvm);
		}

		@Override
		public boolean subscribeEvent(String subscriber, CVMessage cvm)
				throws RemoteException {
			return requestEventSubscription(subscriber, cvm);
		}

		@Override
		public void unsubscribeEvent(String subscriber, CVMessage cvm)
				throws RemoteException {
			requestEventUnsubscription(subscriber, cvm);
		}

		@Override
		public String getServiceVersion() throws RemoteException {
			return ServiceConfig.getServiceVersion();
		}
	};

	/**
	 * Creates fresh instances on every start and overwrites the static references. It reads
	 * mContext for the storage manager, so startServiceManager must set mContext first.
	 */
	private void initServiceManager() {
		DLog.i_service(mTag, "Initialize AllShare Service Manager...");

		// Create Services which are managed in Service Manager
		mMessageAllocateTask = new MessageAllocateTask(this);
		mMessagePublishTask = new MessagePublishTask();
		mAsyncActionHandlerMap = new HashMap<String, IActionHandler>();
		mSyncActionHandlerMap = new HashMap<String, IActionHandler>();

		mSystemEventListenerList = new ArrayList<ISystemEventListener>();

		mSystemEventkMonitor = new SystemEventMonitor(this);
		mSubscriberManager = new SubscriberManager();
		mDeviceManager = new DeviceManager(this);

		mMediaManager = new MediaManager(this);
		mControlManager = new ControlManager(this);

		// The pool is only created when none exists; shutdownAndAwaitTermination nulls it, so a
		// later start gets a new pool.
		if (AsyncActionHandler.excutor == null)
			AsyncActionHandler.excutor = Executors.newCachedThreadPool();

		// [ NEARBY ] construct default download path
		try {
			// If the stored download path is missing or empty, it becomes the first volume's path
			// plus "/Nearby" and is written back to system settings.
			StorageManager mStorageManager = (StorageManager) mContext
					.getSystemService(Context.STORAGE_SERVICE);
			StorageVolume[] mStorageVolumes = mStorageManager.getVolumeList();
			String value = Settings.System.getString(getContentResolver(),
					"NearbyDownloadTo");
			if (value == null || value.isEmpty()) {
				value = mStorageVolumes[0].getPath() + "/Nearby";
				Settings.System.putString(mContext.getContentResolver(),
						"NearbyDownloadTo", value);
			} else {
				DLog.i_service(mTag, "NearbyDownloadTo Already Setted");
			}

			// fall back to internal storage when the external volume is not mounted
			if (value.contains(mStorageVolumes[1].getPath())) {

				DLog.i_service(mTag, "download path set : ExtMemory unmounted");
				if (!mStorageManager.getVolumeState(mStorageVolumes[1].getPath())
						.equals(Environment.MEDIA_MOUNTED)) {
					Settings.System.putString(mContext.getContentResolver(),
							"NearbyDownloadTo", mStorageVolumes[0].getPath()
									+ "/Nearby");
				}
			}
		} catch (Exception e) {
			DLog.w_service(mTag, "NearbyDownloadTo Setting Failed to " + e);
		}

		// Register & initialize ActionHandlers
		initActionHandlers();
	}

	/**
	 * Finalizes the handlers first, then shuts down the executor, drops the listeners and tasks,
	 * and finalizes each manager. The null checks let this run when start never completed.
	 */
	private void finiServiceManager() {
		DLog.i_service(mTag, "Finalize AllShare Service Manager...");

		// Returns at once, because the handler cleanup runs on its own thread and may finish after
		// this method does.
		finiActionHandlers();

		if (AsyncActionHandler.excutor != null
				&& AsyncActionHandler.excutor.isTerminated() == false) {
			shutdownAndAwaitTermination();
		}

		synchronized (mSystemEventListenerMutex) {
			if (mSystemEventListenerList != null) {
				mSystemEventListenerList.clear();
				mSystemEventListenerList = null;
			}
		}

		mMessageAllocateTask = null;
		mMessagePublishTask = null;

		if (mDeviceManager != null) {
			mDeviceManager.fini();
			mDeviceManager = null;
		}

		if (mMediaManager != null) {
			mMediaManager.fini();
			mMediaManager = null;
		}

		if (mSubscriberManager != null) {
			mSubscriberManager.fini();
			mSubscriberManager = null;
		}

		if (mSystemEventkMonitor != null) {
			mSystemEventkMonitor.fini();
			mSystemEventkMonitor = null;
		}

		if (mControlManager != null) {
			mControlManager.stopControl();
			mControlManager = null;
		}
	}

	/**
	 * Uses two shutdown phases. shutdown refuses new tasks and waits 9 seconds, then shutdownNow
	 * interrupts running tasks and waits another 9.
	 */
	private void shutdownAndAwaitTermination() {
		AsyncActionHandler.excutor.shutdown();
		try {
			if (!AsyncActionHandler.excutor.awaitTermination(
					AWAIT_TERMINATION_TIME_SEC, TimeUnit.SECONDS)) {
				AsyncActionHandler.excutor.shutdownNow();
				if (!AsyncActionHandler.excutor.awaitTermination(
						AWAIT_TERMINATION_TIME_SEC, TimeUnit.SECONDS))
					DLog.w_service(mTag,
							"AsyncActionHandler excutor Pool did not terminate");
			}
		} catch (InterruptedException ie) {
			AsyncActionHandler.excutor.shutdownNow();
			// Restores the interrupted status that awaitTermination cleared, so callers can still
			// see the interrupt.
			Thread.currentThread().interrupt();
		}
		AsyncActionHandler.excutor = null;
	}

	/**
	 * Synchronized on the instance, like stopServiceManager, so a start and a stop never
	 * interleave.
	 */
	private synchronized void startServiceManager(Intent intent, int flags,
			int startId) {
		if (mFlagRunning == true) {
			DLog.d_service(mTag, "AllShare Service is ALREADY running...");
		} else {
			DLog.i_service(mTag, "Start AllShare Service...");
			synchronized (mContextMutex) {
				mContext = this.getApplicationContext();
			}

			initServiceManager();

			// start ControlPoint
			mDeviceManager.startControlPoint();

			// start MessageAllocateTask & MessagePublishTask
			mMessagePublishTask.start();
			mMessageAllocateTask.start();

			// Notify that AllShare Service has started
			Executor.sendBroadcastMsg("com.sec.android.allshare.framework.ServiceManager.START_COMPLETED");
			// Set only after the tasks are running and the start broadcast is sent, so a
			// concurrent call would wait on the method lock rather than see a half-built state.
			mFlagRunning = true;

			mSystemEventkMonitor.startMonitor();
		}
	}

	private synchronized void stopServiceManager() {
		// The STOP_COMPLETED broadcast is sent before any teardown has happened.
		Executor.sendBroadcastMsg("com.sec.android.allshare.framework.ServiceManager.STOP_COMPLETED");
		DLog.i_service(mTag, "Stop AllShare Service...");

		// finalizing framework process
		mFlagRunning = false;

		if (mSystemEventkMonitor != null)
			mSystemEventkMonitor.stopMonitor();

		if (mMessageAllocateTask != null)
			mMessageAllocateTask.setStopFlag();

		if (mMessagePublishTask != null)
			mMessagePublishTask.setStopFlag();

		// Removes any foreground notification before the managers are finalized.
		stopForeground(true);

		finiServiceManager();
	}

	/**
	 * Returns the shared stub only for the SUBSCRIPTION_MESSAGE action; any other action gets
	 * null, so that bind delivers no binder. The subscriber ID is only logged.
	 */
	private IBinder bindServiceManager(Intent intent) {
		ISubscriber.Stub iSubscriberStub = null;
		if (ServiceConfig.SUBSCRIPTION_MESSAGE.equals(intent.getAction())) {
			String subscriberID = intent
					.getStringExtra("com.sec.android.allshare.iface.subscriber");

			DLog.d_service(mTag, "SubscriberID : " + subscriberID);
			iSubscriberStub = mISubscriberStub;
		} else {
			DLog.w_service(mTag, "bindServiceManager Ignore bind request...");
		}

		return iSubscriberStub;
	}

	private boolean unbindServiceManager(Intent intent) {
		DLog.d_service(mTag, "unbind method executed....");
		DLog.d_service(mTag, "  ACTION            : " + intent.getAction());

		// Returning true makes the system call onRebind on a later bind, which cancels the pending
		// stop.
		return true;
	}

	private void initActionHandlers() {
		try {
			ActionHandlerLoader.loadHandlers(this);
		} catch (Exception e) {
			DLog.w_service(mTag, "initActionHandlers Exception ", e);
			// stopSelf leads to onDestroy and then to stopServiceManager, which copes with the
			// half-built state through its null checks.
			stopSelf();
		}

	}

	private void finiActionHandlers() {
		// Collects each distinct handler from the maps into one list, so a handler that is
		// registered under several IDs gets finiActionHandler only once. The maps are cleared and
		// nulled afterwards.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Need to call finiActionHandler() for Async and Sync
				IActionHandler actionHandler;
				ArrayList<IActionHandler> array = new ArrayList<IActionHandler>();
				Iterator<Map.Entry<String, IActionHandler>> iter;

				if (mAsyncActionHandlerMap != null) {
					iter = mAsyncActionHandlerMap.entrySet().iterator();
					if (iter != null) {
						while (iter.hasNext()) {
							actionHandler = iter.next().getValue();
							if (!array.contains(actionHandler)) {
								array.add(actionHandler);
							}
						}
					}
				}

				if (mAsyncActionHandlerMap != null) {
					iter = mSyncActionHandlerMap.entrySet().iterator();
					if (iter != null) {
						while (iter.hasNext()) {
							actionHandler = iter.next().getValue();
							if (!array.contains(actionHandler)) {
								array.add(actionHandler);
							}
						}
					}
				}

				Iterator<IActionHandler> iter2 = array.iterator();
				while (iter2.hasNext()) {
					actionHandler = iter2.next();
					actionHandler.finiActionHandler();
				}

				if (mAsyncActionHandlerMap != null) {
					mAsyncActionHandlerMap.clear();
					mAsyncActionHandlerMap = null;
				}

				if (mSyncActionHandlerMap != null) {
					mSyncActionHandlerMap.clear();
					mSyncActionHandlerMap = null;
				}
			}
		}).start();
	}

	/**
	 * Pairs with the synchronized write in startServiceManager and returns null before the first
	 * start.
	 */
	public static Context getContext() {
		synchronized (mContextMutex) {
			return mContext;
		}
	}

	// supporting global reference for major services
	public static SubscriberManager getSubscriberManager() {
		return mSubscriberManager;
	}

	public static DeviceManager getDeviceManager() {
		return mDeviceManager;
	}

	public static MediaManager getMediaManager() {
		return mMediaManager;
	}

	public static ControlManager getControlManager() {
		return mControlManager;
	}

	public static SystemEventMonitor getSystemEventMonitor() {
		return mSystemEventkMonitor;
	}

	// Global accessing methods for Action Handler Map
	public HashMap<String, IActionHandler> getAsyncActionHandlerMap() {
		return mAsyncActionHandlerMap;
	}

	public HashMap<String, IActionHandler> getSyncActionHandlerMap() {
		return mSyncActionHandlerMap;
	}

	/**
	 * Chooses a map by the handler's action type string; any value other than the two shown yields
	 * null.
	 */
	public HashMap<String, IActionHandler> getActionHandlerMap(String action_type) {
		if (action_type.equals("ACTION_TYPE_ASYNC")) {
			return mAsyncActionHandlerMap;
		} else if (action_type.equals("ACTION_TYPE_SYNC")) {
			return mSyncActionHandlerMap;
		}

		return null;
	}

	/**
	 * When the task is null between a stop and a start, the message is dropped and only a warning
	 * is logged.
	 */
	public void allocateCVMessage(CVMessage cvm) {
		try {
			mMessageAllocateTask.putQ(cvm);
		} catch (NullPointerException e) {
			DLog.w_service(mTag,
					"allocateCVMessage NullPointerException AllocateTask is null");
		}
	}

	public void publishCVMessage(CVMessage cvm) {
		try {
			mMessagePublishTask.putQ(cvm);
		} catch (NullPointerException e) {
			DLog.w_service(mTag,
					"publishCVMessage NullPointerException PublishTask is null");
		}
	}

	// action handler management
	public boolean registerActionHandler(IActionHandler actionHandler) {
		if (actionHandler == null) {
			DLog.w_service(mTag, "Oops~~. Null Action Handler warning");
			return false;
		}

		DLog.d_service(mTag,
				"Register Action Handler : " + actionHandler.getHandlerID());

		String action_type = actionHandler.getActionType();
		ArrayList<String> actionList = actionHandler.getActionList();
		String actionID;

		if (actionList == null) {
			DLog.w_service(mTag, "Oops~~. NULL Action ID list...");
			return false;
		} else {
			Iterator<String> iter = actionList.iterator();
			while (iter.hasNext()) {
				actionID = iter.next();

				if ((actionID == null) || (actionID.length() == 0)) {
					DLog.w_service(mTag, "Oops~~. Action ID failure..");
					continue;
				}

				if (getActionHandlerMap(action_type).containsKey(actionID)) {
					// Duplicated ActionHandler Error handling
					DLog.w_service(mTag,
							"Oops~~. Couldn't register Action handler for duplicated Action ID");
				} else {
					getActionHandlerMap(action_type).put(actionID,
							actionHandler);
				}
			}
		}

		return true;
	}

	/**
	 * Removes the entry for each listed ID whatever handler it maps to, since the removal does not
	 * compare the stored value.
	 */
	public void unregisterActionHandler(IActionHandler actionHandler) {

		if (actionHandler == null) {
			DLog.w_service(mTag, "Oops~~. Null Action Handler warning");
			return;
		}

		String action_type = actionHandler.getActionType();
		ArrayList<String> actionList = actionHandler.getActionList();
		String actionID;

		if (actionList == null) {
			DLog.w_service(mTag, "Oops~~. NULL Action ID list...");
			return;
		}

		Iterator<String> iter = actionList.iterator();
		while (iter.hasNext()) {
			actionID = iter.next();
			if ((actionID == null) || (actionID.length() == 0)) {
				DLog.w_service(mTag, "Oops~~. Action ID failure..");
				continue;
			}

			if (!getActionHandlerMap(action_type).containsKey(actionID)) {
				// No Such ActionHandler Error handling
				DLog.w_service(mTag, "Oops~~. Such ActionHandler[ " + actionID
						+ " ] doesn't exist.");
			} else {
				getActionHandlerMap(action_type).remove(actionID);
			}
		}
	}

	// Message reception handling method
	public boolean requestCVAsyncToHandler(String subscriberID, CVMessage msg) {

		if (msg == null) {
			return false;
		} else {
			allocateCVMessage(msg); // Process Async-Request handling
		}

		return true;
	}

	/**
	 * Answers synchronously on the binder thread through the handler registered for the message's
	 * action ID; entries in this map are cast to SyncActionHandler.
	 */
	public CVMessage requestCVSyncToHandler(String subscriberID, CVMessage msg) {
		CVMessage cvmRes = null;
		SyncActionHandler syncActionHandler;

		if (msg == null) {
			return null;
		} else {
			String actionID = msg.getActionID(); // Process Sync-Request
													// handling
			if (mSyncActionHandlerMap.containsKey(actionID) == false) {
				// No such syncHandler Error handling
				DLog.w_service(mTag, "No such Action Handler with [ "
						+ actionID + " ]");
				// An unknown action ID yields a CVMessage of type 3 carrying BUNDLE_ENUM_ERROR set
				// to NOT_SUPPORTED_FRAMEWORK_VERSION, instead of null.
				cvmRes = new CVMessage(3, actionID);
				Bundle bundle = new Bundle();
				bundle.putString("BUNDLE_ENUM_ERROR",
						ERROR.NOT_SUPPORTED_FRAMEWORK_VERSION.name());
				cvmRes.setBundle(bundle);
			} else {
				syncActionHandler = (SyncActionHandler) mSyncActionHandlerMap
						.get(actionID);
				cvmRes = syncActionHandler.responseSyncActionRequest(msg);
			}
		}

		return cvmRes;
	}

	/**
	 * Passes the event ID, bundle and reply Messenger from the message to SubscriberManager and
	 * returns its result; a null message returns false.
	 */
	public boolean requestEventSubscription(String subscriberID, CVMessage msg) {

		if (msg == null) {
			return false;
		} else {
			String eventID = msg.getEventID();
			Bundle bundle = msg.getBundle();
			Messenger messenger = msg.getMessenger();

			return mSubscriberManager.subscribeEvent(eventID, messenger, bundle);
		}
	}

	public void requestEventUnsubscription(String subscriberID, CVMessage msg) {

		if (msg != null) {
			String eventID = msg.getEventID();
			Bundle bundle = msg.getBundle();
			Messenger messenger = msg.getMessenger();

			mSubscriberManager.unsubscribeEvent(eventID, messenger, bundle);
		}
	}

	/**
	 * Holds the mutex that notifyEvent2Operator iterates under, so an add from another thread
	 * waits until notification ends.
	 */
	public void addSystemEventListener(ISystemEventListener listener) {
		synchronized (mSystemEventListenerMutex) {
			mSystemEventListenerList.add(listener);
		}
	}

	/**
	 * Wraps the event in a CVMessage of type 4 and queues it to the publish task, so subscribers
	 * receive it asynchronously.
	 */
	public void notifyEvent2Subscriber(String eventId, Bundle bundle) {
		publishCVMessage(new CVMessage(4, eventId, bundle));
	}

	/**
	 * Calls each listener in registration order on the caller's thread while holding the mutex;
	 * after fini the null list makes this a no-op.
	 */
	public void notifyEvent2Operator(String eventId, Bundle bundle) {
		synchronized (mSystemEventListenerMutex) {
			if (mSystemEventListenerList != null) {
				Iterator<ISystemEventListener> iter = mSystemEventListenerList
						.iterator();
				while (iter.hasNext()) {
					iter.next().eventNotifyReceived(eventId, bundle);
				}
			}
		}
	}
}
