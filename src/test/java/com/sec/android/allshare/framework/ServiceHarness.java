/*
 * Test and example helper: does the host's part for ServiceManager under Robolectric (points discovery at
 * an SSDP address on this machine, creates and binds the service) and talks to it as a client app does,
 * through ISubscriber and a reply Messenger.
 */
package com.sec.android.allshare.framework;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.sec.android.allshare.iface.CVMessage;
import com.sec.android.allshare.iface.ISubscriber;
import com.sec.android.allshare.standin.StandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public class ServiceHarness {
    public static final String A = "com.sec.android.allshare.action.";
    public static final String E = "com.sec.android.allshare.event.";
    public static final String[] DISCOVERY_EVENTS = { E + "EVENT_PROVIDER_DISCOVERY", E + "EVENT_AV_PLAYER_DISCOVERY",
            E + "EVENT_IMAGE_VIEWER_DISCOVERY", E + "EVENT_FILERECEIVER_DISCOVERY",
            E + "EVENT_KIES_SYNC_SERVER_DISCOVERY", E + "EVENT_SMARTCONTROL_DISCOVERY" };

    public final Intent mIntent = new Intent(ServiceConfig.SUBSCRIPTION_MESSAGE);
    public final ServiceController<ServiceManager> mController;
    public final ISubscriber mSubscriber;
    private final HandlerThread mThread = new HandlerThread("client");
    private final Messenger mMessenger;
    private final List<CVMessage> mReplies = new ArrayList<>();
    private final List<CVMessage> mEvents = new ArrayList<>();
    private final AtomicLong mMsgId = new AtomicLong();
    /** The stand-in devices started by withStandIn, stopped by close(); else null. */
    public StandIn mStandIn;

    /** Writes discovery_infos.xml for the loopback NIC and the given SSDP address, then starts and binds. */
    public ServiceHarness(String ssdpAddress) throws Exception {
        writeDiscoveryInfo(RuntimeEnvironment.getApplication(), ssdpAddress);
        mThread.start();
        mMessenger = new Messenger(new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                data.setClassLoader(CVMessage.class.getClassLoader());
                synchronized (mReplies) {
                    if (data.containsKey("RES_MSG_KEY"))
                        mReplies.add(data.getParcelable("RES_MSG_KEY"));
                    if (data.containsKey("EVT_MSG_KEY"))
                        mEvents.add(data.getParcelable("EVT_MSG_KEY"));
                    mReplies.notifyAll();
                }
            }
        });
        mController = Robolectric.buildService(ServiceManager.class, mIntent).create();
        mSubscriber = ISubscriber.Stub.asInterface(mController.get().onBind(mIntent));
    }

    /** Starts the stand-in devices on loopback (either folder may be null), then the service pointed at them. */
    public static ServiceHarness withStandIn(File media, File receive) throws Exception {
        StandIn standIn = StandIn.start(0, media, receive);
        ServiceHarness service = new ServiceHarness("127.0.0.1:" + standIn.ssdpPort());
        service.mStandIn = standIn;
        return service;
    }

    public static void writeDiscoveryInfo(Context context, String ssdpAddress) throws Exception {
        String xml = "<discoveryinfos>\n"
                + "  <discoveryinfo nicName=\"lo\" nicType=\"DEFAULT_WIFI_INTERFACE\" linkLocal=\"false\" loopback=\"true\">\n"
                + "    <multicastaddress-list><multicastaddress>" + ssdpAddress + "</multicastaddress></multicastaddress-list>\n"
                + "    <searchtarget-list>\n"
                + "      <searchtarget>urn:samsung.com:device:RemoteControlReceiver:*</searchtarget>\n"
                + "      <searchtarget>urn:samsung.com:device:MainTVServer2:*</searchtarget>\n"
                + "      <searchtarget>urn:samsung.com:device:FileTransferServer:*</searchtarget>\n"
                + "      <searchtarget>urn:dmc-samsung-com:device:SyncServer:*</searchtarget>\n"
                + "      <searchtarget>urn:schemas-upnp-org:device:MediaRenderer:*</searchtarget>\n"
                + "      <searchtarget>urn:schemas-upnp-org:device:MediaServer:*</searchtarget>\n"
                + "    </searchtarget-list>\n"
                + "  </discoveryinfo>\n"
                + "</discoveryinfos>\n";
        try (FileOutputStream out = context.openFileOutput("discovery_infos.xml", Context.MODE_PRIVATE)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static Bundle bundle(Object... keyValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            String key = (String) keyValues[i];
            Object v = keyValues[i + 1];
            if (v instanceof String)
                b.putString(key, (String) v);
            else if (v instanceof Integer)
                b.putInt(key, (Integer) v);
            else if (v instanceof Long)
                b.putLong(key, (Long) v);
            else if (v instanceof Boolean)
                b.putBoolean(key, (Boolean) v);
            else if (v instanceof ArrayList)
                b.putSerializable(key, (ArrayList<?>) v);
            else
                b.putParcelable(key, (android.os.Parcelable) v);
        }
        return b;
    }

    /** Sends an async request as a client does and returns the bundle of the reply with its msgID. */
    public Bundle async(String action, Bundle b, long timeoutMs) throws Exception {
        CVMessage cvm = request(action, b);
        final long id = cvm.getMsgID();
        mSubscriber.requestCVAsync("test", cvm);
        CVMessage reply = await(mReplies, m -> m.getMsgID() == id, timeoutMs);
        return reply == null ? null : reply.getBundle();
    }

    /** Sends an async request that is answered more than once; the caller reads the replies. */
    public long send(String action, Bundle b) throws Exception {
        CVMessage cvm = request(action, b);
        mSubscriber.requestCVAsync("test", cvm);
        return cvm.getMsgID();
    }

    public Bundle awaitReply(long msgId, Predicate<Bundle> match, long timeoutMs) {
        CVMessage reply = await(mReplies, m -> m.getMsgID() == msgId && match.test(m.getBundle()), timeoutMs);
        return reply == null ? null : reply.getBundle();
    }

    public Bundle sync(String action, Bundle b) throws Exception {
        CVMessage cvm = new CVMessage(2, action);
        cvm.setBundle(b);
        return mSubscriber.requestCVSync("test", cvm).getBundle();
    }

    public boolean subscribe(String eventId, Bundle b) throws Exception {
        CVMessage cvm = new CVMessage(2, eventId);
        cvm.setBundle(b);
        cvm.setMessenger(mMessenger);
        return mSubscriber.subscribeEvent("test", cvm);
    }

    /** Waits for an event with that ID whose bundle matches, idling the main looper meanwhile. */
    public Bundle awaitEvent(String eventId, Predicate<Bundle> match, long timeoutMs) {
        CVMessage evt = await(mEvents, m -> eventId.equals(m.getEventID()) && match.test(m.getBundle()), timeoutMs);
        return evt == null ? null : evt.getBundle();
    }

    /** Finds the device of that type whose name contains the given text, waiting for discovery. */
    public Bundle awaitDevice(String deviceType, String nameContains, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            Bundle reply = sync(A + "ACTION_DEVICE_FINDER_GET_DEVICES_SYNC",
                    bundle("BUNDLE_STRING_NAME", "test", "BUNDLE_ENUM_DEVICE_TYPE", deviceType));
            ArrayList<Bundle> list = reply.getParcelableArrayList("BUNDLE_PARCELABLE_ARRAYLIST_DEVICE");
            if (list != null)
                for (Bundle d : list)
                    if (d.getString("BUNDLE_STRING_DEVICE_NAME").contains(nameContains))
                        return d;
            idle(100);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public List<CVMessage> events() {
        synchronized (mReplies) {
            return new ArrayList<>(mEvents);
        }
    }

    private CVMessage request(String action, Bundle b) {
        CVMessage cvm = new CVMessage();
        cvm.setMsgType(2);
        cvm.setActionID(action);
        cvm.setMsgID(mMsgId.incrementAndGet());
        cvm.setBundle(b);
        cvm.setMessenger(mMessenger);
        return cvm;
    }

    private CVMessage await(List<CVMessage> list, Predicate<CVMessage> match, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            synchronized (mReplies) {
                for (CVMessage m : list)
                    if (match.test(m)) {
                        list.remove(m);
                        return m;
                    }
            }
            if (System.currentTimeMillis() > end)
                return null;
            idle(20);
        }
    }

    /** Reads value until done accepts it or timeoutMs pass, idling the main looper between; returns the last. */
    public static <T> T poll(Callable<T> value, Predicate<T> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        T v = value.call();
        while (!done.test(v) && System.currentTimeMillis() < end) {
            idle(50);
            v = value.call();
        }
        return v;
    }

    /** Runs what is due on the main looper (where the async handlers work), then sleeps a little. */
    public static void idle(long sleepMs) {
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (ServiceHarness.class) {
            try {
                ServiceHarness.class.wait(sleepMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Unbinds as the client leaves; the service stops itself three seconds later and is destroyed.
     * The stand-in devices, if started here, stop too.
     */
    public boolean close() {
        mController.get().onUnbind(mIntent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        boolean stopped = shadowOf(mController.get()).isStoppedBySelf();
        mController.destroy();
        mThread.quit();
        if (mStandIn != null)
            mStandIn.stop();
        return stopped;
    }
}
