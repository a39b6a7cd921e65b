/*
 * Smudges by copying pixels forward along the stroke: each Move steps from the previous point
 * toward the new one in 2-pixel increments, blending the block under the old position into the
 * block under the next with a mask shaped by the chosen smudge drawable. The mask and the three
 * working arrays are sized from the radius times the canvas x scale and rebuilt in setupBitmaps.
 * Drawables must be loaded before setSettings runs, since it builds the mask from them; after
 * release the object can no longer draw.
 */
package com.WelraNo.Doodledroid.Drawing.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.IDrawingTool;
import com.WelraNo.Doodledroid.Drawing.SmudgeSettings;
import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.R;

/**
 * Smudges the bitmap along the stroke.
 * 
 */
public class Smudger implements IDrawingTool {

	private SmudgeSettings settings;
	private Paint paint;
	private Vector2d lastPoint;
	private Drawable smudgeDrawable;
	private Drawable smudgeDrawableHard;
	private Bitmap dotBitmap;
	private Canvas dotCanvas;
	private float scaleFactor = 1;
	private int[] source;
	private int[] dest;
	private int[] mask;
	private int[] outPixels;
	private int w = 0;

	@Override
	public void Initialize() {

	}

	@Override
	public DrawingToolSettings GetSettings() {
		return settings;
	}

	@Override
	public boolean UsesBuffer() {
		return false;
	}

	public Smudger(Context context, SmudgeSettings settings) {

		smudgeDrawable = context.getResources().getDrawable(R.drawable.smudge);
		smudgeDrawableHard = context.getResources().getDrawable(
				R.drawable.smudge_hard);
		setSettings(settings);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
	}

	private void setScaleFactor(float factor) {
		scaleFactor = factor;
		setupBitmaps();
	}

	private void setupBitmaps() {

		// With radius 10.6 px and scale 1, r = 10 and w = 20, so each array holds 400 ints.
		int r = (int) (settings.getRadiusPx() * scaleFactor);
		w = r * 2;
		
		dotBitmap = MemoryManager.instance.CreateBitmap(w, w,
				Bitmap.Config.ARGB_8888);

		dotCanvas = new Canvas(dotBitmap);
		dotCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

		Drawable usedDrawable = null;
		if (settings.HardEdge) {
			usedDrawable = smudgeDrawableHard;
		} else {
			usedDrawable = smudgeDrawable;
		}

		usedDrawable.setBounds(0, 0, w, w);
		usedDrawable.setFilterBitmap(true);
		usedDrawable.draw(dotCanvas);
		int pixels = w * w;
		source = new int[pixels];
		dest = new int[pixels];
		mask = new int[pixels];
		outPixels = new int[pixels];
		// Only the mask survives as pixels; the bitmap that rendered it is recycled right after
		// being read.
		dotBitmap.getPixels(mask, 0, w, 0, 0, w, w);
		dotBitmap.recycle();
		dotCanvas = null;		
	}

	private void getPixels(Bitmap bitmap, Rect rect, int[] outPixels) {
		// Rows are laid out with stride w, matching the mask, so the same index addresses the same
		// offset in source, dest and mask.
		bitmap.getPixels(outPixels, 0, w, rect.left, rect.top, rect.width(), rect.height());
	}

	@Override
	public void Move(Canvas buffer, Bitmap bitmap, StrokePoint point) {
		// The point is transformed by the canvas matrix into bitmap pixel coordinates, because the
		// smudge reads and writes the bitmap directly.
		Vector2d newPoint = Vector2d.Transform(point.Point, buffer.getMatrix());

		// Points with a negative transformed coordinate are dropped without updating lastPoint,
		// except a stroke's start, which always sets it.
		if (!point.start && (newPoint.GetY() < 0 || newPoint.GetX() < 0)) {
			return;
		}

		if (!point.start) {
			float[] values = new float[9];
			buffer.getMatrix().getValues(values);
			float currScaleFactor = values[Matrix.MSCALE_X];
			if (currScaleFactor != scaleFactor) {
			
			}

			setScaleFactor(currScaleFactor);
							
			Rect screenRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Vector2d dirVec = Vector2d.Subtract(newPoint, lastPoint);
			float spacing = 2;
			int length = (int) dirVec.GetLength();
			// Moves shorter than 10 px return without updating lastPoint, so small moves
			// accumulate until the distance from the last smudged point reaches 10.
			if (length < 5 * spacing) {
				return;
			}

			dirVec.Normalize().Multiply(spacing);

			Rect sourceRect = new Rect();
			Rect destRect = new Rect();
			// With alpha 255 and scaled pressure 0.5, opacity is 1 * (0.2 + 0.5 * 0.8) = 0.6.
			float pressure = 0.2f + point.getScaledPressure() * 0.8f;
			float alpha = (float) settings.getAlpha() / 255f;
			float opacity = alpha * pressure;
			float rad = settings.getRadiusPx() * currScaleFactor;

			// Step along the stroke, blending the pixels under the previous
			// position into the next one.
			for (float i = 0; i < length; i += spacing) {

				int x = (int) (lastPoint.GetX() - rad);
				int y = (int) (lastPoint.GetY() - rad);
				
				sourceRect.set(x, y, x + w - 1, y + w - 1);
				// When the source block lies fully off the bitmap, lastPoint is not advanced for
				// that step.
				if (!sourceRect.intersect(screenRect)) {
					continue;
				}
				
				lastPoint.Add(dirVec);				
				x = (int) (lastPoint.GetX() - rad);
				y = (int) (lastPoint.GetY() - rad);
				
				destRect.set(x, y, x + w - 1, y + w - 1);				
				if(!destRect.intersect(screenRect)){
					continue;
				}
								
				getPixels(bitmap, sourceRect, source);
				getPixels(bitmap, destRect, dest);
				Blender.Blend(source, dest, mask, outPixels, opacity);
				bitmap.setPixels(outPixels, 0, dotBitmap.getWidth(), destRect.left, destRect.top, destRect.width(), destRect.height());				
			}
		}
		// The stepped lastPoint is discarded here and replaced by the actual new point.
		lastPoint = newPoint;
	}

	public void setSettings(SmudgeSettings settings) {
		this.settings = settings;
		if (dotBitmap != null)
			dotBitmap.recycle();

		setupBitmaps();
	}

	public SmudgeSettings getSettings() {
		return settings;
	}

	public void release() {
		if (dotBitmap != null) {
			dotBitmap.recycle();

			dotBitmap = null;
		}
		dotCanvas = null;
		smudgeDrawable = null;
		smudgeDrawableHard = null;
		source = null;
		dest = null;
		mask = null;
		outPixels = null;
		paint = null;
	}

}
