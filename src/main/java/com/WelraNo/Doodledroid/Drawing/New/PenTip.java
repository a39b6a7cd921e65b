/*
 * A list item that draws its own pen tip icon. GetIcon creates a 48 dip bitmap, and drawTip paints
 * either a filled black circle for the round tip or an oval rotated about the center according to
 * the tip id.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.MemoryManager;

public class PenTip extends ListSettingItem
{
	private Paint paint = new Paint();
	
	public PenTip(int tipType)
	{
		super(tipType);
		paint.setColor(Color.BLACK);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
	}
	
	private void drawTip(int tipType, Canvas canvas)
	{
		int half = canvas.getWidth() / 2;
		canvas.save();
		// The horizontal tip and any unlisted id skip rotation and draw the oval flat; the round
		// case restores the canvas and returns early, so no oval is drawn.
		switch(tipType)
		{
			case PenTipSettings.PEN_TIP_UL_BR:
				canvas.rotate(45, half, half);
				break;
			case PenTipSettings.PEN_TIP_VERTICAL:
				canvas.rotate(90, half, half);
				break;
			case PenTipSettings.PEN_TIP_UR_BL:
				canvas.rotate(135, half, half);
				break;
			case PenTipSettings.PEN_TIP_ROUND:
				canvas.drawCircle(half, half, half/2, paint);
				canvas.restore();
				return;
		}

		// On a 48 px canvas, half is 24, giving left 6, top 16, right 42 and bottom 32: a centered
		// 36 by 16 oval. The width is used for the bottom because the canvas is square.
		int left = half/4;
		int top = (int)(half/1.5);
		int right = canvas.getWidth() - left;
		int bottom = canvas.getWidth() - top;
		RectF rect = new RectF(left, top, right, bottom);
		
		canvas.drawOval(rect, paint);
		
		canvas.restore();
	}
	
	
	@Override
	public Drawable GetIcon(Context context)
	{
		int size = DoodleManager.dipToPx(48);

		Bitmap bitmap = MemoryManager.instance.CreateBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
		
        drawTip(this.Id, canvas);
        
        return new BitmapDrawable(bitmap);
	}

}
