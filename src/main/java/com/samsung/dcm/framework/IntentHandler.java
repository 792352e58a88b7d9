/*
 * Turns incoming service intents into extraction work and tracks when each start request is done,
 * so the service can stop itself. handleIntent checks the action, the top-level extras, shutdown
 * state, memory and battery. It then routes by operation to an insert, update, delete or
 * perform-action handler. Those handlers either pass a rebuilt data bundle straight to
 * DCMController.execute, or build Command objects through CommandFactory, attach a copy of the
 * data to each and append them to the controller. Every path registers its startId with the shared
 * CommandCallback, whose per-startId counters are decremented by callbacks and swept in startId
 * order before stopSelfResult is called.
 */
package com.samsung.dcm.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.broadcaster.Broadcaster;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMNotifications;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.ExtractorsController;
import com.samsung.dcm.framework.exceptions.IntentHandlingException;
import com.samsung.dcm.framework.extractormanager.Command;
import com.samsung.dcm.framework.extractormanager.CommandFactory;
import com.samsung.dcm.framework.extractormanager.CommandListener;
import com.samsung.dcm.framework.extractormanager.DCMController;
import com.samsung.dcm.framework.extractormanager.DCM_ID;
import com.samsung.dcm.framework.extractormanager.Operation;
import com.samsung.dcm.framework.extractormanager.task.CalendarUpdateTask;
import com.samsung.dcm.framework.extractormanager.task.ITaskStatusListener;
import com.samsung.dcm.framework.extractors.Extractor;
import com.samsung.dcm.framework.extractors.NamedPlaceExtractor;
import com.samsung.dcm.framework.extractors.PersonNameExtractor;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class IntentHandler {
  /**
   * Keys looked up inside the fields bundle of an update: file_path raises the priority, latitude
   * selects the named-place extractor, and the scene-type key, when sent by FaceScanner, selects
   * the person-name extractor.
   */
  public static final String EXTRAS_FILE_PATH = "file_path";
  public static final String EXTRAS_FILE_NAME = "file_name";
  public static final String EXTRAS_LATITUDE = "latitude";
  public static final String EXTRAS_LONGITUDE = "longitude";
  public static final String EXTRAS_NAMEPLACE_TO_BE_ADDED = "nameplace_to_be_added";
  public static final String EXTRAS_SCENETYPE_TO_BE_ADDED = "OSC_SCENETYPE_TO_BE_ADDED";
  public static final String EXTRAS_SUBSCENETYPE_TO_BE_ADDED = "OSC_SUBSCENETYPE_TO_BE_ADDED";
  public static final String EXTRAS_NAMEPLACE_TO_BE_REMOVED = "nameplace_to_be_removed";
  public static final String FACETAGS_TO_BE_ADDED = "facetags_to_be_added";
  public static final String FACETAGS_TO_BE_REMOVED = "facetags_to_be_removed";

  private static final String TAG = IntentHandler.class.getSimpleName();
  /**
   * The only intent action accepted; any other action aborts its startId.
   */
  public static final String DCM_INTENT_NAME = "com.samsung.dcm.action.DCM_EXECUTE";
  private CommandFactory mCmdFactory;
  /**
   * A single listener shared by every intent; it owns the per-startId bookkeeping that decides
   * when the service may stop.
   */
  private CommandCallback mCmdCallback;
  private DCMController mController;
  /**
   * Holds reference to FrameworkService instance.
   */
  private FrameworkService mService;

  /**
   * Throws NullPointerException if the service, the controller or the ExtractorsController
   * singleton is missing, so ExtractorsController must exist before this handler is built.
   */
  public IntentHandler(FrameworkService service, DCMController controller,
    Broadcaster pendingBroadcaster) {
    mService = Preconditions.checkNotNull(service, FrameworkService.class.getSimpleName() + " is null!");
    mController = Preconditions.checkNotNull(controller);

    ExtractorsController extCtrl = Preconditions
        .checkNotNull(ExtractorsController.getInstance(),
            ExtractorsController.class.getSimpleName() + " is null!");

    mCmdFactory = new CommandFactory(extCtrl);
    mCmdCallback = new CommandCallback();
  }

  /**
   * Analyze Intent
   *
   * @param intent
   *          containing bundle
   */
  public void handleIntent(final Intent intent, final int startId) {
    Preconditions.checkNotNull(intent, "[IH] handleIntent(): intent is null");
    Log.i(TAG, "Intent action=", intent.getAction(), ", startId=", startId);

    // Registers the startId with one pending unit before any check. Each abort path below can then
    // call onAborted, drive the count to zero and let the service stop for this startId. The
    // insert, update and delete handlers later overwrite this placeholder with the real number of
    // commands.
    mCmdCallback.watch(startId, null);

    String action = intent.getAction();
    Bundle bundle = intent.getExtras();

    // Checks run in order: action and extras, then data bundle and origin, then action name,
    // shutdown, operation, memory and battery. Each failure aborts exactly this startId and
    // returns.
    if (action != null && bundle != null) {
      // Both data and origin are required; origin later selects the calendar, FaceScanner and
      // DcmController special cases.
      Bundle data = bundle.getBundle(ValidExtras.Data.toString());
      String origin = bundle.getString(ValidExtras.Origin.toString());
      if (data != null && origin != null) {
        if (action.equals(DCM_INTENT_NAME)) {

          // Requests that arrive once shutdown has begun are refused before the operation is even
          // parsed.
          if (mController.isShutDownStarted()) {
            Log.e(TAG, "[IH] handleIntent completed shutdown");
            mCmdCallback.onAborted(startId, new IntentHandlingException("Cannot handle intent: service is shutting down"));
            return;
          }

          // Null when the operation extra is missing or names no known OperationType.
          OperationType op_type = resolveOperation(bundle);

          if (op_type == null) {
            Log.e(TAG, "Bundle operation is null, aborting intent processing for action:" + action
                + " and origin:" + origin);
            mCmdCallback.onAborted(startId, new IllegalStateException("Cannot handle intent: bundle getOperation returns null"));
            return;
          }

          boolean isBulk = isBulkOperation(data);
          // Read here only for the log line below.
          String actionValue = data.getString(ValidData.Action.toString());

          Log.d(TAG, "handleIntent(): opType=", op_type,
                ", isBulk=", isBulk,
                ", action=", actionValue,
                " origin=" + origin);

          // Check if the memory is OK
          if (!SystemUtils.isMemoryOK(mController.getContext())) {
            Log.i(TAG, "Low Memory, Intent Not Processed");
            mCmdCallback.onAborted(startId, new IntentHandlingException("Cannot handle intent: low memory"));
            // Low memory also records the rebuild as not done through DCMUtilities before
            // returning.
            DCMUtilities.setIsRebuildDoneStatus(mController.getContext(), false);
            return;
          }

          // Bulk operations and perform actions need an acceptable battery level
          if (!isOperationAllowedOnLowBattery(mController.getContext(), op_type, isBulk)) {
            // Only perform actions and bulk operations consult the battery level; a plain insert,
            // update or delete passes this check at any charge.
            mCmdCallback.onAborted(startId, new IntentHandlingException("Cannot handle intent: low battery level"));
            Log.i(TAG, "Low Battery, Intent Not Processed");
            DCMUtilities.setIsRebuildDoneStatus(mService.getApplicationContext(), false);
            return;
          }

          // From here each handler owns the startId: it either aborts it, finishes it, or replaces
          // the placeholder count from the first watch call.
          switch (op_type) {
          case Insert:
            processInsertAction(data, origin, startId);
            break;
          case Update:
            processUpdateAction(data, origin, startId);
            break;
          case Delete:
            processDeleteAction(data, origin, startId);
            break;
          case PerformAction:
            processPerformAction(data, origin, startId);
            break;
          default:
            break;
          }
        } else {
          Log.w(TAG, "not a valid intent action : ", action);
          mCmdCallback.onAborted(startId, new IllegalStateException("Cannot handle intent: invalid action"));
          return;
        }
      } else {
        Log.e(TAG, "Bundle data or origin is null, aborting intent processing for intent action:"
            + action);
        mCmdCallback.onAborted(startId, new IllegalStateException("Cannot handle intent: bundle getBundle data/origin returns null"));
        return;
      }
    } else {
      Log.e(TAG, "Intent action/bundle is null, aborting intent processing");
      mCmdCallback.onAborted(startId, new IllegalStateException("Cannot handle intent: getAction or getExtras returns null"));
      return;
    }
  }


  /**
   * Reads the operation extra. Lowercasing adds nothing to the case-insensitive match in
   * fromString, so "INSERT" and "insert" both give Insert; an unknown string gives null.
   */
  private OperationType resolveOperation(Bundle bundle) {
    OperationType retVal = null;
    String strOp = bundle.getString(ValidExtras.Operation.toString());
    if (strOp != null) {
      retVal = OperationType.fromString(strOp.toLowerCase());
    }
    return retVal;
  }

  /**
   * Builds one insert command per unique id, or forwards calendar inserts to the controller.
   * Priority is always LOW here, because resolveActionPriority raises it only for updates.
   */
  private void processInsertAction(Bundle data, String origin, int startId) {
    OperationType op = OperationType.Insert;
    List<String> ids = data.getStringArrayList(ValidData.Ids.toString());
    if (ids == null) {
      Log.e(TAG, "Error in processInsertAction: Bundle data ids is null, aborting intent processing for origin:" + origin);
      mCmdCallback.onAborted(startId, new IllegalStateException("Cannot handle intent: bundle getIds returns null"));
      return;
    } else {
      Optional<Bundle> options = Optional.fromNullable(data.getBundle(ValidData.Options.toString()));
      List<DCM_ID> dcm_ids;
      boolean bIsSdCardAction = false;
      Operation.Priority priority = resolveActionPriority(data, null, op);

      if (options.isPresent()) {
        Log.d(TAG, "Options=", options);
        // When options are given they must carry a non-null paths list; otherwise Preconditions
        // throws and the exception leaves handleIntent.
        Preconditions.checkArgument(options.get().containsKey(ValidOption.Paths.toString()),
            "[IH] processInsertAction(): paths are not in options bundle");
        List<String> paths = options.get().getStringArrayList(ValidOption.Paths.toString());
        Preconditions.checkNotNull(paths, "[IH] processUpdateAction(): paths is null");

        // An is_sdcard flag set to true, or a reason equal to "sdcard" in any case, marks the work
        // as an SD card action. That flag selects the image update notification URI and is stored
        // on each command.
        if (options.get().containsKey(ValidOption.IsSdCard.toString())) {
          if (options.get().getBoolean(ValidOption.IsSdCard.toString()) == true) {
            bIsSdCardAction = true;
          }
        }

        if (options.get().containsKey(ValidOption.Reason.toString())) {
          if (options.get().getString(ValidOption.Reason.toString())
              .equalsIgnoreCase("sdcard")) {
            bIsSdCardAction = true;
          }
        }

        // ids and paths are paired by position after de-duplication; if their unique counts
        // differ, the result is empty.
        dcm_ids = translateUriPathList2DCM_IDList(ids, paths);
        // The paths list is dropped from the options bundle after pairing, so the per-command data
        // copies do not carry the whole list. This changes the caller's bundle in place.
        options.get().remove(ValidOption.Paths.toString());
      } else {
        Log.d(TAG, "Options NOT present");
        dcm_ids = translateUriPathList2DCM_IDList(ids, null);
      }

      Log.d(TAG, "isSdcCardAction=", Boolean.valueOf(bIsSdCardAction));
      // Calendar provider inserts skip commands: a copy of data, tagged with the calendar_change
      // action and the insert calendar operation, goes to DCMController.execute with this
      // callback.
      if (origin.equals(ValidOrigins.CalendarProvider2.toString())) {
        Bundle newData = new Bundle(data);
        newData.putString(ValidData.Action.toString(), ValidAction.CalendarUpdate.toString());
        newData.putInt(ValidData.CalendarOp.toString(), CalendarUpdateTask.CALENDAR_EVENT_INSERT);
        mController.execute(newData, startId, mCmdCallback);
      } else if (dcm_ids.isEmpty()) {
        mCmdCallback.onAborted(startId, new IllegalStateException("Cannot handle intent: no ids to insert"));
      } else {
        Iterable<Command> cmds = mCmdFactory.createInsertCommands(dcm_ids, priority,
            Optional.<Integer>fromNullable(startId));
        // Replaces the placeholder count with the number of commands, so the startId is swept only
        // after every insert command reports completion or abort.
        mCmdCallback.watch(startId, dcm_ids.size(),
            (bIsSdCardAction ? DCMNotifications.getImageUpdateNotificationUri() : null));
        // Mark all ongoing operations as OSController not
        // triggered.
        SystemUtils.setHeavySharedPref(mController.getContext(), false);
        // prepareData strips the ids list before the data is copied onto each command.
        attachDataAndExecute(cmds, prepareData(data), bIsSdCardAction, Optional.<CommandListener>of(mCmdCallback));
      }
    }
  }

  /**
   * Updates need both an ids list and a fields bundle. The fields decide the calendar operation,
   * the extractor set and, through file_path, the priority.
   */
  private void processUpdateAction(Bundle data, String origin, int startId) {
    OperationType op = OperationType.Update;
    Optional<Bundle> fields = Optional.fromNullable(data.getBundle(ValidData.Fields.toString()));
    List<String> ids = data.getStringArrayList(ValidData.Ids.toString());
    if (ids == null) {
      Log.e(TAG, "Error in processUpdateAction , aborting intent processing for origin:" + origin);
      mCmdCallback.onAborted(startId, new IllegalStateException("Cannot handle intent: processUpdateAction"));
      return;
    } else {
      Operation.Priority priority = resolveActionPriority(data, origin, op);
      if (fields.isPresent()) {
        List<DCM_ID> dcm_ids = translateUriPathList2DCM_IDList(ids, null);
        if (origin.equals(ValidOrigins.CalendarProvider2.toString())) {
          Bundle newData = new Bundle(data);
          int operation = CalendarUpdateTask.CALENDAR_EVENT_NAME_CHANGED;
          // A calendar update counts as a timing change when fields contain start_time, and as a
          // name change otherwise.
          if (fields.get().containsKey("start_time")) {
            operation = CalendarUpdateTask.CALENDAR_EVENT_TIMING_CHANGED;
          }
          newData.putInt(ValidData.CalendarOp.toString(), operation);
          newData.putString(ValidData.Action.toString(), ValidAction.CalendarUpdate.toString());
          mController.execute(newData, startId, mCmdCallback);
        } else {
          Iterable<Command> update_cmds;
          // The first matching branch wins. A FaceScanner update with the scene-type key runs only
          // the person-name extractor, and any update with latitude runs only the named-place
          // extractor. All others use the factory's default set. A FaceScanner update carrying
          // both keys takes the first branch.
          if (origin.equals(ValidOrigins.FaceScanner.toString())
              && fields.get().containsKey(EXTRAS_SCENETYPE_TO_BE_ADDED)) {
            Set<Extractor> extractors = new HashSet<>();
            extractors.add(ExtractorsController.getInstance()
                .getExtractorInstance(PersonNameExtractor.class));
            update_cmds = mCmdFactory.createUpdateCommands(dcm_ids, extractors, priority,
                Optional.<Integer>fromNullable(startId));
          } else if (fields.get().containsKey(EXTRAS_LATITUDE)) {
            Set<Extractor> extractors = new HashSet<>();
            extractors.add(ExtractorsController.getInstance()
                .getExtractorInstance(NamedPlaceExtractor.class));
            update_cmds = mCmdFactory.createUpdateCommands(dcm_ids, extractors, priority,
                Optional.<Integer>fromNullable(startId));
          } else {
            update_cmds = mCmdFactory.createUpdateCommands(dcm_ids, priority,
                Optional.<Integer>fromNullable(startId));
          }

          Log.d(TAG, "update commands = ", Integer.valueOf(dcm_ids.size()));
          // Only HIGH priority updates, those whose fields carry file_path, register the image
          // update notification URI for this startId.
          mCmdCallback.watch(startId, dcm_ids.size(),
              priority == Operation.Priority.HIGH ? DCMNotifications
                  .getImageUpdateNotificationUri() : null);
          // Updates are never marked as SD card actions.
          attachDataAndExecute(update_cmds, prepareData(data), false,
              Optional.<CommandListener>of(mCmdCallback));
        }
      } else {
        mCmdCallback.onAborted(startId, new IllegalStateException("Cannot handle update intent: fields and options are null"));
      }
    }
  }

  /**
   * A missing ids list is allowed only for bulk deletes, which are keyed by storage id instead of
   * item ids.
   */
  private void processDeleteAction(Bundle data, String origin, int startId) {
    OperationType op = OperationType.Delete;
    List<String> ids = data.getStringArrayList(ValidData.Ids.toString());
    Optional<Bundle> options;
    if (ids == null && !this.isBulkOperation(data)) {
      Log.e(TAG, "Error in processDeleteAction: Bundle data ids is null, aborting intent processing for origin:" + origin);
      mCmdCallback.onAborted(startId, new IllegalStateException("Cannot handle intent: bundle getIds returns null"));
      return;
    } else {
      options = Optional.fromNullable(data.getBundle(ValidData.Options.toString()));
    }
    Operation.Priority priority = resolveActionPriority(data, null, op);
    boolean bIsSdCardAction = false;
    if (options.isPresent()) {
      if (options.get().containsKey(ValidOption.IsSdCard.toString())) {
        if (options.get().getBoolean(ValidOption.IsSdCard.toString()) == true
            && priority == Operation.Priority.HIGH) {
          bIsSdCardAction = true;
        }
      }

      // A reason of "sdcard", compared without case, marks the deletion as an SD card action.
      if (options.get().containsKey(ValidOption.Reason.toString())) {
        if (options.get().getString(ValidOption.Reason.toString())
            .equalsIgnoreCase("sdcard")) {
          bIsSdCardAction = true;
        }
      }
    }
    // Calendar deletes go to the controller with the delete calendar operation, the same way
    // calendar inserts do.
    if (origin.equals(ValidOrigins.CalendarProvider2.toString())) {
      Bundle newData = new Bundle(data);
      newData.putString(ValidData.Action.toString(), ValidAction.CalendarUpdate.toString());
      newData.putInt(ValidData.CalendarOp.toString(), CalendarUpdateTask.CALENDAR_EVENT_DELETE);
      mController.execute(newData, startId, mCmdCallback);
    } else if (this.isBulkOperation(data)) {
      // Bulk delete is executed only when requested by DCMController
      if (origin.equals(ValidOrigins.DcmController.toString())) {
        Log.d(TAG, "executed bulk delete from origin = ", origin);

        // Put StopOSC into action_name so DCMController executes it
        Bundle bundle = new Bundle();
        // The stop_osc request goes out first, with startId -1 and no listener, so it is not
        // counted against any watched startId.
        bundle.putString(ValidData.Action.toString(), ValidAction.StopOsc.toString());
        mController.execute(bundle, -1, null);

        // The single bulk command is named after the storage id; for example, storageId 2 gives
        // "bulk_delete/2". Bundle.getInt returns 0 when the key is absent.
        DCM_ID dcmId = new DCM_ID("bulk_delete/" + data.getInt("storageId"));
        List<Command> commands = new ArrayList<>();
        commands.add(mCmdFactory.createDeleteCommand(dcmId, Operation.Priority.HIGH, Optional.<Integer>of(startId)));
        // One pending command with the image update URI. The data is passed without prepareData
        // and always as an SD card action.
        mCmdCallback.watch(startId, DCMNotifications.getImageUpdateNotificationUri());
        attachDataAndExecute(commands, data, true, Optional.<CommandListener>of(mCmdCallback));
      } else {
        Log.d(TAG, "Skipped bulk delete from origin = ", origin);
        // Bulk deletes from any other origin do nothing except release the startId.
        mCmdCallback.onFinished(startId);
      }
    } else {
      // Each unique id becomes one delete command. The notification URI is always registered for
      // non-bulk deletes.
      List<DCM_ID> delete_ids = translateUriPathList2DCM_IDList(ids, null);
      Iterable<Command> cmds = mCmdFactory.createDeleteCommands(delete_ids, priority,
          Optional.<Integer>fromNullable(startId));
      mCmdCallback.watch(startId, delete_ids.size(),
          DCMNotifications.getImageUpdateNotificationUri());
      attachDataAndExecute(cmds, prepareData(data), bIsSdCardAction,
          Optional.<CommandListener>of(mCmdCallback));
    }
  }

  /**
   * The action name must match a ValidAction in any case; the whole data bundle then goes to the
   * controller. The startId keeps the single pending unit set in handleIntent, so it is released
   * only when mCmdCallback receives a finish or abort for it.
   */
  private void processPerformAction(Bundle data, String origin, int startId) {
    String actionName = data.getString(ValidData.Action.toString());
    ValidAction action = actionName == null ? null : ValidAction.fromString(actionName);
    if (action == null) {
      Log.e(TAG, "Error in processPerformAction, aborting intent processing for origin:" + origin);
      mCmdCallback.onAborted(startId, new IllegalStateException("Cannot handle intent: processPerformAction"));
      return;
    }
    mController.execute(data, startId, mCmdCallback);
  }

  /**
   * Removes duplicate URIs while keeping first-seen order, then builds one DCM_ID per URI, paired
   * with the path at the same position when paths are given. Paths are de-duplicated the same way,
   * and if the two sets differ in size nothing is paired and an empty list is returned. For
   * example, uris [a, b, a] with paths [p, q] give [(a,p), (b,q)], while uris [a, b] with paths
   * [p, p] give an empty list. uris must not be null.
   */
  private static List<DCM_ID> translateUriPathList2DCM_IDList(List<String> uris, List<String> paths) {

    Set<String> uniqueURISet = new LinkedHashSet<>();
    uniqueURISet.addAll(uris);

    List<DCM_ID> ids = new ArrayList<>();

    if (uris.size() != uniqueURISet.size()) {
      Log.e(TAG, " Intent does not contain unique URI initial size = ", Integer.valueOf(uris.size()), " reduced size = ", Integer.valueOf(uniqueURISet.size()));
    }

    if (paths == null) {
      for (String item : uniqueURISet) {
        ids.add(new DCM_ID(item));
      }
    } else {
      Set<String> pathHashSet = new LinkedHashSet<>();
      pathHashSet.addAll(paths);

      if (uniqueURISet.size() == pathHashSet.size()) {
        Iterator<String> uriIterator = uniqueURISet.iterator();
        Iterator<String> pathIterator = pathHashSet.iterator();


        // Equal set sizes guarantee that pathIterator has one element for each URI.
        while (uriIterator.hasNext()) {
          ids.add(new DCM_ID(uriIterator.next(), pathIterator.next()));
        }
      } else {
        Log.i(TAG, " command not processed path and uri size do not match");
      }
    }

    return ids;
  }

  /**
   * Removes the ids list from the given bundle itself and returns that same bundle.
   */
  private Bundle prepareData(Bundle data) {
    data.remove(ValidData.Ids.toString());
    return data;
  }

  /**
   * Sets up every command, then appends them all to the controller in one call.
   */
  private void attachDataAndExecute(Iterable<Command> cmds, Bundle data, boolean bIsSdCardAction,
      Optional<? extends CommandListener> listener) {
    for (Command cmd : cmds) {
      // Each command gets its own copy of the data. The fields bundle is copied again, because a
      // Bundle copy is shallow and would still share the nested fields Bundle.
      Bundle cmdData = new Bundle(data);
      if (data.getBundle(ValidData.Fields.toString()) != null) {
        cmdData.putBundle(ValidData.Fields.toString(), new Bundle(data.getBundle(ValidData.Fields.toString())));
      }
      cmd.setData(cmdData);
      // The storage id is read from the top-level data and is 0 when absent.
      cmd.setStorageId(data.getInt("storageId"));
      cmd.setIsSdCardAction(bIsSdCardAction);
      if (listener.isPresent()) {
        cmd.addCommandCallback(listener.get());
      }
    }
    mController.appendCommands(cmds);
  }

  /**
   * LOW by default; only an update whose fields bundle holds a file_path string becomes HIGH.
   * Inserts and deletes always get LOW.
   */
  private Operation.Priority resolveActionPriority(final Bundle data, final String origin,
    OperationType operation) {
    final Operation.Priority retVal;
    Operation.Priority priority = Operation.Priority.LOW;

    if (data != null) {
      if (operation.equals(OperationType.Update)) {
        // Increase the priority if update file path exists
        Bundle fieldsBundle = data.getBundle(ValidData.Fields.toString());
        if (fieldsBundle != null
            && fieldsBundle.getString(EXTRAS_FILE_PATH) != null) {
          Log.i(TAG, "Intent has file path ", "increased prioity");
          priority = Operation.Priority.HIGH;
        }
      }
    }
    retVal = priority;
    Log.d(TAG, "Operation.Priority = ", retVal);
    return retVal;
  }

  /**
   * True only when options exist and hold the bulk key set to true; a missing options bundle or a
   * missing key means not bulk.
   */
  private boolean isBulkOperation(Bundle data) {
    Optional<Bundle> options = Optional.fromNullable(data.getBundle(ValidData.Options.toString()));
    return (options.isPresent() && options.get().containsKey(ValidOption.IsBulk.toString())) ? options
        .get().getBoolean(ValidOption.IsBulk.toString()) : false;
  }

  /**
   * The battery is checked only for perform actions and bulk operations; everything else is
   * allowed.
   */
  private boolean isOperationAllowedOnLowBattery(Context ctx, OperationType op_type,
    boolean isBulk) {
    return (op_type == OperationType.PerformAction || isBulk) ? SystemUtils.isBatterOK(ctx) : true;
  }

  /**
   * Operations
   */
  public static enum OperationType {
    /**
     * Wire names sent in the operation extra. toString returns them, and fromString matches them
     * ignoring case, returns null for unknown text and throws on null; the other enums below
     * follow the same pattern.
     */
    Insert("insert"), Update("update"), Delete("delete"), PerformAction("perform_action");

    private final String mName;

    private OperationType(String name) {
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }

    public static OperationType fromString(String str) {
      Preconditions.checkNotNull(str, "OperationType fromString param is null");
      for (OperationType type : OperationType.values()) {
        if (type.mName.equalsIgnoreCase(str)) {
          return type;
        }
      }
      return null;
    }
  };

  /**
   * Valid keys in intent extras
   */
  public static enum ValidExtras {
    /**
     * Top-level extras keys. handleIntent requires origin and data, and reads operation through
     * resolveOperation.
     */
    Operation("operation"), Origin("origin"), Data("data");

    private final String mName;

    private ValidExtras(String name) {
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }

    public static ValidExtras fromString(String str) {
      Preconditions.checkNotNull(str, "ValidExtras fromString param is null");
      for (ValidExtras extras : ValidExtras.values()) {
        if (extras.mName.equalsIgnoreCase(str)) {
          return extras;
        }
      }
      return null;
    }
  };

  /**
   * Valid Keys in data Bundle
   */
  public static enum ValidData {
    /**
     * Keys inside the data bundle. This handler writes action_name and calendar_operation itself
     * when it rewrites calendar requests for the controller.
     */
    Ids("ids"), Action("action_name"), Fields("fields"), Options("options"), Package(
        "package_name"), @Deprecated
    CalendarOp("calendar_operation");

    private final String mName;

    private ValidData(String name) {
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }

    public static ValidData fromString(String str) {
      Preconditions.checkNotNull(str, "ValidData fromString param is null");
      for (ValidData data : ValidData.values()) {
        if (data.mName.equalsIgnoreCase(str)) {
          return data;
        }
      }
      return null;
    }
  };

  public static enum ValidOption {
    /**
     * Keys inside the options bundle; this handler reads bulk, reason, is_sdcard and paths.
     */
    IsBulk("bulk"), Reason("reason"), @Deprecated
    StorageId("storage_id"), IsSdCard("is_sdcard"), Paths("paths"), RebuildLocation(
        "locationRebuild");

    private final String mName;

    private ValidOption(String name) {
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }

    public static ValidOption fromString(String str) {
      Preconditions.checkNotNull(str, "ValidOption fromString param is null");
      for (ValidOption option : ValidOption.values()) {
        if (option.mName.equalsIgnoreCase(str)) {
          return option;
        }
      }
      return null;
    }
  };

  /**
   * Valid action_name values in Bundle
   */
  public static enum ValidAction {
    /**
     * Values of action_name. processPerformAction rejects anything outside this list, and this
     * handler itself emits calendar_change and stop_osc.
     */
    StartOsc("start_osc"), StopOsc("stop_osc"), CleanUserData("clean_user_data"), RebuildDB("db_rebuild"), CalendarUpdate(
        "calendar_change"), DCMPolicy("dcm_policy"), SDScanFinished("sdcard_scanned"), OSUpgradeRebuildDB(
        "osupgrade_db_rebuild");

    private final String mName;

    private ValidAction(String name) {
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }

    public static ValidAction fromString(String str) {
      Preconditions.checkNotNull(str, "ValidAction fromString param is null");
      for (ValidAction action : ValidAction.values()) {
        if (action.mName.equalsIgnoreCase(str)) {
          return action;
        }
      }
      return null;
    }
  };

  /**
   * Valid origin names
   */
  public static enum ValidOrigins {
    /**
     * This handler compares origin strings with exact equals, although fromString ignores case.
     * DcmController is the canonical class name of DCMController and is the only origin allowed to
     * start a bulk delete.
     */
    CalendarProvider2("com.android.providers.calendar.CalendarProvider2"), MediaProvider(
        "com.android.providers.media.MediaProvider"), FaceScanner(
        "com.android.providers.media.FaceScanner"), DcmController(DCMController.class
        .getCanonicalName());

    private final String mName;

    private ValidOrigins(String name) {
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }

    public static ValidOrigins fromString(String str) {
      Preconditions.checkNotNull(str, "ValidOrigins fromString param is null");
      for (ValidOrigins origins : ValidOrigins.values()) {
        if (origins.mName.equalsIgnoreCase(str)) {
          return origins;
        }
      }
      return null;
    }
  };

  /**
   * Command listener, implementation of ITaskStatusListener. Tracks the
   * commands left for each startId and stops the service for finished ones.
   */
  class CommandCallback implements CommandListener, ITaskStatusListener {

    /**
     * key = startId
     * value = commandsleft
     */
    private TreeMap<Integer, Integer> mUnfinishedIntents;
    /**
     * Notification URI per startId, kept until that startId is swept; startIds watched with a null
     * URI get no entry here.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Uri> mPendingNotifications;

    public CommandCallback() {
      mUnfinishedIntents = new TreeMap<>();
      mPendingNotifications = new HashMap<>();
    }

    /**
     * Sets or overwrites the pending count for a startId. When the map was empty, the
     * intent-processing-finished flag is cleared first, so it reads false while any startId is
     * tracked. A null URI leaves any stored URI untouched.
     */
    public void watch(final int startId, int cmdNum, Uri uri) {
      synchronized (this) {
        Log.v(TAG, "watch(startId=", startId, ", cmdNum=", cmdNum, ")");
        if (mUnfinishedIntents.isEmpty()) {
          Log.d(TAG, "First intent to be processed, setting finished flag to false");
          setProcessingIntentFinished(false);
        }
        mUnfinishedIntents.put(startId, cmdNum);
        if (uri != null)
          mPendingNotifications.put(startId, uri);
      }
    }

    /**
     * Runs while a startId is being swept. With a pending URI and an available DCMConfig, VA mode
     * registers the image update refresh listener on the NRT manager, and in either mode the URI
     * entry is then dropped. Without a DCMConfig the entry is kept.
     */
    private void notify(int startId) {
      synchronized (this) {
        Uri notificationUri = mPendingNotifications.get(startId);
        if (notificationUri != null) {
          DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
          if (config != null) {
            if (DCMConfig.isVAEnabled()) {
              config.getTransport().getNRTManager()
               .addRefreshListener(DCMNotifications.getImageUpdateListner());
              Log.d(TAG, "VA model, Notifying Provider with URI=",
                     mPendingNotifications.get(startId));
            } else {
              Log.d(TAG, "Non-VA model, not notifying Provider with URI=",
                     mPendingNotifications.get(startId));
            }
            mPendingNotifications.remove(startId);
          }
        } else {
          Log.d(TAG, "NOT notifying provider as startId =", startId,
              " was not registered for notifications");
        }
      }
    }

    /**
     * Shorthand for a startId that waits on exactly one command or callback.
     */
    public void watch(final int startId, Uri uri) {
      watch(startId, 1, uri);
    }

    /**
     * Completion and abort are handled alike: each id the command carries loses one pending unit.
     */
    @Override
    public void onCompleted(Command command) {
      synchronized (this) {
        Log.v(TAG, "CommandCallback.onCompleted called with command.startIds=",
            command.getCommandIds());
        cleanFinished(markFinished(command.getCommandIds()));
      }
    }

    @Override
    public void onAborted(Command command) {
      synchronized (this) {
        Log.v(TAG, "CommandCallback.onAborted called with command.startIds=",
            command.getCommandIds());
        cleanFinished(markFinished(command.getCommandIds()));
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onFinished(int id) {
      synchronized (this) {
        Log.v(TAG, "CommandCallback.onFinished called with id=", id);
        cleanFinished(markFinished(new HashSet<>(Arrays.asList(id))));
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAborted(int id, Throwable ex) {
      // Used for early rejection by handleIntent and the handlers; the exception is only logged,
      // and the startId is released like a normal finish.
      synchronized (this) {
        if (ex != null) {
          Log.w(TAG, "CommandCallback.onAborted(): Task (", id,
              ") has been aborted with exception : ", ex);
        } else {
          Log.w(TAG, "CommandCallback.onAborted: Task(", id, ") has been aborted");
        }
        cleanFinished(markFinished(new HashSet<>(Arrays.asList(id))));
      }
    }

    /**
     * Marks all provided tasks as finished.
     *
     * @param tasks
     *          Tasks to be marked as finished.
     */
    private synchronized int markFinished(final Set<Integer> tasks) {
      // Each listed id must have been watched, otherwise get returns null and unboxing throws.
      // Returns the largest id whose count reached exactly zero, or -1. For example, counts {4:1,
      // 6:2} with tasks {4, 6} become {4:0, 6:1} and the call returns 4. cleanFinished only logs
      // this value.
      int maxId = -1;
      Log.d(TAG, "CommandCallback.markFinished called with tasks =", tasks);

      for (Integer key : tasks) {
        int val = mUnfinishedIntents.get(key).intValue();
        mUnfinishedIntents.put(key, --val);
        if (val == 0) {
          maxId = Math.max(key, maxId);
        }
      }

      return maxId;
    }

    private synchronized int tryToSweep() {
      // Walks startIds in ascending TreeMap order and sweeps the leading run whose counts are
      // zero, stopping at the first busy one. For example, {3:0, 5:2, 7:0} sweeps only 3 and
      // returns 3; once 5 reaches zero, the next sweep takes 5 and 7 and returns 7. This keeps the
      // id passed to stopSelfResult from skipping past a startId still in progress.
      int iRet = -1; // returns -1 if no intents were swept

      Set<Integer> toSweep = new HashSet<>();
      for (Map.Entry<Integer, Integer> entry : mUnfinishedIntents.entrySet()) {
        if (entry.getValue() != 0) {
          // Stop at the first intent that still has unprocessed commands
          break;
        }
        toSweep.add(entry.getKey());
        notify(entry.getKey());
      }

      // Keys are removed after the loop, because removing from the TreeMap while iterating its
      // entry set would throw ConcurrentModificationException.
      for (int val : toSweep) {
        mUnfinishedIntents.remove(val);
        iRet = Math.max(val, iRet);
      }

      return iRet;
    }

    /**
     * Sweeps finished intents and stops the service up to the biggest
     * finished startId.
     *
     * @param startId
     *          Finished startId, used for logging
     */
    private synchronized void cleanFinished(final int startId) {
      Log.d(TAG, "cleanFinished(): startId=", startId);
      Log.d(TAG, "cleanFinished(): mUnfinishedIntents=", mUnfinishedIntents.toString());

      final int biggestFinishedId = tryToSweep();
      // Nothing happens unless a positive startId was swept. stopSelfResult stops the service only
      // when the given id is its most recent start id, so a newer start keeps it running.
      if (biggestFinishedId > 0) {
        // The finished flag returns to true only once no startId remains tracked.
        if (mUnfinishedIntents.isEmpty()) {
          Log.d(TAG, "Last intent has been processed, setting finished flag to true");
          setProcessingIntentFinished(true);
        }

        Log.i(TAG, "Stopping service with ids up to ", biggestFinishedId);
        mService.stopSelfResult(biggestFinishedId);
      }
    }

    /**
     * Sets intent processing finished flag to provided value in
     * SharedPreference.
     *
     * @param flag
     *          Boolean value to be set in SharedPreference.
     */
    private void setProcessingIntentFinished(boolean flag) {
      // Stores the flag through DCMUtilities, with the service as the context.
      DCMUtilities.setIntentProcessingFinished(mService, flag);
    }
  }
};
