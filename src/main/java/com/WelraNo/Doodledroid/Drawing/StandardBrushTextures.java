/*
 * Builds the stock brush textures, each a new BrushTexture that pairs an integer id with a stroke
 * drawable. Pencil and pen also pass a second, small drawable. Each getter allocates a fresh
 * object on every call, and getAll gathers all nine into one array.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.R;

public class StandardBrushTextures {
	
	public static final BrushTexture getHd_brush(){
		return new BrushTexture(5000, R.drawable.stroke_hd_brush);
	}
	public static final BrushTexture getHd_pencil(){
		// The three-argument form is used only here and for the pen; every other texture passes a
		// single drawable.
		return new BrushTexture(5002, R.drawable.stroke_hd_pencil, R.drawable.stroke_hd_pencil_small);
	}
	public static final BrushTexture getHd_ink_blot(){
		return new BrushTexture(5003, R.drawable.stroke_hd_inkblot);
	}
	public static final BrushTexture getHd_edgy(){
		return new BrushTexture(5004, R.drawable.stroke_hd_edgy);
	}
	public static final BrushTexture getSolid(){
		return new BrushTexture(5005, R.drawable.stroke_solid);
	}

	public static final BrushTexture getHd_cyber(){
		return new BrushTexture(5006, R.drawable.stroke_hd_cyber);
	}
	public static final BrushTexture getHd_torn(){
		return new BrushTexture(5007, R.drawable.stroke_hd_torn);
	}
	public static final BrushTexture getHd_leaf(){
		return new BrushTexture(5008, R.drawable.stroke_hd_leaf);
	}
	public static final BrushTexture getHd_pen(){
		return new BrushTexture(5009, R.drawable.stroke_hd_pen, R.drawable.stroke_hd_pen_small);
	}
	/**
	 * The array order is not id order: pen (5009) and solid (5005) come first, followed by the
	 * rest in ascending id.
	 */
	public static BrushTexture[] getAll(){
		return new BrushTexture[]{
				getHd_pen(),
				getSolid(),
				getHd_brush(),
				getHd_pencil(),
				getHd_ink_blot(),
				getHd_edgy(),
				getHd_cyber(),
				getHd_torn(),
				getHd_leaf()
			};
	}
}
