package com.samsung.dcm.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import com.samsung.commons.Algorithms;
import com.samsung.dcm.framework.FrameworkService;
import com.samsung.dcm.framework.extractormanager.DCMController;
import com.samsung.dcm.framework.extractormanager.task.HeavyExtractionTask;
import com.samsung.dcm.framework.lucene.DCMNRTManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does a device's part for the app under Robolectric, and no more. It seeds the
 * stand-ins from the SQL file named by -Ddevicerun.sql, whose folder holds the device's storage
 * ("$ROOT" in the file stands for it), sets the device state that the app reads
 * (battery, a mounted primary storage volume and a removable card), lets the app start from its
 * manifest, sends the insert intent that the media provider sends for the seeded files, then
 * start_osc, delivers every intent the app starts to FrameworkService until none is left and the
 * scene classification (OSC) has finished, and prints the provider's rows (images with their scene
 * types, videos, pendingOSC). Run: mvn -B -q test -Dtest=DeviceRun -Ddevicerun.sql=stubs/sample/sample.sql
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
    public static final String PRIMARY = "/storage/emulated/0";
    public static final String CARD = "/storage/extSdCard";
    public static final String DCM = "content://com.sec.dcm.provider.DCMProvider.data/";
    private static final long QUIET_MS = DCMNRTManager.kRefreshAndCommitDelayms + 500;
    private static final long TIMEOUT_MS = 120000;
    private static final long OSC_YIELD_MS = 16000;

    private static File sRoot;
    private static FrameworkService sService;
    private static int sStartId = 0;
    private static final List<Integer> sOscStartIds = new ArrayList<Integer>();
    private static final List<Long> sDeliveredAt = new ArrayList<Long>();

    @Test
    public void run() throws IOException {
        File sql = new File(System.getProperty("devicerun.sql")).getAbsoluteFile();
        setUpDevice(sql.getParentFile(), new String(Files.readAllBytes(sql.toPath()), StandardCharsets.UTF_8));
        startApp();
        deliver(mediaProviderInsert());
        deliver(oscIntent("start_osc"));
        awaitOsc();
        print("imagedocument");
        print("videodocument");
        print("pendingOSC");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the stand-ins, seeds them with the script, where "$ROOT" stands for the folder that
     * holds the device's storage, and sets battery and storage volumes.
     */
    public static void setUpDevice(File root, String script) {
        sRoot = root;
        Robolectric.setupContentProvider(MediaProviderStub.class, "media");
        Robolectric.setupContentProvider(CalendarProviderStub.class, "com.android.calendar");
        DeviceDatabase.get(app()).run(script.replace("$ROOT", root.getPath()));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        // The sticky battery intent carries only a level of 80 of 100, with no status or plugged
        // extras, which a device's battery broadcast includes; the level never changes during a
        // run.
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app().sendStickyBroadcast(battery);
        setCardMounted(true);
    }

    /** Sets the volume list: the primary storage and the card in the given state. */
    public static void setCardMounted(boolean mounted) {
        StorageManager storage = app().getSystemService(StorageManager.class);
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolume("emulated;0", new File(sRoot, PRIMARY),
                new File(sRoot, PRIMARY), "Internal", true, false, true, false, false, 0,
                UserHandle.of(0), null, null, Environment.MEDIA_MOUNTED));
        shadowOf(storage).addStorageVolume(new StorageVolume("public:179,1", new File(sRoot, CARD),
                new File(sRoot, CARD), "SD card", false, true, false, false, false, 0,
                UserHandle.of(0), null, "1A2B-3C4D", mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_UNMOUNTED));
    }

    /** Starts the app's process as a device would: its provider, then its service. */
    public static void startApp() {
        app().getContentResolver().acquireContentProviderClient(Uri.parse(DCM)).close();
        sService = Robolectric.buildService(FrameworkService.class).create().get();
    }

    /** The insert intent that the media provider sends for every file it holds. */
    public static Intent mediaProviderInsert() {
        ArrayList<String> ids = new ArrayList<String>();
        Cursor c = DeviceDatabase.get(app()).getReadableDatabase().query("files",
                new String[] { "_id", "mime_type" }, null, null, null, null, "_id");
        while (c.moveToNext()) {
            Uri uri = Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), c.getString(0));
            ids.add(Algorithms.appendMimeToUri(uri, c.getString(1)).toString());
        }
        c.close();
        Bundle data = new Bundle();
        data.putStringArrayList("ids", ids);
        return dcmIntent("insert", "com.android.providers.media.MediaProvider", data);
    }

    public static Intent dcmIntent(String operation, String origin, Bundle data) {
        Intent intent = new Intent("com.samsung.dcm.action.DCM_EXECUTE");
        intent.setClassName("com.samsung.dcm", FrameworkService.class.getName());
        intent.putExtra("operation", operation);
        intent.putExtra("origin", origin);
        intent.putExtra("data", data);
        return intent;
    }

    /** A perform_action intent for start_osc, stop_osc or dcm_policy, as the app sends itself. */
    public static Intent oscIntent(String action) {
        Bundle data = new Bundle();
        data.putString("action_name", action);
        return dcmIntent("perform_action", DCMController.class.getName(), data);
    }

    /**
     * Delivers what the app starts until the scene classification (OSC) has finished too, reading
     * the pending count and the images meanwhile as a gallery would.
     */
    public static void awaitOsc() {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        do {
            deliver(null);
            readWhileOsc();
        } while (HeavyExtractionTask.isAlive() && System.currentTimeMillis() < deadline);
        if (HeavyExtractionTask.isAlive()) {
            System.out.println("DeviceRun: OSC still running after " + TIMEOUT_MS + " ms");
        }
    }

    /**
     * Reads the pending count and the images, as a gallery does while the OSC runs; the document
     * query pauses and resumes the OSC task, which lets the policy manager tell it the CPU state.
     */
    private static void readWhileOsc() {
        query("pendingOSC", null, null).close();
        Cursor images = query("imagedocument", new String[] { "title" }, null);
        images.getCount();
        images.close();
    }

    /**
     * Sends the intent to the service, then delivers every intent the app starts until none is
     * left, the service has stopped every startId but those of the scene classification (OSC),
     * which yields to all other work, and the index has refreshed what was written.
     */
    public static void deliver(Intent intent) {
        if (intent != null) {
            app().startService(intent);
        }
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric only records a started service; this loop hands each one to the single
            // FrameworkService from startApp, so an intent naming another service still reaches
            // it.
            Intent next = shadowOf(app()).getNextStartedService();
            if (next != null) {
                Bundle data = next.getBundleExtra("data");
                if (data != null && "start_osc".equals(data.getString("action_name"))) {
                    sOscStartIds.add(sStartId + 1);
                }
                sDeliveredAt.add(System.currentTimeMillis());
                // Flags are always 0, so the service never sees the redelivery or retry starts a
                // device can send.
                sService.onStartCommand(next, 0, ++sStartId);
                quietSince = System.currentTimeMillis();
            } else if (otherWorkPending()) {
                quietSince = System.currentTimeMillis();
                if (HeavyExtractionTask.isAlive()) {
                    readWhileOsc();
                }
            } else if (System.currentTimeMillis() - quietSince > QUIET_MS) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        System.out.println("DeviceRun: work still running after " + TIMEOUT_MS + " ms");
    }

    /**
     * True while a startId other than a start_osc one is not stopped yet. The service stops ids in
     * order, so those behind a running scene classification (OSC) wait for it; OSC yields to other
     * work within its longest pause, so they are awaited that long at most.
     */
    private static boolean otherWorkPending() {
        boolean behindOsc = false;
        for (int id = shadowOf(sService).getStopSelfResultId() + 1; id <= sStartId; id++) {
            if (sOscStartIds.contains(id)) {
                behindOsc = true;
            } else if (!behindOsc || !HeavyExtractionTask.isAlive()
                    || System.currentTimeMillis() - sDeliveredAt.get(id - 1) < OSC_YIELD_MS) {
                return true;
            }
        }
        return false;
    }

    /** True when the service has stopped every startId it was given. */
    public static boolean allStopped() {
        return shadowOf(sService).getStopSelfResultId() == sStartId;
    }

    /**
     * Sends a system broadcast, as the device does, and delivers what follows. Robolectric registers
     * the manifest's receivers with their actions alone, which no intent with data matches; the
     * receivers whose whole manifest filter matches such an intent get it here, as on a device.
     */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        if (intent.getData() != null) {
            for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
                try {
                    Class<?> receiver = Class.forName(info.activityInfo.name);
                    ((BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app(), intent);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        deliver(null);
    }

    public static Cursor query(String table, String[] projection, String selection) {
        ContentResolver resolver = app().getContentResolver();
        return resolver.query(Uri.parse(DCM + table), projection, selection, null, null);
    }

    /** Prints every row of a provider table, one "column=value" list a line. */
    public static void print(String table) {
        Cursor c = query(table, null, null);
        System.out.println("== " + table + " (" + (c == null ? "no cursor" : c.getCount() + " rows") + ")");
        if (c == null) {
            return;
        }
        while (c.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (!c.isNull(i)) {
                    row.append(row.length() == 0 ? "" : ", ").append(c.getColumnName(i)).append('=').append(c.getString(i));
                }
            }
            System.out.println(row);
        }
        c.close();
    }

}
