package com.samsung.dcm.framework.scanner;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.ImageMediaDoc;
import com.samsung.dcm.documents.MediaDoc;

import java.io.File;

/**
 * This class is specialized version of {@link MediaProviderScanner} to handle the image
 * documents. This must be used with {@link MediaProviderScanner} only.
 */
public class ImageImporter extends MediaProviderScanner.Importer {

	/**
	 * Indices of the columns in query results, @see: IMAGES_PROJECTION
	 */
	private static final int NO_ID = 0;
	/**
	 * Every NO_* index must match its position in IMAGES_PROJECTION. "face_count" and "storage_id"
	 * are raw column names, not MediaStore constants.
	 */
	private static final int NO_DATA = 1;
	private static final int NO_FACE_COUNT = 2;
	private static final int NO_MIME_TYPE = 3;
	private static final int NO_DATE_TAKEN = 4;
	private static final int NO_LATITUDE = 5;
	private static final int NO_LONGITUDE = 6;
	private static final int NO_BUCKET_ID = 7;
	private static final int NO_STORAGE_ID = 8;
	
	/**
	 * Content type of the documents, should be equal to MEDIA_STORE_CONTENT_URI
	 */
	private static final String CONTENT_TYPE = MEDIA_STORE_CONTENT_URI;
	
	/**
	 * The basic uri of the documents, used to build the specific document uri
	 */
	private static final Uri BASE_URI = MediaStore.Files.getContentUri(CONTENT_TYPE);
	
	/** The projection to be used to scan for image files */
	private static final String[] IMAGES_PROJECTION = new String[] {
		MediaStore.Files.FileColumns._ID, //[0] 
		MediaStore.Files.FileColumns.DATA, //[1] 
		"face_count", // [2]
		MediaStore.Files.FileColumns.MIME_TYPE, // [3]
		MediaStore.Images.Media.DATE_TAKEN, //[4]
		MediaStore.Images.Media.LATITUDE, // [5]
		MediaStore.Images.Media.LONGITUDE, // [6]
		MediaStore.Images.Media.BUCKET_ID, // [7]
		"storage_id", // [8]
	};
	
	public static final String TAG = ImageImporter.class.getSimpleName();
	public static final String MY_PROFILE = "profile";
	
	/**
	 * Constructor
	 * @param contentResolver the content resolver used to access the content
	 * provider 
	 */
	public ImageImporter(ContentResolver contentResolver) {
		super(contentResolver);
	}

	@Override
	public MediaDoc scan(Uri singleUri) {
		Preconditions.checkNotNull(singleUri, "Uri is null.");
		Log.v(TAG, "Scanning image file - ", singleUri.toString());
		ImageMediaDoc doc = null;
		// Any Throwable, including a provider error, is logged and swallowed. The caller then gets
		// null, exactly as for a deleted file.
		try{
			Cursor c = mContentResolver.query(singleUri, IMAGES_PROJECTION, null, null, null);
			if (c != null) {
				if (c.moveToFirst())
					doc = extractDataFromCurrentPos(c);
				c.close();
			}
		}catch(Throwable e){
			Log.throwable(TAG, "Exception in: " + Thread.currentThread().getName(), e);
		}
		return doc;
	}
	
	/**
	 * Scan for just face count
	 * @param singleUri : uri of file 
	 * @return
	 * 	value >=0 face count
	 * 	 -1 : Not scanned yet
	 */
	public int scanForFaceCount(Uri singleUri) {
		Preconditions.checkNotNull(singleUri, "Uri is null.");
		Log.v(TAG, "Scanning image file - ", singleUri.toString());
		// -1 is returned for a null cursor, a missing row or a null column. All three look the
		// same as "not scanned yet".
		int faceCount = -1;
		// Unlike scan, nothing is caught here, so provider exceptions reach the caller.
		Cursor c = mContentResolver.query(singleUri, new String[] {"face_count"}, null, null, null);
		if (c != null) {
			if (c.moveToFirst() && !c.isNull(0))
				faceCount = c.getInt(0);
			c.close();
		}
		return faceCount;
	}

	/**
	 * Extract data from current position of the given cursor
	 * @param c cursor to extract the data from
	 * @return data wrapped in instance of {@link ImageMediaDoc}
	 */	
	private ImageMediaDoc extractDataFromCurrentPos(Cursor c) {
		
		ImageMediaDoc doc = new ImageMediaDoc();
		
		// file id
		int id = c.getInt(NO_ID);
		
		// build the uri using id and store it 
		Uri uri = ContentUris.withAppendedId(
				BASE_URI, id);
		
		// set uri and id
		doc.setId(id);
		doc.setUri(uri);
		
		// path
		if (!c.isNull(NO_DATA)) {
			String path = c.getString(NO_DATA);
			doc.setPath(path);
			// The title comes from the file name in the path: "/sdcard/DCIM/a.jpg" gives "a.jpg".
			// With no path, no title is set.
			File file = new File(path);
			doc.setTitle(file.getName());
		}
		
		// location
		if(!c.isNull(NO_LATITUDE) && !c.isNull(NO_LONGITUDE)) {
			double latitude = c.getDouble(NO_LATITUDE);
			double longitude = c.getDouble(NO_LONGITUDE);
			
			Location location = new Location("");
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			doc.setLocation(location);
		}
		
		// face count
		if(!c.isNull(NO_FACE_COUNT)){
			int faceCount = c.getInt(NO_FACE_COUNT);
			if(faceCount!=-1)//-1 means not scanned yet
				doc.setFaceCount(faceCount);
		}
		
		// mime type
		if (!c.isNull(NO_MIME_TYPE)) {
			String mimeType = c.getString(NO_MIME_TYPE);
			doc.setMimeType(mimeType);
		}
		
		// date taken
		if (!c.isNull(NO_DATE_TAKEN)) {
			// date_taken is already in milliseconds, so it is stored without the seconds
			// conversion that audio needs.
			long date = c.getLong(NO_DATE_TAKEN);
			doc.setCreationDate(date);
		}
		
		// store id
		if (!c.isNull(NO_STORAGE_ID)) {
			int sid = c.getInt(NO_STORAGE_ID);
			doc.setStorageId(sid);
		}
		
		// bucket id
		if (!c.isNull(NO_BUCKET_ID)) {
			long bid = c.getLong(NO_BUCKET_ID);
			doc.setBucketId(bid);
		}
		
		return doc;
	}
	
	@Override
	public String toString() {
		// Returns only the simple class name, "ImageImporter".
		String toStr = this.getClass().getSimpleName();
		return toStr;
	}
}
