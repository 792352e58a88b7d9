/*
 * Joins image document columns and category columns into one projection for a combined query, with
 * a delimiter name marking where the image part ends.
 */
package com.sec.dcm.provider.dcmcolumns;

import android.net.Uri;

public interface DCMDocumentImageNCategoryColumns extends DCMDocumentImageColumns, DCMCategoryColumns {
	/**
	 * Both parent interfaces declare URI, so this declaration is needed for an unqualified URI to
	 * refer to one field rather than being ambiguous.
	 */
	public static final Uri URI = Uri.parse("content://com.sec.dcm.provider.DCMProvider.data/imagedocument_n_category");
	/**
	 * Sits in the projection between the image columns and the category columns, so a cursor can
	 * be split at this position.
	 */
	final public static String FIELD_CURSOR_DELIMITER = "--------";
	public static final String[] IMAGE_N_CATEGORY_FULL_PROJECTION = { 
		FIELD_TITLE, 
		FIELD_CREATION_DATE, 
		FIELD_PATH, 
		FIELD_URI,
		FIELD_MIME,
		FIELD_FACECOUNT,
		FIELD_LONGITUDE, 
		FIELD_LATITUDE,
		FIELD_EVENT_URI, 
		FIELD_NAMED_LOCATION, 
		FIELD_PERSON_NAME, 
		FIELD_CALENDAR_EVENT,
		FIELD_USER_TAGS,
		FIELD_SCENE_TYPE,
		FIELD_SUBSCENE_TYPE,
		FIELD_CURSOR_DELIMITER,
		FIELD_CATEGORY_NAME,
		FIELD_CATEGORY_TYPE,
		FIELD_MEDIA_COUNT,
		}; 	
}
