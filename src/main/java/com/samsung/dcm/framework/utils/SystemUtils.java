/*
 * Static helpers that check device conditions and keep a few persistent flags for the indexing
 * service. Battery and memory checks read live system state, while the heavy-start, OS-upgrade and
 * Lucene-version values each live in their own private SharedPreferences file and are read back
 * with fixed defaults. Most setters and the heavy-flag getter are static synchronized, so they
 * share one class-wide lock. Path helpers test file existence, a fixed SD-card prefix, or the
 * mount state reported by StorageController. CPU counts come from /proc/stat or from the per-core
 * sysfs directories, and OOM handling is passed on to the controller found through the service
 * locator.
 */
package com.samsung.dcm.framework.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.SystemProperties;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.DcmTransport;
import com.samsung.dcm.framework.configuration.StorageController;
import com.samsung.dcm.framework.extractormanager.DCMController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SystemUtils {

    private static final String TAG = SystemUtils.class.getSimpleName();
    /**
     * Overwritten on every isBatterOK call, so it holds the most recent battery verdict shared by
     * all callers.
     */
    private static boolean isBatteryOK = false;
    private static boolean isMemoryOK = false;
    private static boolean isTemperatureOK = true;
    private static final int MAX_CPU_NOS = 8;
    /**
     * Key names are used inside separate preference files ("Pref", "OSUpgradePrefForMedia",
     * "OSUpgradePrefForExtSd", "LuceneVersion"), so each key is unique only within its own file.
     */
    public static String kKeyHeavyStartFlag = "KeyHeavyStartFlag";
    private static String kKeyOSUpgradeStartFlagForMedia = "KeyOSUpgradeStartFlagForMedia";
    private static String kKeyOSUpgradeStartFlagForExtSd = "KeyOSUpgradeStartFlagForExtSd";
    private static String kKeyLuceneVersion = "KeyLuceneVersion";
    private static final String CPU_DEV_BASE_PATH = "/sys/devices/system/cpu/cpu";
    public static final int LOW_BATTERY_THRESHOLD_PERC = 5;
    private static final String PROC_STAT = "/proc/stat";
    public static final String SKIPHEAVY_PERMISSION = "com.sec.dcm.provider.DCMProvider.SKIPHEAVY";


    /**
     * Returns 0 when context is null or no battery intent is available, and isBatterOK treats 0 as
     * a low-battery case.
     */
    public static int getBatteryPerc(Context context) {
        int bPer = 0;

        if (context == null) {
            return bPer;
        }

        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // leaving a receiver registered.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent bStatus = context.registerReceiver(null, filter);
        if (bStatus == null) {
            return bPer;
        }

        int level = bStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = bStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Integer percentage scaled to 0..100, for example level 150 with scale 200 gives 15000 /
        // 200 = 75.
        bPer = (level * 100) / scale;
        Log.d(TAG, "Battery  bPer =", bPer, "%");

        return bPer;
    }

    public static boolean isBatterOK(Context context) {

        int bPer = getBatteryPerc(context);
        Log.d(TAG, "isBatterOK  bPer =", bPer, "%");

        // The threshold is strict: 5% counts as low and 6% passes.
        if(LOW_BATTERY_THRESHOLD_PERC < bPer){
            isBatteryOK = true;
        } else {
            Log.e(TAG, "Low Battery Case: Level:", bPer, "%");
            isBatteryOK = false;
        }

        return isBatteryOK;
    }

    /**
     * Decides only from ActivityManager's lowMemory flag, while availMem, totalMem and threshold
     * are just logged.
     */
    public static boolean isMemoryOK(Context context) {
        boolean status = false;
        if (context == null) {
            isMemoryOK = false;
            return isMemoryOK;
        }
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memInfo);

        Log.d(TAG, "isMemoryOK lowmemory =", memInfo.lowMemory, " availMem = " ,memInfo.availMem, " totalMem = "
                , memInfo.totalMem, " threshold = ", memInfo.threshold);
        Log.i(TAG, "LM:", memInfo.lowMemory, ",AM:", memInfo.availMem);

        if(memInfo.lowMemory) {
            status = false;
        }
        else {
            status = true;
        }
        return status;

    }

    public static boolean isTemperatureOK() {
        /* Currently Not implemented*/
        return isTemperatureOK;
    }

    public static void killself() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The OSC feature stays enabled unless the system property is exactly "false". Any other value
     * gives true.
     */
    public static boolean isOSCEnabled(){

        boolean enableosc = true;
        String kKeySystemOSC = "persist.sys.dcm.enableosc";
        String data = SystemProperties.get(kKeySystemOSC);

        if(data != null && data.equals("false")) {

            enableosc = false;
            return enableosc;
        }
        return enableosc;
    }

    /**
     * Defaults to true when the key has never been written to the "Pref" file.
     */
    public static synchronized boolean getHeavySharedPref(Context context) {
        boolean defaultPrefValue = true;
        Preconditions.checkNotNull(context, "Context cannot be null");

        SharedPreferences pref = context.getSharedPreferences(
                "Pref", Context.MODE_PRIVATE);
        if (null != pref) {
            defaultPrefValue = pref.getBoolean(kKeyHeavyStartFlag, defaultPrefValue);
            Log.i(TAG, "pref_value getHeavySharedPref is =", defaultPrefValue);
        }
        return defaultPrefValue;
    }

    /**
     * When VA is disabled the stored value is forced to true, whatever the caller passed.
     */
    public static synchronized void setHeavySharedPref(Context context, boolean status) {
        Preconditions.checkNotNull(context, "Context cannot be null");
        status = (DCMConfig.isVAEnabled()) ? status : true;
        SharedPreferences pref = context.getSharedPreferences(
                "Pref", android.content.Context.MODE_PRIVATE);
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putBoolean(kKeyHeavyStartFlag, status);
                // commit() writes synchronously, so the value is on disk before the lock is
                // released.
                editor.commit();
                Log.i(TAG, "setHeavySharedPref set as ", status);
            }
        }

    }

    /**
     * Defaults to false until setOSUpgradeSharedPrefForMedia stores a value. Unlike the setter,
     * this getter is not synchronized.
     */
    public static boolean getOSUpgradeSharedPrefForMedia(Context context) {
        boolean defaultPrefValue = false;
        Preconditions.checkNotNull(context, "Context cannot be null");

        SharedPreferences pref = context.getSharedPreferences(
                "OSUpgradePrefForMedia", Context.MODE_PRIVATE);
        if (null != pref) {
            defaultPrefValue = pref.getBoolean(kKeyOSUpgradeStartFlagForMedia, defaultPrefValue);
            Log.i(TAG, "pref_value getOSUpgradeSharedPrefForMedia is =", defaultPrefValue);
        }
        return defaultPrefValue;
    }

    public static synchronized void setOSUpgradeSharedPrefForMedia(Context context, boolean status) {
        Preconditions.checkNotNull(context, "Context cannot be null");
        SharedPreferences pref = context.getSharedPreferences(
                "OSUpgradePrefForMedia", android.content.Context.MODE_PRIVATE);
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putBoolean(kKeyOSUpgradeStartFlagForMedia, status);
                editor.commit();
                Log.i(TAG, "setOSUpgradeSharedPrefForMedia set as ", status);
            }
        }

    }

    /**
     * Uses a preference file separate from the media flag, so the external-SD and media upgrade
     * states are tracked independently.
     */
    public static synchronized void setOSUpgradeSharedPrefForExtSd(Context context, boolean status) {
        Preconditions.checkNotNull(context, "Context cannot be null");
        SharedPreferences pref = context.getSharedPreferences(
                "OSUpgradePrefForExtSd", android.content.Context.MODE_PRIVATE);
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putBoolean(kKeyOSUpgradeStartFlagForExtSd, status);
                editor.commit();
                Log.i(TAG, "setOSUpgradeSharedPrefForExtSd set as ", status);
            }
        }

    }

    public static boolean getOSUpgradeSharedPrefForExtSd(Context context) {
        boolean defaultPrefValue = false;
        Preconditions.checkNotNull(context, "Context cannot be null");

        SharedPreferences pref = context.getSharedPreferences(
                "OSUpgradePrefForExtSd", Context.MODE_PRIVATE);
        if (null != pref) {
            defaultPrefValue = pref.getBoolean(kKeyOSUpgradeStartFlagForExtSd, defaultPrefValue);
            Log.i(TAG, "pref_value getOSUpgradeSharedPrefForExtSd is =", defaultPrefValue);
        }
        return defaultPrefValue;
    }

    public static synchronized void setLuceneVersion(Context context, String versionName) {

        Preconditions.checkNotNull(context, "Context cannot be null");
        SharedPreferences pref = context.getSharedPreferences(
                "LuceneVersion", android.content.Context.MODE_PRIVATE);
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putString(kKeyLuceneVersion, versionName);
                editor.commit();
                Log.i(TAG, "setLuceneVersion set as ", versionName);
            }
        }

    }

    /**
     * Returns null when no version has been stored yet, so callers must handle a missing value.
     */
    public static String getLuceneVersion(Context context) {
        String defaultPrefValue = null;
        Preconditions.checkNotNull(context, "Context cannot be null");

        SharedPreferences pref = context.getSharedPreferences(
                "LuceneVersion", Context.MODE_PRIVATE);
        if (null != pref) {
            defaultPrefValue = pref.getString(kKeyLuceneVersion, defaultPrefValue);
            Log.i(TAG, "pref_value getLuceneVersion is =", defaultPrefValue);
        }
        return defaultPrefValue;
    }

    /**
     * Returns quietly if the DCMConfig or its transport is missing. Otherwise it calls onOOM on
     * the transport's DCMController, which is not null-checked.
     */
    public static synchronized void handlerOOM() {
        //Get the transport
        DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
        if (config == null) {
            return;
        }

        DcmTransport transport = config.getTransport();
        if (transport == null) {
            return;
        }

        DCMController controller = transport.getDCMController();
        controller.onOOM();
    }

    /**
     * Checks only that the path exists, so it is true for directories as well as files. A null
     * path gives false.
     */
    public static boolean isValidPath(String path) {

        boolean status = false;
        if (path != null) {
            File file = new File(path);
            if (file.exists())
                status = true;
        }

        if(status == false) {
            Log.i(TAG, "File does not exist ");
        }

        return status;
    }

    public static int getNoOfCPUCores() {
        /*
         * Counts the "cpu" lines of /proc/stat, up to MAX_CPU_NOS.
         *
         * @return The number of cores, or -1 if nothing could be counted
         */

        RandomAccessFile reader = null;
        int no_of_cpus = -1; // The aggregate "cpu" line is counted too, so start at -1

        try {
            reader = new RandomAccessFile(PROC_STAT, "r");
            String line = null;

            // Lines such as "intr" or "ctxt" do not start with "cpu" and are skipped. With the
            // aggregate line plus cpu0..cpu3 the count goes -1 → 4.
            for (; null != (line = reader.readLine()); ) {
                if (line.startsWith("cpu")) {
                    no_of_cpus++;
                    // Stops once 8 cores are counted, so larger machines report 8.
                    if (no_of_cpus >= MAX_CPU_NOS) {
                        break;
                    }
                }
            }
            reader.close();
            reader = null;

        } catch (Exception e) {
            Log.e(TAG, "getCPUCoresOnline Exception: online cpus so far is:", no_of_cpus);
        } finally {
            Log.e(TAG, "getCPUCoresOnline Failed");
            if (null != reader) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException e) {
                    Log.e(TAG, "reader close");
                }
            }
        }
        return no_of_cpus;
    }

    /**
     * Probes cpu0..cpu7 under sysfs one by one. A present directory counts even if a
     * lower-numbered one is absent, so the result is how many of those 8 paths exist.
     */
    public static int getNoOfCPUCoresEx() {

        int no_of_cpus = 0;
        try {
            for (int cpu_number = 0; cpu_number < MAX_CPU_NOS; cpu_number++) {

                String cpuDevPath = CPU_DEV_BASE_PATH + Integer.toString(cpu_number);
                File dir = new File(cpuDevPath);
                if (dir.exists()) {
                    no_of_cpus++;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getNoOfCPUCoresEx", e.toString());
            // Falls back to a fixed count of 4 if probing throws.
            no_of_cpus = 4;
        }
        return no_of_cpus;
    }

    /**
     * Pure string prefix test. It never touches the file system, so it does not check that the
     * file exists or that the card is mounted.
     */
    public static boolean isFileInSdCard(String path) {
        boolean status = false;
        if ((path != null) && path.startsWith("/storage/extSdCard"))
            status = true;
        return status;
    }

    /**
     * Requires both that the path exists and that StorageController reports its storage volume as
     * mounted. A missing path never reaches the storage lookup.
     */
    public static boolean isValidPathforOSC(String path) {

        boolean status = isValidPath(path);
        if (true == status) {
            int storageid = StorageController.getInstController().getStorageId(path);
            if(!StorageController.getInstController().isVolumeMounted(storageid))
                status = false;
        }
        return status;
    }

    /**
     * Treats the shutdown-request property as shutting down only for the two exact values compared
     * below. Any other value, or null, gives false.
     */
    public static boolean isSystemShutdown()
    {
        boolean bBeingShutdown = false;
        String value = SystemProperties.get("sys.shutdown.requested");
        Log.d(TAG, "isSystemShutdown ",value);

        if(null != value && (value.equals("0") || value.equals("1GlobalActions restart"))) {
            bBeingShutdown = true;
        }
        return bBeingShutdown;
    }

    /**
     * Both arguments are required, and Preconditions throws NullPointerException on null. The
     * result is true only when the package manager reports SKIPHEAVY_PERMISSION as granted to that
     * package.
     */
    public static boolean hasPermissionToSkipHeavy(Context context, String packageName) {
        Preconditions.checkNotNull(context, "Context cannot be null");
        Preconditions.checkNotNull(packageName, "packageName cannot be null");
        boolean bHasPermission = (PackageManager.PERMISSION_GRANTED ==
                context.getPackageManager().checkPermission(SKIPHEAVY_PERMISSION, packageName));
        return bHasPermission;
    }
}
