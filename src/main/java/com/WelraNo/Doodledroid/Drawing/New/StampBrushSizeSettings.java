/*
 * A stamp brush size range from 5 to 50 with default 25; the max of 50 selects the large inset
 * background.
 */
package com.WelraNo.Doodledroid.Drawing.New;

public class StampBrushSizeSettings extends SizeSettings
{
	public StampBrushSizeSettings()
	{
		super(5, 50, SIZE_DEFAULT);
	}
}
