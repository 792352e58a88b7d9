/*
 * Android service that runs the framework on the start commands it receives. On creation it reuses
 * the DCMConfig held by DCMServiceLocator, or builds, registers and starts a new one, then builds
 * an IntentHandler from the transport's controller and a Broadcaster. Each start command reaches
 * that handler only when the transport is not shutting down and the config reports success.
 */
package com.samsung.dcm.framework;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.broadcaster.Broadcaster;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMIntitialize;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.DcmTransport;

/**
 * main service class.
 */
public class FrameworkService extends Service {
    private static final String TAG = FrameworkService.class.getSimpleName();
    private DCMConfig mConfig = null;
    private DcmTransport mTransport = null;
    private IntentHandler mIntentHandler = null;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate FrameworkService");
        mConfig = DCMServiceLocator.get(DCMConfig.class);
        // Only when no config is registered yet: create one and register it with the locator so
        // later service instances reuse it, then start it with its own transport.
        if (mConfig == null) {
            Log.i(TAG, "onCreate FrameworkService mConfig is null");
            mConfig = new DCMConfig(this);
            DCMServiceLocator.bind(mConfig, DCMConfig.class);
            DCMIntitialize.createAndStart(mConfig.getTransport(), mConfig);
        }
        mTransport = mConfig.getTransport();
        // Fails here with a clear message rather than on the controller lookup in the next line.
        Preconditions.checkNotNull(mTransport, "Transport cannot be null");
        mIntentHandler = new IntentHandler(this, mTransport.getDCMController(), new Broadcaster(this));
        Log.i(TAG, "onCreate FrameworkService end");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy Start");
        super.onDestroy();
        Log.d(TAG, "onDestroy end");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept when the intent is null or the framework is not ready, so the system does not
        // recreate the service for this start.
        int returnCode = START_NOT_STICKY;
        if (intent == null) {
            Log.e(TAG, "intent is null");
        } else {
            super.onStartCommand(intent, flags, startId);
            if (!mConfig.getTransport().isSystemOnShutdown() && mConfig.getSuccessState()) {
                Log.i(TAG, "onStartCommand(intent=", intent, ", startId=", startId);
                long mstartTime = System.nanoTime();
                mIntentHandler.handleIntent(intent, startId);
                // Nanoseconds divided by 1000 give microseconds, e.g. 2,500,000 ns logs as 2500.
                long mendTime = (System.nanoTime() - mstartTime) / 1000;
                Log.i(TAG, "[DCM_Performance] onStartCommand completed , startId=", startId, " in time ",
                        mendTime, " mirosec. ");
                // If the process dies after this, the system restarts the service and redelivers
                // this intent.
                returnCode = START_REDELIVER_INTENT;
            } else {
                Log.e(TAG, "DCM Initialization was not success, cannot proceed");
            }
        }
        return returnCode;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        super.onUnbind(intent);
        Log.i(TAG, "onUnbind");
        // Returning false means onRebind is not called on later binds.
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Returning null lets no client bind.
        return null;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.i(TAG, "onTrimMemory Level:", level);
    }
}
