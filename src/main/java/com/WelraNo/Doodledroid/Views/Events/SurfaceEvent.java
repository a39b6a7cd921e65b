/*
 * Mutable holder of two public button flags, passed to DrawingSurfaceListener.onSurfaceEvent.
 */
package com.WelraNo.Doodledroid.Views.Events;

public class SurfaceEvent {

	public boolean Button1;
	
	public boolean Button2; 
	
}
