/*
 * Holds the column name strings that the document column interfaces share by extending it, so each
 * document kind uses the same names for id, title, dates, path, uri, mime type, user tags and
 * bucket.
 */
package com.sec.dcm.provider.dcmcolumns;

public interface DCMBaseColumns {
	String FIELD_ID = "id";
	String FIELD_TITLE = "title";
	String FIELD_CREATION_DATE = "date";
	String FIELD_MODIFICATION_DATE = "modification_date";	
	String FIELD_PATH = "path";
	String FIELD_URI = "uri";
	String FIELD_MIME = "mimetype";
	String FIELD_USER_TAGS = "user_tags";
	String FIELD_BUCKET_ID = "bucket_id";
}
