package com.samsung.dcm.stubs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stand-in for the storage behind a device's system providers: one SQLite database with the
 * tables of the media provider (files, artists, albums, faces, persons), the calendar provider
 * (events) and the places that the Geocoder stand-in answers from. DeviceRun seeds it from an
 * SQL file.
 */
public final class DeviceDatabase extends SQLiteOpenHelper {
    private static DeviceDatabase sInstance;

    /**
     * Each table holds only the columns named here, far fewer than the media and calendar
     * providers expose, so a seed script naming any other column fails.
     */
    private static final String[] SCHEMA = {
        "CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, mime_type TEXT, media_type INTEGER,"
                + " title TEXT, datetaken INTEGER, date_added INTEGER, latitude REAL, longitude REAL,"
                + " bucket_id INTEGER, bucket_display_name TEXT, storage_id INTEGER, face_count INTEGER,"
                + " artist TEXT, album TEXT, artist_id INTEGER, album_id INTEGER, year INTEGER,"
                + " genre_name TEXT, description TEXT, duration INTEGER, language TEXT, resolution TEXT)",
        "CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT)",
        "CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT)",
        "CREATE TABLE faces (_id INTEGER PRIMARY KEY, image_id INTEGER, recommended_id INTEGER)",
        "CREATE TABLE persons (_id INTEGER PRIMARY KEY, name TEXT)",
        "CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, dtstart INTEGER, dtend INTEGER,"
                + " deleted INTEGER DEFAULT 0)",
        "CREATE TABLE places (_id INTEGER PRIMARY KEY, latitude REAL, longitude REAL, locality TEXT,"
                + " admin_area TEXT, country_name TEXT)",
    };

    private DeviceDatabase(Context context) {
        super(context, "device.db", null, 1);
    }

    public static synchronized DeviceDatabase get(Context context) {
        if (sInstance == null) {
            sInstance = new DeviceDatabase(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Runs an SQL script: statements end with a ';' at the end of a line; lines starting with "--" are comments. */
    public void run(String script) {
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder statement = new StringBuilder();
        for (String line : script.split("\n")) {
            if (line.trim().startsWith("--")) {
                continue;
            }
            statement.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                db.execSQL(statement.toString());
                statement.setLength(0);
            }
        }
    }
}
