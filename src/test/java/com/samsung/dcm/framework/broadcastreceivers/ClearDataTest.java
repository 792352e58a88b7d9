/*
 * Checks how the app reacts to package broadcasts from the calendar and media providers, and that
 * it ignores other packages. One image, taken inside two calendar events and tagged with one
 * person, is indexed by the app's own rebuild. Clearing the calendar's data then drops only the
 * events that are gone, and keeps all of them while the events table cannot be read. A restart of
 * an unrelated package must leave the rebuild flag as it was. After a media provider restart, the
 * test accepts either state of the rebuild that follows.
 */
package com.samsung.dcm.framework.broadcastreceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.dcm.framework.utils.DCMUtilities;
import com.samsung.dcm.stubs.DeviceDatabase;
import com.samsung.dcm.stubs.DeviceRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** The package broadcasts of the calendar, contacts and media providers. */
@RunWith(RobolectricTestRunner.class)
public class ClearDataTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    /**
     * Application used for the database helper and for reading the rebuild flag.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void calendarDataClearedDropsGoneEventsAndRestartResetsTheRebuildFlag() throws Exception {
        new File(mRoot.getRoot(), "storage/emulated/0").mkdirs();
        new File(mRoot.getRoot(), "storage/emulated/0/a.jpg").createNewFile();
        // The image's datetaken, 1717243200000, lies inside both Picnic (1717200000000 to
        // 1717286400000) and Party (1717230000000 to 1717250000000), so it gets both tags. The
        // faces row links it to person 5, which gives it Anna.
        DeviceRun.setUpDevice(mRoot.getRoot(), ""
                + "INSERT INTO events (_id, title, dtstart, dtend) VALUES (7, 'Picnic', 1717200000000, 1717286400000),"
                + " (8, 'Party', 1717230000000, 1717250000000);\n"
                + "INSERT INTO persons (_id, name) VALUES (5, 'lookup/Anna');\n"
                + "INSERT INTO faces (image_id, recommended_id) VALUES (1, 5);\n"
                + "INSERT INTO files (_id, _data, mime_type, media_type, datetaken, storage_id, face_count)"
                + " VALUES (1, '$ROOT/storage/emulated/0/a.jpg', 'image/jpeg', 1, 1717243200000, 65537, 1);\n");
        DeviceRun.startApp();
        // The app's own rebuild indexes the image, tagged with both events and the person.
        DeviceRun.deliver(null);
        assertEquals("Anna [Party, Picnic]", row());

        // While the calendar provider cannot answer, no event is taken for gone.
        DeviceDatabase.get(mApp).run("ALTER TABLE events RENAME TO gone;\n");
        DeviceRun.broadcast(packageIntent(Intent.ACTION_PACKAGE_DATA_CLEARED, "com.android.providers.calendar"));
        assertEquals("Anna [Party, Picnic]", row());

        // With the table back and event 8 deleted, the same broadcast drops Party and keeps
        // Picnic.
        DeviceDatabase.get(mApp).run("ALTER TABLE gone RENAME TO events;\nDELETE FROM events WHERE _id = 8;\n");
        DeviceRun.broadcast(packageIntent(Intent.ACTION_PACKAGE_DATA_CLEARED, "com.android.providers.calendar"));
        assertEquals("Anna [Picnic]", row());

        // Other packages are none of the app's business.
        DeviceRun.broadcast(packageIntent(Intent.ACTION_PACKAGE_RESTARTED, "com.example.game"));
        // A restart of a package other than the providers must leave the rebuild flag as the first
        // rebuild set it.
        assertTrue(DCMUtilities.getIsRebuildDoneStatus(mApp, false));

        // The reset flag brings a rebuild once a task ends (or at the next start): by now the flag is
        // either still false or that rebuild has indexed the image the media provider gained meanwhile.
        new File(mRoot.getRoot(), "storage/emulated/0/b.jpg").createNewFile();
        DeviceDatabase.get(mApp).run("INSERT INTO files (_id, _data, mime_type, media_type, storage_id)"
                + " VALUES (2, '" + mRoot.getRoot() + "/storage/emulated/0/b.jpg', 'image/jpeg', 1, 65537);\n");
        DeviceRun.broadcast(packageIntent(Intent.ACTION_PACKAGE_RESTARTED, "com.android.providers.media"));
        Cursor images = DeviceRun.query("imagedocument", new String[] { "id" }, null);
        // The rebuild runs on its own schedule, so either outcome passes: the flag is still false,
        // or the rebuild is done and both images are indexed.
        assertTrue(!DCMUtilities.getIsRebuildDoneStatus(mApp, true) || images.getCount() == 2);
        images.close();
    }

    private static Intent packageIntent(String action, String packageName) {
        // Package broadcasts carry the package name as a package: URI, for example
        // package:com.android.providers.calendar.
        return new Intent(action, Uri.fromParts("package", packageName, null));
    }

    /** The person names and the sorted calendar events of the first image. */
    private static String row() {
        Cursor c = DeviceRun.query("imagedocument", new String[] { "person_names", "calendar_event" }, null);
        c.moveToFirst();
        // The events column is comma-separated, and sorting makes the text independent of the
        // stored order: Party,Picnic and Picnic,Party both give [Party, Picnic].
        String[] events = c.getString(1).split(",");
        Arrays.sort(events);
        String row = c.getString(0) + " " + Arrays.toString(events);
        c.close();
        return row;
    }
}
