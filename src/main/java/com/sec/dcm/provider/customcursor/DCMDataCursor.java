/*
 * Exposes the results of a DCMQueryRunner as an Android windowed cursor, loading Lucene documents
 * into a CursorWindow one page at a time. The query runs on the first fillWindow call, made by
 * getCount or by a move outside the current window, and its row count is cached in mCount. onMove
 * refills the window whenever the target row is not inside it. addRowToWindow turns each document
 * into one row, reading a field or joining matching category values for each requested column.
 * close also closes the query runner.
 */
package com.sec.dcm.provider.customcursor;

import android.database.AbstractWindowedCursor;
import android.database.CursorWindow;

import com.samsung.commons.Log;
import com.samsung.dcm.framework.indexer.converter.MediaDocConverter;
import com.sec.dcm.provider.db.DCMQueryRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class DCMDataCursor extends AbstractWindowedCursor {

	public static final String TAG = DCMDataCursor.class.getSimpleName();
	
	/**
	 * When moving backwards, the refill starts this many rows before the target so that nearby
	 * earlier rows are also held.
	 */
	private static final  int WINDOW_RATIO = 100;
	/**
	 * Upper limit on the rows loaded by one fill.
	 */
	public static final int WINDOW_SIZE = 300;
	private static final int NO_COUNT=-1;
	/**
	 * Stays NO_COUNT until the query has run; fillWindow uses it to run the query at most once.
	 */
	private int mCount = NO_COUNT;
	private DCMQueryRunner mQueryRunner;
	private String[] mColumns;
	private Map<String, Integer> mColumnNameMap; 
	
	public DCMDataCursor(DCMQueryRunner queryRunner) {
		super();
		mQueryRunner = queryRunner;
		mColumns = mQueryRunner.getColumnNames();
		if (mColumnNameMap == null) {
			int colCount = mColumns.length;
			// Maps each column name to its position; with duplicate names the last index wins.
			Map<String,Integer> map = new HashMap<String, Integer>(colCount, 1.0f);
			for (int i = 0; i < colCount; ++i) {
				map.put(mColumns[i], i);
			}
			mColumnNameMap = map;
		}
	}
	@Override
	public String[] getColumnNames() {
		return mColumns;
	}

	@Override
	public int getColumnIndex(String columnName) {
	    // Unknown names give -1, as the Cursor contract expects.
	    Integer i = mColumnNameMap.get(columnName);
	    return i != null ? i.intValue() : -1;
	}
	
	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		Log.d(TAG, "onMove called with oldPosition:",oldPosition," and newPosition:",newPosition);
		// A refill is needed when there is no window yet or newPosition falls outside [start,
		// start + numRows).
		if(mWindow == null || newPosition < mWindow.getStartPosition() || newPosition >= (mWindow.getStartPosition() + mWindow.getNumRows())) {
			// Forward moves start the new window at the target itself. Backward moves start up to
			// WINDOW_RATIO rows earlier, so a window 300..599 moved to 250 is refilled from 150
			// and then holds 150..449.
			int startPos = newPosition;
			if(mWindow != null && newPosition < mWindow.getStartPosition()) {
				startPos = cursorPickFillWindowStartPosition(newPosition);
			}
			 try {
				 Log.d(TAG, "Calling fill window inside onMove");
				 fillWindow(startPos);
			 } 
			 catch (Throwable e) {
				 Log.throwable(TAG, "fill Window thrown excpetion inside onMove()", e);
				 mPos = -1;
				 return false;
			 }
		}
		mPos = newPosition;
		return true;
	}	

	@Override
	public int getCount() {
		// The first call runs the query through fillWindow(0), which also loads the first page. If
		// the query itself fails, mCount stays NO_COUNT and a later call tries again.
		if(mCount == NO_COUNT) {
			try {
				fillWindow(0);
			} catch (IOException e) {
				Log.throwable(TAG, "fill Window thrown excpetion inside getCount()", e);
				return 0;
			}
		    
		}
		
		Log.d(TAG, "getCount=",mCount);
		return mCount;
	}
	
	public void close() {
		Log.d(TAG, "Inside close()");
		// Releases the window through the base class before closing the query runner.
		super.close();
		mQueryRunner.close();
	}
	
	@Override
	protected void finalize() {
		try {
			// Closing happens here only if a window was ever created.
			if(mWindow != null) {
				mWindow.clear();
				close();
			}
		} finally {
			super.finalize();
		}
	}
	
	@Override
	protected void clearOrCreateWindow(String name) {
		// An existing window is reused after its rows are cleared.
		if(mWindow == null) {
			mWindow = new CursorWindow(name);
		} else {
			mWindow.clear();
		}
	}
	
	private void fillWindow(int requiredPos) throws IOException {
		// CursorWindow.clear resets the column count and start position, so both are set again
		// after clearing. The start position is set only once the rows are in.
		clearOrCreateWindow("DCM CursorWindow");
		if(mCount == NO_COUNT) {
			mCount = mQueryRunner.run();
		}
		mWindow.setNumColumns(mColumns.length);
		fillDocsinWindow(requiredPos);
		mWindow.setStartPosition(requiredPos);
	}

	private void fillDocsinWindow(int startPos) throws IOException {
		try {
			
			// Loads min(WINDOW_SIZE, mCount - startPos) rows. For example, mCount 1000 and
			// startPos 900 give 100 rows.
			int count = (((mCount - startPos) < WINDOW_SIZE)?(mCount - startPos):WINDOW_SIZE);
			ArrayList<Document> docList = mQueryRunner.getLuceneDocuments(startPos, count );
			for(Document doc : docList) {
				addRowToWindow(doc, mWindow);
			}
			
		} catch (Throwable e) {
			Log.throwable(TAG, "Exception in fillDocsinWindow:", e);
			throw new IOException(e);
		}
	}
	
	private int cursorPickFillWindowStartPosition(int cursorPosition) {
		// Clamped at zero, so a target of 40 starts the window at 0.
		return Math.max(cursorPosition - WINDOW_RATIO, 0);
	}
	
	private void addRowToWindow(Document doc, final CursorWindow window) throws OutOfMemoryError {
		// allocRow returns false when the window has no room for another row.
		if (!window.allocRow()) {
			Log.e(TAG,"Out of memory Error in allocating row to cursor window");
			throw new OutOfMemoryError();
		}
		// The row just allocated is the last one in the window.
		int row = window.getNumRows() - 1;
		Log.d(TAG,"Row:",row);
		// Works on a copy of the categories. Each category column removes the entries it used, so
		// one entry feeds at most one column in this row, and the document itself is left
		// unchanged.
		ArrayList<String> copyCategoryList = new ArrayList<String>(Arrays.asList(doc.getValues("categories")));
		for(String col : mColumns) {
			
			// Column names are matched ignoring case. A column that matches no branch is left
			// unset in the row. The id, title, uri and mimetype fields are read without a null
			// check.
			if(col.equalsIgnoreCase("id")){
				window.putLong(doc.getField("id").numericValue().longValue(), row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("title")) {
				window.putString(doc.getField("title").stringValue(), row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("date")) {
				IndexableField date = doc.getField("date");
				window.putLong(date != null ? date.numericValue().longValue():0, row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("path")) {
				
				IndexableField path = doc.getField("path");
				Log.d(TAG, "Path fetched:",path!=null?path.stringValue():"null");
				// A missing path is stored as the literal string "null" rather than as SQL NULL.
				window.putString(path!=null?path.stringValue():"null", row,
						mColumnNameMap.get(col));
				
			} else if (col.equalsIgnoreCase("uri")) {
				window
						.putString(doc.getField("uri").stringValue(), row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("mimetype")) {
				window.putString(doc.getField("mimetype").stringValue(),
						row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("faceCount")) {
				// A missing face count, or one equal to
				// MediaDocConverter.DEFAULT_FACE_COUNT_VALUE, is stored as 0.
				if(doc.getField("faceCount")!=null && (doc.getField("faceCount").numericValue().intValue() != MediaDocConverter.DEFAULT_FACE_COUNT_VALUE)) {
					window.putLong(doc.getField("faceCount").numericValue().intValue(), row, mColumnNameMap.get(col));
				} else {
					window.putLong(0, row, mColumnNameMap.get(col));
				}
			} else if (col.equalsIgnoreCase("location__x")) {

				if (doc.getField("location__x") != null) {
					window.putString(doc.get("location__x"), row,
							mColumnNameMap.get(col));
				} else {
					window.putString("null", row, mColumnNameMap.get(col));
				}

			} else if (col.equalsIgnoreCase("location__y")) {
				if (doc.getField("location__y") != null) {
					window.putString(doc.get("location__y"), row,
							mColumnNameMap.get(col));
				} else {
					window.putString("null", row, mColumnNameMap.get(col));
				}
			} else if (col.equalsIgnoreCase("event_uri")) {
				// Joins the first whitespace-separated token of each value with commas, so values
				// "a b" and "c" give "a,c". With no values the result is an empty string.
				ArrayList<String> eventUriList = new ArrayList<String>(Arrays.asList(doc.getValues("event_uri")));
				String eventURI = "";
				for(String uri: eventUriList) {
					String[] uriSplit = uri.split("\\s");
					if(eventURI.isEmpty()) { 
						eventURI = uriSplit[0];
					} else {
						eventURI = eventURI + "," + uriSplit[0];
					}
				}
				window.putString(eventURI, row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("named_location")) {
				// For each category containing the marker, keeps the text after the first ';' and
				// joins the results with commas, so "x;Paris" contributes "Paris". Without a ';',
				// indexOf gives -1 and the whole string is kept.
				Iterator<String> iter = copyCategoryList.iterator();
				String named_location = "";
				while(iter.hasNext()) {
					String cat = iter.next();
					if(cat.contains("root_named_location")) {
						cat = cat.substring(cat.indexOf(";")+1);
						if(named_location.isEmpty()) {
							named_location = cat;
						} else {
							named_location = named_location+","+cat;
						}
						iter.remove();
					}
				}
				window.putString(named_location, row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("calendar_event")) {
				// Same join as named_location, using the calendar event marker.
				Iterator<String> iter = copyCategoryList.iterator();
				String calendarEvent = "";
				while(iter.hasNext()) {
					String cat = iter.next();
					if(cat.contains("root_calendar_event")) {
						cat = cat.substring(cat.indexOf(";")+1);
						if(calendarEvent.isEmpty()) {
							calendarEvent = cat;
						} else {
							calendarEvent = calendarEvent + "," + cat;
						}
						iter.remove();
					}
				}
				window.putString(calendarEvent, row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("person_names")) {
				// Same join, using the person marker.
				Iterator<String> iter = copyCategoryList.iterator();
				String personName = "";
				while(iter.hasNext()) {
					String cat = iter.next();
					if(cat.contains("root_person")) {
						cat = cat.substring(cat.indexOf(";")+1);
						if(personName.isEmpty()) {
							personName = cat;
						} else {
							personName = personName + "," + cat;
						}
						iter.remove();
					}
				}
				window.putString(personName, row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("user_tags")) {
				// Same join, using the user tag marker.
				Iterator<String> iter = copyCategoryList.iterator();
				String userTag = "";
				while(iter.hasNext()) {
					String cat = iter.next();
					if(cat.contains("root_user_tag")) {
						cat = cat.substring(cat.indexOf(";")+1);
						if(userTag.isEmpty()) {
							userTag = cat;
						} else {
							userTag = userTag + "," + cat;
						}
						iter.remove();
					}
				}
				window.putString(userTag, row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("scene_type")) {
				// Same join, using the scene type marker.
				Iterator<String> iter = copyCategoryList.iterator();
				String sceneType = "";
				while(iter.hasNext()) {
					String cat = iter.next();
					if(cat.contains("root_scene_type")) {
						cat = cat.substring(cat.indexOf(";")+1);
						if(sceneType.isEmpty()) {
							sceneType = cat;
						} else {
							sceneType = sceneType + "," + cat;
						}
						iter.remove();
					}
				}
				window.putString(sceneType, row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("subscene_type")) {
				// Same join, using the subscene marker. "root_scene_type" is not a substring of
				// "root_subscene_type", so the two columns never take the same entry.
				Iterator<String> iter = copyCategoryList.iterator();
				String sceneType = "";
				while(iter.hasNext()) {
					String cat = iter.next();
					if(cat.contains("root_subscene_type")) {
						cat = cat.substring(cat.indexOf(";")+1);
						if(sceneType.isEmpty()) {
							sceneType = cat;
						} else {
							sceneType = sceneType + "," + cat;
						}
						iter.remove();
					}
				}
				window.putString(sceneType, row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("artist")) {
				IndexableField artist = doc.getField("artist");
				window.putString(artist!=null?artist.stringValue():"null", row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("album")) {
				IndexableField album = doc.getField("album");
				window.putString(album!=null?album.stringValue():"null", row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("description")) {
				IndexableField description = doc.getField("description");
				window.putString(description!=null?description.stringValue():"null", row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("duration")) {
				IndexableField duration = doc.getField("duration");
				// A missing duration is stored as -1. A present one is read as an int and then
				// widened to long.
				long value = duration!=null?duration.numericValue().intValue():-1;
				window.putLong(value, row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("language")) {
				IndexableField language = doc.getField("language");
				window.putString(language!=null?language.stringValue():"null", row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("resolution")) {
				IndexableField resolution = doc.getField("resolution");
				window.putString(resolution!=null?resolution.stringValue():"null", row, mColumnNameMap.get(col));
			} else if (col.equalsIgnoreCase("bucket")) {
				IndexableField bucket = doc.getField("bucket");
				window.putString(bucket!=null?bucket.stringValue():"null", row, mColumnNameMap.get(col));
			} 
		}
	}

	/**
	 * Joins every value of the field with commas and returns the string "null" when the joined
	 * result is empty.
	 */
	private String processStringFieldList(Document doc, String fieldName) {
		ArrayList<String> listOfStrings = new ArrayList<String>(Arrays.asList(doc.getValues(fieldName)));
		String listAsString = "";
		for (String string : listOfStrings) {
			if(listAsString.isEmpty()) {
				listAsString = string;
				continue;
			}
			
			listAsString = listAsString + "," + string;
		}
		
		if(listAsString.isEmpty()) {
			listAsString = "null";
		}
		
		return listAsString;
	}

}
