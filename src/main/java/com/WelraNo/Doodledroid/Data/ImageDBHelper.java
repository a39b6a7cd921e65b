/*
 * Creates the SQLite file "doodledroid.db" with one image_data table, which keys each image's
 * comma-joined color history and background color by a text id. ImageData uses the public column
 * constants to read and write those rows.
 */
package com.WelraNo.Doodledroid.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageDBHelper extends SQLiteOpenHelper {
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE image_data ( id TEXT PRIMARY KEY, color_history TEXT, background_color INT )";
    private final int DATABASE_VERSION = 1;
    public static final String IMAGE_TABLE_NAME = "image_data";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_COLOR_HISTORY = "color_history";
    public static final String COLUMN_BACKGROUND_COLOR = "background_color";

    /**
     * Opens schema version 1; onCreate runs only when the database file does not exist yet.
     */
    ImageDBHelper(Context ctx) {
        super(ctx, "doodledroid.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
