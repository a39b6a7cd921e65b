/*
 * Stacks a color swatch view and a color history view from an inflated layout and keeps one
 * selection across both: a pick in one clears the other by setting its selected color to 0. Each
 * pick is stored and forwarded to the outer listener. setSelectedColor sends an incoming color to
 * the history when DrawingData already holds it as a foreground color, otherwise to the swatch,
 * and beforeShow decides whether the history row appears.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.WelraNo.Doodledroid.Data.DrawingData;
import com.WelraNo.Doodledroid.Drawing.PaletteSetting;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Views.Events.PaletteTabEventListener;

public class ColorSwatchAndHistoryView extends RelativeLayout implements IPaletteView {
	
	private ColorSwatchView _colorSwatchView;
	private ColorHistoryView _colorHistoryView;
	private PaletteTabEventListener _listener;
	private int _selectedColor;

	public ColorSwatchAndHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();		
	}
	
	public ColorSwatchAndHistoryView(Context context) {
		super(context);
		init();
	}
	
	public void init() {
		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.color_swatch_and_history_view, this, true); 
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        
        _colorHistoryView = (ColorHistoryView)this.findViewById(R.id.csv_history_view);
        // This callback only fires on a button click, after init has finished, so by then
        // _colorSwatchView has been found a few lines below.
        _colorHistoryView.setEventListener(new PaletteTabEventListener() {
			@Override
			public void paletteTabSelect(PaletteSetting ps) {
				// Clearing the swatch and redrawing both children leaves only the clicked history
				// color highlighted.
				_colorSwatchView.setSelectedColor(0);
				_colorSwatchView.invalidate();
				_colorHistoryView.invalidate();
				
				_selectedColor = ps.Color;
				
				if (_listener != null) {
					_listener.paletteTabSelect(ps);
				}
			}
		});
        
        _colorSwatchView = (ColorSwatchView)this.findViewById(R.id.csv_swatch_view);
        _colorSwatchView.setEventListener(new PaletteTabEventListener() {
			@Override
			public void paletteTabSelect(PaletteSetting ps) {
				_colorHistoryView.setSelectedColor(0);
				_colorHistoryView.invalidate();
				
				_selectedColor = ps.Color;
				
				if (_listener != null) {
					_listener.paletteTabSelect(ps);
				}
			}
		});
	}
	
	public void setEventListener(PaletteTabEventListener listener) {
		_listener = listener;
	}
	
	public int getSelectedColor() {
		return _selectedColor;
	}
	
	public void setSelectedColor(int selectedColor) {
		
		// Set color
		if (_colorHistoryView.hasColor(selectedColor)) {
			_colorHistoryView.setSelectedColor(selectedColor);	
			_colorSwatchView.setSelectedColor(0);	// Unselect swatch
		}
		else {
			_colorSwatchView.setSelectedColor(selectedColor);
			_colorHistoryView.setSelectedColor(0);	// Unselect history
		}
		
		_selectedColor = selectedColor;
	}
	
	public void beforeShow(boolean hideHistory) {
		
		// Hide history if requested or if no colors are in history
		if (!hideHistory && DrawingData.getInstance().ForegroundColorHistory.size() != 0) {
			_colorHistoryView.setVisibility(View.VISIBLE);
			_colorHistoryView.scrollTo(0, 0);
		}
		else {
			_colorHistoryView.setVisibility(View.GONE);
		}
		
	}
	
	public void release(){
		_colorSwatchView.release();
	}

}
