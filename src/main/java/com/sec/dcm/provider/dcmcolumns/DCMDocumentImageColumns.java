/*
 * Describes image documents for the provider: the Uri of the image table, the column names an
 * image row carries, and enums for scene types and Exif orientation and flash values, each holding
 * the string stored for it. IMAGE_FULL_PROJECTION collects the usual columns for a query.
 */
package com.sec.dcm.provider.dcmcolumns;

import android.net.Uri;

public interface DCMDocumentImageColumns extends DCMBaseColumns {
	public enum DCMSceneType {
	    SCENE_TYPE_SCENERY("scenery"),
	    SCENE_TYPE_BIKE("bike"),
	    SCENE_TYPE_CAR("car"),
	    SCENE_TYPE_DESERT("desert"),
	    SCENE_TYPE_DOCUMENT("document"),
	    SCENE_TYPE_FLOWER("flower"),
	    SCENE_TYPE_FOOD("food"),
	    SCENE_TYPE_INDOOR("indoor"),
	    SCENE_TYPE_PERSON("person"),
	    SCENE_TYPE_PET("pet"),
	    SCENE_TYPE_STREET("street"),
	    ;

	    private final String scene_type;

	    DCMSceneType(String type) { scene_type = type; }
	    /**
	     * The accessor has no public modifier, so only code in this package can read the stored
	     * scene string, whereas the orientation and flash enums expose theirs publicly.
	     */
	    String type() { return scene_type; }
	}
	public enum DCMExifOrientation {
	    ORIENTATION_LANDSCAPE("landscape"),
	    ORIENTATION_PORTRAIT("portrait"),
	    ;

	    private final String orientation;

	    DCMExifOrientation(String orienrtation_type) { orientation = orienrtation_type;}
	    public String type() { return orientation; }
	}
	public enum DCMExifFlash {
	    FLASH_ENABLED("enabled"),
	    FLASH_DISABLED("disable"),
	    ;

	    private final String flash;

	    DCMExifFlash(String flash_type) { flash = flash_type;}
	    public String type() { return flash; }
	}

	/**
	 * Spelled in camel case, unlike the other column names here, and absent from
	 * DCMDocumentAllColumns.
	 */
	public final String FIELD_FACECOUNT = "faceCount";
	/**
	 * Longitude is stored in the location__x column and latitude in location__y.
	 */
	final String FIELD_LONGITUDE = "location__x";
	final String FIELD_LATITUDE = "location__y";
	public final String FIELD_RADIUS_KM = "radiuskm";
	final String FIELD_NAMED_LOCATION = "named_location";
	final String FIELD_PERSON_NAME = "person_names";
	final String FIELD_CALENDAR_EVENT = "calendar_event";
	final String FIELD_EVENT_URI = "event_uri";
	final String FIELD_SCENE_TYPE = "scene_type";
	final String FIELD_SUBSCENE_TYPE = "subscene_type";
	/**
	 * The Uri is kept in string form as well, for callers that need the text rather than the
	 * parsed Uri.
	 */
	final String URI_STRING="content://com.sec.dcm.provider.DCMProvider.data/imagedocument";
	final Uri URI = Uri.parse(URI_STRING);
	/**
	 * Redeclares the base interface's field with the same value, so the name resolves here without
	 * relying on the inherited one.
	 */
	final String FIELD_MODIFICATION_DATE = "modification_date";

	/**
	 * Starts with id and includes faceCount and both location columns, but no radius or
	 * modification date column.
	 */
	final String[] IMAGE_FULL_PROJECTION = { 
		FIELD_ID,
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
		FIELD_SUBSCENE_TYPE
		}; 
	

}
