/*
 * Builds a fresh airbrush BrushTexture from the airbrushtest drawable on each call.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.R;

public class StandardAirbrushTextures {

	public static final BrushTexture getAirbrushTest() {
		return new BrushTexture(6000,
				R.drawable.airbrushtest);
	}
}
