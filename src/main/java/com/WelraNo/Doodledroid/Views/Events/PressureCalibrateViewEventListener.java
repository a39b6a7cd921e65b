/*
 * Single callback delivering an accepted minimum and maximum pressure calibration range.
 */
package com.WelraNo.Doodledroid.Views.Events;

public interface PressureCalibrateViewEventListener {
    
	void pressureCalibrateViewAccept(float minimum, float maximum);

}
