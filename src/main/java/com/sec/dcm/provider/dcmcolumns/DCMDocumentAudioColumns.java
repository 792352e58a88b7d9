/*
 * Names the audio document columns and the provider Uri for audio rows, building on the artist and
 * album names it inherits.
 */
package com.sec.dcm.provider.dcmcolumns;

import android.net.Uri;

public interface DCMDocumentAudioColumns extends DCMAVBaseColumns {
	public final String FIELD_YEAR = "year";
	final String FIELD_GENRE = "genre";
	final String FIELD_DESCRIPTION = "description";
	final String FIELD_DURATION = "duration";
	final String FIELD_BITRATE = "bitrate";
	final String FIELD_FILE_SIZE = "file_size";

	final Uri URI = Uri.parse("content://com.sec.dcm.provider.DCMProvider.data/audiodocument");
	/**
	 * The columns an audio query projects by default; unlike the text, message and video
	 * projections it starts with id.
	 */
	final String[] AUDIO_FULL_PROJECTION = { 
		FIELD_ID, 
		FIELD_TITLE, 
		FIELD_CREATION_DATE, 
		FIELD_PATH, 
		FIELD_URI,
		FIELD_MIME,		
		FIELD_ARTIST, 
		FIELD_ALBUM, 

		FIELD_YEAR,
		FIELD_GENRE,
		FIELD_USER_TAGS, 
		FIELD_DESCRIPTION,
		FIELD_FILE_SIZE,
		FIELD_DURATION,
		FIELD_BITRATE
	};	
}
