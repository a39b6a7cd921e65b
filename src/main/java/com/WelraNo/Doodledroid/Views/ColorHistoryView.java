/*
 * Shows the foreground color history from DrawingData as a horizontal, snapping row of
 * ColorSelectButton children inside the inflated chv_linear layout. Each invalidate call re-syncs
 * that row with the history list by reusing, hiding or appending buttons, so it has to run
 * whenever the history or the selected color changes. onSizeChanged spaces the buttons evenly
 * across the width, and a click reports the button's color to the listener before moving the
 * highlight to it.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.WelraNo.Doodledroid.Data.DrawingData;
import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.PaletteSetting;
import com.WelraNo.Doodledroid.Drawing.Utilities.PreviewGenerator;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Views.Controls.SnappingHScrollView;
import com.WelraNo.Doodledroid.Views.Events.PaletteTabEventListener;

public class ColorHistoryView extends SnappingHScrollView implements IPaletteView {

	private LinearLayout _chv_linear;
	private PaletteTabEventListener _listener;
	private int _selectedColor;
	private int _buttonSpacing;

	public ColorHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorHistoryView(Context context) {
		super(context);
		init();
	}

	private void init() {
		
		this.setFadingEdgeLength(DoodleManager.dipToPx(12));
		this.setHorizontalFadingEdgeEnabled(true);
		this.setHorizontalScrollBarEnabled(false);
		
		LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.color_history_view, this, true); 
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        
        _chv_linear = (LinearLayout) this.findViewById(R.id.chv_linear);
        
        // Snapping scroll units
    	this.SnapUnitSize = PreviewGenerator.BUTTON_SIZE_PX;
	}
	
	/**
	 * Fading edges are drawn against this solid grey rather than blended over the buttons.
	 */
	@Override
	public int getSolidColor() {
		return Color.rgb(219,219,219);
	}
	
	public void setEventListener(PaletteTabEventListener listener) {
		_listener = listener;
	}
	
	public boolean hasColor(int color) {
		return DrawingData.getInstance().hasFGColor(color);
	}
	
	public int getSelectedColor() {
		return _selectedColor;
	}
	
	/**
	 * Re-syncing the buttons moves the highlight to the matching one; passing 0 clears it, because
	 * a slot holding 0 is hidden.
	 */
	public void setSelectedColor(int selectedColor) {
		_selectedColor = selectedColor;
		this.invalidate();
	}
	
	/**
	 * The loop runs to the larger of the child count and the history size. A slot past the history
	 * gets color 0 and is hidden with GONE, and a slot past the children gets a new button
	 * appended, which lands at index i because slots are visited in order. With 3 buttons and 5
	 * entries, two buttons are added; with 5 buttons and 3 entries, two are hidden.
	 */
	public void invalidate() {
		
		int historyCount = DrawingData.getInstance().ForegroundColorHistory.size();
		
		for (int i = 0; i < Math.max(_chv_linear.getChildCount(), historyCount); i++) {
			int color = 0;
			ColorSelectButton colorSelectButton = null;
			
			if (i < historyCount) {
				color = DrawingData.getInstance().ForegroundColorHistory.get(i);
			}
			
			if (i < _chv_linear.getChildCount()) {
				colorSelectButton = (ColorSelectButton) _chv_linear.getChildAt(i);
			}
			
			boolean selected = (_selectedColor == color);
			
			if (color == 0) {
				if (colorSelectButton != null) {
					// Hide button that has no color
					colorSelectButton.setVisibility(View.GONE);
				}
			}
			else {
				if (colorSelectButton != null) {
					// Update existing button
					colorSelectButton.Color = color;
					colorSelectButton.Selected = selected;
					colorSelectButton.setVisibility(View.VISIBLE);
					colorSelectButton.invalidate();
				}
				else {
					// Create new button
					addButton(color, selected);
				}
			}
		}
		
		super.invalidate();
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (w != oldw) {
			// Fits as many whole buttons as the width allows and splits the leftover pixels
			// between the gaps; a 530 px width with 100 px buttons gives 5 buttons and (530 - 500)
			// / 4 = 7 px after integer division. With exactly one button the old spacing is kept.
			int buttonsPerRow = (int) Math.floor((double)w / PreviewGenerator.BUTTON_SIZE_PX);
			if (buttonsPerRow != 1) {
				_buttonSpacing = (w - (buttonsPerRow * PreviewGenerator.BUTTON_SIZE_PX)) / (buttonsPerRow - 1);
			}
			
			// Update button spacing
			for (int i = 1; i < _chv_linear.getChildCount(); i++) {
				ColorSelectButton colorSelectButton = (ColorSelectButton)_chv_linear.getChildAt(i);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)colorSelectButton.getLayoutParams();
				params.setMargins(_buttonSpacing, 0, 0, 0);
				colorSelectButton.setLayoutParams(params);
			}
		}
	}
	
	private ColorSelectButton addButton(int color, boolean selected) {
		ColorSelectButton b = new ColorSelectButton(this.getContext());
		b.Color = color;
		b.Selected = selected;
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(PreviewGenerator.BUTTON_SIZE_PX, PreviewGenerator.BUTTON_SIZE_PX);
		params.setMargins(_chv_linear.getChildCount() == 0 ? 0 : _buttonSpacing, 0, 0, 0);
		_chv_linear.addView(b, params);
		
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorSelectButton btn = (ColorSelectButton)v;
				
				// The listener gets a PaletteSetting that carries only this button's color, with
				// -1 and a zero point in the other arguments, and the highlight moves only
				// afterwards.
				if (_listener != null) {
					_listener.paletteTabSelect(new PaletteSetting(-1, btn.Color, new Point(0, 0), -1, -1));
				}
				
				setSelectedColor(btn.Color);
			}
		});
		return b;
	}

}
