/*
 * Walks one app run through the device broadcasts. For each source of a pause (setup wizard,
 * screen off, camera, game), an image is added and work is handed over. Two seconds later,
 * indexedBeforeResume checks that the count has not moved, and a side thread sends the resume
 * broadcast; awaitImages then waits until the new image is indexed. A policy observer registered
 * after the first image records the allow flag and the shutdown callback in fields that the
 * screen, SIOP and shutdown steps read.
 */
package com.samsung.dcm.framework.broadcastreceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;

import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.DcmTransport;
import com.samsung.dcm.framework.configuration.IDCMPolicyObserver;
import com.samsung.dcm.stubs.DeviceDatabase;
import com.samsung.dcm.stubs.DeviceRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The device's state broadcasts pause and resume the indexing executors (DCMController) and
 * allow or hold heavy work (DCMPolicyManager); shutdown stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastTest {
    @Rule
    public TemporaryFolder mRoot = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Boxed and null until the first onCanProcess call, so an assertion on it fails with a
     * NullPointerException if no callback has arrived. It is volatile because the callback may
     * write it from another thread.
     */
    private volatile Boolean mCanProcess;
    private volatile boolean mShutDown;

    @Test
    public void systemStatePausesResumesAndStopsTheWork() throws Exception {
        // Marks the setup wizard as running, so the first rebuild is held until the completion
        // broadcast.
        ShadowSystemProperties.override("persist.sys.setupwizard", "RUNNING");
        DeviceRun.setUpDevice(mRoot.getRoot(), image(1));
        DeviceRun.startApp();
        // Until the setup wizard completes, the executors hold the app's own rebuild.
        assertEquals(0, indexedBeforeResume(null, new Intent(SystemBroadcastReceiver.ACTION_SETUP_WIZARD_COMPLETE2)));
        awaitImages(1);

        DcmTransport transport = DCMServiceLocator.get(DCMConfig.class).getTransport();
        // Registered only after the first image is indexed, so policy changes before this point
        // are not recorded.
        transport.getDCMPolicyManager().registerDCMPolicyObserver(new IDCMPolicyObserver() {
            public void onCanProcess(boolean allowed) {
                mCanProcess = allowed;
            }

            public void onShutDown() {
                mShutDown = true;
            }
        });
        PowerManager power = mApp.getSystemService(PowerManager.class);
        // The shadow's interactive state is set to match each screen broadcast before that
        // broadcast is sent.
        shadowOf(power).setIsInteractive(false);
        DeviceRun.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(mCanProcess);
        shadowOf(power).setIsInteractive(true);
        DeviceDatabase.get(mApp).run(image(2));
        // Image 2 is added while the screen is off, so a count of one before SCREEN_ON shows the
        // insert was held.
        assertEquals(1, indexedBeforeResume(DeviceRun.mediaProviderInsert(), new Intent(Intent.ACTION_SCREEN_ON)));
        awaitImages(2);

        DeviceRun.broadcast(new Intent(SystemBroadcastReceiver.ACTION_CAMERA_START));
        DeviceDatabase.get(mApp).run(image(3));
        assertEquals(2, indexedBeforeResume(DeviceRun.mediaProviderInsert(),
                new Intent(SystemBroadcastReceiver.ACTION_CAMERA_STOP)));
        awaitImages(3);

        // The same action pauses when game_start is true and resumes when it is false.
        DeviceRun.broadcast(new Intent(SystemBroadcastReceiver.ACTION_SSRM_GAME_START).putExtra("game_start", true));
        DeviceDatabase.get(mApp).run(image(4));
        assertEquals(3, indexedBeforeResume(DeviceRun.mediaProviderInsert(),
                new Intent(SystemBroadcastReceiver.ACTION_SSRM_GAME_START).putExtra("game_start", false)));
        awaitImages(4);

        // A high SIOP level holds heavy work until the level drops.
        ShadowSystemProperties.override("sys.siop.level", "3");
        DeviceRun.broadcast(new Intent(SystemBroadcastReceiver.ACTION_SIOP_LEVEL).putExtra("siop_level_broadcast", 3));
        assertFalse(mCanProcess);
        ShadowSystemProperties.override("sys.siop.level", "0");
        long deadline = System.currentTimeMillis() + 30000;
        while (!mCanProcess && System.currentTimeMillis() < deadline) {
            DeviceRun.broadcast(new Intent(SystemBroadcastReceiver.ACTION_SIOP_LEVEL).putExtra("siop_level_broadcast", 0));
        }
        assertTrue(mCanProcess);

        // The media scanner's start reaches the listeners of the scan-started event.
        AtomicReference<String> scanStarted = new AtomicReference<String>();
        // The listener stores the path extra of the scan-started event, and the test polls for up
        // to 30 s because the event may arrive on another thread.
        SystemBroadcastReceiver.getInstController().registerListener((id, data) -> scanStarted.set(data.getString("path")),
                SystemBroadcastReceiver.Event_id.EVENT_MEDIA_SCAN_STARTED);
        String card = "file://" + mRoot.getRoot() + DeviceRun.CARD;
        DeviceRun.broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, Uri.parse(card)));
        deadline = System.currentTimeMillis() + 30000;
        while (scanStarted.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(card, scanStarted.get());

        // Shutdown must reach the observer and mark the transport as being on system shutdown.
        DeviceRun.broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertTrue(mShutDown);
        assertTrue(transport.isSystemOnShutdown());
    }

    /**
     * Creates an empty file on the primary volume for the id and returns its files INSERT; for
     * example, id 3 gives 3.jpg.
     */
    private String image(int id) throws Exception {
        File file = new File(mRoot.getRoot(), "storage/emulated/0/" + id + ".jpg");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return "INSERT INTO files (_id, _data, mime_type, media_type, storage_id) VALUES (" + id + ", '" + file
                + "', 'image/jpeg', 1, 65537);\n";
    }

    /** Hands the work over; 2 s later the device, from its own thread, counts the images and sends the resume broadcast. */
    private int indexedBeforeResume(Intent work, Intent resume) throws InterruptedException {
        // Stays -1 if the device thread never counts, for example when it is interrupted during
        // its sleep.
        AtomicInteger indexed = new AtomicInteger(-1);
        Thread device = new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            indexed.set(images());
            // The resume broadcast goes out only after the count, so the count sees the paused
            // state.
            mApp.sendBroadcast(resume);
        });
        device.start();
        // deliver overlaps with the device thread's sleep, and join ensures the count has been set
        // before it is returned.
        DeviceRun.deliver(work);
        device.join();
        return indexed.get();
    }

    /**
     * Keeps delivering nothing so queued work can run, until the count matches or 30 s pass, then
     * asserts so that a timeout reports the last count.
     */
    private static void awaitImages(int expected) {
        long deadline = System.currentTimeMillis() + 30000;
        while (images() != expected && System.currentTimeMillis() < deadline) {
            DeviceRun.deliver(null);
        }
        assertEquals(expected, images());
    }

    /**
     * Counts imagedocument rows by querying only the id column.
     */
    private static int images() {
        Cursor c = DeviceRun.query("imagedocument", new String[] { "id" }, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
