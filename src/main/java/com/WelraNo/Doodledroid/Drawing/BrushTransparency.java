/*
 * Pairs an id with an alpha value; copy returns a new instance holding both.
 */
package com.WelraNo.Doodledroid.Drawing;

public class BrushTransparency {
	public int id;
	public int alpha;
	
	public BrushTransparency(int id, int alpha) {
		this.id = id;
		this.alpha = alpha;
	}
	
	public BrushTransparency copy() {
		return new BrushTransparency(id, alpha);
	}
}
