/*
 * Event object holding only its source, used for palette view notifications.
 */
package com.WelraNo.Doodledroid.Views.Events;

import java.util.EventObject;

public class PaletteViewEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public PaletteViewEvent(Object source)
    {
        super(source);
    }
}
