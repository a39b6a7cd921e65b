/*
 * A list item for a fixed brush width in dips, whose icon is a black dot of that radius on a 48
 * dip bitmap.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.MemoryManager;

public class SizeSetting extends ListSettingItem
{
	public int WidthDips;
	
	public SizeSetting(int id, int widthDips)
	{
		this.Id = id;
		this.WidthDips = widthDips;
	}
	
	@Override
	public Drawable GetIcon(Context context)
	{
		int size = DoodleManager.dipToPx(48);
		int widthPx = DoodleManager.dipToPx(this.WidthDips);
		int half = size/2;
		// At 1 px per dip, a 10 px width keeps the center at 24, while a 30 px width moves the
		// center to 30 so the dot's top touches the edge and its bottom is cut off.
		int y = Math.max(half, widthPx);

		Bitmap bitmap = MemoryManager.instance.CreateBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        // The width is used as the radius, so the dot's diameter is twice the width.
        canvas.drawCircle(half, y, widthPx, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DoodleManager.dipToPx(10));
        return new BitmapDrawable(bitmap);
	}

}
