/*
 * An alpha slider from 10 to 255 that starts fully opaque, with masking on over the opacity
 * background; the min and max drawable ids stay 0.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import com.WelraNo.Doodledroid.R;

public class OpacitySettings extends RangeSetting
{
	public static int Opaque = 0;
	public static int Dark = 1;
	public static int MediumDark = 2;
	public static int Medium = 3;
	public static int MediumLight = 4;
	public static int Light = 5;
	
	public OpacitySettings()
	{
		super(10, 255, 255, 0, 0, R.drawable.opacity_bg);
		this.UseMask = true;
		DisplayName = "Alpha";
	}
}
