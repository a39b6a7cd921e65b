/*
 * A size slider over a numeric range. The default constructor gives 1 to 50 starting at 25; the
 * other takes bounds and picks a large or small inset background from the max. GetIcon draws the
 * same dot icon as SizeSetting for any given width.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.R;

//Unlike other settings, this will use a range of numeric values instead of discrete IDs

public class SizeSettings extends RangeSetting
{
	public static final int SIZE_MIN = 1;
	public static final int SIZE_MAX = 50;
	public static final int SIZE_DEFAULT = 25;

	public SizeSettings()
	{
		// A null literal cannot bind to an int parameter, so this calls the Drawable constructor,
		// and the background is then set by resource id.
		super(SIZE_MIN, SIZE_MAX, SIZE_DEFAULT, null, null, null);
		this.BGDrawableId = R.drawable.inset_size_lg;
		this.DisplayName = "Size";
	}
	
	public SizeSettings(int min, int max, int selection)
	{
		super(min, max, selection, null, null, null);
		// A max of 40 or more picks the large inset, so the stamp brush's 50 gets the large one
		// and the pen's 9 gets the small one.
		this.BGDrawableId = max >= 40 ? R.drawable.inset_size_lg : R.drawable.inset_size_sm;
		this.DisplayName = "Size";
	}
	
	public Drawable GetIcon(int widthDips)
	{
		int size = DoodleManager.dipToPx(48);
		int widthPx = DoodleManager.dipToPx(widthDips);
		int half = size/2;
		// Shifting the center down to the radius keeps the top of a large dot on the bitmap and
		// cuts off its bottom instead.
		int y = Math.max(half, widthPx);

		Bitmap bitmap = MemoryManager.instance.CreateBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        canvas.drawCircle(half, y, widthPx, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DoodleManager.dipToPx(10));

        return new BitmapDrawable(bitmap);
	}
}
