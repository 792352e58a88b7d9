/*
 * Names the columns of video documents, including their location, size and bitrate, on top of the
 * artist and album names, and gives the provider Uri for video rows together with their default
 * projection.
 */
package com.sec.dcm.provider.dcmcolumns;

import android.net.Uri;

public interface DCMDocumentVideoColumns extends DCMAVBaseColumns {
	final String FIELD_GENRE = "genre";
	final String FIELD_DESCRIPTION = "description";
	final String FIELD_DURATION = "duration";
	final String FIELD_LANGUAGE = "language";
	final String FIELD_RESOLUTION = "resolution";
	/**
	 * The bucket display name is read from the column named bucket.
	 */
	final String FIELD_BUCKET_DISPLAY_NAME = "bucket";
	final String FIELD_NAMED_LOCATION = "named_location";
	final String FIELD_LONGITUDE = "location__x";
	final String FIELD_LATITUDE = "location__y";
	/**
	 * The radius, genre and year names are declared here but do not appear in
	 * VIDEO_FULL_PROJECTION.
	 */
	final String FIELD_RADIUS_KM = "radiuskm";
	final String FIELD_FILE_SIZE = "file_size";
	final String FIELD_BITRATE = "bitrate";	
	final String FIELD_YEAR = "year";
	final Uri URI = Uri.parse("content://com.sec.dcm.provider.DCMProvider.data/videodocument");
	/**
	 * The default video projection has no id column and lists longitude and latitude after user
	 * tags.
	 */
	final String[] VIDEO_FULL_PROJECTION = { 
			FIELD_TITLE,
			FIELD_CREATION_DATE, 
			FIELD_PATH, 
			FIELD_URI,
			FIELD_MIME,
			FIELD_ARTIST,
			
			FIELD_ALBUM, 
			FIELD_DESCRIPTION, 
			FIELD_DURATION, 
			FIELD_LANGUAGE, 
			FIELD_RESOLUTION,
			FIELD_BUCKET_DISPLAY_NAME, 
			FIELD_NAMED_LOCATION, 
			FIELD_USER_TAGS, 
			FIELD_LONGITUDE,
			FIELD_LATITUDE,
			FIELD_FILE_SIZE,
		        FIELD_BITRATE
	};
}
