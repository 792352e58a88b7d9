/*
 * Keeps a table of storage volumes keyed by a derived storage id, refreshed from the system
 * storage manager, and reacts to media broadcasts by starting the framework service. A single
 * instance is created by initialize and fetched with getInstController, which throws until
 * initialize has run. Each broadcast first refreshes the table and then finds the affected volume
 * by path. A finished scan may start an OS-upgrade rebuild or an SD-scan-finished action, and an
 * unmount starts a bulk delete for that volume's id. Other components read mount state, readiness,
 * type and FAT volume id from the same table.
 */
package com.samsung.dcm.framework.configuration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.IntentHandler;
import com.samsung.dcm.framework.broadcastreceivers.IBroadcastListner;
import com.samsung.dcm.framework.broadcastreceivers.SystemBroadcastReceiver;
import com.samsung.dcm.framework.utils.DCMUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StorageController {
    private static String TAG = StorageController.class.getSimpleName();

    private StorageManager mStorageManager = null;
    private SystemBroadcastReceiver mGlobalReceiver = null;
    private ConcurrentHashMap<Integer, StorageInformation> mStorageMap = null;
    /**
     * The system root directory plus /media; a broadcast path containing it marks that the next
     * broadcast should be matched to the mounted sd volume.
     */
    private final String INTERNAL_SYSTEM_MEDIA = Environment.getRootDirectory() + "/media";
    /**
     * Set when a broadcast path contains INTERNAL_SYSTEM_MEDIA and cleared by
     * getSDCardSubSystemEntry; it changes how the following broadcast picks its volume, not the
     * current one.
     */
    protected boolean mbStartSDCardRebuild = false;
    private final IBroadcastListner mReceiver = new IBroadcastListner() {

        @Override
        public void onIntentReceived(SystemBroadcastReceiver.Event_id id, Bundle data) {
            boolean isOSRebuildSentForSDCard = false;
            Map.Entry<Integer, StorageInformation>  subSystemEntry = null;
            // The table is refreshed before any lookup so mount state reflects this event; the
            // bundle must carry a path, or the string calls below throw NullPointerException.
            updateVolumeInformation();
            Log.i(TAG, "Bundle = ", data);
            String path = data.getString("path");

            // The flag is read before it is set below, so an event whose path contains
            // INTERNAL_SYSTEM_MEDIA affects only the next event; in that mode the first mounted sd
            // entry is used whatever the path.
            if( mbStartSDCardRebuild ) {
                subSystemEntry = getSDCardSubSystemEntry();
            } else {
                subSystemEntry = getSubSystemEntry(path);
            }

            if( path.contains(INTERNAL_SYSTEM_MEDIA)) {
                mbStartSDCardRebuild = true;
            }
            if( id.equals(SystemBroadcastReceiver.Event_id.EVENT_MEDIA_SCAN_FINISHED) && path.contains("emulated")) {
                Log.i(TAG, "Sending intent for OS Upgrade for Phone contents");
                String actualPath = path.substring(7);
                DCMUtilities.startOSUpgradeRebuild(mContext, getStorageId(actualPath), false);
            } else if( id.equals(SystemBroadcastReceiver.Event_id.EVENT_MEDIA_SCAN_FINISHED) && path.contains("extSdCard")) {
                Log.i(TAG, "Sending intent for OS Upgrade for External SD contents");
                String actualPath = path.substring(7);
                isOSRebuildSentForSDCard = DCMUtilities.startOSUpgradeRebuild(mContext, getStorageId(actualPath), true);
            }

            // A finished scan on a removable volume asks FrameworkService to run SDScanFinished
            // for that storage id; volumes typed fuse never match here.
            if( id.equals(SystemBroadcastReceiver.Event_id.EVENT_MEDIA_SCAN_FINISHED) && subSystemEntry != null &&
                    (subSystemEntry.getValue().mSubsystem.equalsIgnoreCase("sd") ||
                            subSystemEntry.getValue().mSubsystem.equalsIgnoreCase("private")) && !isOSRebuildSentForSDCard) {
                Log.d(TAG, "send intent for SD card scan finished");
                Intent intent = new Intent("com.samsung.dcm.action.DCM_EXECUTE");
                intent.setClassName("com.samsung.dcm", "com.samsung.dcm.framework.FrameworkService");
                Bundle actionData = new Bundle();
                actionData.putString(IntentHandler.ValidData.Action.toString(), IntentHandler.ValidAction.SDScanFinished.toString());
                actionData.putInt("storage_id", subSystemEntry.getKey());
                Bundle extrasBundle = new Bundle();
                extrasBundle.putString(IntentHandler.ValidExtras.Origin.toString(),IntentHandler.ValidOrigins.DcmController.toString());
                extrasBundle.putString(IntentHandler.ValidExtras.Operation.toString(), IntentHandler.OperationType.PerformAction.toString());
                extrasBundle.putBundle(IntentHandler.ValidExtras.Data.toString(),actionData);
                intent.putExtras(extrasBundle);
                mContext.startService(intent);
            } else if ( id.equals(SystemBroadcastReceiver.Event_id.EVENT_MEDIA_UNMOUNTED) && subSystemEntry != null) {
                Log.d(TAG,"Sending BULK_DELETE for storage_id = " + String.valueOf(subSystemEntry.getKey()));
                Bundle options = new Bundle ();
                options.putBoolean("bulk", true);
                options.putString("reason", "sdcard");
                options.putBoolean("is_sdcard", true);
                Intent bulkdeleteIntent = new Intent("com.samsung.dcm.action.DCM_EXECUTE");
                bulkdeleteIntent.setClassName("com.samsung.dcm", "com.samsung.dcm.framework.FrameworkService");
                Bundle bundle = new Bundle();
                bundle.putString("operation", "delete");
                bundle.putString("origin", IntentHandler.ValidOrigins.DcmController.toString());
                Bundle dataBundle = new Bundle();
                dataBundle.putInt("storageId", subSystemEntry.getKey());
                if (options != null) {
                    dataBundle.putBundle("options", options);
                }

                bundle.putBundle("data", dataBundle);
                bulkdeleteIntent.putExtras(bundle);
                mContext.startService(bulkdeleteIntent);
            }
        }
    };


    private static StorageController mStorageController;

    private final Context mContext;

    private StorageController (Context context, SystemBroadcastReceiver broadcastReceiver)
    {
        mContext = Preconditions.checkNotNull(context, "content cannot be null");
        mGlobalReceiver = Preconditions.checkNotNull(broadcastReceiver, "SystemBroadcastReceiver cannot be null");

        // The table is filled before the listener is registered, so the first broadcast already
        // finds the existing volumes; only the four listed events reach this controller.
        mStorageManager = (StorageManager)mContext.getSystemService(Context.STORAGE_SERVICE);
        mStorageMap = new ConcurrentHashMap<Integer, StorageInformation>();
        updateVolumeInformation();

        mGlobalReceiver.registerListener(mReceiver, SystemBroadcastReceiver.Event_id.EVENT_MEDIA_MOUNTED,
                SystemBroadcastReceiver.Event_id.EVENT_MEDIA_UNMOUNTED,
                SystemBroadcastReceiver.Event_id.EVENT_MEDIA_SCAN_STARTED,
                SystemBroadcastReceiver.Event_id.EVENT_MEDIA_SCAN_FINISHED );
    }

    /**
     * Synchronized so the constructor and broadcast callbacks never interleave refreshes; readers
     * use the concurrent map without this lock.
     */
    private synchronized void updateVolumeInformation() {
        String path;
        int storageId;
        boolean removable;
        String state;
        boolean bMounted;
        String subsystem;
        int fatVolumeId;

        if (mStorageManager != null) {
            StorageVolume[] storageVolumes =  mStorageManager.getVolumeList();
            if(storageVolumes != null) {
                for(StorageVolume storageVolume : storageVolumes) {
                    // MTP storage id as the media provider stores it: ((index + 1) << 16) + 1
                    storageId = ((Arrays.asList(storageVolumes).indexOf(storageVolume) + 1) << 16) + 1;
                    // Ids follow list position: the first volume gets (1 << 16) + 1 = 65537 and
                    // the second 131073, so an id changes if the volume list reorders.
                    fatVolumeId = storageVolume.getFatVolumeId();
                    removable = storageVolume.isRemovable();
                    path = storageVolume.getPath();
                    state = storageVolume.getState();
                    Log.i(TAG, " state through storage volume = ", state);
                    // Removable volumes are typed sd and all others fuse; getVolumeType returns
                    // this, and the listener's SD checks rely on it.
                    subsystem = removable ? "sd" : "fuse";

                    if(mStorageManager.getVolumeState(path).equals(Environment.MEDIA_MOUNTED))
                        bMounted = true;
                    else
                        bMounted = false;

                    Log.d(TAG," storageId = ", storageId, " removable = " , removable , " path = " , path , " state = " , mStorageManager.getVolumeState(path),
                            " subsystem = " , subsystem);

                    StorageInformation data = mStorageMap.get(storageId);

                    // A known id keeps its first path, subsystem and readiness, and only mount
                    // state and FAT id are refreshed; entries are never removed, so vanished
                    // volumes stay in the table.
                    if(data == null) {
                        data = new StorageInformation (
                                path, bMounted, subsystem, fatVolumeId );
                    } else {
                        data.mbMounted = bMounted;
                        data.mFatVolumeId = fatVolumeId;
                    }

                    mStorageMap.put(storageId, data);

                }
            }
        }

        Log.v(TAG, " mounted = " ,  getMountedVolumeList());
    }

    /**
     * Later calls are ignored, so the first context and receiver win.
     */
    public static synchronized void initialize (Context context, SystemBroadcastReceiver broadcastReceiver){
        if(mStorageController == null) {
            mStorageController = new StorageController(context, broadcastReceiver);
        }
    }

    /**
     * Throws NullPointerException with this message until initialize has run.
     */
    public static synchronized StorageController getInstController() {
        return Preconditions.checkNotNull(mStorageController, "Not yet intialized");
    }

    public boolean isVolumeMounted(int storageId) {
        StorageInformation data = mStorageMap.get(storageId);
        return ( (data == null) ? false : data.mbMounted);
    }

    public void setVolumeStatus(int storageId, boolean status) {
        StorageInformation data = mStorageMap.get(storageId);
        if(data != null) {
            data.mbIsReady = status;
            Log.i(TAG, "setVolumeStatus storageId ", storageId, "status ", status);
        }
    }

    /**
     * An unknown id counts as ready (true), unlike isVolumeMounted, which returns false for it.
     */
    public boolean getVolumeStatus(int storageId) {

        boolean status;
        StorageInformation data = mStorageMap.get(storageId);

        if (data == null) {
            Log.e(TAG,"No volume with that storageid ", storageId);
            status = true;
        } else {
            status = data.mbIsReady;
            Log.v(TAG, "getVolumeStatus storageId ", storageId, "status ", status);
        }

        return status;
    }

    /**
     * A volume is listed only when both mounted and ready; getUnmountedVolumeList uses the exact
     * complement, so every known id appears in exactly one of the two lists.
     */
    public List<Integer> getMountedVolumeList() {
        ArrayList<Integer> status = new ArrayList<Integer> ();
        Set<Map.Entry<Integer, StorageInformation>> infos = mStorageMap.entrySet();

        for(Map.Entry<Integer, StorageInformation> info : infos) {
            if (info.getValue().mbMounted && info.getValue().mbIsReady)
                status.add(info.getKey());
        }
        return Collections.unmodifiableList(status);
    }

    public List<Integer> getUnmountedVolumeList() {
        ArrayList<Integer> status = new ArrayList<Integer> ();
        Set<Map.Entry<Integer, StorageInformation>> infos = mStorageMap.entrySet();

        for(Map.Entry<Integer, StorageInformation> info : infos) {
            if (!(info.getValue().mbMounted && info.getValue().mbIsReady))
                status.add(info.getKey());
        }
        return Collections.unmodifiableList(status);
    }

    public String getVolumeType(int storageId) {
        StorageInformation data = mStorageMap.get(storageId);
        return ( (data == null) ? null : data.mSubsystem);
    }

    /**
     * Returns the first volume whose path is a prefix of the argument in the map's iteration
     * order, which is not insertion order; -1 when none matches.
     */
    public int getStorageId(String path) {
        Set<Map.Entry<Integer, StorageInformation>> infos = mStorageMap.entrySet();
        Iterator<Map.Entry<Integer, StorageInformation>> iterator = infos.iterator();

        while(iterator.hasNext()) {
            Map.Entry<Integer, StorageInformation> info = iterator.next();
            if (path.startsWith(info.getValue().mPath))
                return info.getKey();
        }

        return -1;
    }

    /**
     * Matches by substring rather than prefix, so a path with a leading scheme still finds its
     * volume; returns the map entry itself, or null.
     */
    public Map.Entry<Integer, StorageInformation> getSubSystemEntry(String path) {
        Set<Map.Entry<Integer, StorageInformation>> infos = mStorageMap.entrySet();
        Iterator<Map.Entry<Integer, StorageInformation>> iterator = infos.iterator();

        while(iterator.hasNext()) {
            Map.Entry<Integer, StorageInformation> info = iterator.next();
            if (path.contains(info.getValue().mPath))
                return info;
        }

        return null;
    }

    /**
     * Clears the flag before searching, so the special mode lasts one broadcast even when no
     * mounted sd volume exists and null is returned.
     */
    protected Map.Entry<Integer, StorageInformation> getSDCardSubSystemEntry() {
        Log.i(TAG,"getSDCardSubSystemEntry", "Rebooted ?");
        mbStartSDCardRebuild = false;
        Set<Map.Entry<Integer, StorageInformation>> infos = mStorageMap.entrySet();
        Iterator<Map.Entry<Integer, StorageInformation>> iterator = infos.iterator();

        while(iterator.hasNext()) {
            Map.Entry<Integer, StorageInformation> info = iterator.next();
            if (info.getValue().mSubsystem.equalsIgnoreCase("sd") && info.getValue().mbMounted)
                return info;
        }

        return null;
    }

    /**
     * Scans the entries instead of a direct lookup; -1 means the id is unknown.
     */
    public int getFatVolumeId(int storageId) {
        int fatVolumeId = -1;
        Set<Map.Entry<Integer, StorageInformation>> infos = mStorageMap.entrySet();

        for(Map.Entry<Integer, StorageInformation> info : infos) {
            if (info.getKey() == storageId) {
                fatVolumeId = info.getValue().mFatVolumeId;
                break;
            }
        }

        return fatVolumeId;
    }


    /**
     * Per-volume record; mbIsReady starts true, changes only through setVolumeStatus and survives
     * table refreshes.
     */
    private static class StorageInformation {
        protected String mPath;
        protected boolean mbMounted;
        protected String mSubsystem;
        protected int mFatVolumeId;
        protected boolean mbIsReady;

        public StorageInformation(String path, boolean mounted, String subsystem, int fatVolumeId ) {
            mPath = path;
            mbMounted = mounted;
            mSubsystem = subsystem;
            mFatVolumeId = fatVolumeId;
            mbIsReady = true;
        }
    }
}
