package com.samsung.dcm.framework.scanner;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.common.base.Preconditions;
import com.samsung.commons.Algorithms;
import com.samsung.commons.Log;
import com.samsung.dcm.documents.AudioMediaDoc;
import com.samsung.dcm.documents.MediaDoc;

/**
 * This class is specialized version of {@link MediaProviderScanner} to handle the audio
 * documents. This must be used with {@link MediaProviderScanner} only.
 */
public class AudioImporter extends MediaProviderScanner.Importer {
	
	/**
	 * Placeholder returned by retrieveArtist and retrieveAlbum when no row is found. The check is
	 * case-insensitive, so a provider name equal to "<unknown>" in any case is also dropped and
	 * never stored as an artist or album.
	 */
	private static final String UNKNOWN = "<unknown>";

	/** Indices of the columns in query results */
	private static int NO_ID = 0;             /* _id         */ 
	/**
	 * Every NO_* index must match its position in MUSIC_PROJECTION. Inserting or reordering a
	 * projection column shifts every index after it.
	 */
	private static int NO_DATA = 1;           /* _data       */ 
	private static int NO_ARTIST = 2;         /* artist_id   */ 
	private static int NO_ALBUM = 3;          /* album_id    */ 
	private static int NO_YEAR = 4;           /* year        */ 
	private static int NO_TITLE = 5;          /* title       */ 
	private static int NO_MIME = 6;           /* mime_type   */ 
	private static int NO_GENRE = 7;          /* genre_name  */ 
	private static int NO_CREATION_DATE = 8;  /* date_added  */ 
	private static int NO_BUCKET_ID = 9;      /* bucket_id   */ 
	private static final int NO_STORAGE_ID = 10;  /* storage_id  */ 
	private static final String CONTENT_TYPE = MEDIA_STORE_CONTENT_URI;
	private static final Uri BASE_URI = MediaStore.Files.getContentUri(CONTENT_TYPE);
	
	/** The projection to be used to scan for audio files */
	private static final String[] MUSIC_PROJECTION = new String[] {
		MediaStore.Files.FileColumns._ID,
		MediaStore.Files.FileColumns.DATA,
		MediaStore.Audio.Media.ARTIST_ID,
		MediaStore.Audio.Media.ALBUM_ID,
		MediaStore.Audio.Media.YEAR,
		MediaStore.Files.FileColumns.TITLE,
		MediaStore.Files.FileColumns.MIME_TYPE,
		"genre_name",
		MediaStore.Files.FileColumns.DATE_ADDED,
		"bucket_id",
		"storage_id"
	};
	
	private static final String TAG = AudioImporter.class.getSimpleName();

	/**
	 * Constructor
	 * @param contentResolver the content resolver used to access the content
	 * provider 
	 */
	public AudioImporter(ContentResolver contentResolver) {
		super(contentResolver);
	}

	@Override
	public MediaDoc scan(Uri singleUri) {
		// A null uri fails here with NullPointerException, before any query runs.
		Preconditions.checkNotNull(singleUri, "uri is null");
		Log.v(TAG, "Scanning audio file - ", singleUri.toString());
		
		AudioMediaDoc doc = null;
		// A null cursor or an empty result leaves doc null. Callers read null as a file that is no
		// longer in the media store.
		Cursor c = mContentResolver.query(singleUri, MUSIC_PROJECTION, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				doc = extractFromCurrentPosition(c);
			c.close();
		}
		
		return doc;
	}

	/**
	 * extracts data from the current position of the given cursor
	 * and return it wrapped in an instance of {@link AudioMediaDoc}
	 * @param c cursor to extract the data from
	 * @return instance of {@link AudioMediaDoc}
	 */
	private AudioMediaDoc extractFromCurrentPosition(Cursor c) {
		// Only id and uri are always set. Every other field stays unset when its column is null.
		AudioMediaDoc doc = new AudioMediaDoc();

		// file id
		int id = c.getInt(NO_ID);
		doc.setId(id);
		
		// build the uri using id and store it 
		Uri uri = ContentUris.withAppendedId(
				BASE_URI, id);
		// The uri is rebuilt from the id rather than copied from singleUri, so an audio-table uri
		// comes back as a Files uri.
		doc.setUri(uri);
		
		// title
		if (!c.isNull(NO_TITLE)) {
			String title = c.getString(NO_TITLE);
			doc.setTitle(title);
		}
		
		// path
		if (!c.isNull(NO_DATA)) {
			String path = c.getString(NO_DATA);
			doc.setPath(path);
		}
		
		// mime type
		if (!c.isNull(NO_MIME)) {
			String mime = c.getString(NO_MIME);
			doc.setMimeType(mime);
		}
		
		// creation date
		if (!c.isNull(NO_CREATION_DATE)) {
			// date added in Android doc. represents time since 1970 in seconds
			Long creationDate = c.getLong(NO_CREATION_DATE);
			// the system deals with "Epoch" concept as time in milliseconds since 1970
			creationDate = Algorithms.secondsToMilliseconds(creationDate);
			// Example: 1400000000 seconds becomes 1400000000000 milliseconds.
			doc.setCreationDate(creationDate);
		}
		
		// artist
		if (!c.isNull(NO_ARTIST)) {
			int iTmp;
			String sTmp;
			// The row holds only artist_id, so each scanned file costs one extra query to resolve
			// the name.
			iTmp = c.getInt(NO_ARTIST);
			sTmp = retrieveArtist(iTmp);
			// If the lookup gives null or the placeholder, the artist stays unset.
			if (sTmp != null && !sTmp.equalsIgnoreCase(UNKNOWN)) {
				Log.d(TAG, "Artist ID=", iTmp, " Artist=", sTmp);
				doc.setArtist(sTmp);
			}
			
		}
		
		// album
		if(!c.isNull(NO_ALBUM)) {
			int iTmp;
			String sTmp;
			// Same rule as artist: one extra query, and null or "<unknown>" leaves the album
			// unset.
			iTmp = c.getInt(NO_ALBUM);
			sTmp = retrieveAlbum(iTmp);
			if(sTmp != null && !sTmp.equalsIgnoreCase(UNKNOWN)) {
				Log.i(TAG, "Album ID=", iTmp, " Album=", sTmp);
				doc.setAlbum(sTmp);
			}
		}
		
		// year
		if (!c.isNull(NO_YEAR)) {
			int year = c.getInt(NO_YEAR);
			doc.setYear(year);
		}
		
		// genre
		if (!c.isNull(NO_GENRE)) {
			String genre = c.getString(NO_GENRE);
			doc.setGenre(genre);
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
	
	/**
	 * Returns the name of the artist with the given ID
	 * @param artistId the artist ID
	 * @return name of the artist with the given ID
	 */
	private String retrieveArtist(int artistId) {
		// The result starts as UNKNOWN, so a null cursor or a missing row returns the placeholder,
		// which the caller filters out.
		String artist = UNKNOWN;
		Cursor c = null;
		// The artist is always looked up on the external volume.
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistId);
		String[] projection = { MediaStore.Audio.Artists.ARTIST };
		
		try {
			c = mContentResolver.query(uri, projection, null, null, null);
			if(c != null && c.moveToFirst())
				artist = c.getString(0);
		} finally {
			if(c != null)
				c.close();
		}
		
		return artist;
	}
	
	/**
	 * Returns the name of the album with the given ID
	 * @param albumId the album ID
	 * @return name of the album with the given ID
	 */
	private String retrieveAlbum(int albumId) {
		String album = UNKNOWN;
		Cursor c = null;
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumId);
		String[] projection = { MediaStore.Audio.Albums.ALBUM };
		
		try {
			c = mContentResolver.query(uri, projection, null, null, null);
			if(c != null && c.moveToFirst())
				album = c.getString(0);
		} finally {
			if(c != null)
				c.close();
		}
		
		return album;
	}
	

	@Override
	public String toString() {
		// Returns only the simple class name, "AudioImporter".
		String toStr = this.getClass().getSimpleName();
		return toStr;
	}
}
