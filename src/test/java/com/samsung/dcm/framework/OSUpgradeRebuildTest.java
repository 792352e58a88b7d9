/*
 * Indexes five media files, then rewrites the four on the internal storage so they look like
 * documents from an older version. It then broadcasts a media-scanner-finished event for the
 * primary storage and checks that the scan makes them visible again with current values, including
 * a bucket change made in the meantime.
 */
package com.samsung.dcm.framework;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.lucene.DCMIndexSearcher;
import com.samsung.dcm.framework.lucene.DCMNRTManager;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.samsung.dcm.stubs.DeviceDatabase;
import com.samsung.dcm.stubs.DeviceRun;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.facet.taxonomy.CategoryPath;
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
import java.util.Collections;
import java.util.List;

/** The OS upgrade rebuild: the internal storage's scan rewrites the documents an older version left. */
@RunWith(RobolectricTestRunner.class)
public class OSUpgradeRebuildTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    private static String titles(String table, String selection) {
        List<String> titles = new ArrayList<String>();
        Cursor c = DeviceRun.query(table, new String[] { "title" }, selection);
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        // Sorting makes the result independent of the order in which the provider returns rows;
        // joining an empty list gives the empty string.
        Collections.sort(titles);
        return String.join(" ", titles);
    }

    @Test
    public void scanOfTheInternalStorageRewritesOldDocuments() throws Exception {
        for (String name : new String[] { "emulated/0/a.jpg", "emulated/0/b.jpg", "extSdCard/c.jpg", "emulated/0/v.mp4", "emulated/0/s.mp3" }) {
            new File(mRoot.getRoot(), "storage/" + name).getParentFile().mkdirs();
            new File(mRoot.getRoot(), "storage/" + name).createNewFile();
        }
        DeviceRun.setUpDevice(mRoot.getRoot(), "INSERT INTO files (_id, _data, mime_type, media_type, title, datetaken, storage_id, bucket_id) VALUES"
                + " (1, '$ROOT/storage/emulated/0/a.jpg', 'image/jpeg', 1, 'a', 1000, 65537, 11),"
                + " (2, '$ROOT/storage/emulated/0/b.jpg', 'image/jpeg', 1, 'b', 2000, 65537, 11),"
                + " (3, '$ROOT/storage/extSdCard/c.jpg', 'image/jpeg', 1, 'c', 3000, 131073, 12),"
                + " (4, '$ROOT/storage/emulated/0/v.mp4', 'video/mp4', 3, 'v', 4000, 65537, 11),"
                + " (5, '$ROOT/storage/emulated/0/s.mp3', 'audio/mpeg', 2, 's', 5000, 65537, 11);\n");
        DeviceRun.startApp();
        DeviceRun.deliver(DeviceRun.mediaProviderInsert());
        DeviceRun.deliver(null);

        // The internal storage's documents as an older version wrote them: storage id 0 and no
        // fatvolume_id, so no query finds them.
        DCMNRTManager nrt = DCMServiceLocator.get(DCMConfig.class).getTransport().getNRTManager();
        // Ids 1, 2, 4 and 5 are the files with storage id 65537; c.jpg on 131073 is left as it
        // was, and scoreDocs[0] is taken as the one document for each uri.
        for (int id : new int[] { 1, 2, 4, 5 }) {
            DCMIndexSearcher searcher = nrt.getDCMIndexSearcher();
            Document doc = searcher.getDoc(searcher.searchAfter(null, new TermQuery(new Term("uri",
                    "content://media/external/file/" + id)), null, 1, null).scoreDocs[0].doc, null);
            ArrayList<CategoryPath> categories = new ArrayList<CategoryPath>();
            Document old = new Document();
            // Copies the stored fields and facet categories into a new document, so the update
            // carries everything except the two fields changed below.
            DCMUtilities.getCopyOfCurrentDoc(doc, categories, old);
            old.removeField("fatvolume_id");
            old.removeField("storage_id");
            old.add(new IntField("storage_id", 0, Field.Store.YES));
            // Replaces the document at the searcher's generation id, after which that searcher is
            // released.
            nrt.update(old, categories, searcher.getGenerationId(), false);
            searcher.release();
        }
        // Blocks until the reader reflects all four updates, so the queries below see them.
        nrt.maybeRefreshBlocking();
        // Only c.jpg still has the fields that queries filter on; audio has no provider table, so
        // it is checked through the index further down.
        assertEquals("c.jpg", titles("imagedocument", null));
        assertEquals("", titles("videodocument", null));
        // a.jpg moved to another bucket meanwhile.
        DeviceDatabase.get(RuntimeEnvironment.getApplication()).run("UPDATE files SET bucket_id = 21 WHERE _id = 1;");

        // The uri is the primary storage path under the temporary root, so only the internal
        // storage is rescanned.
        DeviceRun.broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED,
                Uri.parse("file://" + mRoot.getRoot() + DeviceRun.PRIMARY)));
        assertEquals("a.jpg b.jpg c.jpg", titles("imagedocument", null));
        // Bucket 11 now holds only b.jpg, because the rescan took a.jpg's new bucket 21 from the
        // media database.
        assertEquals("b.jpg", titles("imagedocument", "bucket_id=11"));
        assertEquals("a.jpg", titles("imagedocument", "bucket_id=21"));
        assertEquals("v", titles("videodocument", null));
        DCMIndexSearcher searcher = nrt.getDCMIndexSearcher();
        Document audio = searcher.getDoc(searcher.searchAfter(null, new TermQuery(new Term("uri",
                "content://media/external/file/5")), null, 1, null).scoreDocs[0].doc, null);
        // The audio document, which no table shows, also gets its storage id 65537 back.
        assertEquals(65537, audio.getField("storage_id").numericValue().intValue());
        searcher.release();
    }
}
