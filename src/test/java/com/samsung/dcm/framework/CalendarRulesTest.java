package com.samsung.dcm.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.DcmTransport;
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
import java.util.List;

/** What IntentHandler makes of the calendar provider's intents, seen at the controller. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    private IntentHandler mHandler;
    private String mExecuted;
    private int mStartId = 100;

    private String handle(String operation, Bundle fields) {
        mExecuted = null;
        Bundle data = new Bundle();
        data.putStringArrayList("ids", new ArrayList<String>(List.of("content://com.android.calendar/events/7")));
        data.putBundle("fields", fields);
        mHandler.handleIntent(DeviceRun.dcmIntent(operation, "com.android.providers.calendar.CalendarProvider2", data),
                ++mStartId);
        return mExecuted;
    }

    @Test
    public void calendarOperationFollowsTheIntent() {
        DeviceRun.setUpDevice(mRoot.getRoot(), "");
        DeviceRun.startApp();
        DcmTransport transport = DCMServiceLocator.get(DCMConfig.class).getTransport();
        DCMController controller = new DCMController(RuntimeEnvironment.getApplication(),
                transport.getDCMPolicyManager(), transport.getIntentReceiver()) {
            @Override
            public void execute(Bundle bundle, int startId, ITaskStatusListener listener) {
                mExecuted = bundle.getString("action_name") + " " + bundle.getInt("calendar_operation");
            }
        };
        mHandler = new IntentHandler(Robolectric.buildService(FrameworkService.class).get(), controller, null);

        Bundle moved = new Bundle();
        moved.putLong("start_time", 1000L);
        Bundle renamed = new Bundle();
        renamed.putString("title", "Trip");
        assertEquals("calendar_change 1", handle("insert", null));
        assertEquals("calendar_change 2", handle("update", moved));
        assertEquals("calendar_change 3", handle("update", renamed));
        assertEquals("calendar_change 0", handle("delete", null));
        // An update without fields is turned away before the controller.
        assertNull(handle("update", null));
    }
}
