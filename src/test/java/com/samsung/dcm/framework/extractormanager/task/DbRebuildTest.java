/*
 * Drives the app through db_rebuild actions and connectivity broadcasts, checking the image index
 * after each step as one string of its rows. Each step first changes the device database, then
 * awaitRows repeats a trigger until rows() reads the expected id, place name and calendar event
 * for every indexed image, or fails after a minute. The steps rely on their order: file 2 must be
 * indexed before it is deleted, and the network must be down before file 3 is added, so that file
 * 3 is indexed without a place.
 */
package com.samsung.dcm.framework.extractormanager.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;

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

/**
 * db_rebuild brings the index in line with the media provider: inserts, removals, place names
 * the geocoder could not give before, calendar events; connectivity brings a location rebuild.
 */
@RunWith(RobolectricTestRunner.class)
public class DbRebuildTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void rebuildFollowsTheMediaProviderAndConnectivityNamesPlaces() throws Exception {
        // File 2 has no coordinates, so it can never get a place name; file 1 has coordinates, but
        // the places table is still empty.
        DeviceRun.setUpDevice(mRoot.getRoot(), image(1, "48.857, 2.35") + image(2, "NULL, NULL"));
        DeviceRun.startApp();
        // The app's own rebuild on a fresh start, while the geocoder knows no place.
        awaitRows("id=1 loc= cal=|id=2 loc= cal=", () -> DeviceRun.deliver(null));

        // The Paris row lies a few hundredths of a degree from file 1's point, so the next rebuild
        // is expected to name file 1 and drop the row of the deleted file 2.
        DeviceDatabase.get(mApp).run("DELETE FROM files WHERE _id = 2;\n"
                + "INSERT INTO places (latitude, longitude, locality) VALUES (48.8566, 2.3522, 'Paris');\n");
        awaitRows("id=1 loc=Paris cal=", () -> DeviceRun.deliver(rebuild()));

        // Offline, file 3 comes in without a place name; a calendar change was left unfinished.
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        // The expected rows show file 3 with no place while the network is down, although the
        // places table already holds Berlin near its point.
        shadowOf(cm).setDefaultNetworkActive(false);
        DeviceRun.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        DeviceDatabase.get(mApp).run(image(3, "52.51, 13.39")
                + "INSERT INTO places (latitude, longitude, locality) VALUES (52.52, 13.405, 'Berlin');\n"
                + "INSERT INTO events (_id, title, dtstart, dtend) VALUES (7, 'Picnic', 1717200000000, 1717286400000);\n");
        // Picnic runs from 1717200000000 to 1717286400000 ms, and both files were taken at
        // 1717243200000, inside that span, so both rows expect cal=Picnic.
        DCMUtilities.setCalendarProcessingStarted(mApp, true);
        awaitRows("id=1 loc=Paris cal=Picnic|id=3 loc= cal=Picnic", () -> DeviceRun.deliver(rebuild()));

        // Bringing the network back and broadcasting the change is expected to fill in file 3's
        // Berlin and leave every other value as it was.
        shadowOf(cm).setDefaultNetworkActive(true);
        awaitRows("id=1 loc=Paris cal=Picnic|id=3 loc=Berlin cal=Picnic",
                () -> DeviceRun.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    /**
     * Creates an empty file for the id under the primary storage path in the temporary root and
     * returns an INSERT row for it. The latitude and longitude text is pasted in raw, so "NULL,
     * NULL" gives a row without coordinates; the type, taken time and storage_id are the same for
     * every image.
     */
    private String image(int id, String latitudeLongitude) throws Exception {
        File file = new File(mRoot.getRoot(), "storage/emulated/0/" + id + ".jpg");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return "INSERT INTO files (_id, _data, mime_type, media_type, datetaken, latitude, longitude, storage_id) VALUES ("
                + id + ", '" + file + "', 'image/jpeg', 1, 1717243200000, " + latitudeLongitude + ", 65537);\n";
    }

    /**
     * Builds a perform_action intent with DCMController as origin and db_rebuild as the action,
     * the same shape DeviceRun.oscIntent gives for start_osc.
     */
    private static Intent rebuild() {
        Bundle data = new Bundle();
        data.putString("action_name", "db_rebuild");
        return DeviceRun.dcmIntent("perform_action", "com.samsung.dcm.framework.extractormanager.DCMController", data);
    }

    /** Starts again (a running rebuild turns a new one away) until the rows show the result. */
    private static void awaitRows(String expected, Runnable start) {
        // When the minute passes, the final assertEquals reports the last rows that were read.
        long deadline = System.currentTimeMillis() + 60000;
        while (!expected.equals(rows()) && System.currentTimeMillis() < deadline) {
            // deliver returns only once the app has gone quiet, so each pass of the loop is one
            // whole attempt rather than a tight spin.
            start.run();
        }
        assertEquals(expected, rows());
    }

    private static String rows() {
        // A null selection reads every indexed image. A null place would print as "null" through
        // append, so an expected "loc=" means the index holds empty text.
        Cursor c = DeviceRun.query("imagedocument", new String[] { "id", "named_location", "calendar_event" }, null);
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(rows.length() == 0 ? "" : "|").append("id=").append(c.getString(0))
                    .append(" loc=").append(c.getString(1)).append(" cal=").append(c.getString(2));
        }
        c.close();
        return rows.toString();
    }
}
