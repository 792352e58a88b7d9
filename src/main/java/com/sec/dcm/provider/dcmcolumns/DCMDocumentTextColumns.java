/*
 * Names the columns of text documents, such as author, format, page and word counts, and a
 * temporary text path, along with the provider Uri for text rows and their default projection.
 */
package com.sec.dcm.provider.dcmcolumns;

import android.net.Uri;

public interface DCMDocumentTextColumns extends DCMBaseColumns {
	final String FIELD_AUTHOR = "author";
	final String FIELD_CREATOR = "creator";

	final String FIELD_DESCRIPTION = "description"; 
	/**
	 * The value is "keywords", while DCMDocumentAllColumns lists the name "keyword".
	 */
	final String FIELD_KEYWORDS = "keywords";

	final String FIELD_DOC_FORMAT = "format";
	final String FIELD_LANGUAGE = "language";
	final String FIELD_PAGE_COUNT = "page_count";
	/**
	 * Shares the name attachment_count with the message columns.
	 */
	final String FIELD_ATTACHMENT_COUNT = "attachment_count";
	final String FIELD_READABLE = "readable";
	final String FIELD_TEXT_TEMP_PATH = "text_temp_path";
	final String FIELD_WORD_COUNT = "word_count";

	final Uri URI = Uri.parse("content://com.sec.dcm.provider.DCMProvider.data/textdocument");
	
	/**
	 * The default text projection has no id column and places attachment_count just after the base
	 * columns.
	 */
	final String[] TEXT_FULL_PROJECTION = { 
		FIELD_TITLE, 
		FIELD_CREATION_DATE, 
		FIELD_PATH, 
		FIELD_URI,
		FIELD_MIME,
		FIELD_USER_TAGS, 
		FIELD_ATTACHMENT_COUNT,		
		FIELD_AUTHOR, 
		FIELD_CREATOR, 
		FIELD_DESCRIPTION,
		FIELD_DOC_FORMAT,
		FIELD_KEYWORDS,
		FIELD_LANGUAGE,
		FIELD_PAGE_COUNT,
		FIELD_READABLE,
		FIELD_TEXT_TEMP_PATH,
		FIELD_WORD_COUNT
	};	
}
