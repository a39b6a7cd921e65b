/*
 * Takes the two-argument constructor that layout inflation calls and adds a single indeterminate
 * ProgressBar. The bar keeps its wrapped size and is centred by its FrameLayout gravity. The view
 * holds no other state, so showing and hiding it is done through its visibility.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Busy indicator over the drawing: a centred, indeterminate spinner. DrawingSurface shows it
 * while a long operation runs and hides it afterwards.
 */
public class OverlayView extends FrameLayout {

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		ProgressBar progress = new ProgressBar(context);
		progress.setIndeterminate(true);
		addView(progress, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
}
