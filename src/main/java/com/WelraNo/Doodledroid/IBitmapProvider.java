/*
 * Declares one method that returns a Bitmap for a given width and height.
 */
package com.WelraNo.Doodledroid;

import android.graphics.Bitmap;

public interface IBitmapProvider {
    Bitmap getBitmapCopy(int width, int height);
}
