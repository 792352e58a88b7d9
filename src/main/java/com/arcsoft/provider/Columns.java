/*
 * Holds the string keys, content URIs, broadcast action names and database names that clients use
 * to reach a face database through a media content provider. Nested classes group column names per
 * table, and each inherits the shared _id key and the face directory path from BaseColumns. The
 * outer class holds the URIs, the actions and the raw SQL database names. No logic runs here
 * beyond building the URIs and the directory path once, at class load.
 */
package com.arcsoft.provider;

import android.net.Uri;
import android.os.Environment;

public class Columns {
	
	public static class BaseColumns {
		public static final String _ID="_id";
		
		/**
		 * Computed once when BaseColumns is first loaded, from the external storage root plus a
		 * hidden folder. The field is not final, so any code may reassign it for every later
		 * reader.
		 */
		public static String FaceDir = Environment.getExternalStorageDirectory().toString() + "/.face/";
	}

	public static class FileColumns extends BaseColumns {
		public static final String FACE_COUNT="face_count";
		public static final String SCAN_PRIORITY="scan_pri";
	}

	public static final class PersonColumns extends BaseColumns {
		protected static final String FLAG="flag";
		public static final String NAME = "name";
		public static final String USER_DATA = "user_data";
		public static final String COVER = "cover";
	}
	
	public static final class FaceColumns extends BaseColumns {
		public static final String GROUP_ID = "group_id";
		public static final String PERSON_ID = "person_id";
		/**
		 * The constant's spelling differs from the stored column string, so queries should use the
		 * constant rather than retype the name.
		 */
		public static final String RECOMMANDED_ID = "recommended_id";
		public static final String SIMILARITY = "similarity";
		public static final String FACE_DATA = "face_data";
		public static final String POS_LEFT = "pos_left";
		public static final String POS_RIGHT = "pos_right";
		public static final String POS_TOP = "pos_top";
		public static final String POS_BOTTOM = "pos_bottom";
		public static final String AUTO_GROUP = "auto_group";
		public static final String IMAGE_ID = "image_id";

	}	
	
	public static final class KeyFaceColumns extends BaseColumns {
		public static final String GROUP_ID = "group_id";
		public static final String PERSON_ID = "person_id";
		public static final String FACE_ID = "face_id";
		public static final String FACE_DATA = "face_data";
		public static final String RIGHT_COUNT = "right_count";
		public static final String WRONG_COUNT = "wrong_count";
		public static final String CARD_ID = "card_id";

	}	

	public static final Uri RAW_SQL_URI = Uri.parse("content://media/external/raw_sql");
	public static final Uri FACES_URI = Uri.parse("content://media/external/faces");
	/**
	 * Key faces and persons sit under the internal volume path, while faces, raw SQL, scanner and
	 * similar-person requests use the external one.
	 */
	public static final Uri KEY_FACES_URI = Uri.parse("content://media/internal/faces");
	public static final Uri PERSONS_URI = Uri.parse("content://media/internal/persons");
	public static final Uri FACE_SCANNER_REQUEST_URI = Uri.parse("content://media/external/face_scanner");
	public static final Uri GET_SIMILAR_PERSONS_URI = Uri.parse("content://media/external/similar_persons");
	/**
	 * Unlike the URIs above, this is a plain String, so callers must parse it before using it as a
	 * Uri.
	 */
	public static final String FACE_SCANNER_PROGRESS_URI = "content://media/face_scanning_progress";

	
	protected static final String FACE_COUNT = "face_count";
	
	/**
	 * These two auto-group actions hold exactly the same strings as the scanner started and
	 * finished actions, so one receiver filter matches both names.
	 */
	public static final String ACTION_FACE_AUTO_GROUP_STARTED = "com.android.media.FACE_SCANNER_STARTED";
	public static final String ACTION_FACE_AUTO_GROUP_FINISHED = "com.android.media.FACE_SCANNER_FINISHED";
	
	public static final String ACTION_FACE_SCANNER_STARTED = "com.android.media.FACE_SCANNER_STARTED";
	public static final String ACTION_FACE_SCANNER_FINISHED = "com.android.media.FACE_SCANNER_FINISHED";
	public static final String ACTION_FACE_SCANNER_STOPPED = "com.android.media.FACE_SCANNER_STOPPED";
	public static final String ACTION_FACE_SCANNER_PROGRESS = "com.android.media.FACE_SCANNER_PROGRESS";
	
	public static final String ACTION_FACE_GET_SIMILAR_PERSONS_FINISHED = "com.android.media.FACE_GET_SIMILAR_PERSONS_FINISHED";
			
	
	protected static String IGNORE_NOTIFY = "ignoreNotify";

	/**
	 * Names that select which database a raw SQL request targets.
	 */
	public static final String RAW_SQL_MAIN_DB = "main";
	public static final String RAW_SQL_PERSON_DB = "person";
}
