/*
 * Wraps one built-in brush texture as a list entry and builds its icon. GetIcon paints a white
 * disc, draws the texture drawable through the color filter, clipped to that disc, and then draws
 * a black ring around it.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.BrushTexture;
import com.WelraNo.Doodledroid.MemoryManager;

public class TextureSetting extends ListSettingItem {

	public BrushTexture Texture;
	private ColorMatrixColorFilter invertFilter;
	
	public TextureSetting(int id, BrushTexture texture) {
		// Id is set directly here, since no superclass constructor arguments are passed.
		Id = id;
		ColorMatrix cMatrix = new ColorMatrix();
		cMatrix.setScale(-1, -1, -1, 1.0f);
		invertFilter = new ColorMatrixColorFilter(cMatrix);
		Texture = texture;
	}
	
	@Override
	public Drawable GetIcon(Context context) {
		int dpSize = DoodleManager.dipToPx(48);
		Bitmap iconBgBitmap = MemoryManager.instance.CreateBitmap(dpSize, dpSize, Bitmap.Config.ARGB_8888);
		Canvas iconBgCanvas = new Canvas(iconBgBitmap);
		
		int center = dpSize / 2;
		// At 1 px per dip this is 48 px square, center 24 and radius 19, leaving room for the
		// ring's stroke.
		int radius = center - DoodleManager.dipToPx(5);
		
		// The clip is saved so restore drops it before the ring is drawn, letting the ring stroke
		// reach outside the disc.
		iconBgCanvas.save();
		Path circleClip = new Path();
		circleClip.addCircle(center, center, radius, Path.Direction.CCW);
		iconBgCanvas.clipPath(circleClip);
		iconBgCanvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC);
		
    	Drawable icon = context.getResources().getDrawable(Texture.getResourceId());
    	//Invert the icon
        icon.setColorFilter(invertFilter);
       	// The texture is drawn taller than the icon (96 px at 1 px per dip), so only part of it
       	// shows through the circle; its width keeps the drawable's aspect ratio.
       	int iconHeight = dpSize + DoodleManager.dipToPx(48);
       	int iconWidth = (int)(icon.getIntrinsicWidth() *(iconHeight / (float)icon.getIntrinsicHeight()));
       	icon.setBounds(0, DoodleManager.dipToPx(10), iconWidth, iconHeight);
       	icon.draw(iconBgCanvas);
       	iconBgCanvas.restore();

       	Paint p = new Paint();
    	p.setStyle(Paint.Style.STROKE);
    	p.setColor(Color.BLACK);
    	p.setStrokeWidth(DoodleManager.dipToPx(5));
    	p.setAntiAlias(true);
    	iconBgCanvas.drawCircle(center, center, radius, p);
		
		return new BitmapDrawable(iconBgBitmap);
	}

}
