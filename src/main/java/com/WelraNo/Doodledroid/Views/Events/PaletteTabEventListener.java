/*
 * Single callback delivering the PaletteSetting chosen from a palette tab.
 */
package com.WelraNo.Doodledroid.Views.Events;

import com.WelraNo.Doodledroid.Drawing.PaletteSetting;

public interface PaletteTabEventListener {
    
	void paletteTabSelect(PaletteSetting Settings);

}
