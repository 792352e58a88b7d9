/*
 * Command is a mutable record of one extractor job: the document's DCM_ID, an Operation, the
 * extractors to run, optional Bundle data and doc type, the command ids gathered so far and the
 * listeners to notify. The manager marks it busy while working on it, can interrupt it, and tells
 * listeners through the two fire methods. When a second command arrives for the same document,
 * consolidate merges it into this one. Equality and hashing use only the DCM_ID, so hash sets and
 * maps hold at most one command per document.
 */
package com.samsung.dcm.framework.extractormanager;

import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.framework.configuration.StorageController;
import com.samsung.dcm.framework.extractors.Extractor;
import com.samsung.dcm.framework.utils.DCMUtilities;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A POJO template class to implement extractor commands
 *
 */
public class Command {

    private final static String TAG = Command.class.getSimpleName();

    // Unique ID to determine the document to be operated on by the extractor
    private DCM_ID mDCM_ID;

    // The operation describing what is to be done with the document
    private Operation mOperation;

    // Indication of whether the command execution should be aborted
    private boolean mInterrupted = false;

    // Collection of the command IDs sent to EM
    private HashSet<Integer> mIds = new HashSet<Integer>();

    // The set of extractors that are executed by the command
    private Set<Extractor> mExtractors = new LinkedHashSet<Extractor>();

    // Callback interface for observers to track the progress
    private HashSet<CommandListener> mCallbacks = new HashSet<CommandListener>();

    // Command execution/reception indicator
    private boolean mBusy = false;

    // Command specific data
    private Optional<Bundle> mData = Optional.absent();

    // The document type. This is optional.
    private Optional<MediaDoc.DocType> mDocType = Optional.absent();

    /**
     * Plain flag written by setIsSdCardAction and read by isSdCardAction; no other method in this
     * class reads it.
     */
    private boolean mIsSdCardAction = false;

    /** The ID of the storage with which this Command will operate. */
    private int mStorageId = 0;

    /**
     * Both checks throw NullPointerException with the given message, which also guarantees that
     * hashCode, equals and the logging in the fire methods never see a null mDCM_ID.
     */
    public Command(DCM_ID id, Operation operation) {
        mDCM_ID = Preconditions.checkNotNull(id, "DCM ID must not be null");
        mOperation = Preconditions.checkNotNull(operation, "Operation must not be null");
    }

    /**
     * Records the start id as the first entry of mIds; consolidate later adds the ids of merged
     * commands to this set.
     */
    public Command(DCM_ID id, Operation operation, int startId) {
        this(id, operation);
        mIds.add(startId);
    }

    /**
     * Retrieves the DCM_ID associated with this {@link Command}
     *
     * @return the {@link MediaDoc}'s corresponding DCM_ID
     */
    public DCM_ID getDCMID() {
        return mDCM_ID;
    }

    public boolean isInterrupted() {
        return mInterrupted;
    }

    /**
     * One-way switch: no method in this class sets mInterrupted back to false.
     */
    public void interrupt() {
        mInterrupted = true;
    }

    public boolean isLowPriority() {
        return mOperation.isLowPriority();
    }

    public boolean isHighPriority() {
        return mOperation.isHighPriority();
    }

    /**
     * Turns a normal operation into its QUICK_ counterpart, e.g. UPDATE becomes QUICK_UPDATE; any
     * other operation, including one that is already QUICK_, is left as it is because the switch
     * has no default.
     */
    public void increasePriority() {
        switch (mOperation) {
            case INSERT:
                mOperation = Operation.QUICK_INSERT;
                break;
            case UPDATE:
                mOperation = Operation.QUICK_UPDATE;
                break;
            case DELETE:
                mOperation = Operation.QUICK_DELETE;
                break;
        }

    }

    public boolean isInsertFamilyCommand() {
        return mOperation.isInsertFamilyOperation();
    }

    public boolean isUpdateFamilyCommand() {
        return mOperation.isUpdateFamilyOperation();
    }

    public boolean isDeleteFamilyCommand() {
        return mOperation.isDeleteFamilyOperation();
    }

    public Optional<Bundle> getData() {
        return mData;
    }

    public Optional<MediaDoc.DocType> getDocType() {
        return mDocType;
    }

    /**
     * A positive storage id whose volume StorageController reports as unavailable makes the
     * command look busy whatever mBusy holds; storage id 0 skips the check.
     */
    public boolean isBusy() {
        if (mStorageId > 0) {
            StorageController sc = StorageController.getInstController();
            if (!sc.getVolumeStatus(mStorageId)) {
                // The storage volume of this Command is currently unavailable.
                return true;
            }
        }
        return mBusy;
    }

    /**
     * Returns the raw mBusy flag and ignores the volume check that isBusy applies.
     */
    public boolean isBeingProcessed() {
        return mBusy;
    }

    /**
     * Returns the live set, so changes a caller makes show up in this command and in later
     * consolidations.
     */
    public Set<Extractor> getExtractors() {
        return mExtractors;
    }

    public Operation getOperation() {
        return mOperation;
    }

    /**
     * Clears and refills the existing LinkedHashSet, which keeps the given order; a null argument
     * leaves the command with no extractors.
     */
    public void setExtractors(Set<Extractor> extractors) {
        mExtractors.clear();
        if (extractors != null) {
            mExtractors.addAll(extractors);
        }
    }

    public void setExtractors(Extractor... extractors) {
        mExtractors.clear();
        for (Extractor e : extractors) {
            mExtractors.add(e);
        }
    }

    /**
     * A null bundle becomes Optional.absent(), so getData never returns null.
     */
    public void setData(Bundle bundle) {
        mData = Optional.fromNullable(bundle);
    }

    public void setDocType(MediaDoc.DocType doctype) {
        mDocType = Optional.fromNullable(doctype);
    }

    public void setOperation(Operation operation) {
        mOperation = operation;
    }

    public void setBusy(boolean busy) {
        mBusy = busy;
    }

    public void addCommandCallback(CommandListener callback) {
        if (callback != null) {
            mCallbacks.add(callback);
        }
    }

    /**
     * Returns the live set that consolidate adds to, not a copy.
     */
    public HashSet<Integer> getCommandIds() {
        return mIds;
    }

    public void setIsSdCardAction(boolean val) {
        mIsSdCardAction = val;
    }

    public boolean isSdCardAction() {
        return mIsSdCardAction;
    }

    public void removeCommandCallback (CommandListener callback) {
        if (callback != null) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Listeners run in HashSet order, so no order is guaranteed, and they must not add or remove
     * callbacks on this command while the loop runs.
     */
    public void fireCommandCallback_onCommandCompleted () {
        Log.v(TAG, "Completed: ", getDCMID().getUri());

        for (CommandListener c : mCallbacks) {
            c.onCompleted(this);
        }
    }

    public void fireCommandCallback_onCommandAborted () {
        Log.d(TAG, "Aborted: ", getDCMID().getUri());

        for (CommandListener c : mCallbacks) {
            c.onAborted(this);
        }
    }

    /**
     * Merges incoming command c into this one and returns true only when this command's priority
     * was raised. Example: this holds ids {3}, c holds ids {7} and reports high priority while
     * this does not, so increasePriority runs, the result becomes true, and the ids end up as {3,
     * 7}. Command c itself is not modified.
     */
    public boolean consolidate(final Command c) {
        Log.d(TAG, "Consolidating ", getDCMID().getUri(), " with ", c.getDCMID().getUri());
        Log.d(TAG, "Consolidating ", getCommandIds(), " with ", c.getCommandIds());

        boolean operationChanged = false;

        // Cascade high priority flag
        if (c.isHighPriority() &&
            !this.isHighPriority()) {
            // The priority step runs first, so an incoming insert operation assigned below
            // replaces whatever operation this step produced.
            this.increasePriority();
            operationChanged = true;
        }

        // Cascade Operation
        if (c.mOperation == Operation.INSERT || c.mOperation == Operation.QUICK_INSERT) {
            // The incoming insert operation is copied exactly as it is, QUICK_INSERT or INSERT.
            mOperation = c.mOperation;
            Log.d(TAG, "Consolidating incoming INSERT with existing UPDATE");
        } else if (c.mOperation == Operation.UPDATE || c.mOperation == Operation.QUICK_UPDATE) {

        }

        // Cascade data bundle
        if (c.mData.isPresent()) {
            // When both commands carry data, DCMUtilities.mergeBundles combines them. When only c
            // has data, this command takes c's Optional as it stands.
            if (this.mData.isPresent()) {
                Bundle newData = DCMUtilities.mergeBundles(this.mData.get(), c.mData.get());
                mData = Optional.fromNullable(newData);
            } else {
                this.mData = c.mData;
            }
        }

        // Cascade command ids
        mIds.addAll(c.mIds);
        // By now mIds holds the union of both id sets. Callbacks and extractors are joined the
        // same way below, with this command's extractors kept ahead of c's.
        Log.d(TAG, "final Consolidating ", getCommandIds(), " with ", c.getCommandIds());

        // Cascade Commands callbacks
        this.mCallbacks.addAll(c.mCallbacks);

        // Cascade extractors
        mExtractors.addAll(c.mExtractors);

        // True only from the priority step; replacing the operation with an insert does not set
        // it.
        return operationChanged;
    }

    /**
     * Hashes only the DCM_ID, in line with equals, so two commands for one document share a hash
     * whatever their operation.
     */
    @Override
    public int hashCode() {
        return mDCM_ID.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {

        if (this == obj) {
            return true;
        }

        // The exact class comparison means an instance of a subclass never equals a plain Command,
        // even when the DCM_IDs match.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Command other = (Command) obj;

        // We rely on the DCM ID
        return this.mDCM_ID.equals(other.mDCM_ID);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("DCM ID=");
        s.append(mDCM_ID);
        s.append(", operation=");
        s.append(mOperation);
        s.append(", interrupted=");
        s.append(mInterrupted);
        s.append(", busy=");
        // Calls isBusy, so building this string can query StorageController when a storage id is
        // set.
        s.append(isBusy());
        if (mData.isPresent()) {
            s.append(", bundle=");
            s.append(mData.get());
        }
        return s.toString();
    }

    public int getStorageId() {
        return mStorageId;
    }

    /**
     * Any value above 0 makes isBusy check that volume's status; 0, the default, turns the check
     * off.
     */
    public void setStorageId(int storageId) {
        mStorageId = storageId;
    }
}
