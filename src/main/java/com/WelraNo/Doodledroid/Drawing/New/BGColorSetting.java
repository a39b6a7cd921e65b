/*
 * User setting that carries the background color written by SetBackgroundColor.
 */
package com.WelraNo.Doodledroid.Drawing.New;

public class BGColorSetting extends UserSetting {
	
	public int Color;

}
