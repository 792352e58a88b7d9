/*
 * Describes the category table of the provider: its content Uri, the column names a query can
 * project, and the codes that tell the kinds of category apart.
 */
package com.sec.dcm.provider.dcmcolumns;

import android.net.Uri;

public interface DCMCategoryColumns {

	/**
	 * Each kind of category is stored under a numeric string code, from "0" for named locations up
	 * to "5" for subscene types; type() hands back that code.
	 */
	public enum DCMCategoryType {

	    CATEGORY_NAMED_LOCATION("0"),
	    CATEGORY_PERSON_NAME("1"),
	    CATEGORY_CALENDAR_EVENT("2"),
	    CATEGORY_USER_TAG("3"),
	    CATEGORY_SCENE_TYPE("4"),
	    CATEGORY_SUBSCENE_TYPE("5"),
	    ;
	
	    String cat_type;
	
	    DCMCategoryType(String type) { cat_type = type; }
	    public String type() { return cat_type; }
	
	}

	final String FIELD_CATEGORY_NAME = "category_name";
	final String FIELD_CATEGORY_TYPE = "category_type";
	final String FIELD_MEDIA_COUNT = "media_count";
	final Uri URI = Uri.parse("content://com.sec.dcm.provider.DCMProvider.data/category");
	final String[] CATEGORY_FULL_PROJECTION = { 
		FIELD_CATEGORY_NAME, 
		FIELD_CATEGORY_TYPE,
		FIELD_MEDIA_COUNT,		
	}; 
	/**
	 * Column names for a query about pending work, written as literals because no FIELD constant
	 * here declares them.
	 */
	final String[] PENDING_FULL_PROJECTION = { 
		"PendingCount",
		"HeavyTaskRunning"
	};
}
