/*
 * Describes a stamp brush: its spacing, spacing mode, pattern, variation count, opacity and size
 * multipliers, and a sprite sheet given either as an in-memory bitmap or as a resource id.
 * getDrawable cuts one variation's cell out of that sheet and scales it into a square bitmap sized
 * from the brush width.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.BrushSize;
import com.WelraNo.Doodledroid.MemoryManager;

public class StampTexture extends ListSettingItem {
	public enum Pattern{Sequential, Random, Density}
	public enum SpacingMode {Pixel, PercentOfRadius}
	
	private float _spacing;
	private SpacingMode _spacingMode;
	private Pattern _pattern;
	/**
	 * Read only when _bitmap is null, in which case getDrawable decodes this resource on every
	 * call.
	 */
	private int _resource;
	/**
	 * Number of equal-width columns the sheet is split into; it must not be zero, since
	 * getDrawable divides the sheet width by it.
	 */
	public int Variations = 1;
	/**
	 * Owned by this texture, so getDrawable never recycles it, unlike a sheet it decodes itself.
	 */
	private Bitmap _bitmap;
	private float _opacityMultiplier = 1.0f, _sizeMultiplier = 1.0f;
	public float Jitter = 0.0f;
	public boolean Spin = false;
	
	private ColorFilter _invertFilter;
	
	public static void Import(Uri source) {
	}
	
	//add from file
	public StampTexture(int id, Bitmap icon, float spacing, SpacingMode spacingMode, Pattern pattern, int variations, Bitmap bitmap, float opacityMultiplier, float sizeMultiplier) {
		// The supplied icon bitmap is wrapped as the list icon, and the sheet is kept in memory
		// rather than decoded per call.
		super(id, new BitmapDrawable(icon));
		_spacing = spacing;
		_spacingMode = spacingMode;
		_pattern = pattern;
		_bitmap = bitmap;
		Variations = variations;
		_opacityMultiplier = opacityMultiplier;
		_sizeMultiplier = sizeMultiplier;
		ColorMatrix cMatrix = new ColorMatrix();
		cMatrix.setScale(-1, -1, -1, 1.0f);
		_invertFilter = new ColorMatrixColorFilter(cMatrix);

	}
	
	/**
	 * Resource-backed variant: the sheet is decoded from the resource id on each getDrawable call.
	 */
	public StampTexture(int id, int iconResId, float spacing, SpacingMode spacingMode, Pattern pattern, int variations, int resource, float opacityMultiplier, float sizeMultiplier) {
		super(id, iconResId);
		_spacing = spacing;
		_spacingMode = spacingMode;
		_pattern = pattern;
		_resource = resource;
		Variations = variations;
		_opacityMultiplier = opacityMultiplier;
		_sizeMultiplier = sizeMultiplier;
		ColorMatrix cMatrix = new ColorMatrix();
		cMatrix.setScale(-1, -1, -1, 1.0f);
		_invertFilter = new ColorMatrixColorFilter(cMatrix);
	}
		
	public Pattern getPattern() {
		return _pattern;
	}
	
	public float getSpacing() {
		return _spacing;
	}
	
	public SpacingMode getSpacingMode() {
		return _spacingMode;
	}
	
	public float getOpacityMultiplier() {
		return _opacityMultiplier;
	}

	public float getSizeMultiplier() {
		return _sizeMultiplier;
	}
	
	/**
	 * Returns a new square drawable for one variation, with its side set to the brush width in
	 * pixels; size.spriteX, spriteY and spriteSize pick a sub-square within that variation's cell,
	 * in units of the cell width.
	 */
	public Drawable getDrawable(Context context, BrushSize size, int variation) {		
		Bitmap map;
		if(_bitmap != null)
			map = _bitmap;
		else
			map = MemoryManager.instance.DecodeResource(context.getResources(), _resource);
		
		int dsize = DoodleManager.dipToPx(size.widthDips);
		Bitmap newStamp = MemoryManager.instance.CreateBitmap(dsize, dsize, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		Canvas cv = new Canvas(newStamp);
		// Both operands are ints, so the cell width is truncated before becoming a float, e.g. a
		// 310 px sheet with 4 variations gives 77, not 77.5.
		float vsize = map.getWidth() / Variations;
		// E.g. variation 2, spriteX 0 and a 75 px cell start the source at x = 150.
		float hPosition = variation * vsize + (size.spriteX * vsize);
		float hSize = size.spriteSize * vsize;
		// SRC mode copies the source pixels, alpha included, into the fresh bitmap, stretching the
		// chosen square over its whole area.
		cv.drawBitmap(map, new Rect((int)(hPosition), (int)(size.spriteY* vsize), (int)(hPosition + hSize), (int)(size.spriteY*vsize + vsize*size.spriteSize)), new Rect(0, 0, newStamp.getWidth(), newStamp.getHeight()), p);
		//only recycle bitmaps decoded here, not the one owned by this texture
		if(_bitmap == null)
			map.recycle();
		
		return new BitmapDrawable(newStamp);
	}
	
}
