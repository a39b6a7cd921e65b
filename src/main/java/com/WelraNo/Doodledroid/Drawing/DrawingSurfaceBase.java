package com.WelraNo.Doodledroid.Drawing;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.LowActivityListener;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.ActionMessageQueue;

/**
 * Base class for a view which does drawing in a dedicated thread.
 */
public abstract class DrawingSurfaceBase extends SurfaceView implements SurfaceHolder.Callback 
{
	private ICanvasGetter canvasGetter;
	private interface ICanvasGetter
	{
		public Canvas getCanvas(Rect rect, SurfaceHolder holder);
		public void unlockCanvasAndPost(Canvas c);
	}
	
    /**
     * A hardware canvas takes no dirty rect, so the rect from updateModel is unused and each frame
     * is drawn in full.
     */
    private class hardwareCanvasGetter implements ICanvasGetter
	{
		/*from API 26 a hardware canvas can be locked for the entire frame*/
		
		@Override
        public Canvas getCanvas(Rect dirty, SurfaceHolder holder)
        {
            android.view.Surface surface = holder.getSurface();
            return surface.lockHardwareCanvas();
        }
        
        @Override
        public void unlockCanvasAndPost(Canvas c)
        {
            surfaceHolder.getSurface().unlockCanvasAndPost(c);
        }
	}
    
    private class legacyCanvasGetter implements ICanvasGetter
    {
        @Override
        public Canvas getCanvas(Rect dirty, SurfaceHolder holder)
        {
            // An empty rect locks the whole surface, the same as null.
            if(dirty == null || dirty.isEmpty())
                return holder.lockCanvas();
            else
                return holder.lockCanvas(dirty);
        }
        
        @Override
        public void unlockCanvasAndPost(Canvas c)
        {
            surfaceHolder.unlockCanvasAndPost(c);
        }
    }
	
	private DrawingThread drawThread;
	protected SurfaceHolder surfaceHolder;
	private static String tag = "ddsurfbase";
	
	/** set when the surface needs redrawing **/
	public boolean invalidated;
	
	/**
	 * The draw thread runs only while all three are true.
	 */
	public boolean stateSurfaceExists = false;
	public boolean stateSurfaceSized = false;
	public boolean stateAppResumed = false;
	
	private Bitmap.Config canvasConfig;
	protected int canvasWidth, canvasHeight;
	
	protected LowActivityListener lowActivityListener;
	
	protected ProgressDialog progressDialog;
    protected ActionMessageQueue actionMessageQueue;
	
	public DrawingSurfaceBase(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		canvasGetter = (Build.VERSION.SDK_INT >= 26) ? new hardwareCanvasGetter() : new legacyCanvasGetter();
		drawThread = null;
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		
		actionMessageQueue = new ActionMessageQueue();
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{
		DoodleManager.Log(tag, "surface created", DoodleManager.LOG_MEDIUM);
		stateSurfaceExists = true;
		stateChanged();
	}

	/**
	 * Set the surface size. surfaceChanged is called before the surface gets drawn, so set the canvas size here.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		canvasWidth = width;
		canvasHeight = height;
		
	    // Unknown formats fall back to RGB_565.
	    switch(format) {
	        case PixelFormat.RGBA_8888:
	            canvasConfig = Bitmap.Config.ARGB_8888;
	            break;
	        case PixelFormat.RGB_565:
	            canvasConfig = Bitmap.Config.RGB_565;
	            break;
	        case PixelFormat.RGBA_4444:
	            canvasConfig = Bitmap.Config.ARGB_4444;
	            break;
	        case PixelFormat.A_8:
	            canvasConfig = Bitmap.Config.ALPHA_8;
	            break;
	        default:
	            canvasConfig = Bitmap.Config.RGB_565;
	    }
		
		// The subclass is sized before stateSurfaceSized is set, so the draw thread cannot start
		// on an unsized model.
		setSize(width, height, canvasConfig); 
		DoodleManager.Log(tag, "surface sized", DoodleManager.LOG_MEDIUM);
		stateSurfaceSized = true;
		stateChanged();
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		DoodleManager.Log(tag, "surface destroyed", DoodleManager.LOG_MEDIUM);
		stateSurfaceExists = false;
		stateChanged();
	}

    public void pause()
    {
        DoodleManager.Log(tag, "app paused", DoodleManager.LOG_COURSE);
        stateAppResumed = false;
        stateChanged();
    }

    public void resume()
    {
        DoodleManager.Log(tag, "app resumed", DoodleManager.LOG_MEDIUM);
        stateAppResumed = true;
        stateChanged();
    }

	public void release()
	{
		if(drawThread != null)
		{
			drawThread.stopNow();
			drawThread.release();
			drawThread = null;
		}
	}
	
	/**
	 * Return whether or not there is anything outstanding to be done
	 * @return <c>true</c> if there is work yet to be done 
	 */
	public boolean getHasWork()
	{
		// surfaceHolder is the lock for the queue and the invalidated flag on both the UI and draw
		// threads.
		synchronized (surfaceHolder) {
			return actionMessageQueue.size() > 0;
		}
	}
		
	@Override
	public void invalidate() 
	{
		// Only sets a flag; the draw thread redraws on its own schedule.
		invalidated = true;
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		/*drawing happens on the draw thread; only mark the surface for redrawing*/
		invalidated = true;
	}

	/**
	 * Called every time the draw thread is available
	 */
	protected void tick()
	{		        
		Canvas canvas = null;
		synchronized (surfaceHolder) {
			// Cleared before updateModel, so an invalidate during this frame marks the next one.
			invalidated = false;
		}
		try {
			// updateModel runs before the lock, and its rect picks the locked area. A null canvas
			// means no surface is available, so drawing is skipped; finally posts only a canvas
			// that was locked.
			canvas = canvasGetter.getCanvas(updateModel(), surfaceHolder);
			if(canvas == null)
			    return;
			
        	doDraw(canvas);
		} 
		finally
		{
			if(canvas != null)
                canvasGetter.unlockCanvasAndPost(canvas);
		}
	}
	
	public boolean shouldBeRunning()
	{
		return stateAppResumed && stateSurfaceExists && stateSurfaceSized;
	}
	
	/**
	 * Acts only on transitions: it starts the thread when all three states become true, and stops
	 * and releases it when any drops. Repeat calls with the same state do nothing.
	 */
	private void stateChanged()
	{
		boolean running = this.shouldBeRunning();
		if(running && drawThread == null)
		{
			DoodleManager.Log(tag, "draw thread started", DoodleManager.LOG_MEDIUM);
			invalidate();
			drawThread = new DrawingThread(this);
		}
		else if(!running && drawThread != null)
		{
			//draw thread exists and should be stopped
			DoodleManager.Log(tag, "draw thread stopped", DoodleManager.LOG_MEDIUM);
			drawThread.stopNow();
			drawThread.release();
			drawThread = null;
		}
	}
	
	protected abstract Rect getInvalidationRect();
	/** Set the size of this surface. Only visible w/h size should be used to specify target bitmap size. **/
	protected abstract void setSize(int width, int height, Bitmap.Config canvasConfig);
	/**
	 * Make application-specific updates to the model in response to prior actions.
	 * Updating the model before drawing ensures that each frame is drawn in a new state. Otherwise,
	 * if we are not fast enough drawing the same model may be drawn to two consecutive frames.
	 * Return the major area of the view that has changed (for efficiency). Return <c>null</c>
	 * or whole view bounds if this information is unavailable. Return empty rect if no change
	 * occurred.
	 */
	protected abstract Rect updateModel();
	/**
	 * Draw this model's current state to the provided canvas.
	 * @param canvas the canvas to draw to
	 */
	protected abstract void doDraw(Canvas canvas);
		
	/** Adds an action message to the thread safe queue **/
    protected void addMessage(ActionMessage msg) 
	{
		synchronized (surfaceHolder) {
			actionMessageQueue.add(msg);
		}
	}
	
    protected ActionMessage getNextMessage() {
		synchronized (surfaceHolder) {
			return actionMessageQueue.getNext();
		}
	}	
	
	protected abstract void animationStarted();
	protected abstract void animationStopped();
	
	public void setOnLowActivityListener(LowActivityListener lowActivityListener)
	{
		this.lowActivityListener = lowActivityListener;
	}	
}
