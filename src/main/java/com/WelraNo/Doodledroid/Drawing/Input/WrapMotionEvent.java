/*
 * Instances come only from wrap, since the constructor is private. getX and getY give the first
 * pointer's position, as MotionEvent's own no-argument forms do.
 */
package com.WelraNo.Doodledroid.Drawing.Input;

import android.view.MotionEvent;

/**
 * A thin wrapper around a MotionEvent. getAction returns the masked action, so pointer down and
 * up events compare equal to ACTION_POINTER_DOWN and ACTION_POINTER_UP.
 */
public class WrapMotionEvent {

	private final MotionEvent event;

	private WrapMotionEvent(MotionEvent event)
	{
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event)
	{
		return new WrapMotionEvent(event);
	}

	public int getAction()
	{
		return event.getActionMasked();
	}

	public float getX()
	{
		return event.getX();
	}

	public float getY()
	{
		return event.getY();
	}

	public int getPointerCount()
	{
		return event.getPointerCount();
	}
}
