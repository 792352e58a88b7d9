/*
 * CommandFactory builds Command objects for the extractor manager, mapping Operation.Priority.HIGH
 * to the QUICK_ form of each operation and any other priority, or null, to the normal form. Insert
 * commands look up their extractors through the ExtractorsController, using the MediaDoc class
 * that matches the DCM_ID's doc type, and also record that doc type. Update commands take a
 * caller-supplied extractor set or none at all, and delete commands never get extractors. Every
 * public method ends in the private createCommand, and the plural methods call the single-id
 * methods once per id.
 */
package com.samsung.dcm.framework.extractormanager;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.samsung.commons.Algorithms;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.framework.configuration.ExtractorsController;
import com.samsung.dcm.framework.extractors.Extractor;

import java.util.ArrayList;
import java.util.Set;

/**
 * 
 * Creates Command Objects for ExtractorManager
 * 
 *
 */
public class CommandFactory {
    private final static String TAG = CommandFactory.class.getSimpleName();
    
    /**
     * Set once in the constructor; only the insert paths use it, to find extractors for a document
     * class.
     */
    private ExtractorsController mExtractorsController;

    public CommandFactory(final ExtractorsController extractors) {
        // A null controller fails here with NullPointerException, so the insert methods never see
        // a null mExtractorsController.
        Preconditions.checkNotNull(extractors, "ExtractorsController must not be null!");
        mExtractorsController = extractors;
    }

    /**
     * The start id, when present, is passed to the Command constructor and becomes the first
     * command id. Doc type is set only when non-null, and only the insert methods pass one. With
     * null extractors the command keeps its own empty set.
     */
    private Command createCommand(final DCM_ID id,
                          Operation op,
                          final Set<Extractor> extractors,
                          final Optional<Integer> startId,
                          final MediaDoc.DocType docType) {

        Command command;
        if (startId.isPresent()) {
            command = new Command(id, op, startId.get());
        } else {
            command = new Command(id, op);
        }
        Log.d(TAG, "Creating command (",op,") for id (",id,")");

        if (docType != null) {
            command.setDocType(docType);
        }

        if (extractors != null) {
            command.setExtractors(extractors);
        }

        return command;
    }

    /**
     * Example: priority HIGH gives QUICK_INSERT, anything else gives INSERT. The extractors come
     * from the controller for the doc class matching the DCM_ID's doc type, and the start id is
     * absent.
     */
    public Command createInsertCommand(final DCM_ID id, final Operation.Priority priority) {
        Operation operation = (priority == Operation.Priority.HIGH) ? Operation.QUICK_INSERT : Operation.INSERT;
        MediaDoc.DocType docType = id.getDocType();
        Class<? extends MediaDoc> doc = Algorithms.getDocClassByDocType(docType);
        Set<Extractor> extractors = mExtractorsController.getExtractorsForClass(doc);
        return createCommand(id, operation, extractors, Optional.<Integer>absent(), docType);
    }

    /**
     * Autoboxing the int means Optional.fromNullable always holds a value here, so the command
     * always starts with this id.
     */
    public Command createInsertCommand(final DCM_ID id, final Operation.Priority priority, final int startId) {
        Operation operation = (priority == Operation.Priority.HIGH) ? Operation.QUICK_INSERT : Operation.INSERT;
        MediaDoc.DocType docType = id.getDocType();
        Class<? extends MediaDoc> doc = Algorithms.getDocClassByDocType(docType);
        Set<Extractor> extractors = mExtractorsController.getExtractorsForClass(doc);
        return createCommand(id, operation, extractors, Optional.fromNullable(startId), docType);
    }

    /**
     * Same lookup as the other insert overloads, but the caller's Optional decides whether a start
     * id is recorded.
     */
    public Command createInsertCommand(final DCM_ID id, final Operation.Priority priority, final Optional<Integer> startId) {
        Operation operation = (priority == Operation.Priority.HIGH) ? Operation.QUICK_INSERT : Operation.INSERT;
        MediaDoc.DocType docType = id.getDocType();
        Class<? extends MediaDoc> doc = Algorithms.getDocClassByDocType(docType);
        Set<Extractor> extractors = mExtractorsController.getExtractorsForClass(doc);
        return createCommand(id, operation, extractors, startId, docType);
    }

    /**
     * Takes the caller's extractor set, which setExtractors copies into the command's own set. No
     * doc type is set, so getDocType stays absent.
     */
    public Command createUpdateCommand(final DCM_ID id,
            final Operation.Priority priority,
            final Set<Extractor> extractors,
            final Optional<Integer> startId) {
        Operation operation = (priority == Operation.Priority.HIGH) ? Operation.QUICK_UPDATE : Operation.UPDATE;

        return createCommand(id, operation, extractors, startId, null);
    }

    /**
     * Same as the overload above but with the parameters in a different order and no start id.
     */
    public Command createUpdateCommand(final DCM_ID id, final Set<Extractor> extractors, final Operation.Priority priority) {
        Operation operation = (priority == Operation.Priority.HIGH) ? Operation.QUICK_UPDATE : Operation.UPDATE;

        return createCommand(id, operation, extractors, Optional.<Integer>absent(), null);
    }

    /**
     * Passes null extractors, so the command starts with an empty extractor set.
     */
    public Command createUpdateCommand(final DCM_ID id, final Operation.Priority priority, final Optional<Integer> startId) {
        Operation operation = (priority == Operation.Priority.HIGH) ? Operation.QUICK_UPDATE : Operation.UPDATE;

        return createCommand(id, operation, null, startId, null);
    }

    /**
     * Delete commands get neither extractors nor a doc type; only the operation, id and optional
     * start id are set.
     */
    public Command createDeleteCommand(final DCM_ID id, final Operation.Priority priority, final Optional<Integer> startId) {
        Operation operation = (priority == Operation.Priority.HIGH) ? Operation.QUICK_DELETE : Operation.DELETE;

        return createCommand(id, operation, null, startId, null);
    }

    /**
     * Applies no start id to every command in the batch.
     */
    public Iterable<Command> createInsertCommands(final Iterable<DCM_ID> ids, final Operation.Priority priority) {
        return createInsertCommands(ids, priority, Optional.<Integer>absent());
    }

    /**
     * Each command in the batch gets the same start id, and its own extractor lookup. An empty
     * iterable gives an empty list.
     */
    public Iterable<Command> createInsertCommands(final Iterable<DCM_ID> ids, final Operation.Priority priority, final Optional<Integer> startId) {
        ArrayList<Command> commandList = new ArrayList<Command>();

        for (DCM_ID id : ids) {
            commandList.add(createInsertCommand(id, priority, startId));
        }

        return commandList;
    }

    public Iterable<Command> createDeleteCommands(final Iterable<DCM_ID> ids, final Operation.Priority priority) {
        return createDeleteCommands(ids, priority, Optional.<Integer>absent());
    }

    /**
     * One delete command per id, in iteration order, all sharing the same optional start id.
     */
    public Iterable<Command> createDeleteCommands(final Iterable<DCM_ID> ids, final Operation.Priority priority, final Optional<Integer> startId) {
        ArrayList<Command> commandList = new ArrayList<Command>();

        for (DCM_ID id : ids) {
            commandList.add(createDeleteCommand(id, priority, startId));
        }

        return commandList;
    }

    public Iterable<Command> createUpdateCommands(final Iterable<DCM_ID> ids, final Operation.Priority priority) {
        return createUpdateCommands(ids, priority, Optional.<Integer>absent());
    }

    /**
     * Update commands built here have no extractors, because the single-id overload they call
     * passes null.
     */
    public Iterable<Command> createUpdateCommands(final Iterable<DCM_ID> ids, final Operation.Priority priority, final Optional<Integer> startId) {
        ArrayList<Command> commandList = new ArrayList<Command>();

        for (DCM_ID id : ids) {
            commandList.add(createUpdateCommand(id, priority, startId));
        }

        return commandList;
    }

    /**
     * The same extractor set is passed to every command, but each command copies it into its own
     * set, so later changes to one command's extractors do not affect the others.
     */
    public Iterable<Command> createUpdateCommands(
            final Iterable<DCM_ID> ids,
            final Set<Extractor> extractors,
            final Operation.Priority priority,
            final Optional<Integer> startId) {
        ArrayList<Command> commandList = new ArrayList<Command>();

        for (DCM_ID id : ids) {
            commandList.add(createUpdateCommand(id, priority, extractors, startId));
        }

        return commandList;
    }
}
