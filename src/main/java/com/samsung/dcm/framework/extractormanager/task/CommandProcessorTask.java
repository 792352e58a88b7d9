/*
 * Feeds a batch of incoming commands into a DCMContainer, aborting those whose media can't be
 * placed on a storage. Update-family commands get their storage id from the Media store files
 * table, limited to image and video rows. The storage id of every other command is checked against
 * the storage ids collected by an unmount listener, which the constructor registers. After the
 * loop, worker threads are started. The provider client is released and the listener unregistered
 * whether or not the loop finished.
 */
package com.samsung.dcm.framework.extractormanager.task;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.samsung.commons.Log;
import com.samsung.dcm.framework.broadcastreceivers.IBroadcastListner;
import com.samsung.dcm.framework.broadcastreceivers.SystemBroadcastReceiver;
import com.samsung.dcm.framework.configuration.DCMConfig;
import com.samsung.dcm.framework.configuration.DCMServiceLocator;
import com.samsung.dcm.framework.configuration.StorageController;
import com.samsung.dcm.framework.extractormanager.Command;
import com.samsung.dcm.framework.extractormanager.DCMContainer;
import com.samsung.dcm.framework.extractormanager.DCMController;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A single instance of this task runs over the iterable of incoming commands and appends them
 * into the DCMContainer. <br>
 * Prior to entering a command into the DCMContainer, it checks the storage: <br>
 * 1. Queries the storage id of update commands from the Media store <br>
 * 2. Aborts other commands whose storage was unmounted
 */
public class CommandProcessorTask extends DCMTask {

    private DCMController mDCMController = null;
    private Iterable<Command> mCommandsToProcess = null;
    private DCMContainer mDCMContainer;

    /**
     * Matches the two '?' placeholders of the selection built in internalRun, in the same order.
     */
    private static final String [] SELECTION_ARGS = {
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};

    // broadcast management
    private SystemBroadcastReceiver mSystemBroadcastReceiver;
    // storage ids of media unmounted while this task exists
    private ConcurrentHashMap <Integer, Boolean> mUnmountedMedia = new ConcurrentHashMap <Integer, Boolean> (0);
    private final IBroadcastListner mReceiver = new IBroadcastListner() {
        @Override
        public void onIntentReceived(final SystemBroadcastReceiver.Event_id event_id, final Bundle bundle) {
            Log.i(TAG, "Bundle = ", bundle);

            String path = bundle.getString("path");
            if (path != null) {
                String[] subpath = path.split("file://");

                if (subpath.length == 2) {
                    StorageController sc = StorageController.getInstController();
                    int storage_id = sc.getStorageId(subpath[1]);
                    mUnmountedMedia.put(storage_id, false);
                }
            }
        }
    };

    public CommandProcessorTask(DCMController dcmController, Iterable<Command> commandsToProcess, DCMContainer dcmContainer) {
        mDCMController = dcmController;
        mCommandsToProcess = commandsToProcess;
        mDCMContainer = dcmContainer;

        // The listener is registered only when a config with a transport exists. Without one, no
        // unmount is recorded and non-update commands are never aborted for that reason.
        DCMConfig config = DCMServiceLocator.get(DCMConfig.class);
        if (config != null && config.getTransport() != null) {
            mSystemBroadcastReceiver = config.getTransport().getIntentReceiver();
            mSystemBroadcastReceiver.registerListener(mReceiver, SystemBroadcastReceiver.Event_id.EVENT_MEDIA_UNMOUNTED);
        }
    }

    @Override
    protected void internalRun() throws Exception {

        ContentResolver cr = mDCMController.getContext()
                .getContentResolver();

        Uri mediaUri = MediaStore.Files.getContentUri("external");
        final ContentProviderClient contentProviderClient = cr.acquireContentProviderClient(mediaUri);

        // Keeps only rows whose media type is image or video.
        final String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? OR  " +
                MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?";

        Log.i(TAG, "appendCommands ", " started ");
        try {

            for (Command command : mCommandsToProcess) {
                if (command.isUpdateFamilyCommand()) {
                    Uri updateUri = command.getDCMID().getUri();

                    String[] updateUriString = updateUri.toString().split(";");
                    final Uri mediaURI = Uri.parse(updateUriString[0]);
                    Cursor cursor = null;
                    try {
                        cursor = contentProviderClient.query(mediaURI,
                                new String[] {"storage_id"},
                                selection,
                                SELECTION_ARGS,
                                null /*sort order*/,
                                null /*cancellation object*/);
                        // Only the first row is read. No row, such as for an item that isn't image
                        // or video, aborts the command instead of queueing it.
                        if(cursor!=null && cursor.moveToNext()) {
                            // The storage id is set before the command is put, so the container
                            // receives a command that already carries it.
                            command.setStorageId(cursor.getInt(0));
                            Log.d(TAG, "storage id set as ", command.getStorageId());
                            mDCMContainer.put(command);
                        } else {
                            Log.d(TAG, "storage id failed aborted");
                            command.fireCommandCallback_onCommandAborted();
                        }

                    } finally {
                        if(null != cursor) {
                            cursor.close();
                        }
                    }
                } else {
                    // Non-update commands are judged by the storage id they already carry; only
                    // unmounts heard since construction count.
                    if (!mUnmountedMedia.containsKey(command.getStorageId())) {
                        mDCMContainer.put(command);
                    } else {
                        Log.d(TAG, "storage id unmounted");
                        command.fireCommandCallback_onCommandAborted();
                    }
                }

            }
            // Runs only after every command in the batch is queued or aborted. An exception in the
            // loop skips it, while the finally block still runs.
            mDCMController.startWorkerThreads();

        } finally {
            if (null != contentProviderClient) {
                contentProviderClient.release();
            }

            // Unregistering stops later unmount events from updating this task's map once the
            // batch is done.
            if (mSystemBroadcastReceiver != null) {
                mSystemBroadcastReceiver.unRegisterListener(mReceiver);
            }
        }
    }
}
