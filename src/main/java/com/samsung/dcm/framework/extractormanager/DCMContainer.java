package com.samsung.dcm.framework.extractormanager;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.StorageController;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is used to hold the insert, update and delete commands for later extraction
 * The high priority commands are given first preference
 *
 */
public class DCMContainer implements CommandListener {
    /** Tag used for logging. */
    private static final String TAG = DCMContainer.class.getSimpleName();

    /** Listener notified when the container is empty or new commands are added to an empty container. */
    public interface DCMContainerStatusListener {
        /** Called when commands are first added to an empty container. */
        void onProcessingStarted();

        /** Called when the container is cleared of commands. */
        void onProcessingFinished();
    }

    /** The listeners interested in the status of the container. */
    private Set<DCMContainerStatusListener> mListeners = Sets.newHashSet();

    /** Priority hash map for insert commands */
    private DCMLinkedHashSet<Command> mInsertCommands;
    /** Priority hash map for update commands */
    private DCMLinkedHashSet<Command> mUpdateCommands;
    /** Priority hash map for delete commands */
    private DCMLinkedHashSet<Command> mDeleteCommands;

    /** Round robin indexes used when taking low and high priority commands */
    private int mContentIndex_ForLow = 0;
    /**
     * Both indexes only ever grow. index % 3 picks the collection to try first: 0 insert, 1
     * update, 2 delete. Separate indexes keep the high and low rotations independent of each
     * other.
     */
    private int mContentIndex_ForHigh = 0;

    /** Lock used to keep multithreaded access to the container inside one thread at a time */
    private ReentrantLock mLock = new ReentrantLock(true);

    /** Used to send callbacks to the main (UI) thread */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /** The condition used to signal a thread that is waiting for a command ready to be taken from the container. */
    private Condition mContainerNotEmptyCondition = mLock.newCondition();

    /**
     * Constructor for test cases.
     *
     * @param insertHashSet
     *            The map representing insert commands to be processed
     * @param updateHashSet
     *            The map representing update commands to be processed
     * @param deleteHashSet
     *            The map representing delete commands to be processed
     * @param lock
     *            The lock object to be used for accessing the container
     * @param containerNotEmptyCondition
     *            The condition set when commands are added to container
     */
    @Deprecated
    public DCMContainer(DCMLinkedHashSet<Command> insertHashSet, DCMLinkedHashSet<Command> updateHashSet,
            DCMLinkedHashSet<Command> deleteHashSet, ReentrantLock lock, Condition containerNotEmptyCondition) {
        // Every signal() on the condition happens while mLock is held, so the condition passed
        // here must come from the lock passed here; otherwise signal() throws
        // IllegalMonitorStateException. Listeners and the main thread handler still come from the
        // field initialisers.
        mInsertCommands = insertHashSet;
        mUpdateCommands = updateHashSet;
        mDeleteCommands = deleteHashSet;
        mLock = lock;
        mContainerNotEmptyCondition = containerNotEmptyCondition;
    }

    /**
     * Constructor
     */
    public DCMContainer() {
        // The lock and condition come from the field initialisers. The lock is fair, so the
        // longest waiting thread gets it next.
        mInsertCommands = new DCMLinkedHashSet<Command>();
        mUpdateCommands = new DCMLinkedHashSet<Command>();
        mDeleteCommands = new DCMLinkedHashSet<Command>();
    }

    /**
     * Consolidates the source command into target command and puts it back into
     * the collection if target command is not being processed.
     *
     * @param sourceCommand
     *            command that should be consolidated in to target command
     * @param commmandLinkedHashSet
     *            collection that contains target command for consolidation
     *
     * @return true if source command is consolidated
     */
    private static boolean doTryConsolidateCommand(Command sourceCommand,
            DCMLinkedHashSet<Command> commmandLinkedHashSet) {
        // Matching is by URI key. Returns true whenever an idle target exists, even if
        // consolidate() reports false, so the caller drops the source either way. A target being
        // processed gives false, and the caller goes on to the other collections.
        boolean consolidated = false;
        if (commmandLinkedHashSet.contains(sourceCommand)) {
            Command targetCmd = commmandLinkedHashSet.getCommand(sourceCommand);
            // If target command is busy add new command to container for later
            // processing
            if (!targetCmd.isBeingProcessed()) {
                boolean sourceCmdConsolidated = targetCmd.consolidate(sourceCommand);
                // if target command is consolidated remove and put back to
                // container. So that order of command list is maintained
                if (sourceCmdConsolidated) {
                    // put() picks the high or low map from the target's current priority, so
                    // re-adding moves the target to the tail of the right map after consolidation
                    // may have changed its priority.
                    commmandLinkedHashSet.remove(targetCmd);
                    commmandLinkedHashSet.put(targetCmd);
                }
                consolidated = true;
            } else {
                Log.i(TAG, "command busy not being consolidated");
            }
        }
        return consolidated;
    }

    /**
     * Add commands (independent of priority) to container.
     *
     * @param command
     *            Command to be added
     */
    public void put(Command command) {
        // Taken before lock(), so the logged time includes waiting for the lock.
        final long starttime = System.currentTimeMillis();
        mLock.lock();
        try {
            Log.d(TAG, "PUT locked:", command.getCommandIds(), " isSdCardAction", command.isSdCardAction());
            // Notify if we are going from empty to non-empty
            if (size() == 0) {
                notifyOnProcessingStarted();
            }
            // Registered before routing, so a completion or abort fired while routing below
            // reaches onCompleted or onAborted on this thread and re-enters mLock.
            command.addCommandCallback(this);

            // add to hashmap using proper priority
            if (command.isInsertFamilyCommand()) {
                processInsert(command);
            } else if (command.isUpdateFamilyCommand()) {
                processUpdate(command);
            } else if (command.isDeleteFamilyCommand()) {
                processDelete(command);
            }
            Log.d(TAG,
                    "PUT unlocked (",
                    mInsertCommands.size(),
                    ",",
                    mUpdateCommands.size(),
                    ",",
                    mDeleteCommands.size(),
                    ")");

        } finally {
            mLock.unlock();
            Log.d(TAG, "[DCM_Performance] PUT time taken = ", (System.currentTimeMillis() - starttime), " ms");
        }
    }

    private void processInsert(Command command) {
        // If the command is found in target collection try to consolidate the
        // old command with new command.
        // Consolidated command will be put back in the respective collection
        // with updated priority
        final boolean consolidatedInsertCommand = doTryConsolidateCommand(command, mInsertCommands);
        // The idle insert for this URI absorbed the new one, so nothing new is stored and no
        // signal is needed.
        if (consolidatedInsertCommand) {
            // Do nothing
        } else if (mUpdateCommands.contains(command)) {
            // If command is not found in target collection, get the command from
            // list and consolidate new command with found command
            // Old command consolidated into new command and old command removed
            // from collection and new command is added to target collection
            Command targetCmd = mUpdateCommands.getCommand(command);
            // A pending update for the same URI is folded into the new insert and removed, leaving
            // one entry for the URI across insert and update.
            command.consolidate(targetCmd);
            mUpdateCommands.remove(targetCmd);
            mInsertCommands.put(command);
        } else if (mDeleteCommands.contains(command)) {
            // If Insert command has to be added to container, but it is already
            // available in delete collection then inform command state
            // listeners about abortion of both commands
            Command targetCmd = mDeleteCommands.getCommand(command);
            // Delete then insert of the same URI cancel out. The pending delete is removed
            // whatever its state, both commands are aborted, and nothing is stored.
            mDeleteCommands.remove(targetCmd);
            command.fireCommandCallback_onCommandAborted();
            targetCmd.fireCommandCallback_onCommandAborted();
        } else {
            // if no duplication add the command to the queues
            mInsertCommands.put(command);
            // Notify the command manager that new command has been added to the
            // container
            mContainerNotEmptyCondition.signal();
        }
    }

    /**
     * Order matters. An idle update for the URI absorbs the new one first, then an idle insert,
     * and only then is a pending delete checked. A URI already waiting for deletion gets no
     * update.
     */
    private void processUpdate(Command command) {
        // If the command is found in update/insert collection, consolidate the
        // old command with new command
        // Consolidated command is put back in the respective collection with
        // updated priority
        final boolean consolidatedUpdatedCommand = doTryConsolidateCommand(command, mUpdateCommands);
        if (consolidatedUpdatedCommand) {
            // Do nothing
        } else if (doTryConsolidateCommand(command, mInsertCommands)) {
            // If present get the insert command and consolidate this update
            // command with insert command.
        } else if (mDeleteCommands.contains(command)) {
            // If Update command has to be added to container, but it is already
            // available in delete collection,
            // then Update command has to be destroyed, since it has been
            // already deleted.
            // Hence callback is added to intimate Callback listeners about the
            // abortion of update command
            command.fireCommandCallback_onCommandAborted();
        } else {
            mUpdateCommands.put(command);
            // Notify the command manager that new command has been added to the
            // container
            mContainerNotEmptyCondition.signal();
        }
    }

    private void processDelete(Command command) {
        // If the delete command is sdcard specific,then maintain a counter to
        // keep track of the number of sdcard specific commands.
        // Any new sdcard specific command will be aborted if there is already
        // an existing sdcard specific command

        if (command.isSdCardAction()) {
            Log.d(TAG, "Processing bulk delete: ", command);
            Integer oldvalue = isBulkProcessing.get(command.getStorageId());
            int bulkdeleteActive = (oldvalue != null ? oldvalue : 0);
            bulkdeleteActive++;
            isBulkProcessing.put(command.getStorageId(), bulkdeleteActive);
            // Delete command won't be processed if there is already another
            // pending sdcard delete command
            if (bulkdeleteActive > 1) {
                Log.d(TAG, "1. Aborting another Bulk delete for storage id ", command.getStorageId());
                command.fireCommandCallback_onCommandAborted();
                return;
            }
            // The volume stays marked unavailable while the bulk delete is pending; onCompleted of
            // this command marks it available again.
            StorageController.getInstController().setVolumeStatus(command.getStorageId(), false);
            // clear the container of pending SD card commands

            mInsertCommands.clearCommandsForId(command.getStorageId());
            mUpdateCommands.clearCommandsForId(command.getStorageId());
        }

        // Delete command should be added to the container
        // If the command to be added is already available in the delete
        // collection, then based on priority the existing delete command can
        // be raised and new delete command has to be destroyed.
        // Callback is initiated to intimate the abortion of new delete command
        // to client
        if (mDeleteCommands.contains(command)) {
            Command targetCmd = mDeleteCommands.getCommand(command);
            if (command.isHighPriority() && !targetCmd.isHighPriority()) {
                // Raise the existing delete command to high priority
                targetCmd.increasePriority();
                // swap the delete command for proper ordering
                mDeleteCommands.remove(targetCmd);
                mDeleteCommands.put(targetCmd);
            }
            command.fireCommandCallback_onCommandAborted();
        } else {
            // If the command to be deleted is already found in insert queue,
            // and it has not started processing yet,
            // then both insert and delete commands has to be destroyed.
            // If the insert command is in progress, then insert needs to be
            // interrupted, but new delete command has to be added to the
            // container

            if (mInsertCommands.contains(command)) {
                final Command targetCmd = mInsertCommands.getCommand(command);
                if (!targetCmd.isBeingProcessed()) {
                    mInsertCommands.remove(targetCmd);
                    targetCmd.fireCommandCallback_onCommandAborted();
                    command.fireCommandCallback_onCommandCompleted();
                    return;
                } else {
                    // set the delete command busy so that the command will be
                    // put back in to container
                    command.setBusy(true);
                    // set the busy flag for insert command so that it will be
                    // put back to queue with updated processed bytes info
                    targetCmd.interrupt();
                }
                Log.d(TAG, "no. of inserts left: ", mInsertCommands.size());
            }

            // If the command to be deleted is already found in update queue,
            // and it has not started processing yet,
            // then the update command has to be destroyed.
            // If the update command is in progress, then update needs to be
            // interrupted.
            // In both cases the new delete command has to be added to the
            // container

            if (mUpdateCommands.contains(command)) {
                Command targetCmd = mUpdateCommands.getCommand(command);
                // A busy update is interrupted and left in place; an idle one is removed and
                // aborted. The delete is stored in both cases.
                if (targetCmd.isBusy()) {
                    // set the busy flag for update command so that it will be
                    // put back to queue with updated processed bytes info
                    targetCmd.interrupt();
                } else {
                    mUpdateCommands.remove(targetCmd);
                    targetCmd.fireCommandCallback_onCommandAborted();
                }
            }

            // signal() wakes at most one waiting thread and is allowed only while mLock is held,
            // which put() ensures.
            mDeleteCommands.put(command);
            // Notify the command manager that new command has been added to the
            // container
            mContainerNotEmptyCondition.signal();
        }
    }

    /**
     * Obtains the size of the container.
     *
     * @return the size
     */
    public int size() {
        // TODO: update this to use atomic variable to reflect the current size
        // This will avoid locking
        mLock.lock();
        try {
            // Busy commands count too. Inserts are only peeked when taken, so they stay counted
            // until onCompleted or onAborted removes them.
            return mInsertCommands.size() + mUpdateCommands.size() + mDeleteCommands.size();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Retrieve and remove the head of this container
     *
     * @return command head if available . If no command is available returns
     *         null
     * @throws InterruptedException
     *             If thread is interrupted
     */
    public Command take() throws InterruptedException {
        // Never waits on mContainerNotEmptyCondition. With nothing takeable it returns null at
        // once, and waiting is left to the caller.
        Log.d(TAG, "TAKE locked");
        Command command = null;
        mLock.lock();
        try {
            // If the whole container is empty, return null to wait for new
            // command
            if (!hasCommandToTake()) {
                Log.i(TAG, "Queue is empty so exit");
                return null;
            }

            // Iterate Over high priority commands
            command = tryToTakeHighPriorityCommand();
            // If High priority command is found, return it
            if (command != null) {
                Log.v(TAG, "Taking high priority command(", command.getCommandIds(), ") ");
                return command;
            }

            // Iterate Over low priority commands if there are not high priority
            // commands
            command = tryToTakeLowPriorityCommand();
            Log.v(TAG, "Taking low priority command(", command.getCommandIds(), ")");

        } finally {
            mLock.unlock();
            Log.d(TAG,
                    "TAKE unlocked (",
                    mInsertCommands.size(),
                    ",",
                    mUpdateCommands.size(),
                    ",",
                    mDeleteCommands.size(),
                    ")");
        }
        return command;
    }

    /**
     * Take the highest priority command. The highest priority commands are taken in a true round robin strategy so the
     * index is incremented depending on the last index.
     */
    private Command tryToTakeHighPriorityCommand() {
        Command command = null;
        // Each pass advances the index even when its collection yields nothing, so the next call
        // starts after the collection served last. Example: index 4 tries update (4 % 3 == 1); if
        // no update is idle, index 5 tries delete. The guard holds only while some collection can
        // yield a command, so a command is found within three passes.
        while (hasHighPriorityCommand()) {
            switch (mContentIndex_ForHigh % 3) {
                case 0:
                    // Inserts are peeked, not removed. Marking them busy keeps them from being
                    // handed out twice, and they stay stored until onCompleted or onAborted.
                    if (mInsertCommands.hasHighPriorityCommand(false)) {
                        command = mInsertCommands.peekLhsPriorityCommand(false, DCMLinkedHashSet.LhsPriority.HIGH);
                        if (command != null) {
                            command.setBusy(true);
                        }
                        // Set the update for that insert command also busy
                        final Command c = mUpdateCommands.getCommand(command);
                        if (c != null) {
                            c.setBusy(true);
                        }

                    }
                    break;
                case 1:
                    // Removes the first idle high update; null when every high update is busy.
                    command = mUpdateCommands.takeHigh(false);
                    break;
                case 2:
                    if (mDeleteCommands.hasHighPriorityCommand()) {
                        // Deletes are removed whatever their busy flag. take() serves the high map
                        // first, which is non-empty here.
                        command = mDeleteCommands.take();
                    }
                    break;
            }
            mContentIndex_ForHigh++;
            if (command != null) {
                break;
            }
        }
        return command;
    }

    /**
     * Take the lowest priority command. The lowest priority commands are taken in a true round robin strategy so the
     * index is incremented depending on the last index.
     */
    private Command tryToTakeLowPriorityCommand() {
        Command command = null;
        while (hasLowPriorityCommand()) {
            switch (mContentIndex_ForLow % 3) {
                case 0:
                    if (mInsertCommands.hasLowPriorityCommand(false)) {
                        // Same as the high case, restricted to idle low inserts.
                        command = mInsertCommands.peekLhsPriorityCommand(false, DCMLinkedHashSet.LhsPriority.LOW);
                        if (command != null) {
                            command.setBusy(true);
                        }
                        // Set the update for that insert command also busy
                        final Command c = mUpdateCommands.getCommand(command);
                        if (c != null) {
                            c.setBusy(true);
                        }

                    }
                    break;
                case 1:
                    command = mUpdateCommands.takeLow(false);
                    break;
                case 2:
                    if (mDeleteCommands.hasLowPriorityCommand()) {
                        // take() serves the high map first. It is empty here, because any high
                        // delete would have been returned by the high pass.
                        command = mDeleteCommands.take();
                    }
                    break;
            }
            mContentIndex_ForLow++;
            if (command != null) {
                break;
            }
        }
        return command;
    }

    private boolean hasCommandToTake() {
        return hasHighPriorityCommand() || hasLowPriorityCommand();
    }

    private boolean hasHighPriorityCommand() {
        return mInsertCommands.hasHighPriorityCommand(false) || mUpdateCommands.hasHighPriorityCommand(false)
                || mDeleteCommands.hasHighPriorityCommand();
    }

    private boolean hasLowPriorityCommand() {
        return mInsertCommands.hasLowPriorityCommand(false) || mUpdateCommands.hasLowPriorityCommand(false)
                || mDeleteCommands.hasLowPriorityCommand();
    }

    private void notifyOnProcessingStarted() {
        // Listeners run later on the main thread, after mLock is released, so the container may
        // have changed again by the time they are called.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (DCMContainerStatusListener listener : mListeners) {
                        listener.onProcessingStarted();
                    }
                }
            }
        });
    }

    private void notifyOnProcessingFinished() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mListeners) {
                    for (DCMContainerStatusListener listener : mListeners) {
                        listener.onProcessingFinished();
                    }
                }
            }
        });
    }

    /**
     * An insert stays stored while it runs, so it is removed only on completion. The update and
     * delete for the same URI that were held back behind it are then released to takers.
     */
    @Override
    public void onCompleted(Command command) {
        Log.d(TAG,
                "Processing command onCompleted... URI = ",
                command.getDCMID().getUri(),
                " start id = ",
                command.getCommandIds());

        mLock.lock();
        try {
            if (command.isInsertFamilyCommand()) {
                mInsertCommands.remove(command);
                Command targetCmd = mUpdateCommands.getCommand(command);
                // Set Update command's busy flag to false,
                // if update queue has update request for this command
                if (targetCmd != null) {
                    // Signalled after clearing busy, since the update was not takeable before and
                    // a thread may be waiting for it.
                    targetCmd.setBusy(false);
                    // If this update command has been put back to container and
                    // extraction thread is waiting for commands,
                    // notify the extraction thread that new command has been
                    // added in to container
                    mContainerNotEmptyCondition.signal();
                }
                // Skip updating delete entry to be busy = false for sdcard
                // commands
                if (!command.isSdCardAction()) {
                    // set the busy flag for corresponding delete entry(if
                    // present in delete queue) as false,
                    // so that they will be taken by any client for completing
                    // the operation
                    Command deleteCommand = mDeleteCommands.getCommand(command);
                    if (deleteCommand != null) {
                        deleteCommand.setBusy(false);
                        // Notify command manager about addition of new command
                        // to the container
                        mContainerNotEmptyCondition.signal();
                    }
                }
            } else if (command.isDeleteFamilyCommand() && command.isSdCardAction()) {
                Log.d(TAG, "Bulk delete finished for storage id ", command.getStorageId());
                Integer oldvalue = isBulkProcessing.get(command.getStorageId());
                // Throws NullPointerException if no bulk delete was ever put for this storage id.
                Preconditions.checkNotNull(oldvalue, "must be set");
                int bulkdeleteActive = oldvalue;
                bulkdeleteActive--;
                isBulkProcessing.put(command.getStorageId(), bulkdeleteActive);
                // Reverses the setVolumeStatus(false) made when the bulk delete was put.
                StorageController.getInstController().setVolumeStatus(command.getStorageId(), true);
                DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
                config.getTransport().getDCMController().onBulkDeleteCompleted();
            }

            // Notify if we are going from non-empty to empty
            if (size() == 0) {
                // Checked after removal, so the finished notice goes out only when the last stored
                // command has left.
                notifyOnProcessingFinished();
            }
        } finally {
            mLock.unlock();
        }

    }

    /**
     * An aborted insert takes every stored command for its URI with it, except a busy SD card
     * delete.
     */
    @Override
    public void onAborted(Command command) {
        Log.d(TAG,
                "Processing command onAborted...URI = ",
                command.getDCMID().getUri(),
                " start id = ",
                command.getCommandIds());
        mLock.lock();
        try {
            if (command.isInsertFamilyCommand()) {
                /*
                 * If an command gets aborted,
                 * abort all steps of an command (this covers Insert+Update only)
                 * regardless its
                 * step is insert or update
                 */
                mInsertCommands.remove(command);
                Command targetCmd = mUpdateCommands.getCommand(command);
                // Repeats until no update is found, because the high and low maps are keyed
                // separately and may each hold one for the same URI. Each pass removes what it
                // finds.
                do {
                    targetCmd = mUpdateCommands.getCommand(command);
                    if (targetCmd != null) {
                        Log.e(TAG, "callback done and removed update for URI = ", targetCmd.getDCMID().getUri());
                        targetCmd.fireCommandCallback_onCommandAborted();

                        mUpdateCommands.remove(targetCmd);
                    }
                } while (targetCmd != null);

                // Skip removing deleteEntry for SD Card related commands.
                // Basically SD Card related delete entries will always be busy
                // so need to make an exception here
                if (!isBusySdCardCommand(command)) {
                    // If an command gets aborted,
                    // abort all steps of an command (with same id) regardless its
                    // step is insert or update
                    Command deletecmd = mDeleteCommands.getCommand(command);
                    if (deletecmd != null) {
                        mDeleteCommands.remove(deletecmd);
                        // Inform callback listeners about aborted delete
                        // command, so that client would reset its flag
                        deletecmd.fireCommandCallback_onCommandAborted();
                    }
                }

            } else if (command.isDeleteFamilyCommand() && command.isSdCardAction()) {
                Log.d(TAG, "Bulk delete aborted for storage id ", command.getStorageId());
                Integer oldvalue = isBulkProcessing.get(command.getStorageId());
                // Throws NullPointerException if no bulk delete was ever put for this storage id.
                Preconditions.checkNotNull(oldvalue, "must be set");
                int bulkdeleteActive = oldvalue;
                bulkdeleteActive--;
                isBulkProcessing.put(command.getStorageId(), bulkdeleteActive);
            }
            // Notify if we are going from non-empty to empty
            if (size() == 0) {
                notifyOnProcessingFinished();
            }
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Checks if the command passed is an SD Card command and is busy.
     *
     * @param command
     *            Command to be checked
     *
     * @return true if the command is an SD Card command and is busy
     */
    private boolean isBusySdCardCommand(final Command command) {
        return command.isSdCardAction() && command.isBusy();
    }

    /**
     * Clean up the container
     */
    public void cleanUp() {
        // Drops all commands without firing any callback. Bulk delete counts and volume status are
        // left as they are.
        mLock.lock();
        try {
            mInsertCommands.clear();
            mUpdateCommands.clear();
            mDeleteCommands.clear();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Shutdown the container
     */
    public void shutdownNow() {
        // Same effect as cleanUp().
        mLock.lock();
        try {
            mInsertCommands.clear();
            mUpdateCommands.clear();
            mDeleteCommands.clear();

        } finally {
            mLock.unlock();
        }
    }

    /**
     * Map used to keep track of bulk delete commands for volume id
     */
    private Map<Integer, Integer> isBulkProcessing = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Adds a listener to this container.
     *
     * @param listener
     *            the listener to add
     * @throws NullPointerException
     *             if the listener is null
     */
    public void addStatusListener(DCMContainerStatusListener listener) {
        Preconditions.checkNotNull(listener, "listener is null");
        // mListeners is a hash set, so adding the same listener twice keeps one entry.
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    /**
     * Removes a listener from this container.
     *
     * @param listener
     *            the listener to remove
     * @throws NullPointerException
     *             when the listener is null
     */
    public void removeStatusListener(DCMContainerStatusListener listener) {
        Preconditions.checkNotNull(listener, "listener is null");
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    @Override
    public String toString() {
        mLock.lock();
        try {
            // Format per collection: [idle high , busy high | idle low , busy low]; deletes show
            // only high | low totals. Example: <I>[ 1 , 2 | 0 , 0 ] means one idle and two busy
            // high inserts.
            return "<I>[ "
                    + mInsertCommands.sizeHigh(false)
                    + " , "
                    + mInsertCommands.sizeHigh(true)
                    + " | "
                    + mInsertCommands.sizeLow(false)
                    + " , "
                    + mInsertCommands.sizeLow(true)
                    + " ] , "
                    + "<U>[ "
                    + mUpdateCommands.sizeHigh(false)
                    + " , "
                    + mUpdateCommands.sizeHigh(true)
                    + " | "
                    + mUpdateCommands.sizeLow(false)
                    + " , "
                    + mUpdateCommands.sizeLow(true)
                    + " ] , "
                    + "<D>[ "
                    + mDeleteCommands.sizeHigh()
                    + " | "
                    + mDeleteCommands.sizeLow()
                    + " ]";
        } finally {
            mLock.unlock();
        }
    }
}
