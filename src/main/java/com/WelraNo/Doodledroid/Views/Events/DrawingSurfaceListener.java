/*
 * Callbacks for surface events with button states, surface resizing and surface touches.
 */
package com.WelraNo.Doodledroid.Views.Events;

public interface DrawingSurfaceListener {
    
	void onSurfaceEvent(SurfaceEvent event);
	
	void onDrawingSurfaceSized();
	
	void onDrawingSurfaceTouched();

}
