/*
 * Checks how storage ids are derived from file paths, and that the OS upgrade rebuild is requested
 * once per storage. The first test initializes the storage controller on top of the broadcast
 * receiver and compares the id it derives for each media provider path with the provider's own
 * storage_id. The second test calls startOSUpgradeRebuild twice per storage and inspects the
 * services each call started.
 */
package com.samsung.dcm.framework.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;

import com.samsung.dcm.framework.broadcastreceivers.SystemBroadcastReceiver;
import com.samsung.dcm.framework.utils.DCMUtilities;
import com.samsung.dcm.stubs.DeviceRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage a path belongs to, and the OS upgrade rebuild asked once per storage. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    @Test
    public void storageIdComesFromThePathPrefixAndMatchesTheMediaProvider() {
        DeviceRun.setUpDevice(mRoot.getRoot(), "INSERT INTO files (_id, _data, storage_id) VALUES"
                + " (1, '$ROOT/storage/emulated/0/DCIM/a.jpg', 65537), (2, '$ROOT/storage/extSdCard/b.jpg', 131073);\n");
        Application app = RuntimeEnvironment.getApplication();
        // StorageController takes the SystemBroadcastReceiver instance, so the receiver is
        // initialized first and passed in.
        StorageController.initialize(app, SystemBroadcastReceiver.initialize(app));
        StorageController storage = StorageController.getInstController();

        Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] { "_data", "storage_id" }, null, null, null);
        assertEquals(2, c.getCount());
        while (c.moveToNext()) {
            // For every provider row, the stored storage_id must equal the id derived from its
            // path.
            assertEquals(c.getInt(1), storage.getStorageId(c.getString(0)));
        }
        c.close();
        // The volume's path must begin the path: anything else is on no known storage.
        assertEquals(-1, storage.getStorageId("/data" + mRoot.getRoot() + DeviceRun.CARD + "/b.jpg"));
    }

    @Test
    public void osUpgradeRebuildIsAskedOncePerStorage() {
        Application app = RuntimeEnvironment.getApplication();
        // The first call starts a service whose data bundle names the rebuild action and the
        // storage id; a second call for the same id returns false and starts nothing.
        assertTrue(DCMUtilities.startOSUpgradeRebuild(app, 65537, false));
        Intent rebuild = shadowOf(app).getNextStartedService();
        assertEquals("osupgrade_db_rebuild", rebuild.getBundleExtra("data").getString("action_name"));
        assertEquals(65537, rebuild.getBundleExtra("data").getInt("storage_id"));
        assertFalse(DCMUtilities.startOSUpgradeRebuild(app, 65537, false));
        assertNull(shadowOf(app).getNextStartedService());

        // The card has its own: its first scan still asks for it.
        assertTrue(DCMUtilities.startOSUpgradeRebuild(app, 131073, true));
        assertTrue(shadowOf(app).getNextStartedService().getBundleExtra("data").getBoolean("isExternalSDCard"));
        assertFalse(DCMUtilities.startOSUpgradeRebuild(app, 131073, true));
    }
}
