/*
 * Checks that the calendar provider's insert, update and delete intents tag and untag one indexed
 * image taken during the event. Each step first changes the events table and then delivers a
 * matching change intent for event 7. awaitEvent keeps delivering until the image's calendar_event
 * and event_uri, joined by a space, reach the expected text. The last steps insert an untitled
 * event and check that clearing the calendar's data keeps its tag.
 */
package com.samsung.dcm.framework.extractormanager.task;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.dcm.stubs.DeviceDatabase;
import com.samsung.dcm.stubs.DeviceRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The calendar provider's insert, update and delete intents tag and untag the images taken during the event. */
@RunWith(RobolectricTestRunner.class)
public class CalendarChangeTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    @Test
    public void calendarChangesTagAndUntagImages() throws Exception {
        new File(mRoot.getRoot(), "storage/emulated/0").mkdirs();
        new File(mRoot.getRoot(), "storage/emulated/0/a.jpg").createNewFile();
        // The image's datetaken, 1717243200000, lies between the dtstart and dtend of event 7
        // inserted below, so the event covers it.
        DeviceRun.setUpDevice(mRoot.getRoot(), "INSERT INTO files (_id, _data, mime_type, media_type, datetaken, storage_id)"
                + " VALUES (1, '$ROOT/storage/emulated/0/a.jpg', 'image/jpeg', 1, 1717243200000, 65537);\n");
        DeviceRun.startApp();
        DeviceRun.deliver(null); // the app's own rebuild indexes the image
        DeviceDatabase device = DeviceDatabase.get(RuntimeEnvironment.getApplication());

        // Each step updates the events table before sending the intent, so the provider already
        // agrees with the change the intent announces.
        device.run("INSERT INTO events (_id, title, dtstart, dtend) VALUES (7, 'Picnic', 1717200000000, 1717286400000);\n");
        awaitEvent("Picnic content://com.android.calendar/events/7", change("insert", null));

        device.run("UPDATE events SET title = 'Family picnic' WHERE _id = 7;\n");
        Bundle fields = new Bundle();
        fields.putString("title", "Family picnic");
        // The update carries the changed title in its fields bundle, while insert and delete carry
        // no fields.
        awaitEvent("Family picnic content://com.android.calendar/events/7", change("update", fields));

        device.run("DELETE FROM events;\n");
        // After the delete both columns are empty strings, so the joined text is a single space.
        awaitEvent(" ", change("delete", null));

        // An untitled event tags the image with an empty title.
        device.run("INSERT INTO events (_id, title, dtstart, dtend) VALUES (7, NULL, 1717200000000, 1717286400000);\n");
        // A NULL title is stored as an empty calendar_event, which leaves only the URI after the
        // space.
        awaitEvent(" content://com.android.calendar/events/7", change("insert", null));
        // Clearing the calendar's data keeps it, since it still stands.
        DeviceRun.broadcast(new Intent(Intent.ACTION_PACKAGE_DATA_CLEARED, Uri.fromParts("package", "com.android.providers.calendar", null)));
        assertEquals(" content://com.android.calendar/events/7", event());
    }

    private static Intent change(String operation, Bundle fields) {
        Bundle data = new Bundle();
        // Every change targets event 7 by its calendar content URI.
        data.putStringArrayList("ids", new ArrayList<String>(List.of("content://com.android.calendar/events/7")));
        data.putBundle("fields", fields);
        return DeviceRun.dcmIntent(operation, "com.android.providers.calendar.CalendarProvider2", data);
    }

    /** The calendar task waits until scene classification yields the heavy executor; deliver does not wait for that. */
    private static void awaitEvent(String expected, Intent intent) {
        DeviceRun.deliver(intent);
        // Waits up to 60 s, keeping queued work moving with empty deliveries, then asserts so that
        // a timeout reports the last value.
        long deadline = System.currentTimeMillis() + 60000;
        while (!expected.equals(event()) && System.currentTimeMillis() < deadline) {
            DeviceRun.deliver(null);
        }
        assertEquals(expected, event());
    }

    private static String event() {
        // Joins the first image's event title and URI with a space; a null column would appear as
        // the text null.
        Cursor c = DeviceRun.query("imagedocument", new String[] { "calendar_event", "event_uri" }, null);
        c.moveToFirst();
        String event = c.getString(0) + " " + c.getString(1);
        c.close();
        return event;
    }
}
