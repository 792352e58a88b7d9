/*
 * Queues an insert command for each image and then each video that the media store lists on one
 * storage volume, as part of an SD card scan. internalRun queries the media store once per media
 * type through getDataFromMediaProvider and turns each row with a valid path into a low-priority
 * insert command on the DCMController. It pauses one second after every 100 commands. Its finally
 * block closes any open cursor, starts the controller's worker threads, releases the media store
 * client and reports mStartId to the status listener. The scan ends early if the volume stops
 * being mounted.
 */
package com.samsung.dcm.framework.extractormanager.task;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;

import com.google.common.base.Preconditions;
import com.samsung.commons.Algorithms;
import com.samsung.commons.Log;
import com.samsung.dcm.framework.configuration.ExtractorsController;
import com.samsung.dcm.framework.configuration.StorageController;
import com.samsung.dcm.framework.extractormanager.Command;
import com.samsung.dcm.framework.extractormanager.CommandFactory;
import com.samsung.dcm.framework.extractormanager.DCMContainer;
import com.samsung.dcm.framework.extractormanager.DCMController;
import com.samsung.dcm.framework.extractormanager.DCM_ID;
import com.samsung.dcm.framework.extractormanager.Operation;
import com.samsung.dcm.framework.utils.SystemUtils;

import java.util.ArrayList;

public class StorageProcessorTask extends DCMTask {
	private DCMController mDCMController = null;
	private ContentProviderClient mMediaStoreClient = null;
	private int mStorageId = 0;
	private ITaskStatusListener mITaskStatusListener = null;
	/**
	 * Handed back unchanged to the listener's onFinished when the task ends.
	 */
	private int mStartId = -1;
	/**
	 * Throttle: after every LIMIT executed commands the task sleeps SLEEP_TIME ms.
	 */
	private static final long SLEEP_TIME = 1000;
	private static final int LIMIT = 100;
	private static final String[] DB_IMAGES_PROJECTION = new String[] { "_id",
			"_data", "storage_id", "mime_type" };
	/**
	 * Bound one at a time to the media_type placeholder, so all images are processed before any
	 * video.
	 */
	private static final String[] SELECTION_ARGS = { String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};

	public StorageProcessorTask(DCMController dcmController,DCMContainer dcmContainer,int storageID,ITaskStatusListener iTaskStatusListener,int startid) {
		mDCMController = Preconditions.checkNotNull(dcmController,"Controller cannot be null");
		mStorageId = storageID;
		mITaskStatusListener= iTaskStatusListener;
		mStartId = startid;
	}
	
	protected void internalRun() throws Exception{
		ContentResolver contentresolver = mDCMController.getContext().getContentResolver();
		mMediaStoreClient = contentresolver.acquireContentProviderClient(
				MediaStore.Files.getContentUri("external"));
	    // The cleanup in finally sits inside this branch, so with no client nothing runs,
	    // including starting worker threads and calling the listener.
	    if(mMediaStoreClient != null)  {  
	    	Cursor datacursor = null;
	    	final Uri external_uri = MediaStore.Files.getContentUri("external");
	    	CommandFactory commandFactory = new CommandFactory(ExtractorsController.getInstance());
	    	try {
	    		for( String selectarg : SELECTION_ARGS) {
	    			datacursor = getDataFromMediaProvider(mMediaStoreClient,DB_IMAGES_PROJECTION,new String[] {selectarg});
	    			if(datacursor != null) {
	    				Log.i(TAG, "Cursor entries =  ", datacursor.getCount());
	    				int mediaid_idx   = datacursor.getColumnIndexOrThrow("_id");
	    				int path_idx    = datacursor.getColumnIndexOrThrow("_data");
	    				int mime_idx = datacursor.getColumnIndexOrThrow("mime_type");
	    				int count=0;
	    				while(datacursor.moveToNext()) {
	    					// stop if the volume has been unmounted
	    					if (false == StorageController.getInstController().isVolumeMounted(mStorageId)) {
	    						Log.e(TAG, " Media unmounted id = ", mStorageId);
	    						// The return still runs the finally block, so worker threads start
	    						// and the listener is notified even after an unmount.
	    						return;
	    					}
	    					// Builds the file uri from the row's _id and lets
	    					// Algorithms.appendMimeToUri add the row's mime type.
	    					Uri uri = Algorithms.appendMimeToUri(Uri.parse(external_uri+"/"+datacursor.getInt(mediaid_idx)), datacursor.getString(mime_idx));
	    					String path = datacursor.getString(path_idx);
	    					if(SystemUtils.isValidPath(path)) {
	    						final DCM_ID dcmId = new DCM_ID(uri, path);
	    						final Command command = commandFactory.createInsertCommand(dcmId, Operation.Priority.LOW);
								command.setIsSdCardAction(true);
								command.setStorageId(mStorageId);
								Log.d(TAG, "insert command for path = ", path, "\nUri = ", uri+"\n storage id = "
										,mStorageId);
								mDCMController.execute(command);	
								count++;
							// Only commands actually executed are counted, so 250 valid files
							// cause pauses after the 100th and the 200th.
							if (count >= LIMIT) {
								// reset count after Limit is reached
								count = 0;
								Log.d(TAG, "Sleeping for 1 second");
								Thread.sleep(SLEEP_TIME);
							}
	    					} else {
	    						// Rows with an invalid path are only logged, and no command is
	    						// built for them.
	    						Log.d(TAG,"DELETE command for path = ", path, "\nUri = ", uri);
								}


	    					}
	    					// Closed and cleared before the next media type, so the finally block
	    					// does not close it again.
	    					datacursor.close();
	    					datacursor = null;
						} else {
							Log.e(TAG, "cursor is null");
	    			}
	    		}		
	    	} catch (Exception e) {
	    		Log.throwable(TAG, "Exceptions ",e);
	    	} finally {
				if(datacursor!=null)
	    		{
	    			datacursor.close();
	    		}
        		
        		// Now start worker threads
        		mDCMController.startWorkerThreads();
        		if (mMediaStoreClient != null)  {
        			mMediaStoreClient.release();
				}
				if (mITaskStatusListener != null) {
					mITaskStatusListener.onFinished(mStartId);
				}
			}
		}
	}
	
	
	private void sendSelfIntentForInsertOrUpdate(ArrayList<String> mediaUris, ArrayList<String> mediaPaths, int storageID) {
		    Intent insertIntent = new Intent();
			insertIntent.setAction("com.samsung.dcm.action.DCM_EXECUTE");
			insertIntent.setClassName("com.samsung.dcm", "com.samsung.dcm.framework.FrameworkService");

			Bundle bundle = new Bundle();
			bundle.putString("operation", "insert");
			bundle.putString("origin", "com.android.providers.media.MediaProvider");

			Bundle data = new Bundle();
			data.putStringArrayList("ids", mediaUris);
        	data.putInt("storageId", storageID);

			Bundle options = new Bundle();
			options.putBoolean("bulk",true);
			options.putString("reason", "sdcard");
			options.putStringArrayList("paths", mediaPaths);

			data.putBundle("options", options);

			bundle.putBundle("data", data);

			insertIntent.putExtras(bundle);
			mDCMController.getContext().startService(insertIntent);
	}
	
	/**
	 * Queries the external files uri with the selection "media_type = ? AND storage_id = <id>",
	 * where the storage id is concatenated and the media type is bound. For storage 2 and the
	 * image argument, it returns images on storage 2 only.
	 */
	private Cursor getDataFromMediaProvider(ContentProviderClient mediaStoreClient,String[] DB_IMAGES_PROJECTION, String[] selectionArgs) throws RemoteException
	{
		final Uri external_uri = MediaStore.Files.getContentUri("external");
		String mSelection = "media_type = ?" + " AND "+ "storage_id = " + mStorageId;
    	return mMediaStoreClient.query(external_uri, DB_IMAGES_PROJECTION, mSelection, selectionArgs, null, null);
	}


}
