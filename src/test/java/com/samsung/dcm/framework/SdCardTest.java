package com.samsung.dcm.framework;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.dcm.framework.lucene.DCMNRTManager;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The card's jobs, from the system's broadcasts: bulk delete on unmount, re-insert on scan. */
@RunWith(RobolectricTestRunner.class)
public class SdCardTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    private static final String FILES = "INSERT INTO files (_id, _data, mime_type, media_type, title, storage_id) VALUES ";

    private Intent media(String action, String volume) {
        return new Intent(action, Uri.parse("file://" + mRoot.getRoot() + volume));
    }

    private static List<String> titles(String table) throws InterruptedException {
        // Low-priority writes show once the index refreshes, kRefreshAndCommitDelayms after them.
        Thread.sleep(DCMNRTManager.kRefreshAndCommitDelayms + 1000);
        List<String> titles = new ArrayList<String>();
        Cursor c = DeviceRun.query(table, new String[] { "title" }, null);
        while (c.moveToNext()) {
            titles.add(c.getString(0));
        }
        c.close();
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void unmountDeletesTheCardsDocumentsAndScanBringsThemBack() throws Exception {
        for (String name : new String[] { "emulated/0/a.jpg", "extSdCard/d.jpg", "extSdCard/e.jpg", "extSdCard/f.mp4" }) {
            new File(mRoot.getRoot(), "storage/" + name).getParentFile().mkdirs();
            new File(mRoot.getRoot(), "storage/" + name).createNewFile();
        }
        DeviceRun.setUpDevice(mRoot.getRoot(), FILES
                + "(1, '$ROOT/storage/emulated/0/a.jpg', 'image/jpeg', 1, 'a', 65537),"
                + " (4, '$ROOT/storage/extSdCard/d.jpg', 'image/jpeg', 1, 'd', 131073),"
                + " (6, '$ROOT/storage/extSdCard/f.mp4', 'video/mp4', 3, 'f', 131073);\n");
        DeviceRun.startApp();
        DeviceRun.deliver(DeviceRun.mediaProviderInsert());
        assertEquals(Arrays.asList("a.jpg", "d.jpg"), titles("imagedocument"));
        // The start's database rebuild runs on after the insert; the card goes out once it is done.
        while (!DCMUtilities.getIsRebuildDoneStatus(RuntimeEnvironment.getApplication(), false)) {
            Thread.sleep(100);
        }
        DeviceRun.deliver(null);

        // Unmount: StorageController sends the bulk delete, which marks the card's documents
        // deleted; they stay away once the card is back, until it has been scanned.
        DeviceRun.setCardMounted(false);
        DeviceRun.broadcast(media(Intent.ACTION_MEDIA_UNMOUNTED, DeviceRun.CARD));
        DeviceRun.setCardMounted(true);
        DeviceRun.broadcast(media(Intent.ACTION_MEDIA_MOUNTED, DeviceRun.CARD));
        assertEquals(Arrays.asList("a.jpg"), titles("imagedocument"));
        assertEquals(Collections.emptyList(), titles("videodocument"));

        // Scan of the card, which gained e.jpg meanwhile: sdcard_scanned queues the card's files
        // again; the known ones come back (deleted=0), the new one is inserted.
        DeviceDatabase.get(RuntimeEnvironment.getApplication()).run(FILES
                + "(5, '$ROOT/storage/extSdCard/e.jpg'".replace("$ROOT", mRoot.getRoot().getPath())
                + ", 'image/jpeg', 1, 'e', 131073);\n");
        DeviceRun.broadcast(media(Intent.ACTION_MEDIA_SCANNER_FINISHED, DeviceRun.CARD));
        assertEquals(Arrays.asList("a.jpg", "d.jpg", "e.jpg"), titles("imagedocument"));
        assertEquals(Arrays.asList("f"), titles("videodocument"));
    }
}
