/*
 * A numeric slider setting that holds its bounds, the current Selection, and optional min, max and
 * background images given either as resource ids or as Drawables, plus flags for masking, the
 * label and realtime preview.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.graphics.drawable.Drawable;

public class RangeSetting extends UserSetting
{
	public int Min, Max, Selection;
	public int MinDrawableId, MaxDrawableId, BGDrawableId;
	public Drawable MinDrawable, MaxDrawable, BGDrawable;
	public boolean UseMask = false;
	public String DisplayName = "";
	public boolean RealtimePreview = false;
	
	/**
	 * Each constructor sets only one kind of image, leaving the other at 0 or null, and neither
	 * checks that Selection lies between Min and Max.
	 */
	public RangeSetting(int min, int max, int selection, 
			int minDrawableId, int maxDrawableId, int bgDrawableId)
	{
		this.Min = min;
		this.Max = max;
		this.Selection = selection;
		this.MinDrawableId = minDrawableId;
		this.MaxDrawableId = maxDrawableId;
		this.BGDrawableId = bgDrawableId;
	}
	
	public RangeSetting(int min, int max, int selection, 
			Drawable minDrawable, Drawable maxDrawable, Drawable bgDrawable)
	{
		this.Min = min;
		this.Max = max;
		this.Selection = selection;
		this.MinDrawable = minDrawable;
		this.MaxDrawable = maxDrawable;
		this.BGDrawable = bgDrawable;
	}

}
