/*
 * Collects string keys as constants, one per field such as uri, path, date or latitude. The class
 * is final and has no state or methods.
 */
package com.samsung.dcm.documents;

public final class BundleFields {
    public final static String SFIELD_SLIST = "slist";
    public final static String SFIELD_URI = "uri";
    public final static String SFIELD_PATH = "path";
    public final static String SFIELD_CREATION_DATE = "date";
    public final static String SFIELD_PERSON = "person";
    public final static String SFIELD_LOCATION = "location";
    public final static String SFIELD_LATITUDE = "latitude";
    public final static String SFIELD_LONGITUDE = "longitude";
    public final static String SFIELD_SCENE_TYPE = "scene_type";
    public final static String SFIELD_SUBSCENE_TYPE = "subscene_type";
    public final static String SFIELD_EVENT_URI = "event_uri";
    public final static String SFIELD_EVENT_TITLE = "event_title";
    public final static String SFIELD_USER_TAG = "user_tag";
    public final static String SFIELD_DUMMY = "dummy";
    public final static String SFIELD_REQUEST_TYPE = "request_type";
    public final static String SFIELD_SCORELIST = "scorelist";
    /**
     * Its value is the upper-case 'SEARCH', unlike the lower-case keys above.
     */
    public final static String SFIELD_SEARCH_BUNDLE = "SEARCH";

}
