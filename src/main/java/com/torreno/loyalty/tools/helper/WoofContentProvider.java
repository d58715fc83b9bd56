/*
 * Content provider over one SQLite table: query, insert, update and delete all go to the woof
 * table whatever the uri, passing selections, arguments and values through unchanged. The helper
 * is made in onCreate; the database file is opened on first access.
 */
package com.torreno.loyalty.tools.helper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Shares the table woof (title, value) at content://com.torreno.loyalty.tools.helper.WoofContentProvider/woof.
 */
public class WoofContentProvider extends ContentProvider {
    private static final String TABLE = "woof";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "woof.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // AUTOINCREMENT keeps the ids returned from insert from being reused, even after
                // rows are deleted.
                db.execSQL("CREATE TABLE woof (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, value INTEGER)");
            }

            // Empty upgrade: raising the version number runs nothing, so the old table stays as it
            // is.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No group-by or having clause; since the uri is not checked, any path reads the same
        // table.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.com.torreno.loyalty.woof";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, so the returned uri then ends in /-1.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed; a null selection removes every row.
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
