/*
 * Drives IntentHandler directly, using a controller subclass that records instead of running:
 * appendCommands collects the queued Command objects, and execute notes the action name and the
 * calendar operation. Each helper call clears these records first, so every assertion sees only
 * what a single intent produced.
 */
package com.samsung.dcm.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.DcmTransport;
import com.samsung.dcm.framework.extractormanager.Command;
import com.samsung.dcm.framework.extractormanager.DCMController;
import com.samsung.dcm.framework.extractormanager.task.ITaskStatusListener;
import com.samsung.dcm.stubs.DeviceRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What IntentHandler makes of an intent, seen at the controller: the priority, who may bulk
 * delete, the sd-card flag, and the calendar operation.
 */
@RunWith(RobolectricTestRunner.class)
public class IntentRulesTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    private static final String MEDIA = "com.android.providers.media.MediaProvider";
    private static final String DCM = "com.samsung.dcm.framework.extractormanager.DCMController";
    private static final String CALENDAR = "com.android.providers.calendar.CalendarProvider2";

    /**
     * Commands queued for the last intent, filled by the recording controller's appendCommands.
     */
    private final List<Command> mCommands = new ArrayList<Command>();
    /**
     * Action names passed to execute for the last intent.
     */
    private final List<String> mActions = new ArrayList<String>();
    private IntentHandler mHandler;
    /**
     * Pre-incremented, so each intent gets a fresh startId starting at 101.
     */
    private int mStartId = 100;
    /**
     * Stays -1 unless execute runs; calendar() resets it first, so an intent that never reaches
     * execute shows as -1.
     */
    private int mCalendarOperation;

    /**
     * Clears both records, then hands one built intent to the handler; the returned list holds
     * that intent's commands.
     */
    private List<Command> handle(String operation, String origin, Bundle data) {
        mCommands.clear();
        mActions.clear();
        mHandler.handleIntent(DeviceRun.dcmIntent(operation, origin, data), ++mStartId);
        return mCommands;
    }

    /**
     * Returns the recorded actions and the calendar operation as one string, for example
     * "[calendar_change] 1" after an insert, or "[] -1" when execute was never called.
     */
    private String calendar(String operation, Bundle fields) {
        mCalendarOperation = -1;
        handle(operation, CALENDAR, data("fields", fields));
        return mActions + " " + mCalendarOperation;
    }

    /**
     * Every such intent names media file 4 as an image and carries the given bundle under either
     * fields or options.
     */
    private static Bundle data(String key, Bundle bundle) {
        Bundle data = new Bundle();
        data.putStringArrayList("ids", new ArrayList<String>(Arrays.asList("content://media/external/file/4;images")));
        data.putBundle(key, bundle);
        return data;
    }

    /**
     * The options always list one sd-card path; the extra value is stored as a boolean if it is
     * one, otherwise as a string.
     */
    private static Bundle options(String key, Object value) {
        Bundle options = new Bundle();
        options.putStringArrayList("paths", new ArrayList<String>(Arrays.asList("/storage/extSdCard/d.jpg")));
        if (value instanceof Boolean) {
            options.putBoolean(key, (Boolean) value);
        } else {
            options.putString(key, (String) value);
        }
        return options;
    }

    @Test
    public void priorityBulkDeleteOriginAndSdCardFlag() {
        // An empty database is enough here; only the started app's transport is needed.
        DeviceRun.setUpDevice(mRoot.getRoot(), "");
        DeviceRun.startApp();
        DcmTransport transport = DCMServiceLocator.get(DCMConfig.class).getTransport();
        // Built from the started app's policy manager and intent receiver, but it overrides
        // queueing and execution, so no command ever runs.
        DCMController controller = new DCMController(RuntimeEnvironment.getApplication(),
                transport.getDCMPolicyManager(), transport.getIntentReceiver()) {
            @Override
            public void appendCommands(Iterable<Command> commands) {
                for (Command command : commands) {
                    mCommands.add(command);
                }
            }

            @Override
            public void execute(Bundle bundle, int startId, ITaskStatusListener listener) {
                mActions.add(bundle.getString("action_name"));
                mCalendarOperation = bundle.getInt("calendar_operation", -1);
            }
        };
        mHandler = new IntentHandler(Robolectric.buildService(FrameworkService.class).get(), controller, null);

        // Priority: only an update that carries a file_path (a rename) is high.
        Bundle path = new Bundle();
        path.putString("file_path", "/storage/emulated/0/b.jpg");
        assertTrue(handle("update", MEDIA, data("fields", path)).get(0).isHighPriority());
        Bundle place = new Bundle();
        place.putDouble("latitude", 1.5);
        place.putDouble("longitude", 2.5);
        // A place change alone, latitude plus longitude, stays at normal priority.
        assertFalse(handle("update", MEDIA, data("fields", place)).get(0).isHighPriority());
        // The same file_path in a delete does not raise priority; only the update operation does.
        assertFalse(handle("delete", MEDIA, data("fields", path)).get(0).isHighPriority());

        // A bulk delete counts only from the DcmController: it stops OSC and queues one command
        // for the storage; from anyone else it is dropped.
        Bundle bulk = new Bundle();
        // 131073 is the sd-card storage id used for the extSdCard files in the other tests.
        bulk.putInt("storageId", 131073);
        Bundle options = new Bundle();
        options.putBoolean("bulk", true);
        bulk.putBundle("options", options);
        assertEquals(0, handle("delete", MEDIA, bulk).size());
        assertEquals(0, mActions.size());
        Command delete = handle("delete", DCM, bulk).get(0);
        assertEquals(Arrays.asList("stop_osc"), mActions);
        // One command stands for the whole storage, addressed by its id rather than by file uris.
        assertEquals("bulk_delete/131073", delete.getDCMID().getUri().toString());
        assertTrue(delete.isDeleteFamilyCommand() && delete.isHighPriority() && delete.isSdCardAction());
        assertEquals(131073, delete.getStorageId());

        // The sd-card flag: an insert gets it from is_sdcard or the reason "sdcard", a delete by
        // ids from the reason.
        assertTrue(handle("insert", MEDIA, data("options", options("is_sdcard", true))).get(0).isSdCardAction());
        assertTrue(handle("insert", MEDIA, data("options", options("reason", "sdcard"))).get(0).isSdCardAction());
        assertFalse(handle("insert", MEDIA, data("options", options("reason", "user"))).get(0).isSdCardAction());
        assertTrue(handle("delete", MEDIA, data("options", options("reason", "sdcard"))).get(0).isSdCardAction());
        // A delete that carries fields and no options gets no sd-card flag.
        assertFalse(handle("delete", MEDIA, data("fields", path)).get(0).isSdCardAction());

        // The calendar provider's intents become calendar_change: insert 1, a moved event 2, any
        // other update 3, delete 0; an update without fields goes no further.
        Bundle moved = new Bundle();
        moved.putLong("start_time", 1000L);
        Bundle renamed = new Bundle();
        renamed.putString("title", "Trip");
        assertEquals("[calendar_change] 1", calendar("insert", null));
        assertEquals("[calendar_change] 2", calendar("update", moved));
        assertEquals("[calendar_change] 3", calendar("update", renamed));
        assertEquals("[calendar_change] 0", calendar("delete", null));
        // An update with null fields produces no action at all, so the operation keeps its reset
        // value.
        assertEquals("[] -1", calendar("update", null));

        // A perform_action without an action name is aborted; nothing reaches the controller.
        handle("perform_action", DCM, new Bundle());
        assertEquals(0, mActions.size());
    }
}
