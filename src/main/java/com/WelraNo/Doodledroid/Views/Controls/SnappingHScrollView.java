/*
 * Horizontal scroll view that smoothly scrolls to the nearest multiple of SnapUnitSize once a drag
 * or fling settles; the touch handler and fling start _scrollChecker, which polls getScrollX
 * through _prevPosition until it stops changing and then snaps.
 */
package com.WelraNo.Doodledroid.Views.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class SnappingHScrollView extends HorizontalScrollView {
	/**
	 * Must be positive before any snap runs: snap takes an int remainder by it, which throws on
	 * zero.
	 */
	public int SnapUnitSize;
	
	private int _prevPosition;
	private static final int DELAY_MILLIS = 100;
	
	private Runnable _scrollChecker = new Runnable() {
		
		public void run() {
			int position = getScrollX();
			if (_prevPosition - position == 0) {
				removeCallbacks(_scrollChecker);
				post(new Runnable() {

					public void run() {
						snap();
					}
				
				});
			}
			else {
				_prevPosition = getScrollX();
				SnappingHScrollView.this.postDelayed(_scrollChecker, DELAY_MILLIS);
			}
		}
	};

	public SnappingHScrollView(Context context) {
		this(context, null);
	}

	public SnappingHScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SnappingHScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override	
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_prevPosition = getScrollX();
			break;
		case MotionEvent.ACTION_UP:
			int position = getScrollX();
			if (position != _prevPosition) {
				// Polling starts 500 ms after a release only if the view moved since the press.
				postDelayed(_scrollChecker, 500);
			}
			break;
		}
		
		return result;
	}

	@Override	
	public void fling(int velocityX) {
		super.fling(velocityX);
		post(_scrollChecker);
	}
	
	private void snap() {
		int targetX = getScrollX();
		
	    double base = (double) targetX / this.SnapUnitSize;
	    double remainder = targetX % this.SnapUnitSize;
	    
	    if (remainder != 0) {
	        // Ties round down: with a unit of 100, 260 goes to 300 and 250 to 200.
	        if (remainder > this.SnapUnitSize / 2) {
	            base = Math.ceil(base);
	        }
	        else {
	            base = Math.floor(base);
	        }

	        smoothScrollTo((int)(base * this.SnapUnitSize), 0);
	    }
	}
}
