/*
 * Holds a brush size id with its width in dips and an optional sprite position and size; copy
 * carries over only the id and width, leaving the sprite fields at 0.
 */
package com.WelraNo.Doodledroid.Drawing;

public class BrushSize {
	public int id;
	public int widthDips;
	
	public float spriteX;
	public float spriteY;
	public float spriteSize;
	
	public BrushSize(int id, int widthDips) {
		this.id = id;
		this.widthDips = widthDips;
	}
	
	public BrushSize(int id, int widthDips, float x, float y, float spriteSize) {
		this.id = id;
		this.widthDips = widthDips;
		this.spriteSize = spriteSize;
		this.spriteX = x;
		this.spriteY = y;
	}
	
	public BrushSize copy() {
		return new BrushSize(id, widthDips);
	}
}
