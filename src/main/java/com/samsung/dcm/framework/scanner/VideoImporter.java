package com.samsung.dcm.framework.scanner;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.common.base.Preconditions;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.MediaDoc;
import com.samsung.dcm.documents.VideoMediaDoc;

/**
 * This class is specialized version of {@link MediaProviderScanner} to handle the video
 * documents. This must be used with {@link MediaProviderScanner} only.
 */
public class VideoImporter extends MediaProviderScanner.Importer {
	
	/**
	 * Indices of the columns in query results
	 */
	private static int NO_ID=0;                         // _id
	/**
	 * Every NO_* index must match its position in VIDEO_PROJECTION, which has 16 columns numbered
	 * 0 to 15.
	 */
	private static int NO_DATA=1;                       // _data
	private static int NO_TITLE=2;                      // title
	private static int NO_MIME_TYPE=3;                  // mime_type
	private static int NO_CREATION_DATE=4;              // datetaken
	private static int NO_ARTIST=5;                     // artist
	private static int NO_ALBUM=6;                      // album
	private static int NO_DESCRIPTION=7;                // description
	private static int NO_DURATION=8;                   // duration
	private static int NO_LANGUAGE=9;                   // language
	private static int NO_RESOLUTION=10;                // resolution
	private static int NO_BUCKET_DISPLAY_NAME=11;       // bucket_display_name
	private static int NO_LATITUDE=12;                  // latitude
	private static int NO_LONGITUDE=13;                 // longitude
	private static int NO_BUCKET_ID=14;                 // bucket_id
	private static final int NO_STORAGE_ID = 15;        // storage_id
	
	private static final String CONTENT_TYPE = MEDIA_STORE_CONTENT_URI;
	private static final Uri BASE_URI = MediaStore.Files.getContentUri(CONTENT_TYPE);

	/**
	 * Projection used to scan the media store to fetch only specific columns
	 */
	private static final String[] VIDEO_PROJECTION = new String[] {
		MediaStore.Files.FileColumns._ID,        //[0]
		MediaStore.Files.FileColumns.DATA,       //[1]
		MediaStore.Files.FileColumns.TITLE,      //[2]
		MediaStore.Files.FileColumns.MIME_TYPE,  //[3]
		MediaStore.Video.Media.DATE_TAKEN, //[4]
		MediaStore.Video.Media.ARTIST,     //[5]
		MediaStore.Video.Media.ALBUM,      //[6]
		MediaStore.Video.Media.DESCRIPTION,//[7]
		MediaStore.Video.Media.DURATION,   //[8]
		MediaStore.Video.Media.LANGUAGE, //[9]
		MediaStore.Video.Media.RESOLUTION, //[10]
		MediaStore.Video.Media.BUCKET_DISPLAY_NAME, //[11]
		MediaStore.Video.Media.LATITUDE, //[12]
		MediaStore.Video.Media.LONGITUDE, //[13]

		MediaStore.Video.Media.BUCKET_ID, //[14]
		"storage_id", //[15]
	};
	
	private static final String TAG = VideoImporter.class.getSimpleName();

	/**
	 * Constructor
	 * @param contentResolver the content resolver used to access the content
	 * provider 
	 */
	public VideoImporter(ContentResolver contentResolver) {
		super(contentResolver);
	}

	@Override
	public MediaDoc scan(Uri singleUri) {
		Preconditions.checkNotNull(singleUri, "Uri is null.");
		Log.v(TAG, "Scanning video file - ", singleUri.toString());
		
		Preconditions.checkNotNull(singleUri, "uri is null");
		
		VideoMediaDoc doc = null; // null stands here for already deleted file
		// A null cursor or an empty result returns null. Provider exceptions propagate, because
		// nothing is caught here.
		Cursor c = mContentResolver.query(singleUri, VIDEO_PROJECTION, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				doc = extractFromCurrentPosition(c);
			c.close();
		}
		return doc;
	}

	/**
	 * Extract data from current position of the given cursor
	 * @param c cursor to extract the data from
	 * @return data wrapped in instance of {@link VideoMediaDoc}
	 */
	private VideoMediaDoc extractFromCurrentPosition(Cursor c) {
		// Only id and uri are always set. Every other field stays unset when its column is null.
		VideoMediaDoc doc = new VideoMediaDoc();

		// file id
		int id = c.getInt(NO_ID); // File Id
		
		// set file id
		doc.setId(id);
		
		// build the uri using id and store it 
		Uri uri = ContentUris.withAppendedId(
				BASE_URI, id);
		doc.setUri(uri);
		
		// title
		if (!c.isNull(NO_TITLE)) {
			String title = c.getString(NO_TITLE);
			doc.setTitle(title);
		}
		
		// mime type
		if (!c.isNull(NO_MIME_TYPE)) {
			String mimeType = c.getString(NO_MIME_TYPE);
			doc.setMimeType(mimeType);
		}
		
		// creation date - date taken
		if (!c.isNull(NO_CREATION_DATE)) {
			// date_taken is already in milliseconds and is stored as-is, unlike audio's date_added
			// in seconds.
			Long creationDate = c.getLong(NO_CREATION_DATE);
			doc.setCreationDate(creationDate);
		}
		
		// artist
		if (!c.isNull(NO_ARTIST)) {
			// Artist and album are read directly from the video row as text. Unlike audio, there
			// is no id lookup and no "<unknown>" filtering.
			String artist = c.getString(NO_ARTIST);
			doc.setArtist(artist);
		}
		
		// album
		if (!c.isNull(NO_ALBUM)) {
			String album = c.getString(NO_ALBUM);
			doc.setAlbum(album);
		}
		
		// description
		if (!c.isNull(NO_DESCRIPTION)) {
			String description = c.getString(NO_DESCRIPTION);
			doc.setDescription(description);
		}
		
		// duration
		if (!c.isNull(NO_DURATION)) {
			// The duration is kept in milliseconds, as MediaStore stores it.
			Long duration = c.getLong(NO_DURATION);
			doc.setDuration(duration);
		}
		
		// language
		if (!c.isNull(NO_LANGUAGE)) {
			String language = c.getString(NO_LANGUAGE);
			doc.setLanguage(language);
		}
		
		// resolution
		if (!c.isNull(NO_RESOLUTION)) {
			// The resolution is kept as the provider's string, such as "1920x1080", and is not
			// parsed.
			String resolution = c.getString(NO_RESOLUTION);
			doc.setResolution(resolution);
		}
		
		// bucket display name
		if (!c.isNull(NO_BUCKET_DISPLAY_NAME)) {
			String bucketDisplayName = c.getString(NO_BUCKET_DISPLAY_NAME);
			doc.setBucketDisplayName(bucketDisplayName);
		}
		
		// path
		if (!c.isNull(NO_DATA)) {
			String path = c.getString(NO_DATA);
			doc.setPath(path);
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
		// Returns only the simple class name, "VideoImporter".
		String toStr = this.getClass().getSimpleName();
		return toStr;
	}

}
