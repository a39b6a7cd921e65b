/*
 * A list item for one opacity level whose icon is drawn on demand. A 48 dip bitmap gets a
 * checkerboard clipped to a circle, then black at this item's alpha over it, then a black ring
 * around it.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.R;

public class OpacitySetting extends ListSettingItem
{
	public int Opacity;
	
	public OpacitySetting(int id, int opacity)
	{
		this.Id = id;
		this.Opacity = opacity;
	}
	
	@Override
	public Drawable GetIcon(Context context) 
	{
		int size = DoodleManager.dipToPx(48);
		int half = size / 2;
		int strokeWidth = DoodleManager.dipToPx(5);
		int radius = half - strokeWidth;

		Bitmap bitmap = MemoryManager.instance.CreateBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);


		// The clip is saved and restored so that the ring drawn afterwards is not clipped.
		canvas.save();
		Path circle = new Path();
		// At 1 px per dip, half is 24, the stroke is 5 and the radius is 19, so the ring covers
		// 16.5 to 21.5 px and hides the fill's edge at 20.
		circle.addCircle(half, half, radius + 1, Path.Direction.CCW);
		canvas.clipPath(circle, Region.Op.INTERSECT);

        Drawable transparentChecker = context.getResources().getDrawable(R.drawable.transparent_checkers);
        transparentChecker.setBounds(0, 0, size, size);
        transparentChecker.draw(canvas);

		// Opacity is used as the alpha from 0 to 255: 0 leaves the checkerboard visible and 255
		// covers it in solid black.
		canvas.drawColor(Color.argb(this.Opacity, 0, 0, 0));

        canvas.restore();


		Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);

        canvas.drawCircle(half, half, radius, paint);

		return new BitmapDrawable(bitmap);
	}

}
