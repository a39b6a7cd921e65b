/*
 * Compound control that inflates the double_buttton layout into itself and exposes its four
 * buttons, one text-and-icon button and three image buttons, through typed getters.
 */
package com.WelraNo.Doodledroid.Views.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.WelraNo.Doodledroid.R;

public class DoubleButton extends RelativeLayout {
	
	public DoubleButton(Context context) {
		this(context, null);
	}

	public DoubleButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors chain here, so inflation happens exactly once whichever
	 * constructor is used.
	 */
	public DoubleButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.double_buttton, this, true);
	}

	/**
	 * Each getter searches the children by id on every call and casts; a missing id gives null.
	 */
	public TextAndIconButton getButton1() {
		return (TextAndIconButton)findViewById(R.id.button1);
	}
	
	public ImageButton getButton2() {
		return (ImageButton)findViewById(R.id.button2);
	}
	
	public ImageButton getButton3() {
		return (ImageButton)findViewById(R.id.button3);
	}
	
	public ImageButton getButton4() {
		return (ImageButton)findViewById(R.id.button4);
	}
	

}
