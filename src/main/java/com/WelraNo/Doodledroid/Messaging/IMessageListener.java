/*
 * Hub receiver; isUIThread true makes delivery run on the UI thread.
 */
package com.WelraNo.Doodledroid.Messaging;

public interface IMessageListener {
	public boolean isUIThread();
	public void handleMessage(ActionMessage message);
}
