/*
 * Turns a stroke drawable into a padded, blurred bitmap. It decodes the resource and creates an
 * ARGB_8888 bitmap 12dip taller at top and bottom. It then draws the original into the middle band
 * with a normal blur whose radius equals that padding. The decoded source is recycled, and the
 * caller receives only the new bitmap.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.MemoryManager;

public class StrokeProcessor {

	private Context context;

	public StrokeProcessor(Context context) {
		this.context = context;
	}

	public Bitmap Process(int resourceId) {

		int inset = DoodleManager.dipToPx(12);
		Bitmap bitmap;
		bitmap = MemoryManager.instance.DecodeResource(this.context
				.getResources(), resourceId);

		Bitmap newBitmap = MemoryManager.instance.CreateBitmap(bitmap
				.getWidth(), bitmap.getHeight() + inset * 2,
				Bitmap.Config.ARGB_8888);

		Paint paint = new Paint();
		// SRC replaces destination pixels instead of blending with them.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		paint.setColor(0xffffffff);
		Canvas canvas = new Canvas(newBitmap);
		// The blur radius matches the vertical padding; no padding is added horizontally.
		paint.setMaskFilter(new BlurMaskFilter(inset, BlurMaskFilter.Blur.NORMAL));
		canvas.drawBitmap(bitmap, 0, inset, paint);
		// The source is recycled only after drawing, since a recycled bitmap can no longer be
		// read.
		bitmap.recycle();

		return newBitmap;
	}
}
