/*
 * Sets up the pencil tool: a DynamicWidthTexturedBrush with the HD pencil texture, the small
 * standard width and T3 transparency, plus pencil-only texture and size option lists, filed under
 * the brush category.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;

import com.WelraNo.Doodledroid.Drawing.BrushSettings;
import com.WelraNo.Doodledroid.Drawing.StandardBrushSizes;
import com.WelraNo.Doodledroid.Drawing.StandardBrushTextures;
import com.WelraNo.Doodledroid.Drawing.StandardBrushTransparencies;
import com.WelraNo.Doodledroid.Drawing.Tools.DynamicWidthTexturedBrush;
import com.WelraNo.Doodledroid.R;

public class DrawingToolPencil extends DrawingTool
{
	public DrawingToolPencil(Context context, int toolId)
	{
		// The float arguments are positional, and the BrushSettings constructor gives them their
		// meaning, so their order matters.
		super(new DynamicWidthTexturedBrush(context, 
				new BrushSettings(toolId, 
						StandardBrushTextures.getHd_pencil(), 
						StandardBrushSizes.Small.widthDips, 
						StandardBrushTransparencies.T3.alpha, 
						1.0f, 
						0.6f,
						0.5f,
						0.0f,
						0.5f,
						0.3f,
						null,
						new PencilTextureSettings(),
						new PencilSizeSettings())), 
					DrawingTool.CATEGORY_BRUSH, 
					R.drawable.ic_menu_brush_pencil);
	}
}
