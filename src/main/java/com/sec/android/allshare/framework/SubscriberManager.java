/*
 * Keeps two registries of Messenger subscribers, one keyed by device id and one keyed by event id,
 * and routes subscribe and unsubscribe requests to the right one. The public subscribeEvent and
 * unsubscribeEvent use the device registry when the event id is the device-subscribe event, taking
 * the device id from the bundle's "BUNDLE_STRING_ID" string, and use the event registry for every
 * other id. A key's list is created by its first subscription, and the key is removed when its
 * last subscriber leaves. The getters return that live list, or null when nobody has subscribed.
 */
package com.sec.android.allshare.framework;

import android.os.Bundle;
import android.os.Messenger;

import com.sec.android.allshare.stack.util.DLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubscriberManager {
    private final String mTag = this.getClass().getSimpleName();

    /**
     * Device id to the Messengers subscribed to that device's events. The concurrent types let a
     * caller iterate a returned list, which is a snapshot iterator for CopyOnWriteArrayList, while
     * subscriptions are being added or removed.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<Messenger>> mDeviceEventSubscriptionMap = null;
    /**
     * Event id to its subscribers, for every event id other than the device-subscribe one.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<Messenger>> mGlobalEventSubscriptionMap = null;

    public SubscriberManager() {
        init();
    }

    private void init() {
        mDeviceEventSubscriptionMap = new ConcurrentHashMap<String, CopyOnWriteArrayList<Messenger>>();
        mGlobalEventSubscriptionMap = new ConcurrentHashMap<String, CopyOnWriteArrayList<Messenger>>();
    }

    // check if subscriber subscribes events from the device
    private boolean existDeviceEventSubscription(String device_id, Messenger subscriber) {
        boolean is_exist = false;

        // The containsKey guard means an unknown device id yields false, and the lookup never
        // creates a list.
        if( mDeviceEventSubscriptionMap.containsKey(device_id) ) {
            // Membership is decided by Messenger.equals.
            is_exist = mDeviceEventSubscriptionMap.get(device_id).contains(subscriber);
        }

        return is_exist;
    }

    // check if subscriber subscribes the event
    private boolean existGlobalEventSubscription(String evt_id, Messenger subscriber) {
        boolean is_exist = false;

        if( mGlobalEventSubscriptionMap.containsKey(evt_id) ) {
            is_exist = mGlobalEventSubscriptionMap.get(evt_id).contains(subscriber);
        }

        return is_exist;
    }

    // subscribe events from the device
    private boolean subscribeDeviceEvent(String device_id, Messenger subscriber) {
        // Nothing sets this to false, so both a new and a duplicate subscription report true.
        boolean is_valid = true;

        // A duplicate is only logged, so each Messenger appears at most once per device and
        // receives each event once.
        if( existDeviceEventSubscription(device_id, subscriber) ) {
            DLog.w_service(mTag, "Already subscribed event");
        } else {
            if( mDeviceEventSubscriptionMap.containsKey(device_id) ) {
                mDeviceEventSubscriptionMap.get(device_id).add(subscriber);
            } else {
                // The list already holds the subscriber before put, so a new key is never
                // published with an empty list.
                CopyOnWriteArrayList<Messenger> subscribers = new CopyOnWriteArrayList<Messenger>();
                subscribers.add(subscriber);
                mDeviceEventSubscriptionMap.put(device_id, subscribers);
            }
            dumpDeviceEventSubscriptionMap();
        }

        return is_valid;
    }

    // unsubscribe events from the device
    private void unsubscribeDeviceEvent(String device_id, Messenger subscriber) {
        // Unsubscribing a Messenger that is not registered, including one under an unknown device
        // id, is logged and otherwise ignored.
        if( !existDeviceEventSubscription(device_id, subscriber) ) {
            DLog.w_service(mTag, "NOT subscribed event");
        } else {
            mDeviceEventSubscriptionMap.get(device_id).remove(subscriber);

            // Dropping the emptied key makes getDeviceEventSubscriber return null rather than an
            // empty list for this device.
            if( mDeviceEventSubscriptionMap.get(device_id).isEmpty() ) {
                mDeviceEventSubscriptionMap.remove(device_id);
            }

            dumpDeviceEventSubscriptionMap();
        }
    }

    // subscribe a global event
    private boolean subscribeGlobalEvent(String evt_id, Messenger subscriber) {
        boolean is_valid = true;

        // Same duplicate rule as for device subscriptions: logged, not added twice.
        if( existGlobalEventSubscription(evt_id, subscriber) ) {
            DLog.w_service(mTag, "Already subscribed event");
        } else {
            if( mGlobalEventSubscriptionMap.containsKey(evt_id) ) {
                mGlobalEventSubscriptionMap.get(evt_id).add(subscriber);
            } else {
                CopyOnWriteArrayList<Messenger> subscribers = new CopyOnWriteArrayList<Messenger>();
                subscribers.add(subscriber);
                mGlobalEventSubscriptionMap.put(evt_id, subscribers);
            }
            dumpGlobalEventSubscriptionMap();
        }

        return is_valid;
    }

    // unsubscribe a global event
    private void unsubscribeGlobalEvent(String evt_id, Messenger subscriber) {
        // A missing event id or subscriber is logged and ignored, and an emptied list removes its
        // key as with devices.
        if( !existGlobalEventSubscription(evt_id, subscriber) ) {
            DLog.w_service(mTag, "NOT subscribed event");
        } else {
            mGlobalEventSubscriptionMap.get(evt_id).remove(subscriber);

            if( mGlobalEventSubscriptionMap.get(evt_id).isEmpty() ) {
                mGlobalEventSubscriptionMap.remove(evt_id);
            }

            dumpGlobalEventSubscriptionMap();
        }
    }

    // clean up members
    public void fini() {
        // The null check lets fini be called more than once; the second call does nothing.
        if( null != mDeviceEventSubscriptionMap ) {
            mDeviceEventSubscriptionMap.clear();
            mDeviceEventSubscriptionMap = null;
        }
        mGlobalEventSubscriptionMap.clear();
    }

    // intermediary between service and event subscribers
    public boolean subscribeEvent(String evt_id, Messenger subscriber, Bundle bundle) {
        // The result is false only when a device subscription arrives without a bundle; global
        // subscriptions always report true.
        boolean is_valid = true;

        // Example: with the device-subscribe id and a bundle whose "BUNDLE_STRING_ID" is "dev1",
        // the subscriber goes into the device map under "dev1". Any other id, such as the
        // screen-on event, is stored in the global map under that id.
        if( "com.sec.android.allshare.event.EVENT_DEVICE_SUBSCRIBE".equals(evt_id) ) {
            String dev_id = null;

            if( null == bundle ) {
                DLog.w_service(mTag, "Oops~. Couldn't find out target device id.");
                is_valid = false;
            } else {
                dev_id = bundle.getString("BUNDLE_STRING_ID");
                is_valid = subscribeDeviceEvent(dev_id, subscriber);
            }
        } else {
            subscribeGlobalEvent(evt_id, subscriber);
        }

        return is_valid;
    }

    // intermediary between service and event subscribers
    public void unsubscribeEvent(String evt_id, Messenger subscriber, Bundle bundle) {
        // Mirrors subscribeEvent's routing. If a device request has no bundle, it is logged and
        // nothing is removed.
        if( "com.sec.android.allshare.event.EVENT_DEVICE_SUBSCRIBE".equals(evt_id) ) {
            String dev_id = null;

            if( null == bundle ) {
                DLog.w_service(mTag, "Oops~. Couldn't find out target device id.");
            } else {
                dev_id = bundle.getString("BUNDLE_STRING_ID");
                unsubscribeDeviceEvent(dev_id, subscriber);
            }
        } else {
            unsubscribeGlobalEvent(evt_id, subscriber);
        }

    }

    // getting subscribers subscribed to events of the device
    public final CopyOnWriteArrayList<Messenger> getDeviceEventSubscriber(String device_id) {
        // Returns the stored list itself, so callers see later subscription changes, and any edits
        // they make change the registry.
        CopyOnWriteArrayList<Messenger> subscribers = null;

        // A null device id returns null without touching the map, since ConcurrentHashMap rejects
        // null keys.
        if( null != device_id ) {
            if( !mDeviceEventSubscriptionMap.containsKey(device_id) ) {
                DLog.d_service(mTag, "Doesn't event subscribers...");
            } else {
                subscribers = mDeviceEventSubscriptionMap.get(device_id);
            }
        }

        return subscribers;
    }

    // getting subscribers subscribed to an event
    public final CopyOnWriteArrayList<Messenger> getGlobalEventSubscriber(String evt_id) {
        CopyOnWriteArrayList<Messenger> subscribers = null;

        if( !mGlobalEventSubscriptionMap.containsKey(evt_id) ) {
            DLog.d_service(mTag, "Doesn't event subscribers...");
        } else {
            subscribers = mGlobalEventSubscriptionMap.get(evt_id);
        }

        return subscribers;
    }

    // walk devices and their subscribers
    private void dumpDeviceEventSubscriptionMap() {
        Iterator<Map.Entry<String, CopyOnWriteArrayList<Messenger>>> iter = mDeviceEventSubscriptionMap.entrySet()
                .iterator();
        while( iter.hasNext() ) {
            Map.Entry<String, CopyOnWriteArrayList<Messenger>> entry = iter.next();
            String key = entry.getKey();
            Iterator<Messenger> subscribers = entry.getValue().iterator();
            while( subscribers.hasNext() ) {
                Messenger messenger = subscribers.next();
            }
        }
    }

    // walk events and their subscribers
    private void dumpGlobalEventSubscriptionMap() {
        Iterator<Map.Entry<String, CopyOnWriteArrayList<Messenger>>> iter = mGlobalEventSubscriptionMap.entrySet()
                .iterator();
        while( iter.hasNext() ) {
            Map.Entry<String, CopyOnWriteArrayList<Messenger>> entry = iter.next();
            String key = entry.getKey();
            Iterator<Messenger> subscribers = entry.getValue().iterator();
            while( subscribers.hasNext() ) {
                Messenger messenger = subscribers.next();
            }
        }
    }
}
