/*
 * Drives scene classification (OSC) end to end on a simulated device. Three solid-color images are
 * written to disk and registered as media provider rows, the screen is turned off so the policy
 * manager holds heavy work, and start_osc and stop_osc intents are delivered. The first half
 * checks that stopping leaves all three images pending. The second half checks that turning the
 * screen back on and starting again drains the queue and stores scene types and a Scenery
 * category. Every step goes through the DeviceRun helpers, called in the order setUpDevice,
 * startApp, then deliver.
 */
package com.samsung.dcm.framework;

import static com.samsung.dcm.stubs.DeviceRun.allStopped;
import static com.samsung.dcm.stubs.DeviceRun.awaitOsc;
import static com.samsung.dcm.stubs.DeviceRun.deliver;
import static com.samsung.dcm.stubs.DeviceRun.mediaProviderInsert;
import static com.samsung.dcm.stubs.DeviceRun.oscIntent;
import static com.samsung.dcm.stubs.DeviceRun.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.PowerManager;

import com.samsung.dcm.framework.extractormanager.task.HeavyExtractionTask;
import com.samsung.dcm.stubs.DeviceRun;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SceneClassificationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a size-by-size bitmap filled with one color under the primary volume's DCIM folder
     * and returns a one-row files INSERT for it. The mime type follows the compression format, so
     * PNG gives image/png and JPEG gives image/jpeg. The file path and name sit unescaped inside
     * single quotes, so names must not contain a quote.
     */
    private String image(int id, String name, int size, int color, Bitmap.CompressFormat format) throws Exception {
        File file = new File(tmp.getRoot(), DeviceRun.PRIMARY + "/DCIM/" + name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return "INSERT INTO files (_id, _data, mime_type, media_type, title, date_added, storage_id) VALUES (" + id
                + ", '" + file + "', 'image/" + (format == Bitmap.CompressFormat.PNG ? "png" : "jpeg") + "', 1, '"
                + name + "', 1700000000, 65537);\n";
    }

    /**
     * Reads the count from the first column of the first row of the pendingOSC query; it expects
     * that row to exist.
     */
    private int pending() {
        Cursor c = query("pendingOSC", null, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    @Test
    public void stopOscThenStartOsc() throws Exception {
        // Two 200-pixel images, one dark and one near-white, plus a 64-pixel dark PNG. That PNG
        // has the same color as dark.jpg but a different size and format, and it is expected to
        // end up with no scene at all.
        String sql = image(1, "dark.jpg", 200, Color.rgb(20, 20, 30), Bitmap.CompressFormat.JPEG)
                + image(2, "bright.png", 200, Color.rgb(225, 225, 225), Bitmap.CompressFormat.PNG)
                + image(3, "small.png", 64, Color.rgb(20, 20, 30), Bitmap.CompressFormat.PNG);
        // With the screen off the policy manager holds OSC, so stop_osc finds it running.
        PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        shadowOf(power).setIsInteractive(false);
        DeviceRun.setUpDevice(tmp.getRoot(), sql);
        DeviceRun.startApp();
        deliver(mediaProviderInsert());
        // With the screen off, start_osc must leave the heavy task alive, so that stop_osc below
        // has something to stop.
        deliver(oscIntent("start_osc"));
        assertTrue(HeavyExtractionTask.isAlive());
        deliver(oscIntent("stop_osc"));
        assertFalse(HeavyExtractionTask.isAlive());
        assertTrue(allStopped());
        // Stopping must not drop work: all three inserted images are still counted as pending.
        assertEquals(3, pending());

        shadowOf(power).setIsInteractive(true);
        deliver(oscIntent("start_osc"));
        // awaitOsc returns once classification has run, after which nothing is left pending.
        awaitOsc();
        assertTrue(allStopped());
        assertEquals(0, pending());
        Cursor c = query("imagedocument", new String[] { "title", "scene_type", "subscene_type" }, null);
        Map<String, String> scenes = new HashMap<String, String>();
        // Maps each title to "scene/subscene". A null column would show as the text null, so the
        // "/" expected for small.png means both columns hold empty strings.
        while (c.moveToNext()) {
            scenes.put(c.getString(0), c.getString(1) + "/" + c.getString(2));
        }
        c.close();
        assertTrue(scenes.toString(), scenes.get("dark.jpg").matches("Scenery/.*Night scene.*"));
        assertTrue(scenes.toString(), scenes.get("bright.png").matches("Scenery/.*Snow.*"));
        assertEquals("/", scenes.get("small.png"));
        // category_type=4 is expected to hold a single Scenery row whose third column counts the
        // two classified images; small.png is not counted.
        c = query("category", null, "category_type=4");
        assertTrue(c.moveToFirst());
        assertEquals("Scenery", c.getString(0));
        assertEquals(2, c.getInt(2));
        c.close();
    }
}
