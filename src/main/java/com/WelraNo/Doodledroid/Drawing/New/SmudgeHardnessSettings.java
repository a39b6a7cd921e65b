package com.WelraNo.Doodledroid.Drawing.New;

import com.WelraNo.Doodledroid.R;

//Change the smudge quality: hard brush or soft even smudge
public class SmudgeHardnessSettings extends ListSetting<ListSettingItem>
{
	public static final int SMUDGE_SOFT = 0;
	public static final int SMUDGE_HARD = 1;

	/**
	 * Ids 0 and 1 are what GetItemById and SetSelection match, and each item loads its own icon
	 * resource.
	 */
	public SmudgeHardnessSettings()
	{
		_settings.add(new ListSettingItem(SMUDGE_SOFT, R.drawable.smudge));
		_settings.add(new ListSettingItem(SMUDGE_HARD, R.drawable.smudge_hard));
	}

}
