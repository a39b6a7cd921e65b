package com.WelraNo.Doodledroid.Drawing.Utilities;

import android.graphics.Bitmap;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.CanvasBundle;
import com.WelraNo.Doodledroid.Drawing.New.DrawingTool;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.ActionMessageGroup;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs CanvasBundle actions in order on one background thread. Every accessor first waits for the
 * queue to drain, so it sees all earlier actions applied.
 */
public class AsyncCanvasBundle {

	private CanvasBundle _canvasBundle;
	private Thread _runningThread;
	/**
	 * The queue holds at most 100 messages. doAction blocks while it is full.
	 */
	private BlockingQueue<ActionMessage> _queue = new ArrayBlockingQueue<ActionMessage>(100);
	private AtomicBoolean _empty = new AtomicBoolean(true);
	
	public AsyncCanvasBundle(CanvasBundle canvasBundle)
	{
		_canvasBundle = canvasBundle;
		
		Runnable run = new Runnable(){
			@Override
			public void run()
			{
				try{
					while(true){
						// This blocks until a message arrives. An interrupt from release ends the
						// loop.
						ActionMessage message = _queue.take();
						_canvasBundle.DoAction(message);
						
						// If the queue is empty, the last message will be done processing
						if(_queue.peek() == null)
							// Set the empty flag, unless a doAction queued a message since the look
							synchronized(_empty)
							{
								if(_queue.peek() == null)
									_empty.set(true);
							}
					}
				}catch(InterruptedException e)
				{
					DoodleManager.Log("DD", "canvas queue stopped", DoodleManager.LOG_MEDIUM);
				}
			}
		};
		
		_runningThread = new Thread(run);
		_runningThread.start();
	}
	
	public void doAction(ActionMessage message)
	{
		try {
			// The flag is cleared before the put, so a waiter never sees empty while this message
			// is pending.
			synchronized(_empty)
			{
				_empty.set(false);
				_queue.put(message);
			}
		} catch (InterruptedException e) {
			DoodleManager.Log("DD", "interrupted doaction", DoodleManager.LOG_MEDIUM);
			// The interrupt was meant for the caller: the message is still queued, and the
			// interrupt is kept for the caller to see.
			doAction(message);
			Thread.currentThread().interrupt();
		}
		
	}
	
	public Bitmap getBitmap(){
		
		waitForEmpty();
		return _canvasBundle.GetBitmap();
	}
	
	public boolean getIsDirty()
	{
		waitForEmpty();
		
		return _canvasBundle.getIsDirty();
	}
	
	public void setSize(int width, int height)
	{
		waitForEmpty();
		_canvasBundle.setSize(width, height);
	}
	
	public void drawBitmap(Bitmap bitmap)
	{
		waitForEmpty();
		
		_canvasBundle.DrawBitmap(bitmap);
	}
	
	public void clearBitmap()
	{
		waitForEmpty();
		
		_canvasBundle.ClearBitmap();
	}
	
	public int getBackgroundColor()
	{	
		waitForEmpty();
		
		return _canvasBundle.getBackgroundColor();
	}
	
	public DrawingTool getActiveDrawingTool()
	{
		waitForEmpty();
		
		return _canvasBundle.getActiveDrawingTool();
	}
	
	public void setViewportSize(int width, int height)
	{
		waitForEmpty();
		
		_canvasBundle.setViewportSize(width, height);
	}
	
	/**
	 * The bundle is returned after draining. Later doAction calls may still run on the worker
	 * while the caller uses it.
	 */
	public CanvasBundle getUnderlyingBundle()
	{
		waitForEmpty();
		
		return _canvasBundle;
	}
	
	public void resetViewport()
	{
		waitForEmpty();
		
		_canvasBundle.resetViewport();
	}
	
	public ActionMessageGroup getAllSettings(boolean includeBackground)
	{
		waitForEmpty();
		
		return _canvasBundle.getAllSettings(includeBackground);
	}
	
	/**
	 * Interrupts the queue thread, stopping it. You should call this before setting your instance to null. 
	 * 
	 * Note: Only call this if you are sure you will never use this instance again!
	 */
	public void release()
	{
		if(_runningThread != null)
			_runningThread.interrupt();
	}
	
	/**
	 * Polls every 10 ms and logs interrupts without stopping. It returns only once the worker
	 * marks the queue empty, so it never returns after release if messages remain.
	 */
	public void waitForEmpty()
	{
		while(!_empty.get())
		{
			try{
				Thread.sleep(10);
				DoodleManager.Log("DD", "waiting for queue to clear", DoodleManager.LOG_MEDIUM);
			}catch(InterruptedException e)
			{
				DoodleManager.Log("DD", "Interrupted while waiting", DoodleManager.LOG_MEDIUM);
			}
		}
	}
	
	public interface DoneListener{
		public void done();
	}
}
