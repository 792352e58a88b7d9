/*
 * Maps a row position to one part by walking the parts' row counts in order, and maps a column to
 * that part by subtracting the part's first column in the combined list. onMove sets mCurrent and
 * mCurrentFirstColumn, and every getter reads through partColumn, so values are only meaningful
 * after a successful move. A column outside the current part reads as null, zero or
 * FIELD_TYPE_NULL.
 */
package com.sec.dcm.provider.customcursor;

import android.database.AbstractCursor;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cursor that reads the given cursors as one table: the rows of the first, then those of the next.
 * Its columns are the parts' columns with the "--------" delimiter between two parts; a row is NULL
 * in the columns of the other parts. It owns the parts and closes them; a null part is skipped.
 */
public class DCMCPStackedCursor extends AbstractCursor {

	private static final String DELIMITER = "--------";

	private final List<Cursor> mParts = new ArrayList<Cursor>();
	private final List<Integer> mFirstColumns = new ArrayList<Integer>();
	private final List<String> mColumns = new ArrayList<String>();
	private Cursor mCurrent = null;
	private int mCurrentFirstColumn = 0;

	public DCMCPStackedCursor(Cursor[] cursors) {
		for (Cursor part : cursors) {
			if (part == null) {
				continue;
			}
			if (!mParts.isEmpty()) {
				mColumns.add(DELIMITER);
			}
			mParts.add(part);
			// Index in mColumns where this part's columns begin: with two parts of 2 and 3 columns
			// the offsets are 0 and 3, and the delimiter takes index 2.
			mFirstColumns.add(mColumns.size());
			mColumns.addAll(Arrays.asList(part.getColumnNames()));
		}
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Cursor part : mParts) {
			count += part.getCount();
		}
		return count;
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		int start = 0;
		for (int i = 0; i < mParts.size(); i++) {
			Cursor part = mParts.get(i);
			// Example with parts of 4 and 5 rows: for position 6 the check 6 < 4 fails, start
			// becomes 4, and 6 < 9 moves the second part to its row 2.
			if (newPosition < start + part.getCount()) {
				mCurrent = part;
				mCurrentFirstColumn = mFirstColumns.get(i);
				return part.moveToPosition(newPosition - start);
			}
			start += part.getCount();
		}
		// Past the last row, or with no parts at all, there is no current part, so every column
		// reads as null.
		mCurrent = null;
		return false;
	}

	@Override
	public String[] getColumnNames() {
		return mColumns.toArray(new String[mColumns.size()]);
	}

	/**
	 * Column of the current part for the given column, or -1 where the current part has none.
	 */
	private int partColumn(int column) {
		// With offsets 0 and 3 and a row of the second part, column 4 gives part column 1, while
		// column 1 gives -1; a delimiter column never falls inside a part.
		int partColumn = column - mCurrentFirstColumn;
		if (mCurrent == null || partColumn < 0 || partColumn >= mCurrent.getColumnCount()) {
			return -1;
		}
		return partColumn;
	}

	@Override
	public String getString(int column) {
		int partColumn = partColumn(column);
		return partColumn < 0 ? null : mCurrent.getString(partColumn);
	}

	@Override
	public short getShort(int column) {
		int partColumn = partColumn(column);
		return partColumn < 0 ? 0 : mCurrent.getShort(partColumn);
	}

	@Override
	public int getInt(int column) {
		int partColumn = partColumn(column);
		return partColumn < 0 ? 0 : mCurrent.getInt(partColumn);
	}

	@Override
	public long getLong(int column) {
		int partColumn = partColumn(column);
		return partColumn < 0 ? 0 : mCurrent.getLong(partColumn);
	}

	@Override
	public float getFloat(int column) {
		int partColumn = partColumn(column);
		return partColumn < 0 ? 0 : mCurrent.getFloat(partColumn);
	}

	@Override
	public double getDouble(int column) {
		int partColumn = partColumn(column);
		return partColumn < 0 ? 0 : mCurrent.getDouble(partColumn);
	}

	@Override
	public byte[] getBlob(int column) {
		int partColumn = partColumn(column);
		return partColumn < 0 ? null : mCurrent.getBlob(partColumn);
	}

	@Override
	public int getType(int column) {
		int partColumn = partColumn(column);
		return partColumn < 0 ? FIELD_TYPE_NULL : mCurrent.getType(partColumn);
	}

	@Override
	public boolean isNull(int column) {
		int partColumn = partColumn(column);
		return partColumn < 0 || mCurrent.isNull(partColumn);
	}

	@Override
	public void close() {
		// Closes every part the constructor kept, after the base cursor's own close.
		super.close();
		for (Cursor part : mParts) {
			part.close();
		}
	}
}
