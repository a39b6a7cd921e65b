/*
 * Custom-drawn slider that keeps an integer value between minValue and maxValue, draws a
 * background drawable plus a thumb image, and maps touch positions back to a value. onSizeChanged
 * caches the padded track size and resizes two offscreen bitmap wrappers, which onDraw composes
 * the background into before copying it to the screen. Touches go through setProgressFromPosition
 * to setProgress, which clamps, redraws and notifies the listener. Vertical mode puts the maximum
 * at the top; horizontal mode rotates the thumb drawing so the maximum sits at the right.
 */
package com.WelraNo.Doodledroid.Views.Controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.WelraNo.Doodledroid.BitmapWrapper;
import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.R;

public class CustomSeekBar extends View {
    private int maxValue = 100;
    private int minValue = 1;
    private boolean tracking = false;
    /**
     * Thumb length along the track in pixels; drawThumb and setProgressFromPosition both work on
     * the track length minus this width, so the thumb's centre spans the usable range.
     */
    private int thumbWidth = DoodleManager.dipToPx(10);
    private boolean vertical = false;
    private boolean _useMask = false;
    
    private int value;
    private int width;
    private int height;
    private int innerHeight;
    private int innerWidth;
    
    private BitmapWrapper bgWrapper = new BitmapWrapper();
	private BitmapWrapper bufferWrapper = new BitmapWrapper();
	private Drawable backgroundDrawable;
	private Paint _paint;
	private Paint _multPaint;
	private Paint progressPaint;
	private Paint thumblinePaint;
	
	private boolean _shouldUpdateBackground = true;
	private Drawable _maskDrawable;
	
	private Drawable _thumbImage;
	
	private Context context;
	
	public CustomSeekBar(Context context) {
    	super(context);
    	
    	
    	Init(context);
    }
    
    public CustomSeekBar(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	
    	
    	Init(context);
    }
    
    public void setProgress(int progress) {
    	this.setProgress(progress, true);
    }
    
    public void setProgress(int progress, boolean fromUser) {
    	// Clamps to the range 0 to maxValue; the listener is handed the argument as passed, before
    	// clamping, so passing 150 with a max of 100 stores 100 but reports 150.
    	this.value = Math.max(0, Math.min(this.maxValue, progress));
    	
    	invalidate();
    	
    	if (this.listener != null)
    		this.listener.OnCustomSeekChange(progress, fromUser);
    }
    
    public int getProgress() {
    	return this.value;
    }
    
    /**
     * Neither setMax nor setMin re-clamps the current value; the new range applies to later
     * setProgress calls and to the thumb position at the next draw.
     */
    public void setMax(int max) {
    	this.maxValue = max;
    	
    	invalidate();
    }
    
    public void setMin(int min) {
    	this.minValue = min;
    	
    	invalidate();
    }
    
    public void setUseMask(boolean value) {
    	this._useMask = value;
    }
    
    public void setVertical(boolean value) {
    	this.vertical = value;
    	
    	// Only the thumb width changes and no redraw is requested; the new orientation shows at
    	// the next draw or touch.
    	this.thumbWidth = DoodleManager.dipToPx(value ? 2 : 10);
    	
    }
    
    public interface OnCustomSeekChangeListener {
    	public abstract void OnCustomSeekChange(int value, boolean fromUser);
    }
    
    private OnCustomSeekChangeListener listener;
    public void setOnSeekBarChangeListener(OnCustomSeekChangeListener listener) {
    	this.listener = listener;
    }
    
    private String _caption = "";
    public void setCaption(String caption) {
    	this._caption = caption;
    }
    
    /**
     * Keeps the drawable in a field for onDraw instead of passing it to the superclass, so the
     * View's own background painting never shows it.
     */
    public void setBackgroundDrawable(Drawable d) {
		this.backgroundDrawable = d;
		this._shouldUpdateBackground = true;
	}
    
    public void setBackgroundResource(int resourceId) {
    	
		// Resource id 0 is ignored, keeping the current drawable; the lookup uses the context
		// saved by Init.
		if (resourceId == 0) {
			return;
		}
		
		this.backgroundDrawable = this.context.getResources().getDrawable(resourceId);
		this._shouldUpdateBackground = true;
    }
    
    /**
     * Must run before onSizeChanged, which measures the caption with the textPaint created here at
     * 24 dip.
     */
    private void Init(Context context) {
    	this.context = context;
    	
    	this._paint = new Paint();
    	
    	this.progressPaint = new Paint();
		this.progressPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		this.progressPaint.setStyle(Paint.Style.FILL);
		this.progressPaint.setColor(Color.argb(150, 180, 0, 200));
		
		this.thumblinePaint = new Paint();
		this.thumblinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		this.thumblinePaint.setStyle(Paint.Style.STROKE);
		this.thumblinePaint.setStrokeWidth(DoodleManager.dipToPx(1));
		this.thumblinePaint.setColor(Color.BLACK);
		
		this._multPaint = new Paint();
		this._multPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		
		this._maskDrawable = context.getResources().getDrawable(R.drawable.inset_circle);
		this._thumbImage = context.getResources().getDrawable(R.drawable.slider_button);
		
		// Text
		textPaint = new Paint();
		textPaint.setTextSize(DoodleManager.dipToPx(24));
		textPaint.setColor(Color.argb(100, 255, 255, 255));
		textPaint.setShadowLayer(DoodleManager.dipToPx(2), 0, 0, Color.BLACK);
		textPaint.setTextAlign(Paint.Align.LEFT);
    }
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	
    	this.width = w;
    	this.height = h;
    	// Inner sizes remove padding and serve as the track lengths for drawThumb and
    	// setProgressFromPosition.
    	this.innerHeight = h - (getPaddingTop() + getPaddingBottom());
    	this.innerWidth = w - (getPaddingLeft() + getPaddingRight());
		
		// Both offscreen bitmaps match the full view size because onDraw copies them to the canvas
		// at 0,0.
		this.bgWrapper.handleSizeChange(w, h);
		this.bufferWrapper.handleSizeChange(w, h);
		
		this._shouldUpdateBackground = true;
		
		// Text
		textMatrix = new Matrix();
		textMatrix.preRotate(-90, 0, 0);
		textMatrix.postTranslate(0, h);
		
		// A null caption becomes empty so getTextBounds below gets a valid string.
		if (this._caption == null)
			this._caption = "";
		
		textPaint.getTextBounds(this._caption, 0, _caption.length(), textBounds);
    }
    
    @Override protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

		int padding = DoodleManager.dipToPx(4);
		int maskPadding = DoodleManager.dipToPx(10);
		
		// Without a background drawable nothing is drawn, not even the thumb.
		if (backgroundDrawable != null) {
			// The buffer is cleared to transparent every frame so the previous frame's background
			// cannot show through.
			this.bufferWrapper.getBitmap().eraseColor(0);
			if (this._useMask && backgroundDrawable instanceof BitmapDrawable) {
					// draw the bg to the mask
					this.bgWrapper.getBitmap().eraseColor(0);
					
					
					// The mask is painted first at full size; its alpha decides where the
					// background will show.
					this._maskDrawable.setBounds(0, 0, width, height);
					this._maskDrawable.draw(bgWrapper.getCanvas());
					
					this._maskDrawable.setBounds(0, maskPadding, width, height - maskPadding);
					// multiply full image over alpha mask
					Bitmap bg = ((BitmapDrawable)backgroundDrawable).getBitmap();
					// MULTIPLY makes the result alpha source alpha times mask alpha, so the
					// stretched background survives only where the mask is opaque.
					bgWrapper.getCanvas().drawBitmap(bg, new Rect(0, 0, bg.getWidth(), bg.getHeight()), new Rect(0, 0, width, height), this._multPaint);
					
					this._shouldUpdateBackground = false;
					bufferWrapper.getCanvas().drawBitmap(bgWrapper.getBitmap(), 0, 0, this._paint);
			}
			else {
				// Without the mask the drawable is inset 4 dip at top and bottom and drawn
				// straight into the buffer.
				backgroundDrawable.setBounds(0, padding, width, height - padding);
				backgroundDrawable.draw(bufferWrapper.getCanvas());
			}
			
			canvas.drawBitmap(bufferWrapper.getBitmap(), 0, 0, this._paint);
			
			drawThumb(canvas);
		}
    }
    
    private Matrix textMatrix;
	Rect textBounds = new Rect();
	private Paint textPaint;
	/**
	 * After translating by the height and rotating -90, x runs up the view from its bottom and y
	 * runs across its width, so x = height minus text width ends the caption at the top edge, and
	 * y centres it across the width, raised 5 dip; textBounds was measured at whatever size
	 * textPaint had during onSizeChanged.
	 */
	private void drawCaption(Canvas canvas) {
		int size = DoodleManager.dipToPx(15);
		textPaint.setTextSize(size);
		
		int x = getHeight() - textBounds.width();
		int y = (getWidth() / 2) + (textBounds.height() / 2) - DoodleManager.dipToPx(5);
		
		canvas.save();
		canvas.translate(0, getHeight());
	    canvas.rotate(-90);
	    
	    canvas.drawText(this._caption, x, y, textPaint);
	    canvas.restore();
	}
    
    private void drawThumb(Canvas canvas) {
    	// The thumb travels over the track minus its own width, and ratio is 1 minus the fraction
    	// so the maximum lands at position 0. Example: min 1, max 100, value 50, track 200, thumb
    	// 10: length 190, fraction 49/99 ≈ 0.495, ratio ≈ 0.505, position = top padding + 95, then
    	// shifted back by half the image height to centre it.
    	float length = (vertical ? innerHeight : innerWidth) - thumbWidth;
		int value = this.value - minValue;
		int maxValue = this.maxValue - minValue;
		float percentage = (float)value / maxValue;
		float ratio = 1 - percentage;
		int position = getPaddingTop() + (int) (length * ratio);
		
		position -= _thumbImage.getIntrinsicHeight() / 2;
    	
    	canvas.save();
		
    	// Translating to the right edge and rotating 90 turns the drawing's y axis into screen x
    	// running right to left, so position 0, the maximum, sits at the right.
    	if (!vertical) {
    		canvas.translate(width, 0);
    		canvas.rotate(90);
		
    	}
		
		// The cross-axis extent is the view width when vertical and the view height when
		// horizontal, which is the width in the rotated frame.
		_thumbImage.setBounds(0, position, (vertical ? getWidth() : getHeight()), position + _thumbImage.getIntrinsicHeight());
		_thumbImage.draw(canvas);
		
		canvas.restore();
    }
    
    public boolean onTouchEvent(MotionEvent event) {
    	// Position is measured along the active axis from the leading padding.
    	int pos = (int) ((vertical ? event.getY() : event.getX()) - (vertical ? getPaddingTop() : getPaddingLeft()));
    	
    	switch (event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		this.tracking = true;
    		
    		// fromUser is false while dragging and true only on the release that ends tracking, so
    		// a listener can tell the final value from intermediate ones.
    		setProgressFromPosition(pos, false);
    		
    		return true;
    		
    	case MotionEvent.ACTION_CANCEL:
    	case MotionEvent.ACTION_UP:
    		if (this.tracking) {
    			setProgressFromPosition(pos, true);
    		
    			this.tracking = false;
    		
    			return true;
    		}
    		// falls through when not tracking
    		
    	case MotionEvent.ACTION_MOVE:
    		if (this.tracking)
    			setProgressFromPosition(pos, false);
    		
    		break;
    			
    	}
    	
    	return super.onTouchEvent(event);
    }
    
    private void setProgressFromPosition(int pos, boolean fromUser) {
    	// Half the thumb is removed so the thumb's centre marks the value, then the offset is
    	// divided by the usable track to get a fraction. Example: track 210, thumb 10, pos 105
    	// gives (105 - 5) / 200 = 0.5, and with range 1..100 that is 1 + (int) 49.5 = 50.
    	float totalPos = pos - (float)thumbWidth / 2;
		totalPos /= (vertical ? innerHeight : innerWidth) - thumbWidth;
		
		// Touches before the start of the track map to the start's value; vertically the start is
		// the top, which is the maximum.
		if (totalPos < 0) {
			setProgress(vertical ? maxValue : minValue, fromUser);
		}
		else if (totalPos > 1) {
			setProgress(vertical ? minValue : maxValue, fromUser);
		}
		else {
			
			// Flipping the fraction makes the top of a vertical track give the maximum.
			if (vertical)
				totalPos = 1 - totalPos;
			
			totalPos *= (maxValue - minValue);
			
			// The cast truncates, so inside this branch the maximum is reached only at a fraction
			// of exactly 1.
			setProgress(minValue + (int) totalPos, fromUser);
			
		}
    }
    
    private void prepareMask() {
    }
}
