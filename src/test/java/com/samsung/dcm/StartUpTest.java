/*
 * Smoke test, run on Robolectric with no prior setup, that the app's content provider answers a
 * query for image documents and that FrameworkService handles a start command.
 */
package com.samsung.dcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.dcm.framework.FrameworkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    @Test
    public void providerAndServiceStart() {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.sec.dcm.provider.DCMProvider.data/imagedocument"), null, null, null, null);
        assertNotNull(cursor);
        // With nothing indexed yet, the imagedocument table is empty, but the query still returns
        // a cursor rather than null.
        assertEquals(0, cursor.getCount());
        cursor.close();

        // An insert without ids reaches IntentHandler, which aborts it and stops its startId.
        FrameworkService service = Robolectric.buildService(FrameworkService.class).create().get();
        Intent intent = new Intent("com.samsung.dcm.action.DCM_EXECUTE");
        intent.putExtra("operation", "insert");
        intent.putExtra("origin", "com.android.providers.media.MediaProvider");
        intent.putExtra("data", new Bundle());
        // The service asks for its intent to be redelivered if it is killed, and stopSelfResult is
        // called with the same startId 7 it was given.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(intent, 0, 7));
        assertEquals(7, shadowOf(service).getStopSelfResultId());
    }
}
