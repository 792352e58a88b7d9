/*
 * Names the columns of message documents, the sender and recipient lists, body text, attachment
 * count and message type, along with the provider Uri for message rows.
 */
package com.sec.dcm.provider.dcmcolumns;

import android.net.Uri;

public interface DCMDocumentMessageColumns extends DCMBaseColumns {
	/**
	 * The sender and recipient lists are named from_list, to_list, cc_list and bcc_list here,
	 * while DCMDocumentAllColumns has addr_from, addr_to, addr_cc and addr_bcc.
	 */
	final String FIELD_FROM_LIST = "from_list";
	final String FIELD_TO_LIST = "to_list";
	final String FIELD_CC_LIST = "cc_list";
	final String FIELD_BCC_LIST = "bcc_list";
	final String FIELD_TEXT = "text";
	final String FIELD_ATTACHMENT_COUNT = "attachment_count";
	final String FIELD_MESSAGE_TYPE = "message_type";

	final Uri URI = Uri.parse("content://com.sec.dcm.provider.DCMProvider.data/messagedocument");
	
	/**
	 * The default message projection has no id column.
	 */
	final String[] MESSAGE_FULL_PROJECTION = {
		FIELD_TITLE, 
		FIELD_CREATION_DATE, 
		FIELD_PATH, 
		FIELD_URI,
		FIELD_MIME,
		FIELD_USER_TAGS, 
		FIELD_FROM_LIST,
		FIELD_TO_LIST,
		FIELD_CC_LIST, 
		FIELD_BCC_LIST,
		FIELD_TEXT,
		FIELD_ATTACHMENT_COUNT,
		FIELD_MESSAGE_TYPE
	}; 
}
