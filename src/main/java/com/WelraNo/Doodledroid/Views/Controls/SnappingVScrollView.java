/*
 * Vertical scroll view that, once a drag or fling comes to rest, smoothly scrolls to the nearest
 * multiple of SnapUnitSize; _scrollChecker compares getScrollY with _prevPosition every 100 ms and
 * posts snap when two readings match.
 */
package com.WelraNo.Doodledroid.Views.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class SnappingVScrollView extends ScrollView {
	/**
	 * Must be positive before any snap runs, since snap takes an int remainder by it and zero
	 * throws.
	 */
	public int SnapUnitSize;
	
	private int _prevPosition;
	private static final int DELAY_MILLIS = 100;
	
	private Runnable _scrollChecker = new Runnable() {
		
		public void run() {
			int position = getScrollY();
			if (_prevPosition - position == 0) {
				removeCallbacks(_scrollChecker);
				post(new Runnable() {

					public void run() {
						snap();
					}
				
				});
			}
			else {
				_prevPosition = getScrollY();
				SnappingVScrollView.this.postDelayed(_scrollChecker, DELAY_MILLIS);
			}
		}
	};

	public SnappingVScrollView(Context context) {
		this(context, null);
	}

	public SnappingVScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SnappingVScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override	
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_prevPosition = getScrollY();
			break;
		case MotionEvent.ACTION_UP:
			int position = getScrollY();
			if (position != _prevPosition) {
				// A release starts polling after 500 ms, and only if the offset changed since the
				// press.
				postDelayed(_scrollChecker, 500);
			}
			break;
		}
		
		return result;
	}

	@Override	
	public void fling(int velocityY) {
		super.fling(velocityY);
		post(_scrollChecker);
	}
	
	private void snap() {
		int targetY = getScrollY();
		
	    double base = (double) targetY / this.SnapUnitSize;
	    double remainder = targetY % this.SnapUnitSize;
	    
	    if (remainder != 0) {
	        // Ties round down: with a unit of 80, 50 snaps to 80 while 40 snaps to 0.
	        if (remainder > this.SnapUnitSize / 2) {
	            base = Math.ceil(base);
	        }
	        else {
	            base = Math.floor(base);
	        }

	        smoothScrollTo(0, (int)(base * this.SnapUnitSize));
	    }
	}
}
