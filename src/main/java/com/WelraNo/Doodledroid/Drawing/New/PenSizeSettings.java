/*
 * A pen size range from 1 to 9 with default 3, which the pencil also uses.
 */
package com.WelraNo.Doodledroid.Drawing.New;

public class PenSizeSettings extends SizeSettings
{
	public static final int SIZE_DEFAULT = 3;
	
	public PenSizeSettings()
	{
		super(1, 9, SIZE_DEFAULT);
	}
}
