/*
 * Converts an object to and from an ActionMessage.
 */
package com.WelraNo.Doodledroid.Messaging;

public interface IActionMessageProvider
{
	public abstract ActionMessage toActionMessage();
	public abstract void fromActionMessage(ActionMessage message);
}
