/*
 * Six fixed transparency presets, with ids 3000 to 3005 and alpha stepping down by 42 from fully
 * opaque 255 to 42. byXpar maps any alpha value to the nearest preset.
 */
package com.WelraNo.Doodledroid.Drawing;

public class StandardBrushTransparencies {
	public static final BrushTransparency T1 = new BrushTransparency(3000, 255);
	public static final BrushTransparency T2 = new BrushTransparency(3001, 210);
	public static final BrushTransparency T3 = new BrushTransparency(3002, 168);
	public static final BrushTransparency T4 = new BrushTransparency(3003, 126);
	public static final BrushTransparency T5 = new BrushTransparency(3004, 84);
	public static final BrushTransparency T6 = new BrushTransparency(3005, 42);

	/**
	 * The strict less-than keeps the earlier preset on ties, so 105 (21 away from both 126 and 84)
	 * gives T4. Values out of range clamp, so 300 gives T1 and -5 gives T6. A value 10000 or more
	 * from every preset leaves the T1 default.
	 */
	public static BrushTransparency byXpar(int par) {
		BrushTransparency[] alphas = new BrushTransparency[]{T1, T2, T3, T4, T5, T6};
		BrushTransparency alpha =  T1;
		int diff = 10000;
		for (BrushTransparency a : alphas) {
			int c = Math.abs(a.alpha-par);
			if (c<diff){
				alpha = a;
				diff = c;
			}
		}
		return alpha;
	}
	
	
	
}
