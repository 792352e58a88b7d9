package com.samsung.dcm.documents;

import java.util.HashMap;

/**
 * This class maintains all the mapping relations between the package-name and the fields in the mediadoc DTO.
 */
public class PackageFieldMapping {
	
	private HashMap<String, String> mHmap;

	public PackageFieldMapping() {
		// Keys are "package:" plus a package name. Values are a root category followed by
		// '#'-separated names.
		mHmap = new HashMap<String, String>();
		
		// add mapper for each DTO
		mHmap.put("package:com.android.providers.calendar", MediaDoc.CATEGORY_ROOT_CALENDAREVENT+"#event_uri#calendar_event");
		mHmap.put("package:com.android.providers.contacts", MediaDoc.CATEGORY_ROOT_PERSON_NAME+"#person_names");
	}
	
	/**
	 * Returns the internal map, so changes made by callers alter it.
	 */
	public HashMap<String, String> getMapping(){
		
		return mHmap;
	}

}
