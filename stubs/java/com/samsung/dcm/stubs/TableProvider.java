/*
 * Routes queries by URI pattern to DeviceDatabase tables; every write throws.
 */
package com.samsung.dcm.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the system provider stand-ins: each URI pattern maps to a table of DeviceDatabase,
 * a pattern ending in '#' to one row of it; selections and their arguments apply as given.
 */
abstract class TableProvider extends ContentProvider {
    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final List<String> mTables = new ArrayList<String>();
    private final List<Boolean> mSingleRow = new ArrayList<Boolean>();

    protected void map(String authority, String path, String table) {
        mMatcher.addURI(authority, path, mTables.size());
        mTables.add(table);
        mSingleRow.add(path.endsWith("#"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = mMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        List<String> args = new ArrayList<String>();
        String where = selection;
        if (mSingleRow.get(match)) {
            args.add(String.valueOf(ContentUris.parseId(uri)));
            where = "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return DeviceDatabase.get(getContext()).getReadableDatabase().query(mTables.get(match), projection,
                where, args.toArray(new String[args.size()]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, unlike the real media provider, which returns MIME types.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts, deletes and updates throw, unlike the real media provider, which accepts them.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
