/*
 * Previews a brush by replaying a fixed sample stroke with a DynamicWidthTexturedBrush into an
 * offscreen bitmap and drawing that bitmap over a background the user cycles by tapping.
 * setBrushSettings stores the settings and, once the view has a size, rebuilds the brush;
 * onSizeChanged creates the bitmap and the first brush. onDraw replays the stroke only while the
 * settings are marked invalid, so redraws for a background change reuse the last stroke. release
 * frees the bitmaps and the brush.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.WelraNo.Doodledroid.Drawing.BrushSettings;
import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Tools.DynamicWidthTexturedBrush;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.R;

public class BrushPreviewView extends View implements View.OnClickListener {

	private DynamicWidthTexturedBrush brush;
	
	private Bitmap workingBitmap;
	private Canvas workingCanvas;
	
	private BrushSettings brushSettings;
	
	private Context context;
	private Bitmap bgBitmap;
	private Paint paint;
	/**
	 * Background choice, kept in 0 to 3 by onClick: 0 the caller's colour, 1 checkers, 2 white, 3
	 * black.
	 */
	private int bgMode = 0;
	private int bgColor;
	/**
	 * Starts true so the first draw renders the stroke.
	 */
	private boolean brushSettingsInvalidated = true;
	
	private boolean wysiwygMode = false;
	
	public BrushPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		// The constructor needs MemoryManager for the checker bitmap, so it is created here if
		// nothing has made it yet.
		if(MemoryManager.instance == null)
			MemoryManager.instance = new MemoryManager();
		
		bgBitmap = MemoryManager.instance.DecodeResource(this.context.getResources(), R.drawable.checkers);
		
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new BitmapShader(bgBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		
		this.setOnClickListener(this);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// The working bitmap and brush are built only once, at the first non-zero size; later
		// settings rebuild the brush in setBrushSettings. Settings must be passed in before that
		// size, or the view stays in wysiwyg mode for good.
		if(brush == null && w > 0 && h > 0) {
		
			workingBitmap = MemoryManager.instance.CreateBitmap(w, h, Bitmap.Config.ARGB_8888);
			workingCanvas = new Canvas(workingBitmap);
			
			if(brushSettings == null) {
				wysiwygMode = true; //No brush passed - do wysiwyg mode
			}
			else {
				brush = new DynamicWidthTexturedBrush(context, brushSettings);
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {		
			
		if(wysiwygMode) {
			//Blue in B&W
			canvas.drawColor(0xFF0000FF);
			
			return;
		}
		
		//Paint white and clear out the working canvas
		canvas.drawColor(0xFFFFFFFF);
		
		if(brushSettingsInvalidated) {
			
			// Must stay equal to the number of rows below (46), since the loop indexes the array
			// by it.
			int length = 46;
			
			// Each row holds an x and a y as fractions of the bitmap size, plus a time that is
			// cast to long for the brush.
			double strokePoints[][] = {
			{0.46,0.6,2.9642069E8}, {0.46,0.59,2.96420723E8}, {0.45,0.57,2.96420746E8}, {0.45,0.55,2.96420769E8}, {0.45,0.54,2.96420781E8}, {0.44,0.52,2.96420793E8}, {0.43,0.51,2.96420805E8}, {0.42,0.49,2.96420816E8}, {0.41,0.48,2.96420828E8}, {0.39,0.47,2.96420839E8}, {0.38,0.47,2.96420852E8}, {0.35,0.47,2.96420862E8}, {0.33,0.47,2.96420874E8}, {0.3,0.49,2.96420885E8}, {0.26,0.51,2.96420897E8}, {0.23,0.54,2.96420909E8}, {0.2,0.58,2.96420921E8}, {0.19,0.62,2.96420932E8}, {0.18,0.65,2.96420946E8}, {0.18,0.69,2.96420956E8}, {0.2,0.72,2.96420968E8}, {0.22,0.75,2.96420978E8}, {0.26,0.76,2.9642099E8}, {0.31,0.77,2.96421002E8}, {0.37,0.76,2.96421013E8}, {0.44,0.75,2.96421025E8}, {0.52,0.71,2.96421037E8}, {0.6,0.67,2.96421048E8}, {0.68,0.6,2.96421061E8}, {0.74,0.53,2.96421071E8}, {0.79,0.45,2.96421083E8}, {0.81,0.37,2.96421094E8}, {0.82,0.3,2.96421106E8}, {0.8,0.23,2.96421118E8}, {0.77,0.19,2.96421129E8}, {0.73,0.16,2.96421141E8}, {0.7,0.15,2.96421153E8}, {0.66,0.16,2.96421167E8}, {0.62,0.19,2.96421176E8}, {0.59,0.24,2.96421188E8}, {0.57,0.31,2.96421199E8}, {0.56,0.4,2.96421211E8}, {0.56,0.49,2.96421222E8}, {0.58,0.58,2.96421234E8}, {0.61,0.67,2.96421245E8}, {0.69,0.76,2.96421257E8}};		
			
			double w = (double)workingBitmap.getWidth();
			double h = (double)workingBitmap.getHeight();
			
			// SRC mode writes the transparent colour over every pixel, erasing the old stroke; the
			// default blend mode would leave the old pixels untouched.
			workingCanvas.drawColor(0x00000000, PorterDuff.Mode.SRC);
			
			//Reset / Move Brush
			brush.ResetTexturePosition(); //Ensures texture lines up every time
			
			Vector2d point = new Vector2d(0f,0f);
			// One StrokePoint is reused; each step overwrites its position, flags and time before
			// passing it to the brush.
			StrokePoint p = new StrokePoint(point, 1.0f, 0L, false, false, false);
			
			for(int i =0; i < length; i++) {
			
				// On a 200 by 100 bitmap the first row lands at (92, 60).
				p.Point = new Vector2d((float)(strokePoints[i][0] * w), (float)(strokePoints[i][1] * h));
				// Only the first point starts the stroke and only the last one ends it.
				p.start = i == 0;
				p.end = i == length - 1;
				p.time = (long)strokePoints[i][2];
				
				brush.Move(workingCanvas, null, p);
			}
			
			brushSettingsInvalidated = false;
		}
		
		switch(bgMode) {
		
		case(1): //Checker bg
			canvas.drawPaint(paint);
			break;
			
		case (2): //White bg 
			canvas.drawColor(0xFFFFFFFF);
			break;
		
		case (3): //Black bg
			canvas.drawColor(0xFF000000);
			break;
			
		case (0): //Background color 
		default:		
			canvas.drawColor(bgColor);
			break;
		}
		
		canvas.drawBitmap(workingBitmap, 0, 0, paint);
	}
	
	public void setBrushSettings(BrushSettings brushSettings, int bgColor) {
		this.brushSettings = brushSettings;
		this.bgColor = bgColor;
		
		// Once the view is sized the brush exists, so it is built again from the new settings.
		if(brush != null) {
			// The old brush is released before its replacement is built.
			brush.Release();
			brush = new DynamicWidthTexturedBrush(context, brushSettings);
		}
		
		brushSettingsInvalidated = true;
		
		invalidate();
	}
	
	public void onClick(View v) {
		// Cycles 0, 1, 2, 3 and back to 0.
		bgMode++;
		
		bgMode = bgMode % 4;
		
		invalidate();
	}	
	
	/**
	 * workingBitmap is recycled but not cleared, so the view must not be drawn after this.
	 */
	public void release() {
		
		if(workingBitmap != null)
			workingBitmap.recycle();
		
		if(bgBitmap != null)
			bgBitmap.recycle();

		if(brush != null) {
			brush.Release();
			brush = null;
		}
		
		context = null;
	}
}
