/*
 * Draws a textured stamp brush along a stroke. Move runs each touch point through a BristleBuffer
 * and a StrokeAnalyzer to set the point's alpha, radius and density, then adds the point to a
 * curveOmatic. That curveOmatic was given this object as its pointPlotter, and plotPoint is the
 * callback that draws one stamp and grows the dirty rect that Move returns. Stamps are cut from a
 * sprite sheet built by updateBitmaps, with one column per texture variation and one row per
 * opacity level. Move needs a start point before any other point, because the start point creates
 * the curve. Shelve, Unshelve and Release manage the sheet's memory.
 */
package com.WelraNo.Doodledroid.Drawing.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.BristleBuffer;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.IDrawingToolEngine;
import com.WelraNo.Doodledroid.Drawing.New.StampTexture;
import com.WelraNo.Doodledroid.Drawing.New.curveOmatic;
import com.WelraNo.Doodledroid.Drawing.StampBrushSettings;
import com.WelraNo.Doodledroid.Drawing.StrokeAnalyzer;
import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.R;

import java.lang.ref.SoftReference;
import java.util.Random;

public class StampBrush implements IDrawingToolEngine, curveOmatic.pointPlotter {

	/**
	 * This is the number of opacity rows in the sprite sheet. getStampRect picks a row as
	 * (int)(alpha * SPRITE_OPACITY_LEVELS), full opacity taking the last row.
	 */
	private static final int SPRITE_OPACITY_LEVELS = 10;
	
	private BristleBuffer bristleBuffer;
	private StrokeAnalyzer strokeAnalyzer;
	/**
	 * Sprite sheet that is w * Variations pixels wide and w * SPRITE_OPACITY_LEVELS pixels tall.
	 */
	private Bitmap _sprite;
	/**
	 * Holds the sheet while the tool is shelved, so the garbage collector may reclaim it.
	 */
	private SoftReference<Bitmap> _softSprite;
	private float radiusPx;
	private float scaleFactor = 1.0f;
	/**
	 * Side length of one sprite cell, in pixels.
	 */
	private int w = 0;
	/**
	 * Replaced with an empty rect by every Move call, then grown by each stamp that plotPoint
	 * draws.
	 */
	private Rect _invalidationRect;
	/**
	 * Previous point of the stroke, used to get the movement vector for the bristle buffer.
	 */
	private StrokePoint _lastPoint = new StrokePoint();
	private Vector2d _moveVec = new Vector2d(0, 0);
	/**
	 * Set to the cell size in updateBitmaps, but plotPoint overwrites it with each stamp's rounded
	 * bounds.
	 */
	private Rect _rect = new Rect(0,0,0,0);
	public boolean EraseMode = false;
	
	/**
	 * Copy of the settings from the last ApplySettings call, compared in updateBitmaps to skip
	 * needless redraws.
	 */
	private StampBrushSettings _previousSettings;
	/**
	 * Stamps drawn since the stroke started; the cycling pattern uses it to pick a column.
	 */
	private int blitCount = 0;
	
	private Paint ovrPaint;
	
	private Paint previewPaint;
	private Bitmap _previewStamp;
	
	private curveOmatic _curve = null;
	/**
	 * Canvas from the latest Move call; plotPoint draws on it.
	 */
	private Canvas _canvas;
	/**
	 * Reseeded with the start time of each stroke, so that stroke's spin, jitter and density
	 * choices follow from that seed.
	 */
	private Random _random;
	
	private StampBrushSettings settings;
	private Context context;
	
	public StampBrush(Context context, StampBrushSettings settings, boolean eraseMode)
	{
		this.EraseMode = eraseMode;
		
		this.ovrPaint = new Paint();
		// SRC_OVER blends each stamp over what is already on the canvas.
		ovrPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		this.previewPaint = new Paint();
		
		previewPaint.setColor(Color.WHITE);
		
		this.settings = settings;
		this.context = context;
		
		bristleBuffer = new BristleBuffer(DoodleManager.dipToPx(10));
		strokeAnalyzer = new StrokeAnalyzer(context);
		
		// Drawn in place of sprite cells while QuickPreview is on.
		_previewStamp = MemoryManager.instance.DecodeResource(context.getResources(), R.drawable.stamp_preview);
		_random = new Random(1);
	}
	
	private void updateBitmaps()
	{
		if(_previousSettings == null || _sprite == null || _previousSettings.Texture.Id != settings.Texture.Id
				|| _previousSettings.Alpha != settings.Alpha || _previousSettings.BaseWidth != settings.BaseWidth) // clear and redraw bitmap only if relevant settings have changed
		{
			// The cast binds before the multiply, so a radius of 12.7 gives (int)12.7 * 2 = 24.
			radiusPx = (float)(settings.getMaxWidthPx()) * scaleFactor;
			w = (int)radiusPx * 2;
			
			_rect.set(0, 0, w, w);
			int variations = settings.Texture.Variations;
						
			int currentImageWidth = w * variations;

			// See if we should recycle the existing bitmap, or make a new one
			if(_sprite != null){
				// A width change means the texture's variation count or the cell size changed, so
				// the old sheet cannot be reused.
				if(!_sprite.isRecycled() && _sprite.getWidth()!=currentImageWidth) // bitmap has been resized since last call.
				{
					_sprite.recycle();
					_sprite = null;
				}
				else
					// Erase the existing image rather than making a new bitmap
					_sprite.eraseColor(0);
			}
			
			// Check again to make sure we didn't kill the bitmap above
			if(_sprite == null || _sprite.isRecycled())
				_sprite = MemoryManager.instance.CreateBitmap(currentImageWidth, w*SPRITE_OPACITY_LEVELS, Bitmap.Config.ARGB_8888);			
			
			Canvas spriteCanvas = new Canvas(_sprite);

			// need: # of variations x # of opacity levels
			for(int i = 0; i < variations; i++)
			{
				Drawable textureDrawable = settings.getTextureDrawable(context, i);
				
				for(int a = 0; a < SPRITE_OPACITY_LEVELS; a++)
				{
					// k runs 0, 0.1, ... 0.9, so the rows span opacity factors 0.2 up to 0.92.
					float k = (float)a/(float)SPRITE_OPACITY_LEVELS;
					float opacity = getOpacity(k);
					
					// Places the cell at column i (the variation) and row a (the opacity level).
					textureDrawable.setBounds(w*i, w*a, w*i+w, w*a+w);
					textureDrawable.setAlpha((int)(opacity*255f));
					textureDrawable.draw(spriteCanvas);
				}
			}
			
			
			ovrPaint.setAlpha(255);
		}
	}
	
	/**
	 * Multiplies the settings alpha (0 to 255, scaled to 0 to 1) by a factor mapping k from 0..1
	 * onto 0.2..1, and by the texture's multiplier. For example, alpha 255, multiplier 1 and k 0.5
	 * give 0.6.
	 */
	private float getOpacity(float k)
	{
		//converts the opacity to a multiplier to apply
		return ((float)settings.getAlpha() / 255f) * (k*.8f+.2f) * settings.Texture.getOpacityMultiplier();
	}
	
	@Override
	public void plotPoint(StrokePoint point, float alpha, float rotation)
	{
		// A square with side 2 * radius, moved so its centre sits on the point.
		RectF r = new RectF(0, 0, point.radius*2, point.radius*2);
		
		r.offsetTo(point.Point.GetX(), point.Point.GetY());
		r.offset(point.radius*-1, point.radius*-1);
		
		boolean shouldSpin = getSettings().Texture.Spin;
		
		if(shouldSpin){
			// save comes before rotate, so restore below removes only this stamp's rotation.
			_canvas.save();
			_canvas.rotate(_random.nextFloat() * 360f, point.Point.GetX(), point.Point.GetY());
		}
		
		float jitterAmt = getSettings().Texture.Jitter;
		if(jitterAmt > 0){
			// dx and dy each fall between 0 and jitter * radius.
			float dx = _random.nextFloat() * jitterAmt * point.radius;
			float dy = _random.nextFloat() * jitterAmt * point.radius;
			
			r.offset(dx, dy);
		}
		
		if(getSettings().QuickPreview)
		{
			// Scales the whole preview bitmap into the stamp square.
			_canvas.drawBitmap(this._previewStamp, new Rect(0,0,_previewStamp.getWidth(),_previewStamp.getHeight()), r, ovrPaint);
		}
		else{
			// The pre-increment means the first stamp of a stroke uses a count of 1.
			_canvas.drawBitmap(_sprite, getStampRect(++blitCount, alpha, point.density), r, ovrPaint);
		}
		
		if(shouldSpin){
			_canvas.restore();
			// a rotated stamp can reach out to its diagonal, so grow the dirty area to cover it
			float diag = (float)Math.sqrt((r.width() * r.width() + r.height() * r.height())) / 2;
			// For example, a 20 by 20 stamp gives diag ≈ 14.14, so the dirty square becomes about
			// 28.3 pixels on a side.
			r.set(r.centerX() - diag, r.centerY() - diag, r.centerX() + diag, r.centerY() + diag);
			
		}
		
		r.roundOut(_rect);
		// Depends on Move having created _invalidationRect first.
		_invalidationRect.union(_rect);
	}
	
	@Override
	public Rect Move(Canvas canvas, Bitmap srcBmp, StrokePoint point)
	{
		_canvas = canvas;
		_invalidationRect = new Rect();
		if(point.start)
		{
			_random = new Random(point.time);
			
			// The curve gets the spacing mode, the spacing, this object as plotter, the canvas and
			// the maximum width in pixels.
			_curve = new curveOmatic(settings.Texture.getSpacingMode(), settings.Texture.getSpacing(), this, canvas, (int)settings.getMaxWidthPx());
			_lastPoint.Copy(point);
			
			blitCount = 0;
			
			// Sets every bristle to the start point, so there is no leftover motion from the last
			// stroke.
			bristleBuffer.setAllPointsTo(point.Point);
			bristleBuffer.shift();
			strokeAnalyzer.analyze(point);
			// Divided by 255 into the 0 to 1 range that getStampRect uses to choose a row.
			point.alpha = bristleBuffer.getAlpha(settings, strokeAnalyzer) / 255f;
			point.radius = bristleBuffer.getBrushRadius(settings, strokeAnalyzer, false) * settings.Texture.getSizeMultiplier();

			_curve.addPoint(point);
			
			return _invalidationRect;
		}
		
		// Movement since the last point; the bristle buffer is moved by this delta.
		_moveVec.Copy(point.Point).Subtract(_lastPoint.Point);
		_lastPoint.Copy(point);
		bristleBuffer.move(_moveVec);
		bristleBuffer.shift();
		strokeAnalyzer.analyze(point);
		point.alpha = bristleBuffer.getAlpha(settings, strokeAnalyzer) / 255f;
		point.radius = bristleBuffer.getBrushRadius(settings, strokeAnalyzer, false) * settings.Texture.getSizeMultiplier();
		point.density = bristleBuffer.getDensity(settings, strokeAnalyzer, false);
		
		_curve.addPoint(point);
		
		return _invalidationRect;
	}

	private Rect getStampRect(int drawCount, float alpha, float density)
	{
		// For example, alpha 0.47 gives row 4; the clamp keeps alpha 1.0 from reaching row 10.
		int row = Math.min((int)(alpha * SPRITE_OPACITY_LEVELS), SPRITE_OPACITY_LEVELS - 1);
		
		int variation = drawCount;
		
		if(settings.Texture.getPattern() == StampTexture.Pattern.Density)
		{
			// Density mode: lower density picks a higher column. For example, density 0.3 with 4
			// variations gives 2.8, which becomes column 3 with about 80% chance and column 2
			// otherwise. Density 0 takes the last column.
			float densityApplied = ((1f - density) * settings.Texture.Variations);
			
			float floor = (float)Math.floor(densityApplied);
			
			float dec = densityApplied - floor;
			
			// randomly round up, weighted by the fractional part
			if(dec > 0.5f)
			{
				if(_random.nextFloat() <= dec)
					floor += 1;
			}
			else
			{
				if(_random.nextFloat() < dec)
					floor += 1;
			}
			
			variation = Math.min(Math.round(floor), settings.Texture.Variations - 1);
		}
		else
			variation = drawCount % settings.Texture.Variations;
		
		Rect result = new Rect();
		result.set(0, 0, w, w);
		// The cell at the chosen column and row, with the side length w used when the sheet was
		// built.
		result.offsetTo(variation * w, row * w);
		
		return result;
	}

	@Override
	public void ApplySettings() {
		bristleBuffer.initializeBrushBuffer();
		if(!getSettings().QuickPreview)
			updateBitmaps();
		// The snapshot is taken after the rebuild check, so the next call compares against these
		// settings.
		_previousSettings = getSettings().copy();
	}

	@Override
	public void Initialize() {
		
	}

	public StampBrushSettings getSettings() {
		return settings;
	}
	
	@Override
	public void Shelve() {
		// store the bitmap to preserve the proper settings, but don't waste memory
		_softSprite = new SoftReference<Bitmap>(_sprite);
		_sprite = null;
	}
	
	@Override
	public void Unshelve() {
		// put the shelved bitmap back in, then refresh it in case it was collected
		if(_softSprite != null && _sprite == null)
			_sprite = _softSprite.get();
		// If the soft reference was cleared, _sprite is still null here and the sheet is rebuilt.
		updateBitmaps();
	}
	
	@Override
	public void Release() {
		
		// Recycles the shelved sheet if it still exists, as well as the live one.
		if(_softSprite != null){
			Bitmap b = _softSprite.get();
			if(b != null && !b.isRecycled()){
				b.recycle();
			}
			_softSprite = null;
		}
		
		if(_sprite != null){
			_sprite.recycle();
			_sprite = null;
		}		
	}
	
	@Override
	public DrawingToolSettings GetSettings() {
		return settings;
	}

	@Override
	public boolean HasFeature(String feature) {
		// Reports only the "BUFFER" feature.
		switch(feature){
		case "BUFFER":
			return true;
		}
		return false;
	}

	@Override
	public ActionMessage GetState() {
		return null;
	}

	@Override
	public void SetState(ActionMessage state) {
		
	}
}
