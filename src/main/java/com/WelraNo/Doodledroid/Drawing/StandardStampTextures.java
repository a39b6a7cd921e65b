package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.R;

public class StandardStampTextures {

	public static final BrushTexture getAirbrushTest() {
		BrushTexture texture = new BrushTexture(7000,
				R.drawable.airbrushtest);

		return texture;
	}

	public static BrushTexture[] getAll() {
		// Each call builds new BrushTexture objects, so callers never share an instance.
		BrushTexture[] items = { getAirbrushTest() };
		return items;
	}
}
