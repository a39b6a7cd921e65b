/*
 * Brush tool built on a stamp engine with T1 transparency and the flag set to false, where the
 * eraser passes true. Its preview is the base curve.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;

import com.WelraNo.Doodledroid.Drawing.CanvasBundle;
import com.WelraNo.Doodledroid.Drawing.StampBrushSettings;
import com.WelraNo.Doodledroid.Drawing.StandardBrushTransparencies;
import com.WelraNo.Doodledroid.Drawing.Tools.StampBrush;
import com.WelraNo.Doodledroid.R;

public class DrawingToolBrush2 extends DrawingTool {

	public DrawingToolBrush2(Context context,
			int toolId) {
		super(new StampBrush(context,
		new StampBrushSettings(
				toolId,
				StandardBrushTransparencies.T1.alpha),
				false)
		,
		DrawingTool.CATEGORY_BRUSH,
		R.drawable.ic_menu_brush_brush);
	}

	/**
	 * Hands the whole preview to the base stroke.
	 */
	@Override
	protected void DrawPreviewForeground(CanvasBundle canvasBundle)
	{
        super.DrawPreviewForeground(canvasBundle);
	}

}
