/*
 * Fixed, human-readable error messages for query validation. They describe rejected selections,
 * projections, table URIs, range queries and field/document-type mismatches. The class holds only
 * string constants, with no state or methods, so any code reporting one of these conditions can
 * refer to a shared message.
 */
package com.sec.dcm.provider;

/**
 * Each field is a compile-time constant, so Java copies its text into every class that references
 * it. After changing a message, recompile those classes too or they keep the old text.
 */
public class DCMErrorValues {
	public static final String DCM_ERR_ALL_DOCUMENT_N_CATEGORY_SEARCH_MADE_WITHOUT_CAT_SELECTION = "All Document and Category Search Made with out Category Selection";
	/**
	 * The text requires latitude and longitude together; one without the other makes a spatial
	 * query incomplete.
	 */
	public static final String DCM_ERR_BOTH_LAT_LONG_REQUIRED="Both Latitude and Longitude Required for Spatial Query";
	public static final String DCM_ERR_DOCUMENT_QUERY_ERROR = "Document Query Error";
	public static final String DCM_ERR_IMAGE_N_CATEGORY_SEARCH_MADE_WITH_OUT_CAT_SELECTION = "Image and Category Search Made with out Category Selection";
	public static final String DCM_ERR_INVALID_SEL = "Invalid Selection";
	/**
	 * This message and the next cover the null-projection cases. Here both projection and
	 * selection are null. The next covers a null projection whose selection lacks DOC_TYPE.
	 */
	public static final String DCM_ERR_BOTH_PROJECTION_AND_SELECTION_NULL = "Both Projection and Selection are NULL, atleast DOC_TYPE must be present in selection";
	public static final String DCM_ERR_BOTH_PROJECTION_NULL_NO_DOC_TYPE = "Projection is NULL and DOC_TYPE not present in Selection";
	public static final String DCM_ERR_INVALID_LOCATION_IN_SELECTION="Invalid Location in selection";
	public static final String DCM_ERR_INVALID_FACECOUNT_IN_SELECTION="Invalid Facecount in selection";
	public static final String DCM_ERR_INVALID_YEAR_IN_SELECTION="Invalid Year in selection";
	/**
	 * Range messages need both bounds; the year and duration forms appear further down.
	 */
	public static final String DCM_ERR_MINUMUM_TWO_DATES_REQUIRED	="From Date and To Date required for Date Range Query";
	public static final String DCM_ERR_MISSING_SEL_ARGUMENTS	="Selection Arguments Missing";
	/**
	 * The text names FIELD_PATH exactly, so renaming that field means updating this message as
	 * well.
	 */
	public static final String DCM_ERR_PATH_NOT_ALLOWED_IN_SELECTION	="FIELD_PATH not allowed in Selection";
	public static final String DCM_ERR_INVALID_SEL_ARGS ="Invlaid Selection Arguments";
	public static final String DCM_ERR_INVALID_TABLE_URI = "Invalid Table URI";
	public static final String DCM_ERR_WRONG_TABLE_URI = "Wrong Table URI";
	public static final String DCM_ERR_WRONG_SELECTION_COLUMN = "Wrong Selection Column";
	
	
	/**
	 * One message per selection field, each reporting that the requested document type does not
	 * support that field. Adding a filterable field means adding a matching message in this style.
	 */
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_YEAR_IN_SELECTION = "Wrong Document Type Requested for Year Selection";	
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_LOCATION_IN_SELECTION = "Wrong Document Type Requested for Location Selection";	
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_NAMED_LOCATION_IN_SELECTION = "Wrong Document Type Requested for Named Location Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_PERSON_IN_SELECTION = "Wrong Document Type Requested for Person Name Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_EVENT_URI_IN_SELECTION = "Wrong Document Type Requested for Event URI Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_CALENDAR_EVENT_IN_SELECTION = "Wrong Document Type Requested for Calendar Event Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_DURATION_IN_SELECTION = "Wrong Document Type Requested for Duration Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_FC_IN_SELECTION = "Wrong Document Type Requested for Face Count Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_SCENE_TYPE_IN_SELECTION = "Wrong Document Type Requested for Scene Type Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_ARTIST_IN_SELECTION = "Wrong Document Type Requested for Artist Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_ALBUM_IN_SELECTION = "Wrong Document Type Requested for Album Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_GENRE_IN_SELECTION = "Wrong Document Type Requested for Genre Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_DESC_IN_SELECTION = "Wrong Document Type Requested for Description Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_LANG_IN_SELECTION = "Wrong Document Type Requested for Language Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_RESOLUTION_IN_SELECTION = "Wrong Document Type Requested for Resolution Selection";
	public static final String DCM_ERR_WRONG_DOC_TYPE_FOR_BUCKET_IN_SELECTION = "Wrong Document Type Requested for Bucket Selection";
	
	/**
	 * These follow the date-range message above: each range query needs both a from and a to
	 * value.
	 */
	public static final String DCM_ERR_TWO_YEARS_REQUIRED = "From Year and To Year required for Year Range Query";
	public static final String DCM_ERR_TWO_DURATION_REQUIRED = "From Duration and To Duration required for Duration Range Query";
	
	/**
	 * Like the FIELD_PATH message, this one names a field, FIELD_MIME, that may not appear in a
	 * selection.
	 */
	public static final String DCM_ERR_MIMETYPE_NOT_ALLOWED_IN_SELECTION = "FIELD_MIME not allowed in Selection";

	
	
}
