/*
 * Event object carrying only its source, used for brush view notifications.
 */
package com.WelraNo.Doodledroid.Views.Events;

import java.util.EventObject;

public class BrushViewEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public BrushViewEvent(Object source)
    {
        super(source);
    }
}
