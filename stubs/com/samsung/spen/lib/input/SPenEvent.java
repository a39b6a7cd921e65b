package com.samsung.spen.lib.input;

import android.view.MotionEvent;

/**
 * A stand-in for SPenEvent of Samsung's S Pen SDK, because that SDK is not served by any
 * registry. Only the member the app calls is here, written from its caller.
 */
public class SPenEvent {

	private final MotionEvent event;

	SPenEvent(MotionEvent event) {
		this.event = event;
	}

	/**
	 * True when the first pointer of the event is a stylus.
	 */
	public boolean isPen() {
		return event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
	}
}
