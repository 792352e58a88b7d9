/*
 * Sets up a fake device with two images and two videos spread over the internal and sd-card
 * storages, and indexes them through a media provider insert. It then deletes one image and one
 * video through a DCM delete intent and checks which titles the provider tables still list.
 */
package com.samsung.dcm.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.dcm.framework.scanner.MediaProviderScanner;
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

/** The delete job: the media provider's delete takes the documents out of the index. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    /**
     * Gathers the title column of every row the provider returns for the table, separated by
     * spaces with no trailing space; if there are no rows the result is empty text.
     */
    private static String titles(String table) {
        StringBuilder titles = new StringBuilder();
        Cursor c = DeviceRun.query(table, new String[] { "title" }, null);
        while (c.moveToNext()) {
            titles.append(c.getString(0)).append(' ');
        }
        c.close();
        return titles.toString().trim();
    }

    @Test
    public void deletedFilesLeaveTheIndex() throws Exception {
        for (String name : new String[] { "emulated/0/a.jpg", "emulated/0/b.mp4", "extSdCard/d.jpg", "extSdCard/f.mp4" }) {
            new File(mRoot.getRoot(), "storage/" + name).getParentFile().mkdirs();
            new File(mRoot.getRoot(), "storage/" + name).createNewFile();
        }
        // Storage id 65537 goes with the emulated/0 files and 131073 with the extSdCard files, so
        // both storages take part in the delete.
        DeviceRun.setUpDevice(mRoot.getRoot(), "INSERT INTO files (_id, _data, mime_type, media_type, title, storage_id) VALUES"
                + " (1, '$ROOT/storage/emulated/0/a.jpg', 'image/jpeg', 1, 'a', 65537),"
                + " (2, '$ROOT/storage/emulated/0/b.mp4', 'video/mp4', 3, 'b', 65537),"
                + " (4, '$ROOT/storage/extSdCard/d.jpg', 'image/jpeg', 1, 'd', 131073),"
                + " (6, '$ROOT/storage/extSdCard/f.mp4', 'video/mp4', 3, 'f', 131073);\n");
        DeviceRun.startApp();
        DeviceRun.deliver(DeviceRun.mediaProviderInsert());
        DeviceRun.deliver(null);

        // The media provider drops a.jpg and f.mp4 and says so. The files stay on disk here, so
        // only the index can hide them.
        DeviceDatabase.get(RuntimeEnvironment.getApplication()).run("DELETE FROM files WHERE _id IN (1, 6);");
        Bundle data = new Bundle();
        data.putStringArrayList("ids", new ArrayList<String>(Arrays.asList(
                "content://media/external/file/1;images", "content://media/external/file/6;video")));
        DeviceRun.deliver(DeviceRun.dcmIntent("delete", "com.android.providers.media.MediaProvider", data));
        // Image titles come back with their extension, as d.jpg, while the video keeps its media
        // title b; the deleted a.jpg and f.mp4 are gone from both tables.
        assertEquals("d.jpg", titles("imagedocument"));
        assertEquals("b", titles("videodocument"));

        // The scanner holds a deleted file's uri invalid, a present one valid.
        MediaProviderScanner scanner = new MediaProviderScanner();
        // The scanner needs a content resolver before validuri can query the media database.
        scanner.setContentResolver(RuntimeEnvironment.getApplication().getContentResolver());
        assertFalse(scanner.validuri(Uri.parse("content://media/external/file/1")));
        assertTrue(scanner.validuri(Uri.parse("content://media/external/file/2")));
    }
}
