/*
 * List entry that pairs a blend id with its drawable resource.
 */
package com.WelraNo.Doodledroid.Drawing.New;

public class BlendSetting extends ListSettingItem
{	
	public BlendSetting(int settingId, int settingDrawableId)
	{
		super(settingId, settingDrawableId);
	}
}
