/*
 * Image button whose image is drawn through a color matrix filter that init builds and applies
 * from either constructor.
 */
package com.WelraNo.Doodledroid.Views.Controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CustomImageButton extends ImageButton {
	private ColorFilter _colorFilter;
	
	public CustomImageButton(Context context) {
	    super(context);
	    
	    init();
	}
	
	public CustomImageButton(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    init();
	}
	
	public void init() {
	    ColorMatrix matrix = new ColorMatrix();
	    // Scales red, green and blue by -1 with no offset while alpha keeps scale 1, so each color
	    // channel goes negative and clamps to 0: a red of 200 yields -200, drawn as 0.
	    matrix.setScale(-1, -1, -1, 1);

	    _colorFilter = new ColorMatrixColorFilter(matrix);
	    
	    setColorFilter(_colorFilter);
	}
	
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
