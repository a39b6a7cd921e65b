/*
 * A plain View that draws one color chip, highlighted when Selected is true, by passing its
 * canvas, Color and Selected to the shared PreviewGenerator.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.WelraNo.Doodledroid.Drawing.Utilities.PreviewGenerator;

public class ColorSelectButton extends View {
	
	public int Color;
	public Boolean Selected;
	
	private PreviewGenerator _previewGenerator;

	public ColorSelectButton(Context context) {
		super(context);
		init(context);
	}
	
	public ColorSelectButton(Context context, AttributeSet attrs){
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		_previewGenerator = PreviewGenerator.getInstance(context);
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The default View drawing runs first, so the chip is painted over it.
		super.draw(canvas);
		
		_previewGenerator.drawColorSelector(canvas, Color, Selected);
	}
}
