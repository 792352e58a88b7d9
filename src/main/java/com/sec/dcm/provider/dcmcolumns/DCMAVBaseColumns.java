/*
 * Adds the artist and album column names to the base document columns, for the audio and video
 * column sets that extend it.
 */
package com.sec.dcm.provider.dcmcolumns;

public interface DCMAVBaseColumns extends DCMBaseColumns {
	String FIELD_ARTIST = "artist";
	String FIELD_ALBUM = "album";
}
