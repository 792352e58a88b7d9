package com.samsung.dcm.framework.scanner;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.samsung.commons.Log;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.framework.extractormanager.DCM_ID;

/**
 * Main class in this package. This class uses
 * the android MediaStore ContentProvider to load the data.
 */
public class MediaProviderScanner {
	
	/**
	 * Base class to be extended by each specialized scanner 
	 */
	abstract static class Importer {
		/**
		 * Content URI used to scan
		 */
		static final String MEDIA_STORE_CONTENT_URI = "external";
		
	    /**
	     * content resolver used to access media store
	     */
	    ContentResolver mContentResolver;
	    
	    /**
	     * Basic Constructor
	     * @param contentResolver content resolver working with this application
	     */
	    public Importer(ContentResolver contentResolver) {
	        // The resolver is stored unchecked. Every scan by the subclass queries through it.
	        mContentResolver = contentResolver;
	    } 
		
		/**
		 * Scan a single file === re-scan a single file
		 * @param singleUri uri of the file to scan
		 * @return
		 *  MediaDoc if file is found
		 *  null otherwise
		 */
		public abstract MediaDoc scan(Uri singleUri);
	}
	
	/**
	 * Content resolver used to access media store
	 */
	private ContentResolver mContentResolver = null;
	
	/**
	 * Image specialized importer
	 */
	private ImageImporter mImage;
	
	/**
	 * Audio specialized importer
	 */
	private AudioImporter mAudio;
	
	/**
	 * Video specialized importer
	 */
	private VideoImporter mVideo;
	
	private static final String TAG = MediaProviderScanner.class.getSimpleName();
	/**
	 * Total milliseconds spent in validuri calls that did not throw.
	 */
	private long mUrimeasurement = 0l;
	private static final String []URI_PROJECTION = new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};
	private int mCount =0;
	/**
	 * Set content resolver
	 * @param contentResolver
	 */
	public void setContentResolver(ContentResolver contentResolver) {
		// This must be called before scan or validuri. Until then the resolver and the importers
		// are null, and those methods throw NullPointerException. Each call replaces all three
		// importers.
		mContentResolver  = contentResolver;
		mImage = new ImageImporter(contentResolver);
		mAudio = new AudioImporter(contentResolver);
		mVideo = new VideoImporter(contentResolver);
	}

	/**
	 * Current implementation only supports single file
	 * @param singleUri uri of the file to import
	 * @return a media document instance containing parsed data from the system
	 */
	public MediaDoc scan(Uri singleUri) {
		MediaDoc doc = null;
		
		Log.d(TAG, "Scanning uri=", singleUri);
		// The type is chosen by substring, tested in the order audio, video, image. A uri
		// containing both "audio" and "image" goes to audio. Everything from the first ';' onward
		// is dropped, so ".../audio/media/5;x" scans ".../audio/media/5". A null uri throws
		// NullPointerException, and a uri with no type keyword throws IllegalArgumentException.
		if(singleUri.toString().contains("audio")) {
			Log.d(TAG, "Scanning AUDIO file from ", singleUri);
			String []sUri = singleUri.toString().split(";");
			doc = mAudio.scan(Uri.parse(sUri[0]));
			
		} else if(singleUri.toString().contains("video")) {
			Log.d(TAG, "Scanning VIDEO file from ", singleUri);
			String []sUri = singleUri.toString().split(";");
			doc = mVideo.scan(Uri.parse(sUri[0]));
			
		} else if(singleUri.toString().contains("image")) {
			Log.d(TAG, "Scanning IMAGE file from ", singleUri);
			String []sUri = singleUri.toString().split(";");
			doc = mImage.scan(Uri.parse(sUri[0]));
			
		} else {
			Log.d(TAG, "Unknown media type or corrupted uri.");
			throw new IllegalArgumentException();
		}		

		
		// Null also results from a null cursor, or from an image scan whose exception was
		// swallowed, not only from a deleted file.
		if(doc == null)
			Log.w(TAG, "File already deleted from SD CARD ", singleUri);
		Log.d(TAG, "Specialized scanning finished.");
		return doc;
	}
	
	/**
	 * Current implementation only supports single file
	 * @param dcmId id representing the file to import. (Uri and document type)
	 * @return a media document instance containing parsed data from the system
	 */
	public MediaDoc scan(DCM_ID dcmId) {
		MediaDoc doc;
		Log.d(TAG, "Scanning: ", dcmId.getUri());
		MediaDoc.DocType docType = dcmId.getDocType();
		// The uri is passed through unchanged, with no ';' split. A null docType throws
		// NullPointerException at the switch.
		switch (docType) {
			case IMAGE :
				Log.d(TAG, "Scanning IMAGE file from ", dcmId.getUri());
				doc = mImage.scan(dcmId.getUri());
				break;
			case VIDEO :
				Log.d(TAG, "Scanning VIDEO file from ", dcmId.getUri());
				doc = mVideo.scan(dcmId.getUri());
				break;
			case AUDIO :
				Log.d(TAG, "Scanning AUDIO file from ", dcmId.getUri());
				doc = mAudio.scan(dcmId.getUri());
				break;
			default :
				Log.e(TAG, "Unknown media type ", docType);
				throw new IllegalArgumentException("Unknown media type " + docType +
						", document not scanned: " + dcmId.getUri());
		}
		return doc;
	}
	
	/**
	 * Scan for face count
	 * @param uri : uri of the file to import
	 * @param docType : type of document
	 * @return facecount  
	 */
	public int scanForFaceCount(String uri, MediaDoc.DocType docType) {
		Log.d(TAG, "Scanning for facecount : ", uri);
		// Only images carry a face count. Any other type throws.
		switch (docType) {
		case IMAGE :
			Log.d(TAG, "Scanning for facecount IMAGE file from ", uri);
			return mImage.scanForFaceCount(Uri.parse(uri));
		default :
			Log.e(TAG, "Not supported  media type ", docType);
			throw new IllegalArgumentException("Not supported  media type " + docType + ", document not scanned: " + uri);
		}
	}
	/**
	 * Returns true only when the query returns a cursor holding a row. An exception is logged
	 * and returns false before the timing is added. mCount counts every call, but mUrimeasurement
	 * sums only calls that did not throw.
	 */
	public boolean validuri(Uri singleuri) {
		long startTime = System.currentTimeMillis();
		long endQuery;
		Cursor c = null;
		mCount++;
		boolean result = false;
		try {
			c = mContentResolver.query(singleuri, URI_PROJECTION,null,null,null);
			if(c != null) {
				result = c.getCount() > 0;
				c.close();
			}
			
		} catch (Exception e) {
			Log.throwable(TAG, "Exception in: " + Thread.currentThread().getName(), e);
			return result;
		}
		if(!result)
			Log.d(TAG, singleuri.toString()," = ", result);
		endQuery = System.currentTimeMillis() - startTime;
		mUrimeasurement += endQuery;
		Log.d(TAG, "mUrimeasurement  =", mUrimeasurement, "ms  mCount = ", mCount);
		return result;
	}

}
