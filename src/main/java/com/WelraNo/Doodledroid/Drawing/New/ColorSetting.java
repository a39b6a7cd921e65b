/*
 * User setting that carries the drawing color written by SetDrawColor.
 */
package com.WelraNo.Doodledroid.Drawing.New;

public class ColorSetting extends UserSetting {
	
	public int Color;

}
