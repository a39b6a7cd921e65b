/*
 * Single callback passing the int value selected in a palette view.
 */
package com.WelraNo.Doodledroid.Views.Events;

public interface PaletteViewEventListener {
    
	void paletteViewSelect(int value);

}
