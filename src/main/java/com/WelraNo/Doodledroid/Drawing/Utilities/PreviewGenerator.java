/*
 * Draws colour swatch buttons. The constructor draws a mask drawable once into a BUTTON_SIZE_PX
 * square bitmap. drawColorSelector copies that mask into a new buffer, multiplies the buffer by
 * the requested colour, draws it at the canvas origin and, if asked, adds the selection drawable
 * on top. getInstance creates one shared instance lazily, and release clears it so the next call
 * rebuilds it.
 */
package com.WelraNo.Doodledroid.Drawing.Utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import com.WelraNo.Doodledroid.BitmapWrapper;
import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.R;

public class PreviewGenerator {
		
	private Drawable _colorSelectionDrawable;
	private static PreviewGenerator _instance;
	private BitmapWrapper _maskWrapper;
	private BitmapWrapper _bufferWrapper;
	private Paint _paint;
	private Paint _multPaint;
	/**
	 * 60 dp converted to pixels; both the mask and the buffer are this size on each side.
	 */
	public static final int BUTTON_SIZE_PX = DoodleManager.dipToPx(60);
	
	public static PreviewGenerator getInstance(Context context)
	{
		if(_instance == null)
			_instance = new PreviewGenerator(context);
		return _instance;
	}
		
	public PreviewGenerator(Context context)
	{
		Drawable drawable = context.getResources().getDrawable(R.drawable.color_mask);
		
		int width = BUTTON_SIZE_PX;
		int height = BUTTON_SIZE_PX;
		_maskWrapper = new BitmapWrapper(width, height);
		_maskWrapper.getBitmap().eraseColor(Color.TRANSPARENT);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(_maskWrapper.getCanvas());
		_paint = new Paint();
		
		_multPaint = new Paint();
		// With MULTIPLY, both the result alpha and the result colour are products, so transparent
		// parts of the mask stay transparent and white parts take the full colour.
		_multPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		
		_colorSelectionDrawable = context.getResources().getDrawable(R.drawable.color_selection_big);
		// The selection overlay uses the same square as the swatch, so it lines up when drawn at
		// the origin.
		_colorSelectionDrawable.setBounds(0, 0, width, height);
	}

	public void drawColorSelector(Canvas canvas, int color, boolean drawSelection)
	{
		int width = BUTTON_SIZE_PX;
		int height = BUTTON_SIZE_PX;
		// A new buffer is made on each call and released at the end of it.
		_bufferWrapper = new BitmapWrapper(width, height);
		_bufferWrapper.getBitmap().eraseColor(Color.TRANSPARENT);
		_bufferWrapper.getCanvas().drawBitmap(_maskWrapper.getBitmap(), 0, 0, _paint);
		_multPaint.setColor(color);
		// Tints the whole square in one pass over the mask copy.
		_bufferWrapper.getCanvas().drawRect(0, 0, width, height, _multPaint);
		canvas.drawBitmap(_bufferWrapper.getBitmap(), 0, 0, _paint);
		
		if(drawSelection)
			drawColorSelectorSelection(canvas);
		
		_bufferWrapper.release();
	}
	
	public void drawColorSelectorSelection(Canvas canvas)
	{
		_colorSelectionDrawable.draw(canvas);
	}
	
	public static void release(){
		// Only drops the shared reference; the next getInstance call builds a new instance from
		// the context.
		_instance = null;
	}
}
