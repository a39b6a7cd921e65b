/*
 * Erases along a stroke by painting straight onto the target canvas: each Move call joins the
 * previous point to the new one with a textured quad, then stamps a circle at the new point so
 * joints are rounded. The previous point and radius are kept between calls, so a stroke's first
 * point must carry the start flag, which skips the quad. Radius comes from the settings, scaled by
 * pressure.
 */
package com.WelraNo.Doodledroid.Drawing.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.EraserSettings;
import com.WelraNo.Doodledroid.Drawing.IDrawingTool;
import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.R;

/**
 * Erases along the stroke by drawing with a transparent, textured paint.
 * 
 */
public class Eraser implements IDrawingTool {

	private EraserSettings eraserSettings;
	private Paint paint;
	private Vector2d lastPoint;
	private float[] verts = new float[8]; //2 triangles, 4 points, 2 coordinates for each.
	private float[] texts = new float[8]; //2 triangles, 4 points, 2 coordinates for each.
	private float lastRadius;

	@Override
	public void Initialize() {

	}

	@Override
	public DrawingToolSettings GetSettings() {
		return eraserSettings;
	}

	@Override
	public boolean UsesBuffer() {
		return false;
	}

	public Eraser(Context context, EraserSettings settings) {
		setSettings(settings);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.TRANSPARENT);
		
		Bitmap eraserBmp = MemoryManager.instance.DecodeResource(context.getResources(), R.drawable.stroke_eraser);
		// The texture repeats along x and clamps along y.
		BitmapShader bmpShader = new BitmapShader(eraserBmp, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
		paint.setShader(bmpShader);
		// SRC mode replaces destination pixels with the paint's output instead of blending over
		// them, which is what lets a transparent paint clear drawn content.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	@Override
	public void Move(Canvas buffer, Bitmap bitmap, StrokePoint point) {
		Vector2d newPoint = new Vector2d(point.Point.GetPoint());
		float radius = eraserSettings.getRadiusPx();
		float pressure = point.getScaledPressure();
		if (eraserSettings.PressureRadius) {
			// With radius 10 and pressure 0.5, the radius becomes 10 * (0.2 + 0.8 * 0.5) = 6.
			radius *= (0.2f + 0.8f * pressure);
		}		
		if(!point.start){

			// Back corners use the previous point's radius and front corners the current one, so
			// the quad tapers when pressure changes between points.
			Vector2d backRightSide = Vector2d.GetAdjacentPoint(newPoint, lastPoint, lastRadius, false);
			Vector2d backLeftSide = Vector2d.GetAdjacentPoint(newPoint, lastPoint, lastRadius, true);
			Vector2d frontRightSide = Vector2d.GetAdjacentPoint(lastPoint, newPoint, radius, true);
			Vector2d frontLeftSide = Vector2d.GetAdjacentPoint(lastPoint, newPoint, radius, false);
			
			// Top left -> Bottom left -> Top right -> Bottom right
			SetXY(texts,  0, 0, 0); 
			SetXY(texts,  1 , 0, 1);
			SetXY(texts,  3 , 1, 1);
			SetXY(texts ,  2, 1, 0);
			
			SetXY(verts, 0, backLeftSide.GetX(), backLeftSide.GetY());
			SetXY(verts, 1, frontLeftSide.GetX(), frontLeftSide.GetY());
			SetXY(verts, 2, backRightSide.GetX(), backRightSide.GetY());
			SetXY(verts, 3, frontRightSide.GetX(), frontRightSide.GetY());
			
			// The count 8 is the number of floats, that is four vertices; the strip forms the
			// triangles (backLeft, frontLeft, backRight) and (frontLeft, backRight, frontRight).
			buffer.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, 8, verts, 0, texts, 0, null, 0, null, 0, 0, paint);
		}
		
		lastRadius = radius;
		buffer.drawCircle(newPoint.GetX(), newPoint.GetY(), radius, paint);
		lastPoint = newPoint;
	}
		
	private void SetXY(float[] arr, int i, float x, float y){
		// Vertex i occupies slots 2i and 2i+1; i = 3 writes indices 6 and 7.
		arr[i * 2] = x;
		arr[i * 2 + 1] = y;
	}

	public void setSettings(EraserSettings settings) {
		eraserSettings = settings;
	}

	public EraserSettings getSettings() {
		return eraserSettings;
	}

}
