/*
 * Eraser tool built on a stamp engine with the flag set to true. Its preview paints a black
 * background and then draws the stroke so that it removes pixels from the bundle's background
 * buffer.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.WelraNo.Doodledroid.Drawing.CanvasBundle;
import com.WelraNo.Doodledroid.Drawing.StampBrushSettings;
import com.WelraNo.Doodledroid.Drawing.StandardBrushTransparencies;
import com.WelraNo.Doodledroid.Drawing.Tools.StampBrush;
import com.WelraNo.Doodledroid.R;

public class DrawingToolEraser extends DrawingTool {
	
	public DrawingToolEraser(Context context,
			 int toolId) {
		super(
				new StampBrush(context, 
						new StampBrushSettings(
								toolId, 
								StandardBrushTransparencies.T1.alpha),
								true
						),
		DrawingTool.CATEGORY_BRUSH,
		R.drawable.ic_menu_brush_eraser);
	}
	
	@Override
	protected void DrawPreviewBackground(CanvasBundle canvasBundle)
	{
        Canvas canvas = canvasBundle.GetCanvas();

        // SRC replaces every pixel, alpha included, which gives an opaque black base whatever the
        // canvas held before.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);
	}

    @Override
    protected void DrawPreviewForeground(CanvasBundle canvasBundle)
    {
        // DST_OUT makes stroke pixels clear the background buffer instead of painting onto it.
        // SRC_OVER is set again afterward so later drawing through the bundle composites normally.
        canvasBundle.setBGBufferXferMode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        super.DrawPreviewForeground(canvasBundle);

        canvasBundle.setBGBufferXferMode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

	@Override
	public int GetPreviewIconBackgroundColor()
	{
		return Color.WHITE;
	}
}
