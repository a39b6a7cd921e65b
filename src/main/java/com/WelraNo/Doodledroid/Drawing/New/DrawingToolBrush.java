/*
 * Tool that uses a dynamic-width textured engine with the brush texture, large width and alpha
 * 255. The six float tuning values are passed to BrushSettings as written.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;

import com.WelraNo.Doodledroid.Drawing.BrushSettings;
import com.WelraNo.Doodledroid.Drawing.StandardBrushSizes;
import com.WelraNo.Doodledroid.Drawing.StandardBrushTextures;
import com.WelraNo.Doodledroid.Drawing.Tools.DynamicWidthTexturedBrush;
import com.WelraNo.Doodledroid.R;

public class DrawingToolBrush extends DrawingTool {

	public DrawingToolBrush(Context context, 
								  int toolId) 
	{
		// DrawingToolBox maps TOOL_BRUSH to DrawingToolBrush2 rather than to this class.
		super(new DynamicWidthTexturedBrush(context, 
											new BrushSettings(toolId, 
															  StandardBrushTextures.getHd_brush(), 
															  StandardBrushSizes.Large.widthDips, 
															  255, 
															  0.2f,
															  0.4f, 
															  0.9f, 
															  0.1f, 
															  0.9f, 
															  0.2f))
		,
		DrawingTool.CATEGORY_BRUSH,
		R.drawable.ic_menu_brush_brush);
	}
}
