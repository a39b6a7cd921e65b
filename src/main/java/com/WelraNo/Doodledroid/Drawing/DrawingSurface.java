package com.WelraNo.Doodledroid.Drawing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.WelraNo.Doodledroid.Data.DrawingData;
import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.Input.GestureInterpreter;
import com.WelraNo.Doodledroid.Drawing.Input.WrapMotionEvent;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.IBitmapProvider;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.BroadcastMessageHub;
import com.WelraNo.Doodledroid.Messaging.IMessageListener;
import com.WelraNo.Doodledroid.Views.Events.DrawingSurfaceListener;
import com.WelraNo.Doodledroid.Views.Events.SurfaceEvent;
import com.htc.pen.compat.PenEvent;
import com.samsung.spen.lib.input.SPenEvent;
import com.samsung.spen.lib.input.SPenLibrary;

/**
 * Input from touches, keys and broadcasts becomes ActionMessages on a queue. doActions applies
 * them to canvasMgr from updateModel before each frame, and also directly from setForegroundBitmap
 * and MakeNew.
 */
public class DrawingSurface extends DrawingSurfaceBase implements IBitmapProvider, View.OnTouchListener {
	private Bitmap foregroundBitmap;
	
	private BrushStroke currentStroke = new BrushStroke(); // current brush stroke
	
	private float width, height;
	private ActionHistoryManagerInterface canvasMgr; // action history tracker for canvas (or canvas manager)
	private GestureInterpreter gestureInterp; // interprets touches into higher-level draw actions

	private Paint paint; // used when drawing bitmap
	private Rect bitmapRect; // active rectangle used when drawing bitmap
	
	private StrokePoint downPoint;
	private Vector2d lastDownPosition;

	private DrawingSurfaceListener listener;

	/**
	 * viewMatrix is what doDraw uses and changes only in doActions. uncommittedViewMatrix is
	 * updated at once in onZoomTranslate, so touch mapping follows the latest gesture even before
	 * the queued matrix message is applied.
	 */
	private Matrix viewMatrix,  uncommittedViewMatrix;
	private DrawMatrixSettings drawMatrixSettings;
	
	public DrawingSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		uncommittedViewMatrix = new Matrix();
		canvasMgr = new ActionHistoryManager2(context, "1");
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		outlinePaint = new Paint();
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(2);
		outlinePaint.setColor(Color.BLACK);
		viewMatrix = new Matrix();
		drawMatrixSettings = new DrawMatrixSettings();
		setOnTouchListener(this);		
		
		BroadcastMessageHub.getInstance().addListener(new IMessageListener() 
		{
			public boolean isUIThread()
			{ 
				return false; 
			}
			
			public void handleMessage(ActionMessage msg) 
			{
				addMessage(msg);
			}
		}, ActionMessage.Verbs.VERB_SETTING_CHANGED);		
		
		// Handler() binds to the looper of the thread building the view, so overlay changes posted
		// from doActions run there. what 0 shows the overlay; any other value hides it only if it
		// is visible.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				if(msg.what == 0)
				{
					DoodleManager.overlay.setVisibility(View.VISIBLE);
				}
				else if(DoodleManager.overlay.getVisibility() == View.VISIBLE)
				{
					DoodleManager.overlay.setVisibility(View.GONE);
				}
			}
		};
	}
	
	protected Rect getInvalidationRect()
	{
		return canvasMgr.getInvalidationRect();		
	}
	
	public int getBackgroundColor()
	{
		return canvasMgr.getDrawingBundle().getBackgroundColor();
	}
	
	public void setBackgroundColor(int color)
	{
		addMessage(ActionMessage.FromColor(color, 0));
	}
		
	public int getForegroundColor()
	{
		return canvasMgr.getDrawingBundle().getForegroundColor();
	}	
	
	private Bitmap getForegroundBitmap()
	{
		// With no bitmap set, a new blank one of the surface size is made on each call and not
		// stored.
		return foregroundBitmap == null ? MemoryManager.instance.CreateBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888) : foregroundBitmap;
	}

	public void setForegroundBitmap(Bitmap bitmap)
	{
		// Queued actions are applied to the current canvas before the new bitmap replaces it.
		doActions();
		this.foregroundBitmap = bitmap;
		// Before setSize runs, width is 0: the bitmap is only stored, and setSize loads it once
		// the size is known.
		if(width > 0)
			Load(bitmap);		
	}
	
	public boolean getIsDirty()
	{
		return canvasMgr.getIsDirty();
	}
	
	public void setIsDirty(boolean value)
	{
		canvasMgr.setIsDirty(value);
	}
		
	public Point getSize()
	{
		return canvasMgr.getDrawingBundle().getSize();
	}
	
	public Bitmap getBitmapCopy() 
	{		
		return getBitmapCopy((int)width, (int)height);
	}	
	
	/**
	 * Scales the drawing to the target size over the background color, so transparent pixels come
	 * out as background. The view matrix is not applied.
	 */
	public Bitmap getBitmapCopy(int targetWidth, int targetHeight) 
	{
		Bitmap bmp = MemoryManager.instance.CreateBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		bmp.eraseColor(canvasMgr.getDrawingBundle().getBackgroundColor());
		Bitmap original = canvasMgr.getDrawingBundle().GetBitmap();
		Rect src = new Rect(0, 0, original.getWidth(), original.getHeight());
		Rect dest = new Rect(0, 0, targetWidth, targetHeight);
		canvas.drawBitmap(canvasMgr.getDrawingBundle().GetBitmap(), src, dest, paint);
		return bmp;
	}

	/**
	 * clear the drawing surface of drawings
	 */
	public void clear()
	{	
		resetTransform();
		addMessage(new ActionMessage(ActionMessage.ActionMessageType.Clear));
		invalidate();
	}

	/**
	 * erase the surface and start a clean canvas
	 * @param addToHistory - true if the change should be added to the action history
	 * @param color - color to fill on the new canvas
	 */
	public void MakeNew(boolean addToHistory, int color) 
	{
		// DrawingData changes at once; the canvas changes only when the queued messages run,
		// forced below by doActions.
		DrawingData.set(new DrawingData(color)); //clean data slate with chosen color
		resetTransform();
		ActionMessage msg = new ActionMessage(ActionMessage.ActionMessageType.Initialize);
		msg.body.putInt("color", color);
		addMessage(msg);
		if(addToHistory)
			addMessage(new ActionMessage(ActionMessage.ActionMessageType.ClearState));
		invalidate();
		doActions();
	}
	
	public void setDrawingSurfaceListener(DrawingSurfaceListener listener)
	{
		this.listener = listener;		
	}
	
	/**
	 * A start point discards the previous stroke. Every point getNext returns is queued as its own
	 * message, in order.
	 */
	public void addBrushStrokePoint(StrokePoint p)
	{
		if(p.start)
			currentStroke.clear();
		
		currentStroke.add(p);
		StrokePoint next;
		while((next = currentStroke.getNext()) != null)
			addMessage(next.toActionMessage());
				
		invalidate();
	}
	
	@Override
	protected Rect updateModel()
	{
		doActions();
		// doActions runs first so the rect covers this frame's changes. A null return makes tick
		// lock the whole surface.
		Rect area = canvasMgr.getDrawingBundle().getInvalidationRect();
		
		//while pinching, the whole view is redrawn
		if(pinching)
			return null;
			
		return area;
	}
	
	public long lastUpdateTime;
	/**
	 * carry out any committed drawing actions
	 */
	public boolean doActions()
	{	
		ActionMessage msg;
		boolean isAnythingDirty = false;
		boolean hasShown = false;
		try
		{
			while((msg = getNextMessage()) != null)
			{
				lastUpdateTime = System.currentTimeMillis();
				isAnythingDirty = true;
				//if this update contains an operation which would take a long time
				if(!hasShown && (msg.IsSynchronized() || getDrawingTool() instanceof FillSettings 
						&& ActionMessage.ActionMessageType.IsDrawingEndMessage(msg) && msg.id != ActionMessage.ActionMessageType.Clear))
				{
					//show a progress indicator while the operation runs
					handler.sendEmptyMessage(0);
					hasShown = true;
				}
				
				/*matrix messages update the view matrix and pass its inverse on
				as draw matrix settings*/
				if(msg.id == ActionMessage.ActionMessageType.Zoom_Pan)
				{
					// The canvas is drawn with viewMatrix, and canvasMgr gets its inverse. If the
					// matrix cannot be inverted, drawMatrixSettings keeps its previous value and
					// is sent again. The raw matrix message itself never reaches canvasMgr.
					float[] rawMatrix = msg.body.getFloatArray("matrix");
					Matrix m = new Matrix();
					m.setValues(rawMatrix);
					
					viewMatrix.set(m);
					m = new Matrix();
					if(viewMatrix.invert(m))
						drawMatrixSettings.set(m);
					
					canvasMgr.DoAction(drawMatrixSettings.toActionMessage());
					continue;
				}
				else
					canvasMgr.DoAction(msg);
			}
		}
		catch(Exception e)
		{
			DoodleManager.Log("DS", e.toString(), DoodleManager.LOG_COURSE);
			if(hasShown)
				handler.sendEmptyMessage(1);
			BroadcastMessageHub.getInstance().post(new ActionMessage(ActionMessage.ActionMessageType.Crash), ActionMessage.Verbs.VERB_APP_EVENT);
			pause();
			return true;
		}
		
		if(hasShown)
		{
			//e.g. if we are finishing up with a fill
			handler.sendEmptyMessage(1);
		}
		
		return isAnythingDirty;
	}

	@Override
	protected void doDraw(Canvas canvas) {
		DoodleManager.Log("dd", "Drawing...", DoodleManager.LOG_FINE);
		// drawColor ignores the matrix and fills the whole clip, so gray shows around the
		// transformed drawing.
		canvas.setMatrix(viewMatrix);
		
		canvas.drawColor(Color.DKGRAY);
		
		canvasMgr.getDrawingBundle().drawSelf(canvas);
	}	
	
	@Override
	protected void setSize(int tWidth, int tHeight, Bitmap.Config config) {
		// bitmapRect doubles as a first-sizing flag: only the first positive size is taken, and
		// later surfaceChanged calls with another size are ignored, so the canvas keeps that size.
		// listener must already be set here, since it is called without a null check.
		if(bitmapRect == null && tWidth > 0 && tHeight > 0) 
		{
			width = tWidth;
			height = tHeight;
			canvasMgr.setSize(tWidth, tHeight);			
			Bitmap bitmap;
			if((bitmap = getForegroundBitmap())!=null && !bitmap.isRecycled())
				canvasMgr.loadBitmap(bitmap);
			
			// For a 480x800 surface this is (0, 0, 479, 799).
			bitmapRect = new Rect(0, 0, tWidth - 1, tHeight - 1); // setup base rect for copying bitmap to canvas
			// Created only here, so onZoomTranslate and resetTransform do nothing before first
			// sizing.
			gestureInterp = new GestureInterpreter();
			listener.onDrawingSurfaceSized();
		}
	}	
		
	private void Load(Bitmap bitmap)
	{
		canvasMgr.loadBitmap(bitmap);
		resetTransform();
		this.invalidate();
	}
	/**
	 * The history's replay resets the canvas matrix (message 7), so the view's matrix follows it
	 * again.
	 */
	public void undo() 
	{
		addMessage(new ActionMessage(ActionMessage.ActionMessageType.Undo));
		onZoomTranslate();
	}
	public void redo() 
	{
		addMessage(new ActionMessage(ActionMessage.ActionMessageType.Redo));
		onZoomTranslate();
	}		
				
	private void resetTransform()
	{
		//reset the current gesture interpreter otherwise the old settings won't match the new drawing
		if(gestureInterp != null)
			gestureInterp.reset();
		
		onZoomTranslate();
		invalidate();
	}
	
	/**
	 * The zoom button: one step in (2x) about the middle of the view. The step after the largest
	 * (8x, the pinch's limit) shows the whole drawing again.
	 */
	public void zoomIn()
	{
		if(gestureInterp == null)
			return;
		
		if(gestureInterp.getScale() * 2 > GestureInterpreter.MAX_SCALE)
		{
			resetTransform();
			return;
		}
		gestureInterp.zoom(2, width / 2, height / 2);
		onZoomTranslate();
		invalidate();
	}
	
	public void onZoomTranslate()
	{
		if(gestureInterp == null)
			return;
		
		ActionMessage msg = new ActionMessage(ActionMessage.ActionMessageType.Zoom_Pan);
		
		float[] rawMatrix = new float[9];
		Matrix m = gestureInterp.getMatrix();
		m.getValues(rawMatrix);
		uncommittedViewMatrix.setValues(rawMatrix);
		msg.body.putFloatArray("matrix", rawMatrix);
		addMessage(msg);
	}
	
	private boolean pinching = false; // state variable, true if the fingers are in a pinch
	private boolean twoFingerZoomEnabled = true; // off, a pinch neither zooms nor pans
	private SurfaceEvent penState = new SurfaceEvent();
	private boolean inStroke = false;
	private Paint outlinePaint;
	private Handler handler;
	private MotionEvent.PointerCoords finger1 = new MotionEvent.PointerCoords(), finger2 = new MotionEvent.PointerCoords();
	
	/**
	 * sends the pen button state to listeners if the button state is different from the current one in penState
	 * returns true if an event was sent, false otherwise
	 */
	private boolean handlePenButtons(MotionEvent e)
	{
		if(listener == null)
			return false;

		// 40 clears both buttons, 41 sets only Button1, 42 sets only Button2. State is not updated
		// while listener is null.
		switch(PenEvent.PenButton(e))
		{
		case PenEvent.PEN_BUTTON_NONE:
			if(!penState.Button1 && !penState.Button2) //no change
				return false;
			
			penState.Button1 = false;
			penState.Button2 = false;
			break;
		case PenEvent.PEN_BUTTON1:
			if(penState.Button1) //no change
				return false;
			
			//button 1 down
			penState.Button1 = true;
			penState.Button2 = false;
			break;
		case PenEvent.PEN_BUTTON2: 
			if(penState.Button2) //no change
				return false;
			
			//button 2 down
			penState.Button1 = false;
			penState.Button2 = true;
			break;
		default: break;
		}
		
		listener.onSurfaceEvent(penState);
		return true;
	}

	private boolean running = false;
	private boolean ignorePen = false;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {		
		// Returning true consumes events even while stopped.
		if(!running)
			//ignore events while the drawing thread is not running
			return true;
		
		SPenEvent spenEvent = SPenLibrary.getEvent(event);
		if(spenEvent != null)
		{
			if(spenEvent.isPen())
			{
				
			}
		}
		
		//if a pen button changes during a stroke, end the stroke and start a new one with the new button state
		boolean isPenEvent = PenEvent.isPenEvent(event);
		// If button 1 flips mid-stroke, a synthetic UP ends the stroke and a synthetic DOWN starts
		// a new one at the same spot, so each stroke has a single button state. ignorePen stops
		// the recursive calls from re-entering this block.
		if(!ignorePen && isPenEvent)
		{		
			boolean buttonDownChanged = PenEvent.PenButton(event) == PenEvent.PEN_BUTTON1 && !penState.Button1;
			boolean buttonUpChanged = PenEvent.PenButton(event) == PenEvent.PEN_BUTTON_NONE && penState.Button1;
			if(buttonDownChanged || buttonUpChanged)
			{
				boolean wasInStroke = inStroke;
				if(wasInStroke) //end the current stroke
				{
					// Copies leave the real event untouched; the new DOWN has no batched history.
					MotionEvent fake = MotionEvent.obtain(event);
					fake.setAction(MotionEvent.ACTION_UP);
					ignorePen = true;
					this.onTouch(v, fake);
					ignorePen = false;
				}
				this.handlePenButtons(event);
				if(wasInStroke)
				{
					MotionEvent fake = MotionEvent.obtainNoHistory(event);
					fake.setAction(MotionEvent.ACTION_DOWN);
					ignorePen = true;
					this.onTouch(v, fake);
					ignorePen = false;
					// The real event is not processed further; its position became the new DOWN.
					return true;
				}
			}
		}
		
		WrapMotionEvent wrap = WrapMotionEvent.wrap(event);
		boolean isStylus = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
		
		Vector2d v1 = new Vector2d(wrap.getX(), wrap.getY());
		StrokePoint point = new StrokePoint(v1, event.getPressure(), event.getEventTime(), false, false, isStylus);
	    switch(wrap.getAction())
	    {
	        case MotionEvent.ACTION_DOWN:
	        	
	        	if(listener != null)
	    			listener.onDrawingSurfaceTouched();
	        	point.start = true;
	        	        	
	    		// Only a single-pointer DOWN starts a stroke. downPoint is held, not queued, until
	    		// the first MOVE or UP, so a second finger (POINTER_DOWN) can drop it and turn the
	    		// touch into a pinch without drawing anything.
	    		if(wrap.getPointerCount() == 1)
	    		{
	    			if(getDrawingTool().drawingMode == DrawMode.DRAW_MODE_FILL)
	    			{
	    				//this point must be handled immediately instead of buffered
	    				point.isSynchronized = true;
	    			}
	    			
	    			downPoint = point;
	    			lastDownPosition = downPoint.Point.clone();
	    			inStroke = true;
	    		}
	            break;
	            
	        case MotionEvent.ACTION_UP:
				if(pinching)
				{
					pinching = false;
		    		gestureInterp.end();
				}
				else
				{
					if(downPoint != null)
		    			addBrushStrokePoint(downPoint);
		            	
	        		point.end = true;
	        		if(wrap.getPointerCount() == 1) //only send point if there were not two fingers to start with
	        		{
	        			Vector2d touchpoint = new Vector2d(event.getX(), event.getY());
	        			
	        			//get matrix in terms of what is actually on screen to convert touch point to bitmap coords
	        			Matrix uncommitedInverse = new Matrix();
	        			uncommittedViewMatrix.invert(uncommitedInverse);
	        			touchpoint = Vector2d.Transform(touchpoint, uncommitedInverse);

	        			RectF bitmapRect = new RectF(0, 0, width, height);
	        			
	        			boolean inBitmapArea = bitmapRect.contains(touchpoint.GetX(), touchpoint.GetY());
	        			// A release outside the bitmap and within 20dp of where the touch began
	        			// counts as a tap off the canvas, so the view is reset instead of drawing.
	        			// The distance uses screen positions; the bitmap test uses the point
	        			// mapped through the inverse on-screen matrix.
	        			if(!inBitmapArea && lastDownPosition != null && lastDownPosition.clone().SubtractFrom(point.Point).GetLength() < DoodleManager.dipToPx(20))
	        			{
	        				//this seems to be a single (quick) touch outside the area of the canvas: reset transform
	        				//in case the view is in a position it shouldn't go
	        				resetTransform();
	        			}
	        			else
	        				addBrushStrokePoint(point);
	        			
	        			lastDownPosition = null;
	        		}
		            	
					downPoint = null;
					inStroke = false;
					
					if(penState.Button1)
		    		{
		    			//clear the button state if it is still down when the stroke ends
		    			penState.Button1 = false;
		    			listener.onSurfaceEvent(penState);
		    		}
				}
	    		
	            break;
	            
	        case MotionEvent.ACTION_MOVE:
	        	if(pinching)
		        {
	        		if(this.gestureInterp != null && twoFingerZoomEnabled)
	        		{
	        			if(wrap.getPointerCount() > 1)
	        			{	
		        			event.getPointerCoords(0, finger1);
		        			event.getPointerCoords(1, finger2);
		        			// The first argument is true only for the POINTER_DOWN that starts a
		        			// pinch. Each move feeds onZoomTranslate, which queues the new matrix.
		        			gestureInterp.move(!pinching, (int)finger1.x, (int)finger1.y, (int)finger2.x, (int)finger2.y);
	        			}
	        			this.onZoomTranslate();
	        		}
		        }	        	
	        	else
	        	{
	        		// The first move flushes the held down point before the move point.
	        		if(downPoint != null)
		            {
		            	addBrushStrokePoint(downPoint);
	        			downPoint = null;
		            }
	        	
	        		if(wrap.getPointerCount() == 1)
	        			addBrushStrokePoint(point);
	        	}
	            	
	            break;
	        case MotionEvent.ACTION_POINTER_DOWN:
	        		        	
	        	if(wrap.getPointerCount() < 2)
	        		break;
	        	
	        	if(listener != null)
	    			listener.onDrawingSurfaceTouched();
	        	
	        	event.getPointerCoords(0, finger1);
	        	event.getPointerCoords(1, finger2);
	        	
	        	if(gestureInterp != null)
	        		gestureInterp.move(!pinching, (int)finger1.x, (int)finger1.y, (int)finger2.x, (int)finger2.y);
	        	

	        	downPoint = null;
	        	pinching = true;
	        	break;
	        case MotionEvent.ACTION_POINTER_UP:
	        	
	        	// pinching stays set until the final UP, so lifting one finger of a pinch does not
	        	// resume drawing.
	        	downPoint = null;
	        	
	        	break;
	    }
	
	    return true;
	}
	
	@Override
	public boolean dispatchKeyEvent (KeyEvent event)
	{
		//volume keys undo and redo
		switch(event.getKeyCode())
		{
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Key up is also consumed so volume never changes. Auto-repeat sends further DOWNs, so
			// holding a key repeats undo or redo.
			if(event.getAction() == KeyEvent.ACTION_DOWN)
				undo();
			return true;
			
		case KeyEvent.KEYCODE_VOLUME_UP:
			if(event.getAction() == KeyEvent.ACTION_DOWN)
				redo();
			return true;
		}
				
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public void release()
	{
		// The draw thread is released before the canvas manager and bitmap. The bitmap given to
		// setForegroundBitmap is recycled here, so the surface owns it.
		super.release();
		if(canvasMgr != null)			
			canvasMgr.release();
		
		if(foregroundBitmap != null)
			foregroundBitmap.recycle();
	}
	
	public DrawingToolSettings getDrawingTool()
	{
		return canvasMgr.GetActiveDrawingTool(true).GetSettings();
	}

	@Override
	protected void animationStarted() {
		running = true;
		
	}

	@Override
	protected void animationStopped() {
		running = false;
	}
				
	public void save(SharedPreferences.Editor editor)
	{
		canvasMgr.save(editor);
	}
	
	public void load(SharedPreferences data)
	{
		canvasMgr.load(data);
		twoFingerZoomEnabled = data.getBoolean("TWOFINGERZOOM_ENABLED", true);
	}
}
