/*
 * Sets up the smudge tool: a SmudgerRs1 engine at extra-large width, shown in the brush category
 * with a white icon background and stripes drawn behind its preview.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;
import android.graphics.Color;

import com.WelraNo.Doodledroid.Drawing.CanvasBundle;
import com.WelraNo.Doodledroid.Drawing.SmudgeSettings;
import com.WelraNo.Doodledroid.Drawing.StandardBrushSizes;
import com.WelraNo.Doodledroid.Drawing.Tools.SmudgerRs1;
import com.WelraNo.Doodledroid.R;

public class DrawingToolSmudge extends DrawingTool
{
	public DrawingToolSmudge(Context context, int toolId)
	{
		// The 255 and false are positional arguments whose meaning is set by the SmudgeSettings
		// constructor.
		super(new SmudgerRs1(context,
				new SmudgeSettings(toolId, StandardBrushSizes.XLarge.widthDips, 255, false)), 
				DrawingTool.CATEGORY_BRUSH, 
				R.drawable.ic_menu_brush_smudge);
	}

	@Override
	public int GetPreviewIconBackgroundColor()
	{
		//Include an alpha channel if you need transparency
		return Color.WHITE;
	}

	@Override
	protected void DrawPreviewBackground(CanvasBundle canvasBundle)
	{
		// The stripes come from the base class's DrawStripes, drawn on the bundle's canvas.
		super.DrawStripes(canvasBundle.GetCanvas());
	}
}
