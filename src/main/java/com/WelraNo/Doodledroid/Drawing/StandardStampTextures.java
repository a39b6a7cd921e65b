/*
 * Builds stamp BrushTextures from the airbrushtest drawable; getAll wraps a freshly built one in a
 * one-element array.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.R;

public class StandardStampTextures {

	public static final BrushTexture getAirbrushTest() {
		return new BrushTexture(7000,
				R.drawable.airbrushtest);
	}

	public static BrushTexture[] getAll() {
		return new BrushTexture[]{ getAirbrushTest() };
	}
}
