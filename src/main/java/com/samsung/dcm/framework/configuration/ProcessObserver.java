/*
 * Watches processes through the system activity manager and briefly pauses the policy manager's
 * heavy tasks under the APP policy whenever a process brings activities to the foreground. The
 * first such report pauses and starts a timer, and reports during the wait only set a flag. Each
 * timer run either re-arms for another period or resumes the tasks and drops the timer. The timer,
 * the flag and the registration state are guarded by the ProcessObserver instance's monitor.
 */
package com.samsung.dcm.framework.configuration;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.IProcessObserver;
import android.content.Context;
import android.os.RemoteException;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;

import java.util.Timer;
import java.util.TimerTask;

public class ProcessObserver
{
    protected static final String TAG = ProcessObserver.class.getSimpleName();
    protected static final long MAX_THREAD_SLEEP_MS = 3 * 1000;

    private DCMPolicyManager mDCMPolicyManager = null;    
    private Context mContext = null;
    private IActivityManager mIActivityManager = null;
    /**
     * Non-null exactly while a pause is in force; the foreground callback uses this to decide
     * between pausing and extending.
     */
    private Timer mPauseTimer = null;
    /**
     * Set by a foreground report that arrives while the timer is pending, and consumed by the next
     * timer run.
     */
    private boolean mPauseRequested = false;
    private boolean mbObserverRegistered;

    public ProcessObserver(DCMPolicyManager dcmPolicyManager, Context context)
    {
        mDCMPolicyManager = Preconditions.checkNotNull(dcmPolicyManager, "DCMPolicyManager cannot be null");        
        mContext = Preconditions.checkNotNull(context, "Context cannot be null");        
        mIActivityManager = ActivityManagerNative.getDefault();
        Preconditions.checkNotNull(mIActivityManager, "IAM cannot be null");

        mbObserverRegistered = false;
    }

    public synchronized void registerProcessObserver()
    {
        try
        {
            // Repeated calls are harmless; the flag is set only after the remote call returns, so
            // a RemoteException leaves it false and a later call retries.
            if (!mbObserverRegistered)
            {
                mIActivityManager.registerProcessObserver(mProcessObserver);
                mbObserverRegistered = true;
            }
        }
        catch (RemoteException e)
        {
            Log.throwable(TAG, "exception", e);
        }
    }

    public synchronized void unregisterProcessObserver()
    {
        try
        {
            // On RemoteException the flag stays true, so the observer is still treated as
            // registered.
            if (mbObserverRegistered)
            {
                mIActivityManager.unregisterProcessObserver(mProcessObserver);
                mbObserverRegistered = false;
            }
        }
        catch (RemoteException e)
        {
            Log.throwable(TAG, "exception", e);
        }
    }

    /**
     * Binder callback in which only the foreground-activities method acts and the others just log;
     * it runs on a binder thread, hence the lock on the outer instance.
     */
    private IProcessObserver mProcessObserver = new IProcessObserver.Stub() 
    {
        @Override
        public void onProcessDied(int pid, int uid) throws RemoteException 
        {
            Log.d(TAG, "onProcessDied = ", pid);

        }

        @Override
        public void onProcessStarted(int pid, int processUid, int packageUid, String packageName,
                String processName) throws RemoteException {
            Log.d(TAG, "onProcessStarted = ", pid);
        }

        @Override
        public void onForegroundServicesChanged(int pid, int uid, int serviceTypes)
                throws RemoteException {
            Log.d(TAG, "onForegroundServicesChanged = ", pid);
        }

        public void onProcessStateChanged(int pid, int uid, int procState)
                throws RemoteException {

            Log.d(TAG, "onImportanceChanged = ", pid);

        }

        @Override
        public void onForegroundActivitiesChanged(int pid, int uid, boolean bForeground)
                throws RemoteException
        {
            Log.d(TAG, "onForegroundActivitiesChanged = ", pid, " uuid = ", uid, " foreground = ", bForeground);

            // Only moves into the foreground matter; leaving the foreground never resumes
            // anything.
            if (bForeground)
            {
                synchronized(ProcessObserver.this)
                {
                    // Example: reports at 0 s and 1 s pause at 0 s and set the flag, the run at 3
                    // s clears it and re-arms for 6 s, and with no further reports the 6 s run
                    // resumes.
                    if (mPauseTimer == null)
                    {
                        mDCMPolicyManager.pauseHeavyTask(DCMPolicyManager.CPUIntensiveTaskPolicy.APP);
                        mPauseTimer = new Timer();
                        mPauseTimer.schedule(new HeavyTimerTask(), MAX_THREAD_SLEEP_MS);

                    }
                    else
                    {
                        mPauseRequested = true;
                    }                    
                }
            }
        }
    };

    // Resumes heavy tasks once no further foreground change was reported during the last period
    public class HeavyTimerTask extends TimerTask 
    {
        @Override
        public void run()
        {
            synchronized(ProcessObserver.this)
            {
                if (mPauseRequested)
                {
                    mPauseRequested = false;
                    // Rescheduling on the same Timer is allowed here because the timer is
                    // cancelled only in the resume branch below.
                    mPauseTimer.schedule(new HeavyTimerTask(), MAX_THREAD_SLEEP_MS);
                }
                else
                {
                    mDCMPolicyManager.resumeHeavyTask(DCMPolicyManager.CPUIntensiveTaskPolicy.APP);

                    mPauseTimer.cancel();
                    // Clearing the field restores the idle state the foreground callback checks
                    // for.
                    mPauseTimer = null;
                }
            }
        }
    }
}
