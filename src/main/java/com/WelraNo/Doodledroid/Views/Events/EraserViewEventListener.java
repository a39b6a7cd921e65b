/*
 * Callbacks reporting accepted eraser settings or cancellation of the eraser view.
 */
package com.WelraNo.Doodledroid.Views.Events;

import com.WelraNo.Doodledroid.Drawing.EraserSettings;

public interface EraserViewEventListener {
    
	void eraserViewAccept(EraserSettings Settings);
	
	void eraserViewCancel();

}
