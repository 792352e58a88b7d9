package com.samsung.dcm.framework.configuration;

import android.content.Context;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemProperties;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.broadcastreceivers.IBroadcastListner;
import com.samsung.dcm.framework.broadcastreceivers.SystemBroadcastReceiver;
import com.samsung.dcm.framework.broadcastreceivers.SystemBroadcastReceiver.Event_id;
import com.samsung.dcm.framework.concurrent.IDCMRunnable;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The <code>DCMPolicyManager</code> determines whether the system is good enough
 * to process media or not. System states like screen on/ off, camera running and
 * high siop level are added and removed to a
 * <code>private ConcurrentHashMap<String, Boolean> mStateMapList</code> member. All
 * the listeners registered to <code>DCMPolicyManager</code> are notified whether
 * they can process or have to shut down.
 *
 */
public class DCMPolicyManager implements IBroadcastListner, IDCMRunnable {

    public final static int CPU_CHECK_TIME = 5;
    private static final int NUMBER_OF_CORE_IN_OCTA = 8;

    private final String TAG = DCMPolicyManager.class.getSimpleName();

    SystemBroadcastReceiver.Event_id[] mRegisteredEvents = {
            SystemBroadcastReceiver.Event_id.EVENT_CAMERA_ON,
            SystemBroadcastReceiver.Event_id.EVENT_CAMERA_OFF,
            SystemBroadcastReceiver.Event_id.EVENT_SCREEN_ON,
            SystemBroadcastReceiver.Event_id.EVENT_SCREEN_OFF,
            SystemBroadcastReceiver.Event_id.EVENT_SHUTDOWN,
            SystemBroadcastReceiver.Event_id.EVENT_SIOP,
            SystemBroadcastReceiver.Event_id.EVENT_SSRM_GAME,
    };

    private Context mContext = null;
    /**
     * The <code>private SystemBroadcastReceiver mIntentReceiver</code> is the intent receiver
     * passed in at construction that reports changes in device state such as screen on,
     * shutdown and etc. It is used to update <code>ConcurrentHashMap<String, Boolean> mStateMapList</code>
     * member.
     */

    private final SystemBroadcastReceiver mIntentReceiver;

    /**
     * Rows go from most to least idle CPU. Each row's low limit is the next row's high limit and
     * the last low limit is 0, so every idle value from 0 to 100 falls in some row. Only the low
     * limit and the last two columns are used.
     */
    private final int[][] mQuadRule =
    //   CPU Idle max, CPU Idle min, image to process, time to wait in ms
    {
            {100, 40, 50, 2000},
            {40, 20, 25, 3000},
            {20, 10, 10, 5000},
            {10, 0, 0, 15000}
    };
    private final int[][] mOctaRule =
    //   CPU Idle max, CPU Idle min, image to process, time to wait in ms
    {
            {100, 80, 50, 2000},
            {80, 40, 25, 3000},
            {40, 20, 10, 5000},
            {20, 0, 0, 15000}
    };

    /**
     * The <code>ArrayList<ProcessingRule> mDCMRuleBook</code> is filled with rules
     * in the order of the built-in rule table
     */

    ArrayList<ProcessingRule> mDCMRuleBook = null;

    /**
     * The <code>ArrayList<Integer> mCPUThreshHold</code> is filled with
     * the cpu idle low limit of each rule.
     */

    ArrayList<Integer> mCPUThreshHold = new ArrayList<Integer>();

    private static final int SIOP_DEFAULT = 0;
    private static final int SIOP_THRESHOLD = 2;
    long prev_total = -1;
    long prev_idle = -1;
    long prev_user = -1;
    private int mCPUIdle = 100;
    private int mSIOPLevel = SystemProperties.getInt("sys.siop.level", SIOP_DEFAULT);

    private boolean mbInterrupted = false;

    private final Lock mPolicyObserverLock = new ReentrantLock();

    /**
     * The <code>ArrayList<IDCMPolicyObserver> mPolicyObserverList</code> is a
     * list of observers registered through the <code>IDCMPolicyObserver</code> interface.
     * It notifies all the listeners whether or not they can process in their onCanProcess
     * function. In onShutDown function it notifies the listeners to terminate.
     */

    private final ArrayList<IDCMPolicyObserver> mPolicyObserverList;
    
    int mTimeLeft = CPU_CHECK_TIME;
    private final static long mCPUMonitorThreadSleepInMs = 1000L;
    private final ConcurrentHashMap<String, Boolean> mStateMapList;
    private final ConditionVariable mBlockinVariable;
    private ProcessObserver mProcessObserver = null;
    /**The enums are mapped to current state of the device. While any of these
     * states is set, CPU intensive processing may not run. The listeners are
     * notified whenever a state changes.
     */
    public enum CPUIntensiveTaskPolicy {
        /**
         * Each name is the key of its entry in mStateMapList.
         */
        SCREEN("SCREEN"),
        CAMERA("CAMERA"),
        SIOP("SIOP"),
        CPU("CPU"),
        APP("APP"),
        CP_UPDATE("CP_UPDATE"),
        CP_QUERY("CP_QUERY"),
        LUCENE_COMMIT("LUCENE_COMMIT");

        private final String mName;

        CPUIntensiveTaskPolicy(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

    };
    ;

    /**
     * The <code>DCMPolicyManager</code> constructor does necessary initialization,
     * creates rules and register itself as an <code>IntentReceiver</code> 
     * @param context Context against which it is working
     * @param receiver SystemBroadcastReceiver registers itself to SystemBroadcastReceiver
     */
    public DCMPolicyManager(Context context, SystemBroadcastReceiver receiver) {
        mContext = Preconditions.checkNotNull(context, "Context cannot be null");
        mIntentReceiver = Preconditions.checkNotNull(receiver, "SystemBroadcastReceiver cannot be null");
        int[] first = checkCPUUsage();
        mCPUIdle = first[1];
        // The map must exist before updateSystemState fills it. It receives every policy key, so
        // getProcessState checks all of them.
        mStateMapList = new ConcurrentHashMap<String, Boolean>();
        updateSystemState();
        mDCMRuleBook = new ArrayList<ProcessingRule>();
        mPolicyObserverList = new ArrayList<IDCMPolicyObserver>();
        // Starts open, so the monitor loop runs until a screen-off, camera or game event closes
        // it.
        mBlockinVariable = new ConditionVariable(true);
        try {
            createRules();
        } catch (IOException e) {
            Log.throwable(TAG, "Exception in reading DCMRules.txt from assets", e);
            ProcessingRule exitrule = new ProcessingRule(0, 0, true);
            mDCMRuleBook.add(exitrule);
            return;
        }
        mIntentReceiver.registerListener(this, mRegisteredEvents);
        mProcessObserver = new ProcessObserver(this, mContext);
    }

    /**
     * The <code>registerDCMPolicyObserver</code> function registers a DCMPolicyObserver
     * to Policy manager
     * @param observer DCMPolicyObserver 
     */
    public boolean registerDCMPolicyObserver(IDCMPolicyObserver observer) {
        Preconditions.checkNotNull(observer, "Observer cannot be null");
        // Reads the screen, camera and SIOP state from the system again, so the first answer given
        // to a new observer does not depend on broadcasts having arrived.
        setCriticalStateFromSystem();
        mPolicyObserverLock.lock();
        try {
            // Registering the same observer twice makes it notified twice; each unregister call
            // removes one occurrence.
            mPolicyObserverList.add(observer);

            //immediately notify the observer whether she can process or not
            observer.onCanProcess(getProcessState());
        } finally {
            mPolicyObserverLock.unlock();
        }

        return true;
    }

    public boolean unregisterDCMPolicyObserver(IDCMPolicyObserver observer) {
        mPolicyObserverLock.lock();
        try {
            mPolicyObserverList.remove(observer);
        } finally {
            mPolicyObserverLock.unlock();
        }

        return true;
    }

    /**
     * The <code>DCMPolicyManager</code> updateSystemState function is called 
     * during initialization, it loads the initial system state such as
     * screen on, siop level and camera running, and clears all other states.
     */

    private void updateSystemState() {
        setCriticalStateFromSystem();
        //initalize all non system state
        mStateMapList.put(CPUIntensiveTaskPolicy.CPU.getName(), false);
        mStateMapList.put(CPUIntensiveTaskPolicy.APP.getName(), false);
        mStateMapList.put(CPUIntensiveTaskPolicy.CP_QUERY.getName(), false);
        mStateMapList.put(CPUIntensiveTaskPolicy.CP_UPDATE.getName(), false);
        mStateMapList.put(CPUIntensiveTaskPolicy.LUCENE_COMMIT.getName(), false);
    }

    /**
     * The <code>setCriticalStateFromSystem</code> initial setting and also just a faster way
     * to always find out the state of the device quickly.
     * Fetches critical device state like camera running, screen on and siop level
     * from the system so that it can update <code>private ConcurrentHashMap<String, Boolean> mStateMapList</code>.
     */
    void setCriticalStateFromSystem() {
        boolean bOff = false;

        mSIOPLevel = SystemProperties.getInt("sys.siop.level", SIOP_DEFAULT);
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        // An SSRM app type of "true" is counted as the camera running, just as the game broadcast
        // below also writes the CAMERA key.
        boolean camera = SystemProperties.getInt("service.camera.running", 0) > 0 ? true : false;
        if (camera == false) {
            camera = "true".equals(SystemProperties.get("dev.ssrm.app.type", "false")) ? true : false;
        }

        boolean screen = pm != null ? pm.isScreenOn() : false;
        boolean siop = mSIOPLevel >= SIOP_THRESHOLD ? true : false;
        Log.i(TAG, "setCriticalStateFromSystem screenOn = ", screen, " high siop = ", siop, " camera running = ", camera);
        //the SCREEN state is set while the screen is off
        mStateMapList.put(CPUIntensiveTaskPolicy.SCREEN.getName(), screen ? bOff : !bOff);
        mStateMapList.put(CPUIntensiveTaskPolicy.CAMERA.getName(), camera);
        mStateMapList.put(CPUIntensiveTaskPolicy.SIOP.getName(), siop);
    }

    /**
     * The <code>DCMPolicyManager</code> createRules builds the rules from the
     * built-in rule table, which is chosen by the number of CPU cores. Each
     * rule is added to the mDCMRuleBook arraylist and its cpu idle low limit
     * to mCPUThreshHold. A final rule that stops processing is added last.
     */

    private void createRules() throws IOException {
        mDCMRuleBook.clear();
        // Exactly 8 cores selects the octa table; any other core count uses the quad table.
        int[][] ruleBook = (Runtime.getRuntime().availableProcessors() == NUMBER_OF_CORE_IN_OCTA) ? mOctaRule : mQuadRule;
        for (int index = 0; index < ruleBook.length; index++) {
            //copy the four values of the rule onto an integer array
            Log.d(TAG, " readcurrentline :", ruleBook[index][0],
                    " ", ruleBook[index][1],
                    " ", ruleBook[index][2],
                    " ", ruleBook[index][3]);

            ProcessingRule newrule = new ProcessingRule(0, 0, false);
            int[] val = new int[4];
            for (int i = 0; i < 4; ++i) {
                val[i] = ruleBook[index][i];
            }
            int cpuIdleMax = val[0];
            int cpuIdleMin = val[1];
            newrule.mImagesToProcess = val[2];
            newrule.mMinTimeoutInMs = val[3];
            Log.d(TAG, "cpuIdleMax :", cpuIdleMax);
            Log.d(TAG, "cpuIdleMin :", cpuIdleMin);
            Log.d(TAG, "images to process :", newrule.mImagesToProcess);
            Log.d(TAG, "timeout :", newrule.mMinTimeoutInMs);
            mDCMRuleBook.add(newrule);
            mCPUThreshHold.add(cpuIdleMin);
        }
        ProcessingRule exitrule = new ProcessingRule(0, 0, true);
        mDCMRuleBook.add(exitrule);
    }

    /**
     * The <code>getCurrentRule</code> returns a processing rule base upon 
     * the CPU usage. If a high amount of CPU usage is observed, it picks up 
     * a lower priority rule.
     */

    public ProcessingRule getCurrentRule() {
        // Low battery or memory skips the CPU rules and hands out the stop rule that createRules
        // always appends last.
        if (! SystemUtils.isBatterOK (mContext) || ! SystemUtils.isMemoryOK (mContext)) 
        {
            Log.i(TAG, " OSC will be stopped ProcessingRule 4");        
            ProcessingRule rule = mDCMRuleBook.get(mDCMRuleBook.size() - 1);
            return rule.clone();
        }

        int index = -1;
        // mCPUThreshHold is ordered from the highest low limit down, so the first limit not above
        // the current idle selects the rule. With the octa table and 50% idle, 80 fails and 40
        // matches, giving index 1: 25 images and 3000 ms.
        for (int threshhold : mCPUThreshHold) {
            ++index;
            if (threshhold <= mCPUIdle) {
                break;
            }
        }

        // The last threshold is 0 and the idle value is never negative, so the loop always stops
        // on a table rule and never reaches the stop rule appended at the end.
        Preconditions.checkArgument(index < mDCMRuleBook.size() - 1, "DCM RUle Invalid index");
        ProcessingRule rule = mDCMRuleBook.get(index);
        Log.d(TAG, "mCPUIdle =", mCPUIdle, " index ", index, " ", rule);

        //An object of the DCMPRocessingRule will be passed to OSC. If modifyed in OSC it will not 
        //affect the internal object
        return rule.clone();
    }

    /**
     * The <code>onIntentReceived</code> function receives event and extra
     * data from {@link SystemBroadcastReceiver} and updates mStateMapList
     * accordingly
     * @param action id of intent broadcast
     * @param data object of intent broadcast
     */
    @Override
    public void onIntentReceived(Event_id action, Bundle data) {
        Log.i(TAG, "onReceive action =", action);
        boolean bOff = false;
        boolean bShutdown = false;
        if (action.equals(Event_id.EVENT_SCREEN_ON)) {
            mStateMapList.put(CPUIntensiveTaskPolicy.SCREEN.getName(), bOff);
            // The condition variable holds a single open or closed flag. The latest screen, camera
            // or game event therefore decides whether the monitor loop blocks, whatever the other
            // map entries say.
            mBlockinVariable.open();
        } else if (action.equals(Event_id.EVENT_SCREEN_OFF)) {
            mStateMapList.put(CPUIntensiveTaskPolicy.SCREEN.getName(), !bOff);
            mBlockinVariable.close();
        } else if (action.equals(Event_id.EVENT_SHUTDOWN)) {
            bShutdown = true;
        } else if (action.equals(Event_id.EVENT_CAMERA_ON)) {
                mStateMapList.put(CPUIntensiveTaskPolicy.CAMERA.getName(), !bOff);
                mBlockinVariable.close();
        } else if (action.equals(Event_id.EVENT_CAMERA_OFF)) {
                mStateMapList.put(CPUIntensiveTaskPolicy.CAMERA.getName(), bOff);
                mBlockinVariable.open();
        } else if (action.equals(Event_id.EVENT_SIOP)) {
            // A missing level reads as 0. Level SIOP_THRESHOLD (2) or above blocks processing;
            // lower levels clear the entry.
            mSIOPLevel = data.getInt("siop_level_broadcast");
            if (mSIOPLevel >= SIOP_THRESHOLD) {
                Log.i(TAG, "SIOP level is high =", mSIOPLevel);
                mStateMapList.put(CPUIntensiveTaskPolicy.SIOP.getName(), !bOff);
            } else {
                mStateMapList.put(CPUIntensiveTaskPolicy.SIOP.getName(), bOff);
            }
        } else if (action.equals(Event_id.EVENT_SSRM_GAME)) {
            boolean gameStart = data.getBoolean("game_start", false);
            Log.d(TAG, "ACTION_SSRM_GAME_START gameStart : " + gameStart);
            if (gameStart) {
            mStateMapList.put(CPUIntensiveTaskPolicy.CAMERA.getName(), !bOff);
            mBlockinVariable.close();
            } else {
                mStateMapList.put(CPUIntensiveTaskPolicy.CAMERA.getName(), bOff);
                mBlockinVariable.open();
            }
        }

        // Observers are notified after every event, whether or not the state changed.
        notifyListeners(bShutdown);
    }

    /**
     * notifyListeners notifies the listeners of the DCMPolicyManager
     * one of the cases is when the system has been told to
     * shutdown.
     * @param bShutdown boolean system is on shutdown
     */

    private synchronized void notifyListeners(boolean bShutdown) {
        // The lock is reentrant and held during the callbacks. An observer that registers or
        // unregisters from inside onCanProcess or onShutDown on this thread would therefore change
        // the list while it is being iterated.
        mPolicyObserverLock.lock();
        try {
            if (bShutdown) {
                for (IDCMPolicyObserver observer : mPolicyObserverList) {
                    observer.onShutDown();
                }
            } else {
                boolean state = getProcessState();
                for (IDCMPolicyObserver observer : mPolicyObserverList) {
                    observer.onCanProcess(state);
                }
            }
        } finally {
            mPolicyObserverLock.unlock();
        }
    }

    /**
     * Processing is allowed only when every entry in the map is false; one true entry is enough to
     * forbid it.
     */
    private boolean getProcessState() {
        boolean state = true;
        for (String key : mStateMapList.keySet()) {
            if (mStateMapList.get(key) == true) {
                state = false;
                break;
            }
        }

        return state;
    }

    private int[] checkCPUUsage() {
        RandomAccessFile reader = null;
        int retVal[] = {0, 0};

        try {
            reader = new RandomAccessFile("/proc/stat", "r");

            // The first line of /proc/stat starts with "cpu" followed by two spaces, so splitting
            // on a single space leaves an empty token at index 1. Tokens 2 to 8 are then the user,
            // nice, system, idle, iowait, irq and softirq jiffies.
            String tok[] = reader.readLine().split(" ");
            reader.close();
            reader = null;
            long user_val = Long.parseLong(tok[2]);
            long idle_val = Long.parseLong(tok[5]);
            long total_val = Long.parseLong(tok[2]) + Long.parseLong(tok[3]) + Long.parseLong(tok[4]) + Long.parseLong(tok[5]) +
                    Long.parseLong(tok[6]) + Long.parseLong(tok[7]) + Long.parseLong(tok[8]);
            // The first call only stores the counters and returns {0, 0}, because a percentage
            // needs two samples. This is why the constructor sets mCPUIdle to 0, replacing the
            // field's initial 100.
            if (prev_total < 0 || prev_idle < 0 || prev_user < 0) {
                prev_total = total_val;
                prev_idle = idle_val;
                prev_user = user_val;
            } else {
                long totalTime = total_val - prev_total;
                long idleTime = idle_val - prev_idle;
                long userTime = user_val - prev_user;

                prev_total = total_val;
                prev_idle = idle_val;
                prev_user = user_val;

                // Values are percentages of the jiffies elapsed since the previous call. For
                // example, 200 total and 50 idle give an idle of 25. A zero total throws
                // ArithmeticException, which the catch below turns into a {0, 0} result after the
                // counters have already been advanced.
                retVal[0] = (int) ((100 * userTime) / totalTime);
                retVal[1] = (int) ((100 * idleTime) / totalTime);
            }
        } catch (Exception e) {
            Log.throwable(TAG, "CPU Proc Info Read Failed", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "reader close");
                }
            }
        }

        return retVal;
    }

    /**
     * run function implements the inherited IDCMRunnable
     * function. This method starts the system.
     * In this method, it registers the process observer just before
     * starting the monitor loop
     */
    @Override
    public void run() {
        // Priority 15 is below Android's background level of 10, so this thread runs behind almost
        // all other work.
        Process.setThreadPriority(Process.myTid(), 15);
        mProcessObserver.registerProcessObserver();
        try {
            DCMAffinityControl.setAffinityForThread(Process.myTid(), 0, 1, 2, 3);
            internalrun();
        } catch (OutOfMemoryError e) {
            Log.throwable(TAG, "OOM", e);
            SystemUtils.handlerOOM ();
            return;
        } catch (Exception e) {
            Log.throwable(TAG, "Uncatched", e);
            return;
        } finally {
            // Runs on normal exit, after finishNow and after the caught errors, so observers
            // always receive onShutDown. Clearing the list means a later run starts with no
            // observers.
            Log.i(TAG, "Policy manager has", mPolicyObserverList.size(), " listeners ");
            //final call to onShutDown() of all listeners
            notifyListeners(true);
            mPolicyObserverLock.lock();
            try {
                mPolicyObserverList.clear();
            } finally {
                mPolicyObserverLock.unlock();
            }
            mProcessObserver.unregisterProcessObserver();
        }
    }

    /**
     * 
     * internalrun is the monitor loop. Each second the cpu
     * usage is checked and the CPU state is updated. While the
     * screen is off or the camera or a game is running it blocks on
     * mBlockinVariable. If no one is listening for
     * CPU_CHECK_TIME rounds in a row, it exits.
     */

    private void internalrun() {
        Log.i(TAG, "Monitor thread running");

        try {
            while (!isFinishedNow()) {
                mCPUIdle = checkCPUUsage()[1];
                // Sampling happens before the sleep, so each idle figure covers the time since the
                // previous pass, including any time spent blocked below.
                Thread.sleep(mCPUMonitorThreadSleepInMs);

                // Below 10% idle the CPU entry blocks processing. Observers are not told here; the
                // entry counts at the next notifyListeners call.
                if (mCPUIdle < 10) {
                    mStateMapList.put(CPUIntensiveTaskPolicy.CPU.getName(), true);
                } else {
                    mStateMapList.put(CPUIntensiveTaskPolicy.CPU.getName(), false);
                }

                // wait here while the screen is off or the camera or a game is running
                mBlockinVariable.block();

                // Five passes in a row with no observers, at least about five seconds, end the
                // loop. Any pass with an observer restores the count, and reset() restores it for
                // a new run.
                if (mPolicyObserverList.size() == 0) {
                    mTimeLeft--;
                    Log.i(TAG, "Nothing is registered exiting left count =", mTimeLeft);
                    if (mTimeLeft == 0) {
                        Log.i(TAG, "Exiting");
                        return;
                    }
                } else {
                    mTimeLeft = CPU_CHECK_TIME;
                }
            }
        } catch (InterruptedException e) {
            //thread interrupted while sleeping
            Log.d(TAG, "Thread stopped normally ");
        }

        Log.i(TAG, "Monitor thread done");
    }

    @Override
    public void pause() {
        // the class does never pause
    }

    @Override
    public void resume() {
        // the class does never pause
    }

    @Override
    public void finishNow() {
        mbInterrupted = true;
        // Opening the variable wakes a loop blocked in block() so it can see the flag and leave.
        mBlockinVariable.open();
    }

    @Override
    public boolean isFinishedNow() {
        return mbInterrupted;
    }

    @Override
    public void reset() {
        mTimeLeft = CPU_CHECK_TIME;
        mbInterrupted = false;
    }

    public static class ProcessingRule implements Cloneable {
        public int mImagesToProcess;    //The number of images to process
        public int mMinTimeoutInMs;     //The time to wait in Ms before leaving
        /**
         * True only for the rule appended last by createRules and for the constructor's fallback
         * rule.
         */
        public boolean mbStopProcessing;

        @Override
        public String toString() {
            return "ProcessingRule [mImagesToProcess=" + mImagesToProcess + ", mMinTimeoutInMs=" + mMinTimeoutInMs + "]";
        }

        /**
         * Copies all three fields, so a caller may change its copy without altering the rule book.
         */
        @Override
        public ProcessingRule clone() {
            ProcessingRule clone = new ProcessingRule(mImagesToProcess, mMinTimeoutInMs, mbStopProcessing);
            return clone;
        }

        public ProcessingRule(int imagesToProcess, int minTimeoutInMs, boolean bStopOSC) {
            mImagesToProcess = imagesToProcess;
            mMinTimeoutInMs = minTimeoutInMs;
            mbStopProcessing = bStopOSC;
        }
    }

    /**
     * Not all CPU Intensive tasks can be tracked from the system, i.e CP_Query, CP_Update and LUCENE_COMMIT.
     * The caller passes in the CPUIntensiveTaskPolicy enum to keep track of the task.
     * pauseHeavyTask sets the indivisual task in the map of states to true and
     * notifies the listeners.
     * 
     * @param policyName CPUIntensiveTaskPolicy enum
     */
    public void pauseHeavyTask (CPUIntensiveTaskPolicy policyName) {
        Log.d(TAG, "pause Policy name = ", policyName.name());
        // The map holds one flag per policy, not a count. A single resumeHeavyTask clears any
        // number of earlier pauses of the same policy, and system-tracked keys such as SCREEN can
        // be overwritten here too.
        mStateMapList.put(policyName.getName(), true);
        notifyListeners(false);
    }
    
    public void resumeHeavyTask (CPUIntensiveTaskPolicy policyName) {
        Log.d(TAG, "resume Policy name = ", policyName.name());
        mStateMapList.put(policyName.getName(), false);
        notifyListeners(false);
    }
}
