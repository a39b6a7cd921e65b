/*
 * Preview that draws one green circle in its centre from the current SmudgeSettings: radius,
 * opacity and whether the edge is blurred.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.WelraNo.Doodledroid.Drawing.SmudgeSettings;

public class SmudgePreView extends View {
	private SmudgeSettings settings;
	private Paint paint;
	private BlurMaskFilter blurMaskFilter;
	
	public SmudgePreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setStyle(Paint.Style.FILL);
		float radius = 10.0f;
		blurMaskFilter = new BlurMaskFilter(radius, BlurMaskFilter.Blur.INNER);
	}
	
	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(0);
		int w = getWidth();
		int h = getHeight();
		
		// A hard edge draws a plain circle; otherwise the 10 px INNER blur softens it inward from
		// its edge.
		this.paint.setMaskFilter(this.settings.HardEdge ? null :  this.blurMaskFilter);
		
		this.paint.setColor(Color.GREEN);
		// Opacity is a percentage scaled to 0..255 alpha: 50 gives 127.
		this.paint.setAlpha((int)((this.settings.Opacity / 100.0f) * 255.0f));
		
		// settings must be set before the first draw, and no draw may follow release, because both
		// settings and paint are dereferenced here.
		canvas.drawCircle(w / 2, h / 2, this.settings.Radius, this.paint);
	}
	
	public void setSettings(SmudgeSettings settings) {
		this.settings = settings;
		invalidate();
	}
	
	public void release() {
		this.blurMaskFilter = null;
		this.paint = null;
	}

}
