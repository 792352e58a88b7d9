/*
 * Lists every column name a document row can carry across all media kinds, so a name read at run
 * time can be matched back to a constant. Each constant keeps its column name as a string, which
 * toString returns and fromString searches. FULL_PROJECTION repeats those names as plain literals
 * for use as a query projection.
 */
package com.sec.dcm.provider.dcmcolumns;

import com.google.common.base.Preconditions;

public enum DCMDocumentAllColumns {
	id("id"),
	title("title"),
	date("date"),
	modification_date("modification_date"),
	path("path"),
	uri("uri"),
	mimetype("mimetype"),
	user_tags("user_tags"),
	artist("artist"),
	album("album"),
	year("year"),
	genre("genre"),
	location__x("location__x"),
	location__y("location__y"),
	radiuskm("radiuskm"),
	event_uri("event_uri"),
	named_location("named_location"),
	person_names("person_names"),
	calendar_event("calendar_event"),
	scene_type("scene_type"),
	subscene_type("subscene_type"),
	description("description"),
	duration("duration"),
	language("language"),
	resolution("resolution"),
	bucket("bucket"),
	addr_from("addr_from"),
	addr_to("addr_to"),
	addr_cc("addr_cc"),
	addr_bcc("addr_bcc"),
	text("text"),
	attachment_count("attachment_count"),
	message_type("message_type"),
	author("author"),
	creator("creator"),
	format("format"),
	keyword("keyword"),
	page_count("page_count"),
	readable("readable"),
	text_temp_path("text_temp_path"),
	word_count("word_count"),
	file_size("file_size"),
	bitrate("bitrate"),
	text_body("text_body"),
	last_updated_time("last_updated_time") ,
	bucket_id("bucket_id") ;

	/**
	 * The column name that toString returns and fromString compares against; for every constant it
	 * is spelled the same as the constant itself.
	 */
	private final String mName;

	DCMDocumentAllColumns(String name) {
		mName = name;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return mName;
	}
	
	/**
	 * Walks the constants in declaration order and returns the first whose name equals str
	 * ignoring case, so "TITLE" and "title" both give title; a name with no match gives null
	 * rather than an exception. A null str makes Preconditions.checkNotNull throw a
	 * NullPointerException before the loop starts.
	 */
	public static final DCMDocumentAllColumns fromString(final String str) {
		Preconditions.checkNotNull(str, "DCMDocumentAllColumns fromString param is null");
	    for (DCMDocumentAllColumns s : DCMDocumentAllColumns.values()) {
	        if (s.mName.equalsIgnoreCase(str)) {
	            return s;
	        }
	    }
	    return null;
	}
	
	/**
	 * Holds every column name of the enum in declaration order except id. The names are literals,
	 * not built from the constants, so a constant added above has to be added here by hand as
	 * well.
	 */
	public static final String[] FULL_PROJECTION = new String[] { 
		"title",
		"date",
		"modification_date",
		"path",
		"uri",
		"mimetype",
		"user_tags",
		"artist",
		"album",
		"year",
		"genre",
		"location__x",
		"location__y",
		"radiuskm",
		"event_uri",
		"named_location",
		"person_names",
		"calendar_event",
		"scene_type",
		"subscene_type",
		"description",
		"duration",
		"language",
		"resolution",
		"bucket",
		"addr_from",
		"addr_to",
		"addr_cc",
		"addr_bcc",
		"text",
		"attachment_count",
		"message_type",
		"author",
		"creator",
		"format",
		"keyword",
		"page_count",
		"readable",
		"text_temp_path",
		"word_count",
		"file_size",
		"bitrate", "text_body", "last_updated_time" , "bucket_id"};
}
