/*
 * Factory methods for the default brush, eraser and fill tool settings, each returning a new
 * object. They draw on the stock textures and sizes, and use id 2001 for the brush, 2007 for fill
 * and the DrawingToolBox eraser id.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.Drawing.New.DrawingToolBox;

public class StandardDrawingToolSettings {

	public static BrushSettings getBrush(){
		return new BrushSettings(2001,
				StandardBrushTextures.getHd_brush(), 
				StandardBrushSizes.Large.widthDips, 
				255, 
				.2f,
				.4f,
				.9f,	
				.1f,
				.9f,
				.2f);
		
	}
	
	public static EraserSettings getEraser(){
		return new EraserSettings(DrawingToolBox.TOOL_ERASER,
				StandardBrushSizes.Medium.widthDips,
				255,
				false, false);
		
	}
	public static FillSettings getFill(){
		return new FillSettings(2007, 25);
		
	}
}
