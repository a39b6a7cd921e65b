/*
 * Offers five PenTip items in the order round, UL_BR, UR_BL, horizontal, vertical, which differs
 * from the numeric order of their ids; items are found by id through GetItemById.
 */
package com.WelraNo.Doodledroid.Drawing.New;

public class PenTipSettings extends ListSetting
{
	public static final int PEN_TIP_ROUND = 1;

	public static final int PEN_TIP_UL_BR = 4;
	public static final int PEN_TIP_UR_BL = 5;
	public static final int PEN_TIP_HORIZONTAL = 2;
	public static final int PEN_TIP_VERTICAL = 3;

	public PenTipSettings()
	{
		_settings.add(new PenTip(PEN_TIP_ROUND));
		
		_settings.add(new PenTip(PEN_TIP_UL_BR));
		_settings.add(new PenTip(PEN_TIP_UR_BL));
		_settings.add(new PenTip(PEN_TIP_HORIZONTAL));
		_settings.add(new PenTip(PEN_TIP_VERTICAL));
	}
}
