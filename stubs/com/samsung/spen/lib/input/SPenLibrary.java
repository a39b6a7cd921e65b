package com.samsung.spen.lib.input;

import android.view.MotionEvent;

/**
 * A stand-in for SPenLibrary of Samsung's S Pen SDK, because that SDK is not served by any
 * registry. Only the member the app calls is here, written from its caller.
 */
public class SPenLibrary {

	/**
	 * Wraps the event so the caller can ask whether it came from a pen.
	 */
	public static SPenEvent getEvent(MotionEvent event) {
		return new SPenEvent(event);
	}
}
