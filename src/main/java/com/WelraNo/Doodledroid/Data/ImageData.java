package com.WelraNo.Doodledroid.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import com.google.common.base.Joiner;

import java.util.ArrayList;

/**
 * Per-image background color and color history, persisted as one image_data row with the history
 * stored as a comma-joined string.
 */
public class ImageData {
    public String Id;
    public int BackgroundColor;
    public ArrayList<Integer> ColorHistory;

    private static final int HISTORY_MAX_SIZE = 10;

    public ImageData(String id, int backgroundColor, ArrayList<Integer> colorHistoryList){
        Id = id;
        BackgroundColor = backgroundColor;
        ColorHistory = colorHistoryList;
    }

    public void addColorHistory(int color){
        // The newest color is first. Skips the color only when it equals the first entry; a
        // duplicate anywhere else is still added. ColorHistory must be non-null.
        if(ColorHistory.size() > 0 && ColorHistory.get(0) == color){
            return;
        }

        // At ten entries the last (oldest) element is dropped before the new color goes in front,
        // so the size never exceeds HISTORY_MAX_SIZE.
        if(ColorHistory.size() == HISTORY_MAX_SIZE){
            ColorHistory.remove(HISTORY_MAX_SIZE - 1); //remove one before max to keep size the same
        }

        ColorHistory.add(0, color);

    }

    public void save(Context ctx){
        String backgroundColor = String.valueOf(BackgroundColor);
        // History [3, 2] is stored as "3,2"; an empty list is stored as "", which load skips.
        String colorHistory = Joiner.on(",").join(ColorHistory);
        SQLiteDatabase db = new ImageDBHelper(ctx).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(ImageDBHelper.COLUMN_ID, Id);
        values.put(ImageDBHelper.COLUMN_COLOR_HISTORY, colorHistory);
        values.put(ImageDBHelper.COLUMN_BACKGROUND_COLOR, backgroundColor);
        //replace so that saving an existing id updates its row
        db.replace(ImageDBHelper.IMAGE_TABLE_NAME, null, values);
    }

    /**
     * Returns the stored row for id. When there is none, it returns a white, empty-history
     * ImageData and writes nothing.
     */
    public static ImageData load(Context ctx, String id){
        String[] projection = {
                ImageDBHelper.COLUMN_ID,
                ImageDBHelper.COLUMN_BACKGROUND_COLOR,
                ImageDBHelper.COLUMN_COLOR_HISTORY
        };

        SQLiteDatabase db = new ImageDBHelper(ctx).getReadableDatabase();
        Cursor cursor = db.query(
                ImageDBHelper.IMAGE_TABLE_NAME,  // The table to query
                projection,             // The array of columns to return (pass null to get all)
                ImageDBHelper.COLUMN_ID + " = ?",        // The columns for the where clause
                new String[] { id},           // The values for the where clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null            // The sort order
        );

        ImageData result;
        if(cursor.moveToNext()){
            String colorHistoryString = cursor.getString(cursor.getColumnIndex(ImageDBHelper.COLUMN_COLOR_HISTORY));
            String[] colorHistoryValues = colorHistoryString.split(",");
            ArrayList<Integer> colorHistory = new ArrayList<Integer>();
            for(String s : colorHistoryValues) {
                //an empty history is stored as an empty string
                if(s.isEmpty())
                    continue;
                colorHistory.add(Integer.parseInt(s));
            }

            result = new ImageData(id, cursor.getInt(cursor.getColumnIndex(ImageDBHelper.COLUMN_BACKGROUND_COLOR)), colorHistory);
        }
        else{
            result = new ImageData(id, Color.WHITE, new ArrayList<Integer>());
        }
        cursor.close();
        db.close();
        return result;
    }

}
