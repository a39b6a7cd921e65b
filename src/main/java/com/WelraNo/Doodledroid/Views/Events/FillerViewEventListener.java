/*
 * Callbacks reporting an accepted fill colour as an int, or cancellation.
 */
package com.WelraNo.Doodledroid.Views.Events;

public interface FillerViewEventListener {
    
	void fillerViewAccept(int color);
	
	void fillerViewCancel();

}
