/*
 * Singleton that subscribes to a set of system broadcasts, maps each action string to an Event_id,
 * and passes each event to the listeners registered for it. Intents received by the instance
 * itself, or by the nested DCMBroadcastReceiver, are scheduled on a thread pool with no delay, so
 * listener callbacks run off the broadcast thread. initialize must run before getInstController,
 * and the first registerListener triggers registerIntents. A lock guards the per-event listener
 * lists. Notification copies a list under that lock, then calls the listeners without holding it.
 */
package com.samsung.dcm.framework.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.concurrent.DCMThreadFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class SystemBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = SystemBroadcastReceiver.class.getSimpleName();
    public static final String SIOP_LEVEL_KEYWORD = "siop_level_broadcast";
    public static final String ACTION_SIOP_LEVEL = "android.intent.action.CHECK_SIOP_LEVEL";
    public static final String ACTION_CAMERA_START = "com.sec.android.app.camera.ACTION_CAMERA_START";
    public static final String ACTION_CAMERA_STOP = "com.sec.android.app.camera.ACTION_CAMERA_STOP";
    public static final String ACTION_SSRM_GAME_START = "com.sec.android.intent.action.SSRM_GAME_START";
    public static final String GAME_START_BROADCAST = "game_start";
    public static String ACTION_NETWORK_CHANGE = ConnectivityManager.CONNECTIVITY_ACTION;
    /**
     * Static map from action to event. It is filled only in registerIntents, and an action it
     * lacks maps to a null id.
     */
    public static HashMap<String, Event_id> mEventMap = new HashMap<String, Event_id>();
    private final Context mContext;
    /**
     * Keeps registerIntents from registering the receiver more than once.
     */
    private boolean mbRegistered;
    private static SystemBroadcastReceiver mSelf = null;
    /**
     * Idle time in seconds before a pool thread exits, core threads included, because core timeout
     * is enabled below.
     */
    private static int MAX_NOTIFICATION_TIMEOUT = 1; //1 seconds
    private BlockingQueue<Runnable> mNotificationQueue;
    /**
     * Guards mRegisteredListnerMap and every list in it.
     */
    private final ReentrantLock mListenerMapLock = new ReentrantLock();
    private ScheduledThreadPoolExecutor mScheduledTPExecutor = null;
    /**
     * Per-event listener lists. Adding the same listener twice for one event means it is called
     * twice per broadcast.
     */
    private HashMap<Event_id, ArrayList<IBroadcastListner>> mRegisteredListnerMap = new HashMap<Event_id, ArrayList<IBroadcastListner>>();

    public static final String ACTION_SETUP_WIZARD_COMPLETE = "com.sec.android.app.secsetupwizard.SETUPWIZARD_COMPLETE";
    public static final String ACTION_SETUP_WIZARD_COMPLETE2 = "com.sec.android.app.setupwizard.SETUPWIZARD_COMPLETE";

    /**
     * Only the first call creates the instance and keeps its context; later calls return that
     * instance and ignore their argument.
     */
    public static synchronized SystemBroadcastReceiver initialize(Context context) {
        if (mSelf == null) {
            mSelf = new SystemBroadcastReceiver(context);
        }
        return mSelf;
    }

    /**
     * Preconditions.checkNotNull throws NullPointerException with this message if initialize has
     * not run yet.
     */
    public static synchronized SystemBroadcastReceiver getInstController() {
        return Preconditions.checkNotNull(mSelf, "Not yet intialized");
    }

    private SystemBroadcastReceiver(Context context) {
        mContext = context;
        mbRegistered = false;
        DCMThreadFactory factory = DCMThreadFactory.getNotificationFactory();
        // The core size comes from the factory. A ScheduledThreadPoolExecutor never grows past its
        // core size, so this is the most tasks that run at once.
        mScheduledTPExecutor = new ScheduledThreadPoolExecutor(factory.getMaxThreadCount(), factory);
        mNotificationQueue = mScheduledTPExecutor.getQueue();
        mScheduledTPExecutor.setKeepAliveTime(MAX_NOTIFICATION_TIMEOUT, TimeUnit.SECONDS);
        // With core timeout on, the pool can shrink to zero threads one second after the last
        // task, and it starts threads again on the next schedule call.
        mScheduledTPExecutor.allowCoreThreadTimeOut(true);
    }

    public enum Event_id {
        EVENT_CAMERA_ON,
        EVENT_CAMERA_OFF,
        EVENT_SCREEN_ON,
        EVENT_SCREEN_OFF,
        EVENT_SIOP,
        EVENT_SHUTDOWN,
        EVENT_NETWORK_CHANGED,
        EVENT_MEDIA_MOUNTED,
        EVENT_MEDIA_UNMOUNTED,
        EVENT_MEDIA_EJECTED,
        EVENT_MEDIA_SCAN_STARTED,
        EVENT_MEDIA_SCAN_FINISHED,
        EVENT_SETUP_WIZARD_COMPLETE,
        EVENT_SETUP_WIZARD_COMPLETE2,
        EVENT_SSRM_GAME
    }

    /**
     * Separate receiver class that forwards every intent to the singleton. If initialize has not
     * run, getInstController throws, and the intent is logged and dropped.
     */
    public static class DCMBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                SystemBroadcastReceiver.getInstController().postNewIntent(intent, 0);
            } catch (Exception e) {
                Log.e(TAG, "DCM not initialized yet. Exception ", e);
            }
        }
    }

    /**
     * Wraps the intent in a task and schedules it after delayInMs milliseconds. Both receivers in
     * this class pass 0, which runs it as soon as a pool thread is free.
     */
    void postNewIntent(final Intent intent, int delayInMs) {
        Runnable task = new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "Calling notifyListeners.");
                notifyListeners(intent);
            }
        };
        mScheduledTPExecutor.schedule(task, delayInMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Not synchronized; only the mbRegistered check keeps repeated calls from registering again.
     */
    public void registerIntents() {
        if (mbRegistered == false) {
            //Registering few system broadcasts which DCM can react.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SHUTDOWN);
            intentFilter.addAction(ACTION_CAMERA_START);
            intentFilter.addAction(ACTION_CAMERA_STOP);
            intentFilter.addAction(ACTION_SIOP_LEVEL);
            intentFilter.addAction(ACTION_NETWORK_CHANGE);
            intentFilter.addAction(ACTION_SSRM_GAME_START);

            mEventMap.put(Intent.ACTION_SCREEN_ON, Event_id.EVENT_SCREEN_ON);
            mEventMap.put(Intent.ACTION_SCREEN_OFF, Event_id.EVENT_SCREEN_OFF);
            mEventMap.put(Intent.ACTION_SHUTDOWN, Event_id.EVENT_SHUTDOWN);
            mEventMap.put(ACTION_CAMERA_START, Event_id.EVENT_CAMERA_ON);
            mEventMap.put(ACTION_CAMERA_STOP, Event_id.EVENT_CAMERA_OFF);
            mEventMap.put(ACTION_SIOP_LEVEL, Event_id.EVENT_SIOP);
            mEventMap.put(ACTION_NETWORK_CHANGE, Event_id.EVENT_NETWORK_CHANGED);
            mEventMap.put(ACTION_SSRM_GAME_START, Event_id.EVENT_SSRM_GAME);

            // registerReceiver is given this instance, so these broadcasts arrive in the onReceive
            // below.
            mContext.registerReceiver(this, intentFilter);

            // These media actions get event ids here, but no filter in this method includes them,
            // so this method's registrations don't deliver them.
            mEventMap.put(Intent.ACTION_MEDIA_MOUNTED, Event_id.EVENT_MEDIA_MOUNTED);
            mEventMap.put(Intent.ACTION_MEDIA_UNMOUNTED, Event_id.EVENT_MEDIA_UNMOUNTED);
            mEventMap.put(Intent.ACTION_MEDIA_EJECT, Event_id.EVENT_MEDIA_EJECTED);
            mEventMap.put(Intent.ACTION_MEDIA_SCANNER_STARTED, Event_id.EVENT_MEDIA_SCAN_STARTED);
            mEventMap.put(Intent.ACTION_MEDIA_SCANNER_FINISHED, Event_id.EVENT_MEDIA_SCAN_FINISHED);
            mEventMap.put(ACTION_SETUP_WIZARD_COMPLETE,
                Event_id.EVENT_SETUP_WIZARD_COMPLETE);
            // Each setup wizard action is registered with its own single-action filter, so this
            // instance ends up registered three times in all.
            mContext.registerReceiver(
                this,
                new IntentFilter(ACTION_SETUP_WIZARD_COMPLETE));
            mEventMap.put(ACTION_SETUP_WIZARD_COMPLETE2,
                Event_id.EVENT_SETUP_WIZARD_COMPLETE2);
            mContext.registerReceiver(
                this,
                new IntentFilter(ACTION_SETUP_WIZARD_COMPLETE2));
            // Set only after all three registrations have been made.
            mbRegistered = true;
        }

    }

    /**
     * Just hands the intent to the pool, so the broadcast callback returns right away.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Received broadcast");
        postNewIntent(intent, 0);
        Log.i(TAG, "[DCM_Performance] onReceive completed");
    }

    /**
     * Runs on a pool thread. For an unmapped action, id is null, and the null lookup in HashMap
     * finds no list, so no listener is called.
     */
    private void notifyListeners(Intent intent) {
        ArrayList<IBroadcastListner> listeners = getRegisteredListnersForIntent(intent);
        String action = intent.getAction();
        Event_id id = mEventMap.get(action);

        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        if (!extras.containsKey("path")) {
            extras.putString("path", intent.getDataString());
        }
        // The try surrounds the whole loop, so an exception from one listener skips the remaining
        // listeners for this intent.
        try {
            for (IBroadcastListner listener : listeners) {
                listener.onIntentReceived(id, extras);
            }
        } catch (Exception e) {
            Log.throwable(TAG, "Execption ", e);
        }
    }

    /**
     * Returns a copy made under the lock, so listeners may register or unregister while callbacks
     * run without touching the list being iterated.
     */
    private ArrayList<IBroadcastListner> getRegisteredListnersForIntent(Intent intent) {
        long timeNs = System.nanoTime();
        ArrayList<IBroadcastListner> registeredListeners = new ArrayList<IBroadcastListner>();
        mListenerMapLock.lock();
        try {
            String action = intent.getAction();
            Event_id id = mEventMap.get(action);
            Log.d(TAG, "Event id = ", id);
            ArrayList<IBroadcastListner> listeners = mRegisteredListnerMap.get(id);
            if (listeners == null) {
                Log.i(TAG, "No one is registered with Event Id", id);
                // This early return still runs the finally block, which unlocks and logs the
                // elapsed time.
                return registeredListeners;
            }
            for (IBroadcastListner syscall : listeners) {
                registeredListeners.add(syscall);
            }
        } finally {
            mListenerMapLock.unlock();
            long timeNsEnd = System.nanoTime();
            // Nanoseconds to whole microseconds by integer division; for example, 2500 ns logs as
            // 2.
            long timeTakenToRegister = (timeNsEnd - timeNs) / 1000;
            Log.d(TAG, "[DCM_Performance] getRegisteredListnersForIntent completed in time ",
                    timeTakenToRegister, " microsec. ");
        }
        return registeredListeners;
    }

    /**
     * Appends the listener to the list of each given event, creating the list when it is missing.
     * With no event ids, nothing is added, but the broadcast registration still happens.
     */
    public void registerListener(IBroadcastListner listener, Event_id... eventsIds) {
        long timeNs = System.nanoTime();
        // registerIntents runs outside the listener lock.
        if (!mbRegistered) {
            registerIntents();
        }
        mListenerMapLock.lock();
        try {
            for (Event_id event : eventsIds) {
                ArrayList<IBroadcastListner> listeners = mRegisteredListnerMap.get(event);
                if (listeners == null) {
                    listeners = new ArrayList<IBroadcastListner>();
                    mRegisteredListnerMap.put(event, listeners);
                }
                listeners.add(listener);
            }

        } finally {
            mListenerMapLock.unlock();
        }
        long timeNsEnd = System.nanoTime();
        long timeTakenToRegister = (timeNsEnd - timeNs) / 1000;
        Log.d(TAG, "[DCM_Performance] registerListener completed in time ",
                timeTakenToRegister, " microsec. ");
    }

    /**
     * ArrayList.remove(Object) removes the first equal entry in each list, so a listener added
     * twice for one event still remains there once. Emptied lists stay in the map, and the
     * broadcast registrations stay in place.
     */
    public void unRegisterListener(IBroadcastListner listner) {
        long timeNs = System.nanoTime();
        mListenerMapLock.lock();
        try {
            Set<Event_id> allkey = mRegisteredListnerMap.keySet();
            for (Event_id ev : allkey) {
                ArrayList<IBroadcastListner> listeners = mRegisteredListnerMap.get(ev);
                if (listeners == null) {
                    continue;
                } else {
                    // Remove listener from list of given event, if present.
                    listeners.remove(listner);
                }
            }
        } finally {
            mListenerMapLock.unlock();
        }
        long timeNsEnd = System.nanoTime();
        long timeTakenToRegister = (timeNsEnd - timeNs) / 1000;
        Log.d(TAG, "[DCM_Performance] unregisterListener completed in time ",
                timeTakenToRegister, " microsec. ");
    }
}
