/*
 * Callbacks a brush view uses to report accepted settings, cancellation or a calibration request.
 */
package com.WelraNo.Doodledroid.Views.Events;

import com.WelraNo.Doodledroid.Drawing.BrushSettings;

public interface BrushViewEventListener {
    
	void brushViewAccept(BrushSettings Settings);
	
	void brushViewCancel();
	
	void brushViewOpenCalibrate();

}
