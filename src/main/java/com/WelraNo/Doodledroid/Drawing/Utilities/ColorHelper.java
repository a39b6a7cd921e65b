/*
 * Passes straight through to Color.colorToHSV, so hsv must hold at least three floats.
 */
package com.WelraNo.Doodledroid.Drawing.Utilities;

import android.graphics.Color;

/**
 * Colour conversion helper.
 */
public class ColorHelper {

	/**
	 * Writes hue in degrees [0,360), saturation and value in [0,1] into hsv. Alpha is ignored.
	 */
	public static void colorToHSV(int color, float[] hsv)
	{
		Color.colorToHSV(color, hsv);
	}
}
