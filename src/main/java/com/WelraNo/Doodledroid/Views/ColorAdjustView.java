/*
 * Lets the user adjust a colour with three seek bars for hue, saturation and value, each backed by
 * a one-pixel-high gradient bitmap behind it. A user move on any bar runs setHsv, which redraws
 * the three gradients from the current bar positions, recomputes the selected colour, and reports
 * it to the listener as a PaletteSetting. setSelectedColor goes the other way, setting the bars
 * from a colour with the listener detached. Size and layout changes redraw the gradients at the
 * new width, and release recycles the gradient bitmaps.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.WelraNo.Doodledroid.Drawing.PaletteSetting;
import com.WelraNo.Doodledroid.Drawing.Utilities.ColorHelper;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Views.Controls.CustomSeekBar;
import com.WelraNo.Doodledroid.Views.Events.PaletteTabEventListener;

public class ColorAdjustView extends LinearLayout implements IPaletteView, CustomSeekBar.OnCustomSeekChangeListener{
	
	private BitmapDrawable hueDrawable;
	private BitmapDrawable satDrawable;
	private BitmapDrawable valDrawable;
	
	private Bitmap bmpHue;
	private Bitmap bmpSat;
	private Bitmap bmpVal;
	
	private CustomSeekBar pickerHueSeek;
	private CustomSeekBar pickerSatSeek;
	private CustomSeekBar pickerValSeek;
	
	/**
	 * The colour last built from the bars, or set directly by setSelectedColor.
	 */
	private int selectedAdjustColor;

	private String selectLocal;
	
	private PaletteTabEventListener listener;
	
	public ColorAdjustView(Context context) {
		super(context);
		initialize(context);
	}

	public ColorAdjustView(Context context, AttributeSet attrs) {
		super(context, attrs);  
		initialize(context);
	}

	public void setEventListener(PaletteTabEventListener listener) {
		this.listener = listener;
	}
	
	private void initialize(Context context) {
		
		selectLocal = context.getString(R.string.ButtonSelect);
		
		//Inflate our UI from its xml layout description.  
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		inflater.inflate(R.layout.color_adjust_view, this, true);  
		
		final LinearLayout.LayoutParams layoutParams = new  
				LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,  
						LayoutParams.FILL_PARENT); 

		this.setLayoutParams(layoutParams);

		// Bar ranges: hue 0 to 360 in degrees, saturation 0 to 255, value 0 to 100; setHsv divides
		// them back to the 0 to 1 range that HSV needs.
		pickerHueSeek = ((CustomSeekBar)this.findViewById(R.id.pvgSeekHue));
		pickerHueSeek.setMax(360);
		pickerHueSeek.setOnSeekBarChangeListener(this);
		pickerHueSeek.setUseMask(true);
		
		pickerSatSeek = ((CustomSeekBar)this.findViewById(R.id.pvgSeekSaturation));
		pickerSatSeek.setMax(255);
		pickerSatSeek.setOnSeekBarChangeListener(this);
		pickerSatSeek.setUseMask(true);
		
		pickerValSeek = ((CustomSeekBar)this.findViewById(R.id.pvgSeekValue));
		pickerValSeek.setMax(100);	
		pickerValSeek.setOnSeekBarChangeListener(this);
		pickerValSeek.setUseMask(true);	
	}
	
	private void setPadding() {
		
		pickerHueSeek.getHeight();
		
		pickerHueSeek.setPadding(0, 0, 0, 0);
		pickerSatSeek.setPadding(0, 0, 0, 0);
		pickerValSeek.setPadding(0, 0, 0, 0);		
	}
	
	private void setHsv() {
	
		// Bar positions become HSV: for example, saturation 51 gives 0.2 and value 50 gives 0.5.
		float h = pickerHueSeek.getProgress();
		float s = (float) pickerSatSeek.getProgress() / 255;
		float v = (float) pickerValSeek.getProgress() / 100; 
		
		int width = this.getWidth();
		
		// Before the first layout the width is 0, and neither the gradients nor the colour are
		// recomputed.
		if(width < 1)
			return;
		
		//Hue
		float[] hsv = { h, 1f, 1f };
		
		// Each strip bitmap is one pixel high and is created again whenever the view's width
		// differs from its own.
		if(bmpHue == null || bmpHue.getWidth() != width) {
			bmpHue = MemoryManager.instance.CreateBitmap(width, 1, Bitmap.Config.ARGB_8888);					
			hueDrawable = new BitmapDrawable(bmpHue);
		}
		
		for (int i = 0; i < width; i++) { 
			// The gradient is inset 8 pixels on each side: on a 216-pixel bar, pixel 8 gets hue 0
			// and pixel 208 gets 360.
			hsv[0] = ((float)i - 8)/(float)(width - 16) * 360;
			int color = Color.HSVToColor(hsv);
			bmpHue.setPixel(Math.min(i, width - 1), 0, color);
		};
		
		pickerHueSeek.setBackgroundDrawable(hueDrawable);
		
		//Saturation		
		float[] sat = { h, s, 1f }; 
		
		if(bmpSat == null || bmpSat.getWidth() != width) {
			bmpSat = MemoryManager.instance.CreateBitmap(width, 1, Bitmap.Config.ARGB_8888);
			satDrawable = new BitmapDrawable(bmpSat);
		}
		
		for (int i = 0; i < width; i++) {
			// Saturation runs across the bar at the current hue with full value, using the same
			// 8-pixel inset.
			sat[1] = ((float)i - 8)/(float)(width - 16);
			
			int color = Color.HSVToColor(sat);
			bmpSat.setPixel(i, 0, color);
		}
		
		pickerSatSeek.setBackgroundDrawable(satDrawable);
		pickerSatSeek.invalidate();				
		
		//Value	
		float[] val = { h, s, v };
		
		if(bmpVal == null || bmpVal.getWidth() != width) {
			bmpVal = MemoryManager.instance.CreateBitmap(width, 1, Bitmap.Config.ARGB_8888);
			valDrawable = new BitmapDrawable(bmpVal);
		}
		// Value runs across the bar at the current hue and saturation.
		for (int i = 0; i < width; i++) {
			//8 pixel x offset on each side
			val[2] = ((float)i - 8)/(float)(width - 16);
			int color = Color.HSVToColor(val);
			bmpVal.setPixel(i, 0, color);
		}
		
		pickerValSeek.setBackgroundDrawable(valDrawable);
		pickerValSeek.invalidate();
		
		float[] hsvTmp = { h, s, v };
		// The selected colour comes from the bar positions, so it carries their integer rounding.
		selectedAdjustColor = Color.HSVToColor(hsvTmp);
		
		invalidate();
	}	
	
	public void setSelectedColor(int color) {
		
		// The listener is set aside while the bars are moved and restored at the end, so setting a
		// colour from code reports nothing back.
		PaletteTabEventListener l = listener;
		listener = null;
		
		float[] hsv = new float[3];
	    ColorHelper.colorToHSV(color, hsv);
	    
		// Bars hold whole numbers, so hue 210.7 is stored as 210 and saturation 0.5 as 127.
		pickerHueSeek.setProgress((int)hsv[0]);
		
		pickerSatSeek.setMax(255);
		pickerSatSeek.setProgress((int)(hsv[1] * 255));
		
		pickerValSeek.setProgress((int)(hsv[2] * 100));
		
		// setHsv replaces this with the colour rebuilt from the truncated bar positions, so the
		// exact colour only survives while the view has no width yet.
		selectedAdjustColor = color;
		
		setHsv();
		
		listener = l;
	}
	
	public int getSelectedColor() {
		return selectedAdjustColor;
	}	
	
	public void release() {
		if(bmpHue != null) {
			bmpHue.recycle();
			bmpHue = null;
			hueDrawable = null;
		}
		
		if(bmpSat != null) {
			bmpSat.recycle();
			bmpSat = null;
			satDrawable = null;
		}		
		
		if(bmpVal != null) {
			bmpVal.recycle();
			bmpVal = null;
			valDrawable = null;
		}		
	}

	/**
	 * Only user moves are handled; the PaletteSetting carries the new colour, with its other
	 * fields set to -1 and (0, 0).
	 */
	public void OnCustomSeekChange(int progress, boolean fromUser) {
		if(!fromUser)
			return;
				
		setHsv();
		if(listener != null) {
			listener.paletteTabSelect(new PaletteSetting(-1, getSelectedColor(), new Point(0, 0), -1, -1));
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		if(w > 0) {
			setHsv();	
			setPadding();
		}
	}	
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs on every layout pass, so the gradients are redrawn each time; setHsv reuses the
		// bitmaps while the width is unchanged.
		if(r > 0) {
			setHsv();
			setPadding();
		}
	}
}
