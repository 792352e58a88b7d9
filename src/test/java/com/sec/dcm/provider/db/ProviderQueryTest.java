package com.sec.dcm.provider.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.documents.Person;
import com.samsung.dcm.documents.VideoMediaDoc;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.StorageController;
import com.samsung.dcm.framework.indexer.IMediaDocConverter;
import com.samsung.dcm.framework.lucene.DCMNRTManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.Term;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/**
 * Indexes two images and a video through the converters and the provider's DCMNRTManager, then
 * reads and updates them through the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderQueryTest {
    private static final String BASE = "content://com.sec.dcm.provider.DCMProvider.data/";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    @Test
    public void queriesAndUpdatesTheIndex() throws Exception {
        File root = new File(mContext.getFilesDir(), "volume");
        root.mkdirs();
        shadowOf(mContext.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", root, "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        // The first call starts the provider, which finds the volume mounted.
        mResolver.getType(Uri.parse(BASE));
        DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
        assertTrue(config.getSuccessState());
        DCMNRTManager manager = config.getTransport().getNRTManager();
        int storageId = StorageController.getInstController().getMountedVolumeList().get(0);

        ImageMediaDoc sunset = new ImageMediaDoc(Uri.parse("content://media/external/file/1"));
        sunset.setPersons(Collections.singleton(new Person("lookup/1", "Anna")));
        sunset.addCategory("root_person;Anna");
        sunset.addCategory("root_scene_type;Scenery");
        sunset.setSceneTypes(Collections.singleton("Scenery"));
        Location where = new Location("test");
        where.setLongitude(13.5);
        where.setLatitude(52.25);
        sunset.setLocation(where);
        index(manager, sunset, 1, new File(root, "sunset.jpg"), 1000L, storageId);
        ImageMediaDoc beach = new ImageMediaDoc(Uri.parse("content://media/external/file/2"));
        index(manager, beach, 2, new File(root, "beach.jpg"), 2000L, storageId);
        VideoMediaDoc clip = new VideoMediaDoc(Uri.parse("content://media/external/file/3"));
        clip.setDuration(1200L);
        index(manager, clip, 3, new File(root, "clip.mp4"), 3000L, storageId);
        manager.maybeRefreshBlocking();

        String[] titleDate = {"title", "date"};
        assertEquals(List.of("sunset.jpg", "beach.jpg"), column(query("imagedocument", titleDate, null), 0));
        assertEquals(List.of("sunset.jpg"), column(query("imagedocument", titleDate, "title LIKE 'sun%'"), 0));
        assertEquals(List.of("beach.jpg"), column(query("imagedocument", titleDate, "date>1000 AND date<=2000"), 0));
        assertEquals(List.of("sunset.jpg"), column(query("imagedocument", titleDate, "person_names='Anna'"), 0));
        assertEquals(2, query("imagedocument", titleDate,
                "scene_type='Scenery' OR (title='beach.jpg' AND date=2000)").getCount());
        assertEquals(List.of("clip.mp4"), column(query("videodocument", titleDate, "duration>=1200"), 0));
        // A selection that does not parse, or names an unknown column, gives no cursor.
        assertNull(query("imagedocument", titleDate, "title="));
        assertNull(query("imagedocument", titleDate, "colour='red'"));

        Cursor image = query("imagedocument", null, "uri='content://media/external/file/1'");
        assertTrue(image.moveToFirst());
        assertEquals("13.5", image.getString(image.getColumnIndex("location__x")));
        assertEquals("52.25", image.getString(image.getColumnIndex("location__y")));
        image.close();

        assertEquals(List.of("Anna", "Scenery"), column(query("category", null, "category_type=1 OR category_type=4"), 0));

        String[] both = {"title", "--------", "category_name", "category_type", "media_count"};
        Cursor stacked = query("imagedocument_n_category", both, "person_names='Anna'");
        assertArrayEquals(both, stacked.getColumnNames());
        assertEquals(2, stacked.getCount());
        assertTrue(stacked.moveToFirst());
        assertEquals("sunset.jpg", stacked.getString(0));
        assertTrue(stacked.isNull(2));
        assertTrue(stacked.moveToNext());
        assertTrue(stacked.isNull(0));
        assertEquals("Scenery", stacked.getString(2));
        assertEquals(4, stacked.getInt(3));
        stacked.close();

        Cursor pending = query("pendingOSC", null, null);
        assertTrue(pending.moveToFirst());
        assertEquals(2, pending.getInt(0));
        pending.close();

        ContentValues values = new ContentValues();
        values.put("user_tags", "Trip");
        assertEquals(1, mResolver.update(Uri.parse(BASE + "imagedocument"), values,
                "uri=?", new String[] {"content://media/external/file/1"}));
        manager.maybeRefreshBlocking();
        Cursor tagged = query("imagedocument", new String[] {"title", "user_tags", "location__x"}, "user_tags='Trip'");
        assertTrue(tagged.moveToFirst());
        assertEquals("sunset.jpg", tagged.getString(0));
        assertEquals("Trip", tagged.getString(1));
        assertEquals("13.5", tagged.getString(2));
        tagged.close();
        assertEquals(1, mResolver.update(Uri.parse(BASE + "videodocument"), values,
                "uri='content://media/external/file/3'", null));
        manager.maybeRefreshBlocking();
        assertEquals(List.of("1200"), column(query("videodocument", new String[] {"duration"}, "duration>=1200"), 0));
    }

    private void index(DCMNRTManager manager, MediaDoc mediaDoc, int id, File file, long date, int storageId)
            throws Exception {
        file.createNewFile();
        mediaDoc.setId(id);
        mediaDoc.setTitle(file.getName());
        mediaDoc.setPath(file.getPath());
        mediaDoc.setMimeType(mediaDoc instanceof VideoMediaDoc ? "video/mp4" : "image/jpeg");
        mediaDoc.setCreationDate(date);
        mediaDoc.setStorageId(storageId);
        mediaDoc.setFatVolumeId(StorageController.getInstController().getFatVolumeId(storageId));
        mediaDoc.addCategory("root_metadata;DUMMY");
        IMediaDocConverter converter = IMediaDocConverter.getConverter(mediaDoc);
        converter.setFacetFields(manager.getFacetFields());
        Document doc = new Document();
        converter.convert2Document(mediaDoc, doc);
        // NRTMediaIndexer marks each document as pending for the late extractor (OscExtractor).
        doc.add(new StringField("OscExtractor", "false", Field.Store.YES));
        manager.updateDocument(new Term("uri", mediaDoc.getUri().toString()), doc, manager.getCurrentSearchId(), id);
    }

    private Cursor query(String table, String[] projection, String selection) {
        return mResolver.query(Uri.parse(BASE + table), projection, selection, null, null);
    }

    private static List<String> column(Cursor cursor, int column) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(column));
        }
        cursor.close();
        return values;
    }
}
