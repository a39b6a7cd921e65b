/*
 * A pencil size range from 1 to 9 that starts at the pen's default of 3.
 */
package com.WelraNo.Doodledroid.Drawing.New;

public class PencilSizeSettings extends SizeSettings
{
	public PencilSizeSettings()
	{
		super(1, 9, PenSizeSettings.SIZE_DEFAULT);
	}
}
