/*
 * Integer constants 1 to 4 for tool, foreground color, background color and stroke point changes.
 */
package com.WelraNo.Doodledroid.Messaging;

public class Messages
{
	public static final int CHANGE_DRAWING_TOOL = 1;
	public static final int CHANGE_FOREGROUND_COLOR = 2;
	public static final int CHANGE_BACKGROUND_COLOR = 3;
	public static final int ADD_STROKE_POINT = 4;
}
