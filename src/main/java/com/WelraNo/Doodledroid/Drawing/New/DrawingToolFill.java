/*
 * Draws the fill tool's preview: a colored band with a wavy top edge that rises with the filler's
 * tolerance ratio, and a percentage label centered over it. DrawPreviewForeground casts the engine
 * to Filler and passes it to drawFill. drawFill shifts the canvas, takes the fill color from the
 * engine and draws the path that getFillWave builds. Both paints are made once in the constructor
 * and reused on every preview draw.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.CanvasBundle;
import com.WelraNo.Doodledroid.Drawing.FillSettings;
import com.WelraNo.Doodledroid.Drawing.Tools.Filler;
import com.WelraNo.Doodledroid.R;

public class DrawingToolFill extends DrawingTool
{
	private Paint textPaint;
	private Paint fillPaint;
	
	public DrawingToolFill(Context context, int toolId)
	{
		super(new Filler(new FillSettings(toolId, 25)), 
				DrawingTool.CATEGORY_BRUSH, 
				R.drawable.ic_menu_brush_fill);

		textPaint = new Paint();
		textPaint.setTextSize(DoodleManager.dipToPx(24));
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(DoodleManager.dipToPx(2), 0, 0, Color.BLACK);
		
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setAntiAlias(true);
	}

	@Override
	protected void DrawPreviewForeground(CanvasBundle canvasBundle)
	{		
		drawFill(((Filler) _engine), canvasBundle);
	}
	
	private void drawFill(Filler engine, CanvasBundle canvasBundle)
	{
		Canvas canvas = canvasBundle.GetCanvas();
		
		DoodleManager.Log("DD", "Canvas width " + canvas.getWidth(), DoodleManager.LOG_MEDIUM);
		
		canvas.save();
		double scale = engine.getToleranceRatio();

		//Full tolerance should hit absolute top, min tolerance hits near bottom
		int bottomPadding = DoodleManager.dipToPx(6);
		int pixelTolerance = canvas.getHeight() - bottomPadding;
		int paddedCanvasHeight = canvas.getHeight() - bottomPadding * 2;
		// At 1 px per dip on a 206 px canvas, pixelTolerance starts at 200 and the padded height
		// is 194, so a ratio of 0.5 gives 200 - 97 = 103. A ratio of 1 gives 6, putting the top at
		// the padding, and 0 gives 200.
		pixelTolerance -= (int) (paddedCanvasHeight * scale) ;
		
		// The wave is built around y = 0, so this shift places its top edge; save and restore keep
		// the shift off the label.
		canvas.translate(0, pixelTolerance);
		
		fillPaint.setColor(engine.getDrawColor());
		
		Path wave = getFillWave(scale, canvas.getWidth(), canvas.getHeight());

		canvas.drawPath(wave, fillPaint);
		
		canvas.restore();
		
		//Compensate for text size on narrow canvases
		int textSize = 24;
		// Viewports narrower than 100 dip get 15 dip text instead of 24.
		if(DoodleManager.INSTANCE.pxToDip(canvasBundle.viewportSize.x) < 100)
			textSize = 15;
		
		textSize = DoodleManager.dipToPx(textSize);
		textPaint.setTextSize(textSize);
		
		// The ratio is truncated, so 0.456 shows as "45%".
		String text = (int)(scale * 100) + "%";
		int xOffset = (int) textPaint.measureText(text);
		// Centers the label horizontally by half its measured width; the baseline sits half a text
		// size below the viewport center.
		canvas.drawText(text, (canvasBundle.viewportSize.x/2) - (xOffset/2), (canvasBundle.viewportSize.y/2) + (textSize/2), textPaint);
	}
	
	//Use a sine wave to generate a curvy path representing the percentage filled
	public Path getFillWave(double ratioFull, int maxWidth, int maxHeight)
	{
		Path path = new Path();
		
		// The path starts at the bottom-right corner and runs to the bottom-left, traces the wave
		// left to right near y = 0, then returns to the bottom-right and closes.
		path.moveTo(maxWidth, maxHeight);
		path.lineTo(0, maxHeight);
		
		// Integer division happens before widening, so a width of 202 gives 50 segments, one point
		// per 4 px.
		double segments = maxWidth / 4;
		
		double resolution = (8 * Math.PI) / segments;
		
		double amplitude = DoodleManager.dipToPx(2);
		
		for(double x=0; x<=segments; x++)
		{
			double x1 = maxWidth / segments * x;
    		// The angle x * resolution sweeps 0 to 8π across the width, so this sine makes 8
    		// periods, while the cosine makes 4 at ratio 1 and stays at 1 at ratio 0.
    		double y1 = Math.sin(x * resolution * 2);
    		double y2 = Math.cos(x * resolution * ratioFull);
    		// Each term lies in -1..1, so the edge stays within twice the 2 dip amplitude of y =
    		// 0.
    		double y3 = (y1 + y2) * amplitude;
    		path.lineTo((int)x1, (int)y3);
    	}		
		
		path.lineTo(maxWidth, maxHeight);
		path.close();
		return path;
	}
	
	@Override
	public int GetFavoritesIconResId()
	{
		// Returns -1 rather than a drawable resource id.
		return -1;
	}
}
