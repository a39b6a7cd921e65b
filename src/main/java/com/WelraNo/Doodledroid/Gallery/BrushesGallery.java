/*
 * An Activity holding a brush-gallery service address, an initially empty list of brush entries,
 * and a thumbnail manager reference; each entry stores its key, name, thumbnail and image URLs,
 * and a downloaded flag.
 */
package com.WelraNo.Doodledroid.Gallery;

import android.app.Activity;

import java.util.ArrayList;

public class BrushesGallery extends Activity {

    public final String serviceUrl = "http://localhost:8080/brushes/gallery";
    ArrayList<brushItem> brushItems = new ArrayList<>();

    /* the ThumbnailManager */
    ThumbnailManager thumbMgr;

    private class brushItem{
        public String Key;
        public String Name;
        public String ThumbUrl;
        public String ImageUrl;
        /**
         * Boxed Boolean, so besides true or false this can also hold null.
         */
        public Boolean Downloaded;

        public brushItem(String key, String name, String thumbUrl, String imageUrl, Boolean downloaded){
            Key = key;
            Name = name;
            ThumbUrl = thumbUrl;
            ImageUrl = imageUrl;
            Downloaded = downloaded;
        }
    }
}
