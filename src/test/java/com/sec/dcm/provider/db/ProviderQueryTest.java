/*
 * Seeds the device with four images, one video, three places and two persons with their faces,
 * starts the app and indexes the files through one insert intent, then checks the document
 * provider from its query side and its update side. One test method runs every step in order, and
 * later checks rest on earlier ones: the tags written by the updates, image 4 that an update
 * indexes, and the Scenery value later seen in the category listing. column() reduces each result
 * to its first column, sorted, so no assertion depends on cursor order.
 */
package com.sec.dcm.provider.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.dcm.stubs.DeviceDatabase;
import com.samsung.dcm.stubs.DeviceRun;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Indexes two images and a video through the media provider's insert intent, then reads and
 * updates them through the provider's URIs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderQueryTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    @Test
    public void queriesAndUpdatesTheIndex() throws Exception {
        new File(mRoot.getRoot(), "storage/extSdCard").mkdirs();
        // Creates the files on disk that the seeded rows point to; the rows' _data uses $ROOT,
        // which setUpDevice replaces with the temporary root.
        for (String name : new String[] { "emulated/0/sunset.jpg", "emulated/0/beach.jpg", "emulated/0/clip.mp4",
                "extSdCard/kyoto.jpg", "emulated/0/osaka.jpg" }) {
            new File(mRoot.getRoot(), "storage/" + name).getParentFile().mkdirs();
            new File(mRoot.getRoot(), "storage/" + name).createNewFile();
        }
        // Faces link image 1 to person 8 and images 2 and 5 to person 9. Image 6 has no face and
        // image 2 no coordinates; image 5 sits on the card volume (storage_id 131073), the rest on
        // primary (65537).
        DeviceRun.setUpDevice(mRoot.getRoot(), ""
                + "INSERT INTO places (latitude, longitude, locality) VALUES (52.25, 13.5, 'Berlin'),"
                + " (35.01, 135.77, 'Kyoto'), (34.69, 135.5, 'Osaka');\n"
                + "INSERT INTO persons (_id, name) VALUES (8, 'lookup/Anna'), (9, 'lookup/Marta');\n"
                + "INSERT INTO faces (image_id, recommended_id) VALUES (1, 8), (2, 9), (5, 9);\n"
                + "INSERT INTO files (_id, _data, mime_type, datetaken, latitude, longitude, storage_id, face_count) VALUES"
                + " (1, '$ROOT/storage/emulated/0/sunset.jpg', 'image/jpeg', 1000, 52.25, 13.5, 65537, 1),"
                + " (2, '$ROOT/storage/emulated/0/beach.jpg', 'image/jpeg', 2000, NULL, NULL, 65537, 1),"
                + " (5, '$ROOT/storage/extSdCard/kyoto.jpg', 'image/jpeg', 5000, 35.01, 135.77, 131073, 1),"
                + " (6, '$ROOT/storage/emulated/0/osaka.jpg', 'image/jpeg', 6000, 34.69, 135.5, 65537, 0);\n"
                + "INSERT INTO files (_id, _data, mime_type, title, datetaken, duration, latitude, longitude, storage_id)"
                + " VALUES (3, '$ROOT/storage/emulated/0/clip.mp4', 'video/mp4', 'clip', 3000, 1200, 35.0, 135.76, 65537);\n");
        DeviceRun.startApp();
        DeviceRun.deliver(DeviceRun.mediaProviderInsert());

        String[] titleDate = {"title", "date"};
        // Five seeded files minus the video leave four images; the image rows set no title, yet
        // each comes back titled with its file name.
        assertEquals(List.of("beach.jpg", "kyoto.jpg", "osaka.jpg", "sunset.jpg"),
                column(DeviceRun.query("imagedocument", titleDate, null)));
        assertEquals(List.of("sunset.jpg"), column(DeviceRun.query("imagedocument", titleDate, "title LIKE 'sun%'")));
        // Only beach at 2000 passes; sunset at 1000 fails the strict lower bound.
        assertEquals(List.of("beach.jpg"), column(DeviceRun.query("imagedocument", titleDate, "date>1000 AND date<=2000")));
        // The seeded name is 'lookup/Anna', yet a query for Anna matches image 1 through its face
        // row.
        assertEquals(List.of("sunset.jpg"), column(DeviceRun.query("imagedocument", titleDate, "person_names='Anna'")));
        assertEquals(List.of("clip"), column(DeviceRun.query("videodocument", titleDate, "duration>=1200")));
        // A comparison joined to a quoted LIKE clause by AND or OR, and a column name in capitals.
        assertEquals(List.of("beach.jpg"), column(DeviceRun.query("imagedocument", titleDate, "date>1000 AND title LIKE 'beach%'")));
        // date<2000 picks sunset at 1000, the LIKE picks osaka, and OR unites them.
        assertEquals(List.of("osaka.jpg", "sunset.jpg"),
                column(DeviceRun.query("imagedocument", titleDate, "date<2000 OR title LIKE 'osaka%'")));
        assertEquals(List.of("clip"), column(DeviceRun.query("videodocument", titleDate, "Duration>=1200")));
        // A selection that does not parse, or names an unknown column, gives no cursor.
        assertNull(DeviceRun.query("imagedocument", titleDate, "title="));
        assertNull(DeviceRun.query("imagedocument", titleDate, "colour='red'"));
        // An unmatched closing parenthesis fails to parse too.
        assertNull(DeviceRun.query("imagedocument", titleDate, "named_location='Kyoto')"));

        // Location clauses filter by distance from the point, 10 km unless radiuskm says otherwise
        // (Osaka is 43 km from Kyoto), alone or with other clauses.
        assertEquals(List.of("kyoto.jpg", "osaka.jpg"), column(DeviceRun.query("imagedocument", titleDate,
                "location__x=135.77 AND location__y=35.01 AND radiuskm=50")));
        // With the 10 km default, Osaka at 43 km drops out; Marta's faces are on images 2 and 5,
        // and only image 5 lies near Kyoto.
        assertEquals(List.of("kyoto.jpg"), column(DeviceRun.query("imagedocument", titleDate,
                "person_names='Marta' AND location__x=135.77 AND location__y=35.01")));
        // The video at 35.0, 135.76 is under 2 km from the point, well inside 20 km.
        assertEquals(List.of("clip"), column(DeviceRun.query("videodocument", titleDate,
                "location__x=135.77 AND location__y=35.01 AND radiuskm=20")));

        // uri is the media provider's file URI; the next two assertions show location__x carries
        // longitude and location__y latitude.
        Cursor image = DeviceRun.query("imagedocument", null, "uri='content://media/external/file/1'");
        assertTrue(image.moveToFirst());
        assertEquals("13.5", image.getString(image.getColumnIndex("location__x")));
        assertEquals("52.25", image.getString(image.getColumnIndex("location__y")));
        image.close();

        ContentValues values = new ContentValues();
        values.put("scene_type", "Scenery");
        values.put("user_tags", "Trip");
        Uri images = Uri.parse(DeviceRun.DCM + "imagedocument");
        // This selection does not parse, so the update changes nothing and returns 0 instead of
        // throwing.
        assertEquals(0, RuntimeEnvironment.getApplication().getContentResolver().update(images, values,
                "named_location='Kyoto')", null));
        // The selection argument fills the '?', so image 1 alone is tagged.
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().update(images, values,
                "uri=?", new String[] {"content://media/external/file/1"}));
        // Reading location__x back shows that the update kept a column it was not given.
        Cursor tagged = DeviceRun.query("imagedocument", new String[] {"title", "user_tags", "location__x"},
                "scene_type='Scenery' AND user_tags='Trip'");
        assertTrue(tagged.moveToFirst());
        assertEquals("sunset.jpg", tagged.getString(0));
        assertEquals("Trip", tagged.getString(1));
        assertEquals("13.5", tagged.getString(2));
        tagged.close();
        values = new ContentValues();
        values.put("user_tags", "Trip");
        // A video takes user_tags too; the following query shows its duration unchanged.
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().update(
                Uri.parse(DeviceRun.DCM + "videodocument"), values, "uri='content://media/external/file/3'", null));
        assertEquals(List.of("1200"), column(DeviceRun.query("videodocument", new String[] {"duration"}, "duration>=1200")));

        // An image the index does not hold yet is indexed first, then updated.
        new File(mRoot.getRoot(), "storage/emulated/0/new.jpg").createNewFile();
        // Row 4 goes into the media table only, and no insert intent is sent, so the index lacks
        // it until the update below.
        DeviceDatabase.get(RuntimeEnvironment.getApplication()).run("INSERT INTO files (_id, _data, mime_type, storage_id)"
                + " VALUES (4, '" + mRoot.getRoot() + "/storage/emulated/0/new.jpg', 'image/jpeg', 65537);");
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().update(images, values,
                "uri='content://media/external/file/4'", null));
        // new.jpg and sunset.jpg now carry Trip; the tagged video lives in the video documents and
        // is not listed.
        assertEquals(List.of("new.jpg", "sunset.jpg"), column(DeviceRun.query("imagedocument", titleDate, "user_tags='Trip'")));

        // Type 1 lists persons and type 4 scene types, matching the roots SelectionRulesTest
        // reads; Scenery exists only because of the update above.
        assertEquals(List.of("Anna", "Marta", "Scenery"),
                column(DeviceRun.query("category", null, "category_type=1 OR category_type=4")));
        // A column the category table lacks gets null; the others keep their values.
        Cursor persons = DeviceRun.query("category", new String[] {"category_name", "id", "media_count"}, "category_type=1");
        List<String> rows = new ArrayList<String>();
        while (persons.moveToNext()) {
            rows.add(persons.getString(0) + " " + persons.getString(1) + " " + persons.getString(2));
        }
        persons.close();
        Collections.sort(rows);
        // media_count counts images per person: Anna has image 1 and Marta has images 2 and 5.
        assertEquals(List.of("Anna null 1", "Marta null 2"), rows);

        // imagedocument_n_category stacks two kinds of row under one header, document rows first
        // with null category columns, then category rows with null document columns. The dashed
        // entry is passed as a column name and comes back among the names.
        String[] both = {"title", "--------", "category_name", "category_type", "media_count"};
        Cursor stacked = DeviceRun.query("imagedocument_n_category", both, "person_names='Anna'");
        assertArrayEquals(both, stacked.getColumnNames());
        assertTrue(stacked.moveToFirst());
        assertEquals("sunset.jpg", stacked.getString(0));
        assertTrue(stacked.isNull(2));
        List<String> categories = new ArrayList<String>();
        while (stacked.moveToNext()) {
            assertTrue(stacked.isNull(0));
            categories.add(stacked.getString(2));
        }
        // The categories of the matching images, less the one the selection already names.
        Collections.sort(categories);
        // Berlin is the place at sunset's coordinates 52.25, 13.5, and Scenery and Trip come from
        // its updates.
        assertEquals(List.of("Berlin", "Scenery", "Trip"), categories);
        stacked.close();

        // An update with no selection reaches every image.
        values = new ContentValues();
        values.put("user_tags", "Home");
        // Five images now: the four seeded ones plus new.jpg, indexed by the earlier update.
        assertEquals(5, RuntimeEnvironment.getApplication().getContentResolver().update(images, values, null, null));
        assertEquals(List.of("beach.jpg", "kyoto.jpg", "new.jpg", "osaka.jpg", "sunset.jpg"),
                column(DeviceRun.query("imagedocument", titleDate, "user_tags='Home'")));
    }

    /**
     * Closes the cursor it is given, so callers must not use it afterwards; a null cursor would
     * throw here, which is why the null cases above call query directly.
     */
    private static List<String> column(Cursor cursor) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        Collections.sort(values);
        return values;
    }
}
