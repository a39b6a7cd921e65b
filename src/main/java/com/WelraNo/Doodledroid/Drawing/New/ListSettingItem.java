/*
 * A selectable list entry with an integer Id and an icon given either as a Drawable or as a
 * drawable resource id.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ListSettingItem
{
	public ListSettingItem()
	{
	}
	
	public ListSettingItem(int id)
	{
		Id = id;
	}
	
	public ListSettingItem(int id, int iconResId)
	{
		this.Id = id;
		this.iconResId = iconResId;
	}
	
	public ListSettingItem(int id, Drawable icon)
	{
		this.Id = id;
		this.iconDrawable = icon;
		this.iconResId = -1;
	}
	
	public int Id;
	private int iconResId;
	private Drawable iconDrawable;

	/**
	 * A supplied Drawable wins; otherwise the resource id is loaded unless it is -1.
	 */
	public Drawable GetIcon(Context context)
	{
		Drawable ret = null;

		if(this.iconDrawable != null)
			ret = this.iconDrawable;
		else
		{
			if(this.iconResId != -1)
				ret = context.getResources().getDrawable(this.iconResId);
		}

		return ret;
	}
}
