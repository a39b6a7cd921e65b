/*
 * First-in, first-out message queue; getNext removes the oldest message and returns null when the
 * queue is empty.
 */
package com.WelraNo.Doodledroid.Messaging;

import java.util.LinkedList;
import java.util.Queue;

public class ActionMessageQueue
{
	private Queue<ActionMessage> messages = new LinkedList<ActionMessage>();
	
	public ActionMessage getNext()
	{
		return this.messages.poll();
	}
	
	public void add(ActionMessage message)
	{
		this.messages.add(message);
	}
	
	public int size()
	{
		return this.messages.size();
	}
}
