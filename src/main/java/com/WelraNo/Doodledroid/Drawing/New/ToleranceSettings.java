/*
 * Sets up a range setting named Tolerance, with mask use and realtime preview turned on.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import com.WelraNo.Doodledroid.R;

public class ToleranceSettings extends RangeSetting {

	public ToleranceSettings() {
		super(0, 100, 25, 0, 0, R.drawable.tolerance_bg);
		DisplayName = "Tolerance";
		UseMask = true;
		RealtimePreview = true;
	}

}
