/*
 * Calligraphy tool backed by the Pen engine with T1 transparency, filed under brushes with the
 * marker icon, and using the base preview stroke.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;

import com.WelraNo.Doodledroid.Drawing.PenSettings;
import com.WelraNo.Doodledroid.Drawing.StandardBrushTransparencies;
import com.WelraNo.Doodledroid.Drawing.Tools.Pen;
import com.WelraNo.Doodledroid.R;

public class DrawingToolCalligraphy extends DrawingTool {

	public DrawingToolCalligraphy(Context context,
			int toolId) {
		super(new Pen(context, 
				new PenSettings(toolId,
						StandardBrushTransparencies.T1.alpha)),
				
		DrawingTool.CATEGORY_BRUSH,
		R.drawable.ic_menu_brush_marker);
	}
}
