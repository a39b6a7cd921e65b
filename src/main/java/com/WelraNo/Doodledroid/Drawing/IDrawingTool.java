package com.WelraNo.Doodledroid.Drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Contract for drawing a stroke from a series of points.
 * 
 */
public interface IDrawingTool {

	/**
	 * Both tools shown leave this empty and do their setup in their constructors.
	 */
	public void Initialize();

	/**
	 * Override to handle communication between settings and the pen.
	 */
	public DrawingToolSettings GetSettings();

	/**
	 * This is called to create the next segment of the stroke.
	 * 
	 * @param point
	 *            The next point of the stroke
	 */
	public void Move(Canvas buffer, Bitmap bitmap, StrokePoint point);

	/**
	 * 
	 * @return Whether to use a buffer or directly draw to the canvas.
	 */
	public boolean UsesBuffer();
}
