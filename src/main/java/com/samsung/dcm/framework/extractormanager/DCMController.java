/*
 * Runs a background indexing service that uses four DCMThreadPoolExecutor pools: primary workers,
 * sync, heavy and command processor. A DCMContainer holds queued commands, and reusable Worker
 * tasks on the primary pool take them out. When the container is empty or a worker or heavy task
 * finishes, the heavy extraction (OSC) is asked for again through an intent; when container
 * processing starts, a running heavy extraction is told to finish. intialize() must run before
 * execute() or event handling, because it creates the executors and tasks, and onIntentReceived
 * ignores events until then. While the setup wizard is unfinished, all pools are paused and only
 * the wizard-complete events are listened for.
 */
package com.samsung.dcm.framework.extractormanager;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.PackageFieldMapping;
import com.samsung.dcm.framework.IntentHandler;
import com.samsung.dcm.framework.broadcastreceivers.IBroadcastListner;
import com.samsung.dcm.framework.broadcastreceivers.SystemBroadcastReceiver;
import com.samsung.dcm.framework.concurrent.DCMThreadFactory;
import com.samsung.dcm.framework.concurrent.DCMThreadPoolExecutor;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMNotifications;
import com.samsung.dcm.framework.configuration.DCMPolicyManager;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.ExtractorsController;
import com.samsung.dcm.framework.extractormanager.task.CalendarUpdateTask;
import com.samsung.dcm.framework.extractormanager.task.CommandProcessorTask;
import com.samsung.dcm.framework.extractormanager.task.DCMTask;
import com.samsung.dcm.framework.extractormanager.task.DatabaseRebuilderTask;
import com.samsung.dcm.framework.extractormanager.task.HeavyExtractionTask;
import com.samsung.dcm.framework.extractormanager.task.ITaskStatusListener;
import com.samsung.dcm.framework.extractormanager.task.LuceneFieldCleanerTask;
import com.samsung.dcm.framework.extractormanager.task.OSUpgradeDBRebuilderTask;
import com.samsung.dcm.framework.extractormanager.task.StorageProcessorTask;
import com.samsung.dcm.framework.extractormanager.task.Worker;
import com.samsung.dcm.framework.scanner.MediaProviderScanner;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives system broadcasts through IBroadcastListner; onIntentReceived maps each event id to
 * pausing, resuming, network handling or shutdown.
 */
public class DCMController implements IBroadcastListner
{
    public static final String TAG = DCMController.class.getSimpleName();

    /**
     * The container size must be at or below this value (0, so empty) before OSC is started or its
     * start intent is posted.
     */
    public static final int HEAVY_TASKS_STOP_THRESHOLD = 0;

    /**
     * Number of Worker instances built in createWorkerTasks; the same instances are submitted
     * again rather than new ones being created.
     */
    public static final int WORKER_THREAD_COUNT = 3;

    public static final int SYNCH_THREAD_COUNT = 1;

    public static final int HEAVY_EX_THREAD_COUNT = 1;

    /**
     * Milliseconds the broadcast thread sleeps after a setup-wizard event before all executors are
     * resumed.
     */
    private static final int SLEEP_FOR_SETUP_WIZARD = 100;

    /**
     * Matched case-insensitively against the CleanUserData package and also used as a key into
     * PackageFieldMapping; a matching package only loses its indexed fields instead of all app
     * data being cleared.
     */
    private static final String CONTACT_PROVIDER = "package:com.android.providers.contacts";

    private static final String CALENDAR_PROVIDER = "package:com.android.providers.calendar";

    private Context mContext;

    private DCMThreadPoolExecutor mPrimaryExecutor;

    private DCMThreadPoolExecutor mSyncExecutor;

    private DCMThreadPoolExecutor mHeavyExecutor;

    private DCMThreadPoolExecutor mCommandProcessorExecutor;

    private DCMContainer mDCMContainer;

    private DatabaseRebuilderTask mDatabaseRebuilderTask;

    private MediaProviderScanner mScanner;

    private SystemBroadcastReceiver mSystemBroadcastReceiver;

    //When a new event is added dont forget to add it to RegisteredEvent
    SystemBroadcastReceiver.Event_id mRegisteredEvents[] = { SystemBroadcastReceiver.Event_id.EVENT_CAMERA_ON,
            SystemBroadcastReceiver.Event_id.EVENT_CAMERA_OFF, SystemBroadcastReceiver.Event_id.EVENT_SCREEN_ON,
            SystemBroadcastReceiver.Event_id.EVENT_SCREEN_OFF, SystemBroadcastReceiver.Event_id.EVENT_SHUTDOWN,
            SystemBroadcastReceiver.Event_id.EVENT_NETWORK_CHANGED, SystemBroadcastReceiver.Event_id.EVENT_SSRM_GAME };

    /**
     * Event set registered only while setup is unfinished; onProcessingStarted swaps it for
     * mRegisteredEvents.
     */
    SystemBroadcastReceiver.Event_id mRegisteredSetupWizEvents[] = { SystemBroadcastReceiver.Event_id.EVENT_SETUP_WIZARD_COMPLETE , SystemBroadcastReceiver.Event_id.EVENT_SETUP_WIZARD_COMPLETE2 };

    private DCMPolicyManager mDCMCPolicyManager;

    /**
     * Filled once by createWorkerTasks; isTasksRunning checks keep a worker from being submitted
     * twice while it runs.
     */
    private List<DCMTask> mWorkerTasks = Lists.newArrayListWithCapacity(WORKER_THREAD_COUNT);

    private HeavyExtractionTask mHeavyExtractionTask = null;

    /**
     * A single calendar task instance collects bundles through addNewBundle and is submitted again
     * while it still holds any.
     */
    private CalendarUpdateTask mCalendarHeavyTask = null;

    /**
     * Volatile because onIntentReceived reads it on the broadcast thread while intialize sets it
     * under the object lock.
     */
    private volatile boolean mbManagerReady = false; // true after manager is
                                                     // started

    private boolean mbManagerSetupDone = false; // no events on setup wizard

    /**
     * Builds the container and scanner and reads setup state, but creates no executors; those come
     * from intialize.
     */
    public DCMController(Context context, DCMPolicyManager policyManager, SystemBroadcastReceiver systemReceiver)
    {
        this.mContext = Preconditions.checkNotNull(context);
        this.mDCMCPolicyManager = Preconditions.checkNotNull(policyManager, "Policy manager is null");
        this.mSystemBroadcastReceiver = Preconditions.checkNotNull(systemReceiver,
                "SystemBroadcastReceiver is null");

        mDCMContainer = new DCMContainer();
        // The listener must be attached before any command can enter the container, or the first
        // processing start and finish would be missed.
        mDCMContainer.addStatusListener(mContainerListener);

        mScanner = new MediaProviderScanner();
        mScanner.setContentResolver(context.getContentResolver());
        // A missing property defaults to "FINISH", so a device without the property counts as
        // already set up.
        String currState = SystemProperties.get("persist.sys.setupwizard","FINISH");
        mbManagerSetupDone = "FINISH".equals(currState);
    }

    /**
     * Shared by all four executors, so onTaskFinished runs for every task type and chooses the
     * next step by comparing the task with the known instances.
     */
    private DCMThreadPoolExecutor.TaskExecutionListener mExecutorListener = new DCMThreadPoolExecutor.TaskExecutionListener()
    {
        @Override
        public void onTaskRejected(Runnable task)
        {
            Log.w(TAG, "Task was rejected by executor");
        }

        @Override
        public void onTaskFinished(Runnable task)
        {
            Log.i(TAG, "task finished = ", task);

            // Once the container is empty and the persisted rebuild flag is false, a rebuild
            // intent is posted; mDatabaseRebuilderTask exists only after intialize.
            if (mDCMContainer.size() == 0)
            {
                if (!DCMUtilities.getIsRebuildDoneStatus(mContext, true))
                {
                    mDatabaseRebuilderTask.postDBrebuildIntent(false);
                }
            }

            // The calendar task is submitted again while it still has bundles; only an empty
            // calendar task lets OSC be requested.
            if (task.equals(mCalendarHeavyTask))
            {
                if(mCalendarHeavyTask.isEmpty()){
                    postOscStartIntent(false);
                }
                else{
                    mHeavyExecutor.submitNewTask(mCalendarHeavyTask, null);
                }
            }
            else if (task.equals(mHeavyExtractionTask))
            {
                Log.d(TAG, "Heavy Task Finished,Resuming again to process pending images");
                postOscStartIntent(false);
            }
            else if (task instanceof Worker)
            {
                // OSC is requested only when the primary pool reports exactly one active thread;
                // with any other count nothing is posted here.
                if (mPrimaryExecutor.getActiveCount() == 1)
                {
                    Log.d(TAG, "Worker Tasks Finished,Resuming Heavy task to process pending images");
                    postOscStartIntent(false);
                }
            }
        }

    };

    /**
     * Called by HeavyTaskStatusListener with ex null on success. A calendar run clears the
     * "processing started" flag only on success, so a failed run keeps it set. A heavy extraction
     * run triggers storage DB cleanup only when the container is empty.
     */
    private void markTaskAsFinished(DCMTask task, Throwable ex)
    {
        if (task.equals(mCalendarHeavyTask))
        {
            if (ex == null)
            { // successfully updated -> mark it
              // so
                DCMUtilities.setCalendarProcessingStarted(mContext, false);
            }
        }
        else if (task.equals(mHeavyExtractionTask))
        {
            if (mDCMContainer.size() == 0) {
                mDatabaseRebuilderTask.doStorageDBCleanup();
            }
        }
    }

    /**
     * Links container activity to heavy work: the start of processing stops a running heavy
     * extraction, and the end of processing posts an OSC start with reset true.
     */
    private DCMContainer.DCMContainerStatusListener mContainerListener = new DCMContainer.DCMContainerStatusListener()
    {
        @Override
        public void onProcessingStarted()
        {
            // The flag is set before re-registering, so the swap from wizard events to normal
            // events happens only on the first processing start after setup.
            if (!mbManagerSetupDone)
            {
                //unregister old  events
                mbManagerSetupDone = true;
                mSystemBroadcastReceiver.unRegisterListener(DCMController.this);
                //register new events
                mSystemBroadcastReceiver.registerListener(DCMController.this, mRegisteredEvents);
                Log.i(TAG, "Setup done", " Normal events registered");
            }

            Log.d(TAG, "DCMContainer processing started");
            // finishNow is called only when the heavy task is actually running on the heavy pool.
            if (mHeavyExecutor.isTasksRunning(mHeavyExtractionTask))
            {
                mHeavyExtractionTask.finishNow();
            }
        }

        @Override
        public void onProcessingFinished()
        {
            Log.d(TAG, "DCMContainer processing finished");
            postOscStartIntent(true);
        }
    };

    /**
     * Synchronized and guarded by mbManagerReady, so repeated calls do nothing. Executors are
     * created before tasks, and the rebuilder must exist before sendRebuildRequest runs. Listeners
     * are registered last.
     */
    public synchronized void intialize()
    {

        if (!mbManagerReady)
        {
            this.createAndSetupExecutors();
            this.createWorkerTasks();
            mHeavyExtractionTask = new HeavyExtractionTask();

            mDatabaseRebuilderTask = new DatabaseRebuilderTask(mContext);
            mCalendarHeavyTask = new CalendarUpdateTask();
            mCalendarHeavyTask.addListener(new HeavyTaskStatusListener(mCalendarHeavyTask));

            // Set before registering for events, so broadcasts delivered right after registration
            // are handled rather than dropped by onIntentReceived.
            mbManagerReady = true;

            boolean commit = DCMUtilities.isCommitOk(mContext);
            boolean intent = DCMUtilities.isIntentProcessingFinished(mContext);
            boolean rebuildSt = DCMUtilities.getIsRebuildDoneStatus(mContext, false);
            Log.i(TAG, "isCommitOk: ", commit, ", isIntentFinished: ", intent,
                "isRebuildDone = ", rebuildSt);

            // Any one false flag triggers a rebuild; for example commit true, intent true and
            // rebuild false still posts a rebuild intent with flag false.
            if(!commit || !intent || !rebuildSt)
            {
                sendRebuildRequest(false);
            }

            DCMNotifications.setContext(mContext);

            if (mbManagerSetupDone)
            {
                mSystemBroadcastReceiver.registerListener(this, mRegisteredEvents);
            }
            else
            {
                Log.i(TAG, "Pausing all executors", " Setup not yet complete");
                // The pools stay paused until a setup-wizard event reaches onIntentReceived, which
                // calls setExecutorState(false).
                setExecutorState(true);
                mSystemBroadcastReceiver.registerListener(this, mRegisteredSetupWizEvents);
            }
        }
    }

    /**
     * Acts on all four pools, unlike onScreenOn and onScreenOff, which touch only the primary and
     * sync pools.
     */
    private void setExecutorState(boolean pause)
    {
        if(pause)
        {
            Log.i(TAG, "setExecutorState ", "pause");
            mPrimaryExecutor.pause();
            mSyncExecutor.pause();
            mHeavyExecutor.pause();
            mCommandProcessorExecutor.pause();
        }
        else
        {
            Log.i(TAG, "setExecutorState ", "resume");
            mPrimaryExecutor.resume();
            mSyncExecutor.resume();
            mHeavyExecutor.resume();
            mCommandProcessorExecutor.resume();
        }
    }

    /**
     * The null check covers calls such as onConnectionEnabled that can arrive before intialize has
     * created the rebuilder.
     */
    private void sendRebuildRequest(boolean flag)
    {
        if (mDatabaseRebuilderTask != null)
        {
            mDatabaseRebuilderTask.postDBrebuildIntent(flag);
        }
    }

    /**
     * Each pool gets its own thread factory and queue, but all of them report to
     * mExecutorListener.
     */
    private void createAndSetupExecutors()
    {
        mPrimaryExecutor = new DCMThreadPoolExecutor(mExecutorListener,
                DCMThreadFactory.getPrimaryFactory(), DCMThreadFactory.getPrimaryQueue());
        mSyncExecutor = new DCMThreadPoolExecutor(mExecutorListener,
                DCMThreadFactory.getSyncFactory(), DCMThreadFactory.getSyncQueue());
        mHeavyExecutor = new DCMThreadPoolExecutor(mExecutorListener,
                DCMThreadFactory.getHeavyFactory(), DCMThreadFactory.getHeavyQueue());
        mCommandProcessorExecutor = new DCMThreadPoolExecutor(mExecutorListener,
            DCMThreadFactory.getCommandProcessorFactory(), DCMThreadFactory.getCommandProcessorQueue());
    }

    /**
     * Every worker shares the same container and scanner; the list is appended to, so intialize's
     * guard is what keeps it at WORKER_THREAD_COUNT entries.
     */
    private void createWorkerTasks()
    {
        Log.d(TAG, "Creating tasks");

        for (int i = 0; i < DCMController.WORKER_THREAD_COUNT; i++)
        {
            Worker workerTask = new Worker(mDCMContainer, mScanner);
            mWorkerTasks.add(workerTask);
        }
    }

    /**
     * The command is queued before workers are submitted, so a freshly started worker finds it;
     * workers already running are skipped.
     */
    public void execute(Command command)
    {
        Preconditions.checkNotNull(command, "command is null");
        Log.d(TAG, "execute() : ", command.getDCMID().getUri());

        mDCMContainer.put(command);

        for (DCMTask workerTask : mWorkerTasks)
        {
            if (!mPrimaryExecutor.isTasksRunning(workerTask))
            {
                mPrimaryExecutor.submitNewTask(workerTask, null);
            }
        }
    }

    /**
     * Dispatches on the action string in the bundle; a null or unknown action is reported to the
     * listener through onAborted. The listener may be null in every branch, and some branches
     * report right away while others leave reporting to the submitted task.
     */
    public void execute(Bundle bundle, int startId, ITaskStatusListener listener)
    {
        Preconditions.checkNotNull(bundle, "bundle is null");
        String actionValue = bundle.getString(IntentHandler.ValidData.Action.toString());
        String packageName = bundle.getString(IntentHandler.ValidData.Package.toString());
        Log.d(TAG, "package name in controller : ",packageName );
        IntentHandler.ValidAction action = IntentHandler.ValidAction.fromString(actionValue);

        if (action == null)
        {
            if (listener != null)
            {
                listener.onAborted(startId, new IllegalStateException("action is null"));
            }
            return;
        }

        Log.d(TAG, "execute() : startId : ", startId, ", action : ", action);

        switch (action)
        {
            case CleanUserData:
                // For the contacts or calendar provider, the '#'-separated field list mapped to
                // that package is split, so "a#b" becomes [a, b], and the cleaner task removes
                // those fields. The listener is told it finished as soon as the task is submitted.
                if(packageName.equalsIgnoreCase(DCMController.CONTACT_PROVIDER) || (packageName.equalsIgnoreCase(DCMController.CALENDAR_PROVIDER)))
                {
                    ArrayList<String> mRemoveField = new ArrayList<String>();
                    PackageFieldMapping packageFieldObject = new PackageFieldMapping();
                    HashMap<String, String> mHmap = packageFieldObject.getMapping();
                    String fields = mHmap.get(packageName);
                    Log.d(TAG, "fields in controller : ", fields);
                    String fields_to_remove[] = fields.split("#");
                    mRemoveField.clear();

                    for(String field: fields_to_remove)
                    {
                        mRemoveField.add(field);
                    }
                    mSyncExecutor.submit(new LuceneFieldCleanerTask(mContext,packageName,mRemoveField));
                    if (listener != null)
                    {
                        listener.onFinished(startId);
                    }
                    break;
                }
                else
                {
                    // For any other package, the system is asked to clear all app data; if that
                    // request fails, the rebuild flag is set false so the next intialize requests
                    // a rebuild. shutdown() then ends the process.
                    Context context = this.mContext.getApplicationContext();
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am.clearApplicationUserData())
                    {
                        Log.i(TAG, "Successfully requested AM to clear the User Data");
                    }
                    else 
                    {
                         DCMUtilities.setIsRebuildDoneStatus(context, false);
                    }

                    if (listener != null)
                    {
                        listener.onFinished(startId);
                    }

                    shutdown();
                    break;
                }

            case RebuildDB:
                // Only one rebuild runs at a time. The single rebuilder instance is reconfigured
                // each run, and its listeners are cleared so an earlier caller is not notified
                // again.
                if (!mSyncExecutor.isTasksRunning(mDatabaseRebuilderTask))
                {
                    Optional<Bundle> options = Optional.fromNullable(bundle.getBundle(IntentHandler.ValidData.Options.toString()));
                    boolean locationRebuild = false;

                    if (options.isPresent())
                    {
                        // The location-rebuild option is false when the options bundle or the key
                        // is absent.
                        locationRebuild = options.get().getBoolean(IntentHandler.ValidOption.RebuildLocation.toString(), false);
                    }

                    Log.d(TAG, "Starting DbRebuild  with locationRebuild=", locationRebuild);
                    mDatabaseRebuilderTask.setLocationRebuild(locationRebuild);
                    mDatabaseRebuilderTask.setStartId(startId);
                    mDatabaseRebuilderTask.clearListeners();
                    mDatabaseRebuilderTask.addListener(listener);
                    mSyncExecutor.submitNewTask(mDatabaseRebuilderTask, null);
                }
                else
                {
                    if (listener != null)
                    {
                        listener.onAborted(startId, new IllegalStateException("DbRebuilder is already running"));
                    }
                }
                break;

            case StartOsc:
                Log.i(TAG, "active threads = ", mHeavyExecutor.getActiveCount());
                // OSC starts only with an empty container and no calendar task on the heavy pool.
                // The policy manager is queued on the same heavy pool right after the extraction
                // task.
                if (mDCMContainer.size() <= HEAVY_TASKS_STOP_THRESHOLD
                        && !mHeavyExecutor.isTasksRunning(mCalendarHeavyTask))
                {
                    if (!mHeavyExecutor.isTasksRunning(mHeavyExtractionTask))
                    {
                        mHeavyExtractionTask.clearListeners();
                        mHeavyExtractionTask.addListener(listener);
                        mHeavyExtractionTask.addListener(new HeavyTaskStatusListener(mHeavyExtractionTask));
                        mHeavyExtractionTask.setStartId(startId);
                        mHeavyExecutor.submitNewTask(mHeavyExtractionTask, null);
                        mHeavyExecutor.submitNewTask(mDCMCPolicyManager, null);
                    }
                    else
                    {
                        if (listener != null)
                        {
                            listener.onAborted(startId,
                                    new IllegalStateException("OSC is already running; NOT starting OSC"));
                        }
                    }
                }
                else
                {
                    if (listener != null)
                    {
                        listener.onAborted(startId, new IllegalStateException("Tasks at work; NOT starting OSC"));
                    }
                }
                break;

            case StopOsc:
                mHeavyExecutor.cancelTasks(mHeavyExtractionTask);
                if (listener != null)
                {
                    listener.onFinished(startId);
                }
                break;

            case CalendarUpdate:
                DCMUtilities.setCalendarProcessingStarted(mContext, true);
                mCalendarHeavyTask.addNewBundle(bundle, startId, listener);
                mHeavyExecutor.submitNewTask(mCalendarHeavyTask, null);
                // The calendar task takes priority over heavy extraction, which is cancelled;
                // onTaskFinished later submits the calendar task again or requests OSC.
                mHeavyExecutor.cancelTasks(mHeavyExtractionTask);
                break;

            case DCMPolicy:
                // Raises the heavy task limit to Integer.MAX_VALUE and finishes at once.
                mHeavyExtractionTask.setHeavyLimit(Integer.MAX_VALUE);
                if (listener != null)
                {
                    listener.onFinished(startId);
                }
                break;

            case SDScanFinished:
                // Bundle.getInt returns 0 when "storage_id" is missing, so that value is passed on
                // as the storage id.
                this.mCommandProcessorExecutor.submit(new StorageProcessorTask(this, mDCMContainer,
                        bundle.getInt("storage_id"), listener, startId));

                break;

            case OSUpgradeRebuildDB:
                // A new task is built for each request, unlike RebuildDB, which reuses one
                // instance.
                OSUpgradeDBRebuilderTask osUpgradeDBRebuilderTask = new OSUpgradeDBRebuilderTask(mContext,
                    bundle.getInt("storage_id"), bundle.getBoolean("isExternalSDCard"));

                osUpgradeDBRebuilderTask.setStartId(startId);
                osUpgradeDBRebuilderTask.addListener(listener);
                mSyncExecutor.submit(osUpgradeDBRebuilderTask);
                break;

            default:
                break;
        }
    }

    /**
     * Blocks the caller for up to 5000 ms while a HIGH-priority insert command runs. It returns
     * true only if the command completes in time; it returns false if setup is unfinished, the
     * command aborts, the wait times out or the thread is interrupted. For example, completion
     * after 200 ms returns true.
     */
    public boolean indexAndGet(Uri uri)
    {
        boolean result = false;
        Preconditions.checkNotNull(uri, "uri is null");
        Log.d(TAG, "indexAndGet(), uri : ", uri);

        if (!mbManagerSetupDone)
        {
            Log.e(TAG, "setup not done cannot proceed indexAndGet(), uri : ", uri);
        }
        else
        {
            DCM_ID dcm_id = new DCM_ID(uri);
            final CountDownLatch latch = new CountDownLatch(1);
            // Carries the outcome from the command callback thread back to the waiting caller; it
            // starts false.
            final AtomicReference<Boolean> ref = new AtomicReference<Boolean>();
            ref.set(false);

            CommandFactory factory = new CommandFactory(ExtractorsController.getInstance());
            Command command = factory.createInsertCommand(dcm_id, Operation.Priority.HIGH);
            command.addCommandCallback(new CommandListener()
            {
                @Override
                public void onCompleted(Command command)
                {
                    ref.set(true);
                    latch.countDown();
                }

                @Override
                public void onAborted(Command command)
                {
                    ref.set(false);
                    latch.countDown();
                }
            });

            // reset the heavy shared preference before queuing the command
            SystemUtils.setHeavySharedPref(mContext, false);
            execute(command);

            try
            {
                // On timeout the command stays queued, but this call already reports false.
                if (!latch.await(5000, TimeUnit.MILLISECONDS))
                {
                    ref.set(false);
                }
            }
            catch (InterruptedException e)
            {
                Log.throwable(TAG, "latch await exception", e);
                ref.set(false);
            }

            result = ref.get();
        }

        return result;
    }

    /**
     * Does nothing until setup is done. It posts the heavy start intent only when the container is
     * empty and heavy extraction is not running, and passes reset through unchanged.
     */
    public void postOscStartIntent(boolean reset)
    {
        Log.d(TAG, "postOscStartIntent(), reset : ", reset);

        if (!mbManagerSetupDone)
        {
            Log.d(TAG, "postOscStartIntent(), setupwaiting = : ", mbManagerSetupDone);
        }
        else
        {
            if (mDCMContainer.size() <= HEAVY_TASKS_STOP_THRESHOLD)
            {
                if (!mHeavyExecutor.isTasksRunning(mHeavyExtractionTask))
                {
                    mHeavyExtractionTask.postHeavyStartIntent(reset);
                }
            }
            else
            {
                Log.d(TAG, "postOscStartIntent(), reset : ", reset, " NOT SENT");
            }
        }
    }

    public Context getContext()
    {
        return mContext;
    }

    /**
     * Reports the transport flag that shutdown() sets before it starts cleaning up.
     */
    public boolean isShutDownStarted()
    {
        final DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
        return config.getTransport().isSystemOnShutdown();
    }

    /**
     * Pausing and resuming are delegated to the policy manager, keyed by the given policy.
     */
    public void pauseHeavyTask(DCMPolicyManager.CPUIntensiveTaskPolicy policy)
    {
        Log.d(TAG, "pausing heavy executors by " + policy.getName());
        mDCMCPolicyManager.pauseHeavyTask(policy);
    }

    public void resumeHeavyTask(DCMPolicyManager.CPUIntensiveTaskPolicy policy)
    {
        Log.d(TAG, "resuming heavy executors by " + policy.getName());
        mDCMCPolicyManager.resumeHeavyTask(policy);
    }

    /**
     * Marks the transport as shutting down before cleanup, so isShutDownStarted is already true
     * while executors are stopped; the process is then killed.
     */
    public void shutdown()
    {
        Log.i(TAG, "shutdown()");
        final DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
        config.getTransport().setSystemOnShutdown(true);

        handleCleanup();

        SystemUtils.killself();
    }

    /**
     * Like shutdown, but it also sets the rebuild flag false so the next intialize requests a
     * rebuild.
     */
    public void onOOM()
    {
        Log.d(TAG, "onOOM()");

        handleCleanup();

        DCMUtilities.setIsRebuildDoneStatus(mContext, false);

        SystemUtils.killself();
    }

    /**
     * Resumes only the primary and sync pools; camera-off and game-stop events take the same path.
     */
    public void onScreenOn()
    {
        Log.d(TAG, "onScreenOn(), resume executors");

        mPrimaryExecutor.resume();
        mSyncExecutor.resume();
    }

    public void onScreenOff()
    {
        Log.d(TAG, "onScreenOff(), pause executors");

        mPrimaryExecutor.pause();
        mSyncExecutor.pause();
    }

    /**
     * Notifies extractors of reconnection and posts a rebuild intent with location rebuild set to
     * true.
     */
    public void onConnectionEnabled()
    {
        Log.d(TAG, "onConnectionEnabled()");
        ExtractorsController.getInstance().onReconnectToInternet();
        Log.d(TAG, "sending database rebuild intent (rebuild location=true)");
        sendRebuildRequest(true);
    }

    /**
     * Stops the rebuilder only when it is unfinished and was started as a location rebuild; other
     * rebuilds keep running.
     */
    public void onConnectionDisabled()
    {
        Log.d(TAG, "onConnectionDisabled()");
        ExtractorsController.getInstance().onLostInternetConnection();

        if (mDatabaseRebuilderTask != null && !mDatabaseRebuilderTask.isDone()
                && mDatabaseRebuilderTask.getLocationRebuild())
        {
            mDatabaseRebuilderTask.finishNow();
        }
    }

    /**
     * The container is cleaned first, then every pool is stopped with shutdownNow, and the
     * NRTManager is closed last, after the executors are stopped.
     */
    private void handleCleanup()
    {
        // First clean up the container
        mDCMContainer.cleanUp();

        // Shut down all executors immediately
        mPrimaryExecutor.shutdownNow();
        mSyncExecutor.shutdownNow();
        mHeavyExecutor.shutdownNow();

        mCommandProcessorExecutor.shutdownNow();

        // Cleanup for NRTManager
        final DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
        config.getTransport().getNRTManager().close();
    }

    /**
     * Drops every event until intialize has finished setup; after that each event id maps to one
     * action, and setup-wizard events resume all pools.
     */
    @Override
    public void onIntentReceived(SystemBroadcastReceiver.Event_id eventid, Bundle data)
    {
        Log.i(TAG, "onIntentReceived eventid =", eventid);

        if (!mbManagerReady) // first check this is ready to handle events
        {
            Log.e(TAG, "MediaManager is not yet ready !");
        }
        else if(eventid.equals(SystemBroadcastReceiver.Event_id.EVENT_SETUP_WIZARD_COMPLETE) || eventid.equals(SystemBroadcastReceiver.Event_id.EVENT_SETUP_WIZARD_COMPLETE2))
        {
            try
            {
                Log.i(TAG, "SLEEP_FOR_SETUP_WIZARD ", " starting");
                // Sleeps on the broadcast thread; the finally block resumes the executors even if
                // the sleep is interrupted.
                Thread.sleep(SLEEP_FOR_SETUP_WIZARD);
                Log.i(TAG, "SLEEP_FOR_SETUP_WIZARD ", " Done");
            }
            catch (InterruptedException ie)
            {
                Log.throwable(TAG, "Thread.sleep crashed", ie);
            }
            finally
            {
                setExecutorState(false);
            }
        }

        else if (eventid.equals(SystemBroadcastReceiver.Event_id.EVENT_SCREEN_ON))
        {
            onScreenOn();
        }
        else if (eventid.equals(SystemBroadcastReceiver.Event_id.EVENT_SCREEN_OFF))
        {
            onScreenOff();
        }
        else if (eventid.equals(SystemBroadcastReceiver.Event_id.EVENT_SHUTDOWN))
        {
            shutdown();
        }
        else if (eventid.equals(SystemBroadcastReceiver.Event_id.EVENT_CAMERA_ON))
        {
            // Camera use is handled like screen off, which pauses the primary and sync pools.
            onScreenOff();
        }
        else if (eventid.equals(SystemBroadcastReceiver.Event_id.EVENT_CAMERA_OFF))
        {
            onScreenOn();
        }
        else if (eventid.equals(SystemBroadcastReceiver.Event_id.EVENT_NETWORK_CHANGED))
        {
            onNetworkStatusChanged();
        }
        else if (eventid.equals(SystemBroadcastReceiver.Event_id.EVENT_SSRM_GAME))
        {
            // A missing "game_start" extra reads as false, so it is treated as a game stop and the
            // pools are resumed.
            final boolean result = data.getBoolean("game_start", false);
            Log.d(TAG, "ACTION_SSRM_GAME_START gameStart : " + result);
            if (result)
            {
                /* Game Start */
                onScreenOff();
            }
            else
            {
                /* Game Stop */
                onScreenOn();
            }
        }
    }

    /**
     * Treats the device as online if any network reports CONNECTED; no networks, or a null manager
     * or list, lead to onConnectionDisabled.
     */
    private void onNetworkStatusChanged()
    {
        Log.i(TAG, "setIsConnectedForExtractors");

        boolean mbInternetStatus = false;
        final ConnectivityManager connectivity = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivity != null)
        {
            final NetworkInfo[] inf = connectivity.getAllNetworkInfo();

            if (inf != null)
            {
                for (int i = 0; i < inf.length; i++)
                {
                    if (inf[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        mbInternetStatus = true;
                        break;
                    }
                }
            }
        }

        if (mbInternetStatus)
        {
            onConnectionEnabled();
        }
        else
        {
            onConnectionDisabled();
        }
    }

    /**
     * Submits every worker again without the isTasksRunning check used in execute and
     * startWorkerThreads.
     */
    public void onBulkDeleteCompleted()
    {
        for (DCMTask workerTask : mWorkerTasks)
        {
            mPrimaryExecutor.submitNewTask(workerTask, null);
        }
    }

    /**
     * The batch is handed to a CommandProcessorTask on the command processor pool, so the caller
     * does not wait for it.
     */
    public void appendCommands(Iterable<Command> commands)
    {
        Preconditions.checkNotNull(commands, "List cannot be null");
        mCommandProcessorExecutor.submit(new CommandProcessorTask(this, commands, mDCMContainer));
    }

    /**
     * Submits each worker that is not already running; this repeats the submission step of
     * execute(Command) without queuing a command.
     */
    public void startWorkerThreads()
    {
        Log.i(TAG, "startWorkerThreads called by ", Thread.currentThread().getName());
        for (DCMTask workerTask : mWorkerTasks)
        {
            if (!mPrimaryExecutor.isTasksRunning(workerTask))
            {
                mPrimaryExecutor.submitNewTask(workerTask, null);
            }
        }
    }

    /**
     * Binds one heavy task to markTaskAsFinished. onAborted passes the exception along, so a
     * failed calendar run keeps its "processing started" flag set.
     */
    private class HeavyTaskStatusListener implements ITaskStatusListener
    {
        private DCMTask mTask;

        public HeavyTaskStatusListener(DCMTask task)
        {
            super();
            mTask = Preconditions.checkNotNull(task);
        }

        @Override
        public void onFinished(int startId)
        {
            Log.d(TAG, "Heavy worker task ", startId, " was finished");
            markTaskAsFinished(mTask, null);
        }

        @Override
        public void onAborted(int startId, Throwable ex)
        {
            Log.e(TAG, "Heavy worker task ", startId, "was aborted by exception : ", ex.getMessage());
            markTaskAsFinished(mTask, ex);
            Log.d(TAG, "STOPPED TASK !!! : ");
        }
    };
}
