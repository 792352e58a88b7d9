/*
 * End-to-end insert test. It builds a device database with one image, one video and one audio
 * file, along with places, events, persons, faces, artists and albums, and delivers a media
 * provider insert. It then checks what the image and video tables report, that audio exists only
 * in the index, and that a later insert by id is linked to an event without a title.
 */
package com.samsung.dcm.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;

import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.lucene.DCMIndexSearcher;
import com.samsung.dcm.stubs.DeviceDatabase;
import com.samsung.dcm.stubs.DeviceRun;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InsertTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    private static final String MEDIA = "com.android.providers.media.MediaProvider";

    @Test
    public void mediaProviderInsertIndexesImagesVideoAndAudio() throws Exception {
        for (String name : new String[] { "a.jpg", "b.mp4", "c.mp3" }) {
            File file = new File(mRoot.getRoot(), "storage/emulated/0/" + name);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        DeviceRun.setUpDevice(mRoot.getRoot(), ""
                + "INSERT INTO places (latitude, longitude, locality) VALUES (10.0, 20.0, 'Far'), (45.0, 7.0, 'Turin');\n"
                + "INSERT INTO events (_id, title, dtstart, dtend) VALUES (3, 'Trip', 1000000, 3000000);\n"
                + "INSERT INTO persons (_id, name) VALUES (8, 'lookup8/Bea');\n"
                + "INSERT INTO faces (image_id, recommended_id) VALUES (1, 8), (1, 1);\n"
                + "INSERT INTO artists VALUES (2, 'Band');\n"
                + "INSERT INTO albums VALUES (2, 'Album');\n"
                + "INSERT INTO files (_id, _data, mime_type, title, datetaken, latitude, longitude, storage_id, face_count)"
                + " VALUES (1, '$ROOT/storage/emulated/0/a.jpg', 'image/jpeg', 'a', 2000000, 45.1, 7.1, 65537, 2);\n"
                + "INSERT INTO files (_id, _data, mime_type, title, datetaken, artist, duration, storage_id)"
                + " VALUES (2, '$ROOT/storage/emulated/0/b.mp4', 'video/mp4', 'clip', 5000000, 'Me', 1234, 65537);\n"
                + "INSERT INTO files (_id, _data, mime_type, title, date_added, artist_id, album_id, storage_id)"
                + " VALUES (3, '$ROOT/storage/emulated/0/c.mp3', 'audio/mpeg', 'song', 100, 2, 2, 65537);\n");
        DeviceRun.startApp();

        // An insert without ids is aborted by IntentHandler; the service goes on with the next one.
        DeviceRun.deliver(DeviceRun.dcmIntent("insert", MEDIA, new Bundle()));
        DeviceRun.deliver(DeviceRun.mediaProviderInsert());

        Cursor image = DeviceRun.query("imagedocument",
                new String[] { "title", "path", "date", "named_location", "calendar_event", "person_names" }, null);
        assertEquals(1, image.getCount());
        image.moveToFirst();
        // The title column reports the file name a.jpg, not the media title a.
        assertEquals("a.jpg", image.getString(0));
        assertTrue(image.getString(1).endsWith("/storage/emulated/0/a.jpg"));
        // The date comes back as text holding the unchanged datetaken value.
        assertEquals("2000000", image.getString(2));
        // The photo at 45.1, 7.1 gets Turin, the place at 45.0, 7.0, and not Far at 10.0, 20.0.
        assertEquals("Turin", image.getString(3));
        // It was taken at 2000000, inside event 3's span from 1000000 to 3000000, so it is tagged
        // with Trip.
        assertEquals("Trip", image.getString(4));
        // Of image 1's face rows, recommended_id 8 matches person 8, whose stored name
        // 'lookup8/Bea' is reported as Bea; recommended_id 1 has no person row.
        assertEquals("Bea", image.getString(5));
        image.close();

        Cursor video = DeviceRun.query("videodocument", new String[] { "title", "artist", "duration" }, null);
        assertEquals(1, video.getCount());
        video.moveToFirst();
        assertEquals("clip", video.getString(0));
        assertEquals("Me", video.getString(1));
        // Duration 1234 is also returned as a string.
        assertEquals("1234", video.getString(2));
        video.close();

        // No provider table serves audio: the index itself holds it.
        DCMIndexSearcher searcher = DCMServiceLocator.get(DCMConfig.class).getTransport().getNRTManager()
                .getDCMIndexSearcher();
        // A TermQuery on the uri field finds exactly one document for file 3.
        assertEquals(1, searcher.searchAfter(null,
                new TermQuery(new Term("uri", "content://media/external/file/3")), null, 1, null).totalHits);
        searcher.release();

        // An event without a title tags the image taken during it as well.
        new File(mRoot.getRoot(), "storage/emulated/0/d.jpg").createNewFile();
        DeviceDatabase.get(RuntimeEnvironment.getApplication()).run(""
                + "INSERT INTO events (_id, title, dtstart, dtend) VALUES (4, NULL, 6000000, 8000000);\n"
                + "INSERT INTO files (_id, _data, mime_type, title, datetaken, storage_id) VALUES (4, '"
                + new File(mRoot.getRoot(), "storage/emulated/0/d.jpg") + "', 'image/jpeg', 'd', 7000000, 65537);\n");
        Bundle data = new Bundle();
        data.putStringArrayList("ids", new ArrayList<String>(Arrays.asList("content://media/external/file/4;images")));
        // Only the new id is delivered, with the images kind.
        DeviceRun.deliver(DeviceRun.dcmIntent("insert", MEDIA, data));
        image = DeviceRun.query("imagedocument", new String[] { "event_uri" }, "title LIKE 'd%'");
        assertEquals(1, image.getCount());
        image.moveToFirst();
        // Event 4 spans 6000000 to 8000000 and the photo was taken at 7000000, so event_uri points
        // to calendar event 4 even though that event has no title.
        assertEquals("content://com.android.calendar/events/4", image.getString(0));
        image.close();
    }
}
