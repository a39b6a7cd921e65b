/*
 * Holds a drawing's background color and a most-recent-first history of up to ten foreground
 * colors, shared through a static instance that getInstance creates lazily and set can replace.
 * addFGColor moves a repeated color to the front instead of duplicating it, and marks the data
 * invalidated so callers can tell it changed. toJSON writes the form {"fg": [...], "bg": n}, and
 * fromJSON reads either that form or a bare integer background.
 */
package com.WelraNo.Doodledroid.Data;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrawingData {
    public static final int HISTORY_SIZE = 10;
    /**
     * Shared instance returned by getInstance; stays null until it is first requested or assigned
     * through set.
     */
    private static DrawingData _instance;
    public ArrayList<Integer> ForegroundColorHistory= new ArrayList<Integer>(HISTORY_SIZE);
    public int BackgroundColor;
    private boolean _invalidated = false;


    public DrawingData(){
        this(Color.WHITE);
    }

    public DrawingData(int bg){
        BackgroundColor = bg;
    }



    /**
     * The first call creates a white-background instance, and later calls return that same object
     * until set replaces it.
     */
    public static DrawingData getInstance(){
        if(_instance == null){
            _instance = new DrawingData();
        }
        return _instance;
    }

    public static void set(DrawingData newInstance){
        _instance = newInstance;
    }

    public boolean hasFGColor(Integer color) {
        for(Integer c : ForegroundColorHistory)
            if(c.equals(color))
                return true;

        return false;
    }

    /**
     * Example: with history [R,G,B], addFGColor(G) removes G at index 1 and reinserts it at 0,
     * giving [G,R,B]. Adding an eleventh distinct color drops the last entry, so the size stays at
     * HISTORY_SIZE.
     */
    public void addFGColor(Integer color) {
        for(int x=0;x<ForegroundColorHistory.size();x++)
            if(ForegroundColorHistory.get(x).equals(color)) {
                ForegroundColorHistory.remove(x);
                break;
            }

        setInvalidated(true);
        ForegroundColorHistory.add(0, color);
        if(ForegroundColorHistory.size() > HISTORY_SIZE)
            ForegroundColorHistory.remove(ForegroundColorHistory.size()-1);
    }

    public void setInvalidated(boolean status){
        _invalidated = status;
    }

    public boolean getInvalidated(){
        return _invalidated;
    }

    /**
     * Example: history [1,2] with background -1 gives {"fg": [1,2], "bg": -1}.
     */
    public String toJSON() {
        return "{\"fg\": [" +  TextUtils.join(",", ForegroundColorHistory) + "], \"bg\": " + BackgroundColor  + "}";
    }

    public static DrawingData fromJSON(String json) {
        DrawingData results = new DrawingData();
        try {
            // A bare integer string such as "-1" sets only the background and leaves the history
            // empty.
            results.BackgroundColor = Integer.valueOf(json);
        } catch(NumberFormatException nfe) {
            //not a plain background color, so parse the JSON form
            try {
                JSONObject object = new JSONObject(json);
                results.BackgroundColor = object.getInt("bg");

                JSONArray foregroundColors = object.getJSONArray("fg");
                // addFGColor puts each color in front, so the oldest (last) goes in first
                for(int x=foregroundColors.length()-1;x>=0;x--)
                    results.addFGColor(foregroundColors.getInt(x));
            } catch(JSONException e) {
                // On malformed JSON the error is printed and the partly filled result is still
                // returned, with a white background if "bg" could not be read.
                e.printStackTrace();
            }
        }
        return results;
    }
}
