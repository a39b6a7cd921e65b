/*
 * Lets the user pick a colour from a copy of a bitmap supplied by IBitmapProvider. The copy is
 * drawn, and a ring shows a magnified patch and the colour under its centre. Touch drags or D-pad
 * presses move selectionPoint, the top-left of a square 2*halfPicker wide around the ring's
 * centre. Each move reads the colour from a byte copy of the pixels. A finished drag reports the
 * colour to the listener. Recycling the bitmap makes the next onDraw fetch a fresh copy.
 */
package com.WelraNo.Doodledroid.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.PaletteSetting;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.IBitmapProvider;
import com.WelraNo.Doodledroid.Views.Events.PaletteTabEventListener;

import java.nio.ByteBuffer;

public class PickerView extends View implements IPaletteView, View.OnTouchListener, View.OnKeyListener {

	private int width = 0;
	private int height = 0;
	private Bitmap backgroundBitmap;
	private Boolean dragging = false;
	private int selectedColor;
	/**
	 * The picker's centre is always selectionPoint plus halfPicker on each axis.
	 */
	private int halfPicker = DoodleManager.dipToPx(80);
	private int halfPickerPlusOne = DoodleManager.dipToPx(81);
	private Paint paint = new Paint();
	private Point dragOffset;
	private Point selectionPoint;
	private PaletteTabEventListener listener;
	private IBitmapProvider bmpProvider;
	/**
	 * Raw pixel bytes filled with backgroundBitmap in onDraw, four per pixel, read by
	 * getColorAtPoint.
	 */
	private byte[] bgBytes;

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		setOnTouchListener(this);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDensity = 0;
		dragOffset = new Point(0, 0);
		selectionPoint = new Point(45, 45);
		setFocusableInTouchMode(true);
		setOnKeyListener(this);
	}

	public void setEventListener(PaletteTabEventListener listener) {
		this.listener = listener;
	}

	public void setBitmapProvider(IBitmapProvider bmpProvider) {
		this.bmpProvider = bmpProvider;
		// Dropping the old copy makes the next onDraw fetch from the new provider.
		recycleBitmaps();
	}

	@Override
	public int getSelectedColor() {
		return selectedColor;
	}

	@Override
	public void setSelectedColor(int selectedColor) {
		this.selectedColor = selectedColor;
	}

	public void recycleBitmaps() {
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
	}
	
	public void release() {
		recycleBitmaps();
		bgBytes = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are ignored until onDraw has made a usable bitmap copy.
		if (getVisibility() != View.VISIBLE || backgroundBitmap == null || backgroundBitmap.isRecycled())
			return false;

		int action = event.getAction();

		//get vector from down-point to center of selection point
		Vector2d pickerCenter = new Vector2d(selectionPoint.x + halfPicker, selectionPoint.y + halfPicker);
		Vector2d touchPoint = new Vector2d((int) event.getX(), (int) event.getY());
		Vector2d vSub = Vector2d.Subtract(pickerCenter, touchPoint);
		float len = vSub.GetLength();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A press within 100dp of the ring's centre starts a drag. The offset equals
			// selectionPoint minus the touch, so the ring does not jump. E.g. with halfPicker 80,
			// selectionPoint (45,45) and a touch at (130,120): vSub is (-5,5), the offset is
			// (-85,-75), and selectionPoint stays (45,45).
			if (len <= DoodleManager.dipToPx(100)) {
				dragging = true;
				//get the drag offset
				dragOffset = new Point((int) vSub.GetX() - halfPicker, (int) vSub.GetY() - halfPicker);
				selectionPoint.x = (int) event.getX() + dragOffset.x;
				selectionPoint.y = (int) event.getY() + dragOffset.y;
				// The sample point is clamped into the bitmap, since the press may start with the
				// centre near an edge.
				selectedColor = getColorAtPoint(Math.min(width - 1, Math.max(0, selectionPoint.x + halfPicker)), Math.min(height - 1,
						Math.max(0, selectionPoint.y + halfPicker)));
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				//adding half-size so it doesn't go too far over the edge on the right
				//subtracting half so the left side can scroll in by half its width
				selectionPoint.x = Math.min(width - halfPickerPlusOne, Math.max(-halfPicker, (int) event.getX() + dragOffset.x));
				selectionPoint.y = Math.min(height - halfPickerPlusOne, Math.max(-halfPicker, (int) event.getY() + dragOffset.y));
				selectedColor = getColorAtPoint(selectionPoint.x + halfPicker, selectionPoint.y + halfPicker);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				dragging = false;
				// The (0,0) position is non-negative, so paletteTabSelect stores it instead of
				// looking up a palette position.
				if(listener != null)
					listener.paletteTabSelect(new PaletteSetting(-1,getSelectedColor(),new Point(0,0),-1,-1));					
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		default:
			return false;
		}

		// Every handled action redraws; unhandled actions return false before this.
		invalidate();
		return true;
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		//take a copy of the bitmap
		if (backgroundBitmap == null && bmpProvider != null)
		{
			// The copy is taken at the view's size, recorded by onSizeChanged.
			backgroundBitmap = bmpProvider.getBitmapCopy(width, height);
			bgBytes = new byte[backgroundBitmap.getWidth() * backgroundBitmap.getHeight() * 4];
			ByteBuffer buffer = ByteBuffer.wrap(bgBytes);
			backgroundBitmap.copyPixelsToBuffer(buffer);
		}
		
		if(backgroundBitmap == null)
			return;
			
		//first draw the bitmap
		canvas.drawBitmap(backgroundBitmap, 0, 0, paint);		
		
		float pickerX = selectionPoint.x + halfPicker;
		float pickerY = selectionPoint.y + halfPicker;
		
		//calculate selection area
		Rect source = new Rect(selectionPoint.x + DoodleManager.dipToPx(55), selectionPoint.y + DoodleManager.dipToPx(55), selectionPoint.x + DoodleManager.dipToPx(105), selectionPoint.y + DoodleManager.dipToPx(105));
		Rect dest = new Rect(selectionPoint.x + DoodleManager.dipToPx(25), selectionPoint.y + DoodleManager.dipToPx(25), selectionPoint.x + DoodleManager.dipToPx(135), selectionPoint.y + DoodleManager.dipToPx(135));
		
		//draw current selection
		canvas.save();
		canvas.drawBitmap(backgroundBitmap, source, dest, paint);
		
		//draw line crosshairs
		paint.setColor(Color.BLACK);
		//vertical line
		paint.setShadowLayer(1, 1, 0, Color.WHITE);
		paint.setStrokeWidth(1);
		// Each crosshair arm is halfPicker minus 14dp, so it ends inside the ring.
		float yOffset = halfPicker - DoodleManager.dipToPx(14);
		canvas.drawLine(pickerX, pickerY - yOffset, pickerX, pickerY + yOffset, paint);
		//horizontal line
		paint.setShadowLayer(1, 0, 1, Color.WHITE);
		canvas.drawLine(pickerX - yOffset, pickerY, pickerX + yOffset, pickerY, paint);
		paint.clearShadowLayer();
		
		//draw actual picker
		paint.setColor(Color.argb(255, 100, 100, 100));
		paint.clearShadowLayer();
		paint.setShadowLayer(DoodleManager.dipToPx(5), DoodleManager.dipToPx(5), DoodleManager.dipToPx(7), Color.BLACK);
		paint.setStrokeWidth(DoodleManager.dipToPx(30));
		// A 30dp grey ring is drawn first, then a 20dp ring of the sampled colour at the same
		// radius, leaving 5dp of grey on each side.
		canvas.drawCircle(pickerX, pickerY, DoodleManager.dipToPx(65), paint);
		
		paint.clearShadowLayer();
		//draw selection color
		paint.setColor(getColorAtPoint((int)pickerX, (int)pickerY));
		paint.setStrokeWidth(DoodleManager.dipToPx(20));
		canvas.drawCircle(pickerX, pickerY, DoodleManager.dipToPx(65), paint);
		
		paint.setAlpha(255);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		this.width = w;
		this.height = h;
	}

	/**
	 * Index example: width 100 and point (3,2) give (200+3)*4 = 812. Beyond the end, -1 is
	 * returned, which as an int is opaque white.
	 */
	private int getColorAtPoint(int x, int y) {
		//pixel bytes are stored as RGBA
		int idx = ((y * backgroundBitmap.getWidth()) + x) * 4;
		if(idx+2 > bgBytes.length - 1)
			return -1;
		
		return Color.argb(255, bgBytes[idx] & 0xff, bgBytes[idx + 1] & 0xff, bgBytes[idx + 2] & 0xff);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// D-pad and back key-downs are consumed without moving, so the nudge below runs on the
		// other actions and one press moves one pixel.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_BACK:
				return true;
			}
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			nudgeSelection(0, -1);
			return true;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			nudgeSelection(0, 1);
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			nudgeSelection(-1, 0);
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			nudgeSelection(1,0);
			return true;
		}
		return false;
	}

	/**
	 * Clamps to the same range as a drag but does not notify the listener; the new colour only
	 * shows on redraw.
	 */
	public void nudgeSelection(int offsetX, int offsetY) {
		selectionPoint.x = Math.min(width - halfPickerPlusOne, Math.max(-halfPicker, selectionPoint.x + offsetX));
		selectionPoint.y = Math.min(height - halfPickerPlusOne, Math.max(-halfPicker, selectionPoint.y + offsetY));
		selectedColor = getColorAtPoint(selectionPoint.x + halfPicker, selectionPoint.y + halfPicker);
		invalidate();
	}
}
