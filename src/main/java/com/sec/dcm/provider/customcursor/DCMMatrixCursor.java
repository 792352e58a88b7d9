/*
 * Builds an in-memory cursor whose getExtras returns a new Bundle holding the constructor's table
 * name under "table_name".
 */
package com.sec.dcm.provider.customcursor;

import android.database.MatrixCursor;
import android.os.Bundle;

public class DCMMatrixCursor extends MatrixCursor {

	String mTableName =null;
	
	public DCMMatrixCursor(String[] columnNames, String table_name) {
		super(columnNames);
		this.mTableName=table_name;
	}

	@Override
	public Bundle getExtras() {
		Bundle extras = new Bundle();
		extras.putString("table_name", mTableName);
		return extras;
	}

}
