/*
 * Process-wide hub that sends each message to every listener whose bit filter shares a bit with
 * the message's verb. setInstance must run before getInstance returns anything but null, and each
 * call replaces the hub and drops its subscriptions. post sets the verb and calls each matching
 * listener in subscription order, either directly on the calling thread or through the activity's
 * runOnUiThread when the listener asks for the UI thread. release clears the subscriptions and the
 * activity.
 */
package com.WelraNo.Doodledroid.Messaging;

import android.app.Activity;

import java.util.LinkedList;

public class BroadcastMessageHub
{
	private class ListenerSubscription
	{
		public IMessageListener Listener;
		public int Filter;
		public ListenerSubscription(IMessageListener l, int f)
		{
			this.Listener = l;
			this.Filter = f;
		}
	}
	private LinkedList<ListenerSubscription> subscriptions = new LinkedList<ListenerSubscription>();

	private Activity activity;
	private static BroadcastMessageHub _instance;

	private BroadcastMessageHub(Activity activity)
	{
		this.activity = activity;
	}
	
	public static void setInstance(Activity activity)
	{
		BroadcastMessageHub._instance = new BroadcastMessageHub(activity);
	}
	
	public static BroadcastMessageHub getInstance()
	{
		return BroadcastMessageHub._instance;
	}
	
	
	/**
	 * A listener is compared by identity, and registering it again is ignored, so its first filter
	 * stays in force.
	 */
	public void addListener(IMessageListener listener, int filter)
	{
		for(ListenerSubscription ls : this.subscriptions)
		{
			if(ls.Listener == listener) return;
		}
		this.subscriptions.add(new ListenerSubscription(listener, filter));
	}

	public void post(final ActionMessage message)
	{
		post(message, message.Verb);
	}

	public void post(final ActionMessage message, int verb)
	{
		// The passed verb overwrites the message's own, so the one-argument post resends with the
		// existing Verb.
		message.Verb = verb;
		for (final ListenerSubscription subscription : this.subscriptions)
		{
			if( ( subscription.Filter & message.Verb ) == 0 ) continue;
			if(subscription.Listener.isUIThread())
			{
				// UI-thread delivery is queued rather than run immediately, so handleMessage may
				// run after post returns.
				this.activity.runOnUiThread(new Runnable(){
	
					@Override
					public void run() {
						subscription.Listener.handleMessage(message);
					}
					
				});
			}
			else
			{
				subscription.Listener.handleMessage(message);
			}
		}
	}

	public void release()
	{
		this.subscriptions.clear();
		this.activity = null;
	}
}
