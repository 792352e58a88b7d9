/*
 * Exercises the update operation of DCM intents on indexed images on both the primary volume and
 * the card. The device starts with three places, one person and ten images split between the two
 * volumes. Update intents are built from a field bundle plus a list of image URIs and delivered in
 * sequence: a rename with a face tag and a place name, new coordinates for all ten images, removal
 * of the tag and name, then a scene type from the face scanner. Apart from the rename, results are
 * checked only at the end, so each later update must preserve what the earlier ones set.
 */
package com.samsung.dcm.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The update job: each kind of field an update carries, on images of both volumes. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    /**
     * Origin given to updates that come from the media provider.
     */
    private static final String MEDIA = "com.android.providers.media.MediaProvider";

    private static Intent update(String origin, Bundle fields, int... ids) {
        ArrayList<String> uris = new ArrayList<String>();
        for (int id : ids) {
            uris.add("content://media/external/file/" + id + ";images");
        }
        Bundle data = new Bundle();
        data.putStringArrayList("ids", uris);
        data.putBundle("fields", fields);
        return DeviceRun.dcmIntent("update", origin, data);
    }

    /**
     * Scans every imagedocument row and copies the columns of the row whose id matches into a
     * name-to-string map. An unknown id yields an empty map, so lookups on it return null.
     */
    private static Map<String, String> image(int id) {
        Map<String, String> row = new HashMap<String, String>();
        Cursor c = DeviceRun.query("imagedocument", null, null);
        while (c.moveToNext()) {
            if (c.getInt(c.getColumnIndex("id")) == id) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i), c.getString(i));
                }
            }
        }
        c.close();
        return row;
    }

    @Test
    public void updatesRewriteTheDocuments() throws Exception {
        for (String name : new String[] { "emulated/0/a.jpg", "emulated/0/b.jpg", "extSdCard/d.jpg", "extSdCard/e.jpg" }) {
            new File(mRoot.getRoot(), "storage/" + name).getParentFile().mkdirs();
            new File(mRoot.getRoot(), "storage/" + name).createNewFile();
        }
        // More images in Paris and Rome on both volumes, to be moved together.
        String more = "";
        // For ids 6 to 11, even ids go on the primary volume and odd ids on the card. Multiples of
        // 3 (6 and 9) get the Paris coordinates and the rest get Rome's, so both places appear on
        // both volumes.
        for (int id = 6; id <= 11; id++) {
            String name = (id % 2 == 0 ? "emulated/0/" : "extSdCard/") + id + ".jpg";
            new File(mRoot.getRoot(), "storage/" + name).createNewFile();
            // Each generated row starts with a comma so it can follow the four fixed rows of the
            // INSERT below.
            more += ", (" + id + ", '$ROOT/storage/" + name + "', 'image/jpeg', 1, '" + id + "', "
                    + (id % 3 == 0 ? "48.857, 2.35, " : "41.9, 12.5, ") + (id % 2 == 0 ? 65537 : 131073) + ")";
        }
        DeviceRun.setUpDevice(mRoot.getRoot(), ""
                + "INSERT INTO places (latitude, longitude, locality) VALUES (48.8566, 2.3522, 'Paris'), (52.52, 13.405, 'Berlin'), (41.9, 12.5, 'Rome');\n"
                + "INSERT INTO persons (_id, name) VALUES (5, 'lookup5/Anna');\n"
                + "INSERT INTO files (_id, _data, mime_type, media_type, title, latitude, longitude, storage_id) VALUES"
                + " (1, '$ROOT/storage/emulated/0/a.jpg', 'image/jpeg', 1, 'a', 48.857, 2.35, 65537),"
                + " (2, '$ROOT/storage/emulated/0/b.jpg', 'image/jpeg', 1, 'b', 41.9, 12.5, 65537),"
                + " (4, '$ROOT/storage/extSdCard/d.jpg', 'image/jpeg', 1, 'd', 48.857, 2.35, 131073),"
                + " (5, '$ROOT/storage/extSdCard/e.jpg', 'image/jpeg', 1, 'e', 41.9, 12.5, 131073)" + more + ";\n");
        DeviceRun.startApp();
        DeviceRun.deliver(DeviceRun.mediaProviderInsert());

        // A rename (file_path) is high priority, so it shows as soon as it is done.
        File renamed = new File(mRoot.getRoot(), "storage/emulated/0/renamed.jpg");
        // Both the file on disk and the provider row are renamed before the update arrives, so the
        // update matches what is already stored.
        new File(mRoot.getRoot(), "storage/emulated/0/b.jpg").renameTo(renamed);
        DeviceDatabase.get(RuntimeEnvironment.getApplication()).run(
                "UPDATE files SET _data = '" + renamed + "', title = 'renamed' WHERE _id = 2;");
        Bundle fields = new Bundle();
        fields.putString("file_path", renamed.getPath());
        // The face tag is a lookup/name pair, and only the part after the slash ends up in
        // person_names: x/Bob gives Bob.
        fields.putStringArrayList("facetags_to_be_added", new ArrayList<String>(Arrays.asList("x/Bob")));
        fields.putString("nameplace_to_be_added", "Home");
        DeviceRun.deliver(update(MEDIA, fields, 2));
        Map<String, String> b = image(2);
        // The title is taken from the new file name with its extension, not from the title column
        // set to renamed.
        assertEquals("renamed.jpg", b.get("title"));
        assertEquals(renamed.getPath(), b.get("path"));
        assertEquals("Bob", b.get("person_names"));
        assertTrue(b.get("named_location").contains("Home"));

        // New coordinates on both volumes, in one intent: NamedPlaceExtractor names the new place
        // and each image loses its own old one.
        fields = new Bundle();
        fields.putDouble("latitude", 52.52);
        fields.putDouble("longitude", 13.4);
        // All ten images, on both volumes, move to Berlin's coordinates in a single intent.
        DeviceRun.deliver(update(MEDIA, fields, 1, 2, 4, 5, 6, 7, 8, 9, 10, 11));
        // Face tag and place name taken away again.
        fields = new Bundle();
        fields.putStringArrayList("facetags_to_be_removed", new ArrayList<String>(Arrays.asList("x/Bob")));
        fields.putString("nameplace_to_be_removed", "Home");
        DeviceRun.deliver(update(MEDIA, fields, 2));
        // The face scanner found a face on e.jpg: its person names are read again.
        DeviceDatabase.get(RuntimeEnvironment.getApplication()).run("INSERT INTO faces (image_id, recommended_id) VALUES (5, 5);");
        fields = new Bundle();
        fields.putStringArrayList("OSC_SCENETYPE_TO_BE_ADDED", new ArrayList<String>(Arrays.asList("Beach")));
        DeviceRun.deliver(update("com.android.providers.media.FaceScanner", fields, 5));

        for (int id : new int[] { 1, 2, 4, 5, 6, 7, 8, 9, 10, 11 }) {
            assertEquals("Berlin", image(id).get("named_location"));
            // location__y holds the latitude and location__x the longitude, as stored as strings.
            assertEquals("52.52", image(id).get("location__y"));
            assertEquals("13.4", image(id).get("location__x"));
        }
        // Removing the only tag leaves an empty string rather than null.
        assertEquals("", image(2).get("person_names"));
        // Among category_type=0 rows only Berlin may remain, counting all ten images; Paris and
        // Rome must be gone.
        Cursor places = DeviceRun.query("category", new String[] { "category_name", "media_count" }, "category_type=0");
        assertTrue(places.moveToFirst());
        assertEquals("Berlin 10", places.getString(0) + " " + places.getString(1));
        assertFalse(places.moveToNext());
        places.close();
        // Anna comes from the faces row added before the face scanner's update, which links image
        // 5 to person 5, whose stored name lookup5/Anna yields Anna.
        assertEquals("Anna", image(5).get("person_names"));
        assertTrue(image(5).get("scene_type").contains("Beach"));
    }
}
