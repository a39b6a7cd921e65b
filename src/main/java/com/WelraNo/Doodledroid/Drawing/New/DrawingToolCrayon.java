/*
 * Crayon tool using the same dynamic-width textured engine as DrawingToolBrush, but with the edgy
 * texture, medium width and its own tuning values, shown with the roller icon.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;

import com.WelraNo.Doodledroid.Drawing.BrushSettings;
import com.WelraNo.Doodledroid.Drawing.StandardBrushSizes;
import com.WelraNo.Doodledroid.Drawing.StandardBrushTextures;
import com.WelraNo.Doodledroid.Drawing.Tools.DynamicWidthTexturedBrush;
import com.WelraNo.Doodledroid.R;

public class DrawingToolCrayon extends DrawingTool {

	public DrawingToolCrayon(Context context,
			 int toolId) {
		// All six float values differ from DrawingToolBrush's, and the fourth and fifth are zero.
		super(new DynamicWidthTexturedBrush(context, 
				  							new BrushSettings(toolId, 
						  											  StandardBrushTextures.getHd_edgy(), 
						  											  StandardBrushSizes.Medium.widthDips, 
						  											  255, 
						  											  0.4f,
						  											  0.2f, 
						  											  0.4f, 
						  											  0.0f, 
						  											  0.0f, 
						  											  0.3f)),
				DrawingTool.CATEGORY_BRUSH,
				R.drawable.ic_menu_brush_roller);
	}
}
