package com.WelraNo.Doodledroid.Drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.WelraNo.Doodledroid.BitmapWrapper;
import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.New.BlendSettings;
import com.WelraNo.Doodledroid.Drawing.New.DrawingTool;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolBox;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolEraser;
import com.WelraNo.Doodledroid.Drawing.New.OpacitySettings;
import com.WelraNo.Doodledroid.Drawing.New.UserSetting;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.ActionMessageGroup;

/**
 * Owns the drawing bitmap, an optional stroke buffer for blending, and the paints used to merge
 * them. DoAction dispatches on action.id.
 */
public class CanvasBundle
{
	private DrawingToolBox toolBox;

	// Settings
	private int foregroundColor;
	private int backgroundColor;

	private Paint bgBufferPaint;
	private Paint fgBufferPaint;

	private DrawMatrixSettings drawingMatrixSettings;

	public Point viewportSize = new Point();

	// the logical size of the canvas
	private int width;
	private int height;

	// drawing buffer
	private Bitmap bitmap;


	// canvas buffer for alpha effects
	private Bitmap bufferBitmap;

	// canvas for drawing on the drawable buffer
	private Canvas canvas;

	// canvas for drawing on the stroke buffer
	private Canvas bufferCanvas;

	// flag indicating if there is an uncomitted drawing buffer
	private boolean uncomittedBuffer = false;

	// the current region that is expected to change and should be redrawn for the view
	private Rect invalidationRect = new Rect();
	private Rect bufferInvalidationRect = new Rect();

	private Rect strokeRect = new Rect();

	private Matrix defaultMatrix = new Matrix();

	private Paint paint;

	private Matrix matrix;
	private StrokePoint strokePoint;

	private boolean isDirty = false;

	private String name = "";



	/**
	 * Colors, paints, matrices and the stroke point are only created when ctx is non-null. Every
	 * drawing method below relies on them.
	 */
	public CanvasBundle(Context ctx, String name)
	{
		this.name = name;
		
		// the tool collection
		this.toolBox = new DrawingToolBox(ctx);

		if (ctx != null)
		{
			// Set the default colors
			this.backgroundColor = Color.WHITE;
			this.foregroundColor = Color.BLACK;


			// grab the default tool
			this.toolBox.GetTool(0);

			// objects for reuse
			this.strokePoint = new StrokePoint();

			this.drawingMatrixSettings = new DrawMatrixSettings();
			
			this.matrix = new Matrix();

			// the Canvas paint settings to use when drawing
			this.paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

			this.fgBufferPaint = new Paint();
			fgBufferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			// This must follow the creation of fgBufferPaint, because it sets that paint's color
			// filter.
			setForegroundColor(foregroundColor);

			bgBufferPaint = new Paint();
			bgBufferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			setBackgroundColor(backgroundColor);

		}
	}

	public DrawingTool getActiveDrawingTool()
	{
		return toolBox.GetSelectedTool();
	}

	private ColorMatrix fgColorMatrix = new ColorMatrix();
	private ColorMatrix bgColorMatrix = new ColorMatrix();

	public void setForegroundColor(int newColor)
	{
		this.foregroundColor = newColor;

		// return a matrix to convert a white background to this color
		// but preserve the alpha
		fgColorMatrix.reset();
		// The scale multiplies white toward the color and keeps alpha. For 0xFF8040 the scales are
		// 255/255 = 1, 128/255 ≈ 0.502 and 64/255 ≈ 0.251.
		fgColorMatrix.setScale(Color.red(newColor)/255f, Color.green(newColor)/255f, Color.blue(newColor)/255f, 1);
		fgBufferPaint.setColorFilter(new ColorMatrixColorFilter(fgColorMatrix));
	}

	public int getForegroundColor()
	{
		return foregroundColor;
	}

	public int getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor(int newColor)
	{
		this.backgroundColor = newColor;

		// return a matrix to convert a white background to this color
		// but preserve the alpha
		bgColorMatrix.reset();
		// The same tint, used for the eraser's buffer so erased pixels take the background color.
		bgColorMatrix.setScale(Color.red(newColor)/255f, Color.green(newColor)/255f, Color.blue(newColor)/255f, 1);
		bgBufferPaint.setColorFilter(new ColorMatrixColorFilter(bgColorMatrix));
	}

	public ActionMessageGroup getAllSettings(boolean includeBackground)
	{
		ActionMessageGroup g = toolBox.GetAllSettings();

		g.Messages.add(ActionMessage.FromColor(this.foregroundColor, 1));

		if(includeBackground)
			g.Messages.add(ActionMessage.FromColor(this.backgroundColor, 0));

		g.Messages.add(this.drawingMatrixSettings.toActionMessage());

		return g;
	}


	public void setXferMode(PorterDuffXfermode mode)
	{
		paint.setXfermode(mode);
	}

	public void setBGBufferXferMode(PorterDuffXfermode mode)
	{
		bgBufferPaint.setXfermode(mode);
	}

	public void setViewportSize(int width, int height)
	{
		viewportSize.x = width;
		viewportSize.y = height;
	}

	public void resetViewport()
	{
		setViewportSize(width, height);
	}

	/**
	 * Resizes the canvas and clears its contents
	 * 
	 * @param width The width of the canvas to create
	 * @param height The height of the canvas to create
	 */
	public void setSize(int width, int height)
	{
		// The viewport is always reset. The bitmap is only reallocated when the size changes, but
		// it is cleared either way.
		DoodleManager.Log("dd", name + ":CanvasBundle Sized", DoodleManager.LOG_MEDIUM);

		// initial viewport size is canvas size
		setViewportSize(width, height);

		// if the size is not the same
		if (this.width != width || this.height != height)
		{
			// cache logical size
			this.width = width;
			this.height = height;
			
			// destroy any existing image
			if(this.bitmap != null && !this.bitmap.isRecycled())
				this.bitmap.recycle();

			// create a new canvas bitmap
			this.bitmap = MemoryManager.instance.CreateBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			// initialize the drawing canvas
			canvas = new Canvas(this.bitmap);
		}

		// null out the existing bitmap color so we start fresh
		this.bitmap.eraseColor(0);

		// create the drawing buffer if blending is enabled
		if (DoodleManager.BlendingEnabled)
		{
			// Strokes from buffering tools go into this full-size transparent layer and are merged
			// into bitmap when the stroke ends. The previous one is recycled first.
			if (bufferBitmap != null && !bufferBitmap.isRecycled())
				bufferBitmap.recycle();
			bufferBitmap = MemoryManager.instance.CreateBitmap(width, height, Bitmap.Config.ARGB_8888);
			bufferCanvas = new Canvas(bufferBitmap);

			// SRC replaces the pixels instead of blending, leaving the buffer fully transparent.
			bufferCanvas.drawColor(0, PorterDuff.Mode.SRC);
		}
	}

	public Point getSize()
	{

		// Returns null when there is no usable bitmap. DrawBitmap relies on this to force a
		// resize.
		if (this.bitmap != null && !this.bitmap.isRecycled())
			return new Point(this.bitmap.getWidth(), this.bitmap.getHeight());
		return null;
	}

	/**
	 * The canvas argument is ignored. The whole bitmap is erased, whatever the current matrix is.
	 */
	protected void drawBackground(Canvas c)
	{
		// throw out all the canvas and fill with background color
		this.bitmap.eraseColor(this.getBackgroundColor());
	}

	/**
	 * If the tool has no opacity setting, the paint keeps its previous alpha. Selection is passed
	 * as a 0–255 alpha.
	 */
	private void setFGPaintAlpha()
	{
		// get the drawing tool settings
		UserSetting setting = this.getActiveDrawingTool().GetSettings()
				.FindUserSettingByType(OpacitySettings.class);

		if (setting != null)
		{
			// get the selected opacity value
			int a = ((OpacitySettings) setting).Selection;

			// set it on the drawing buffer
			fgBufferPaint.setAlpha(a);

		}
	}

	/**
	 * Applies an action to the canvas. At the start of a stroke the engine's
	 * previous state is returned, otherwise null.
	 *
	 * @param action The action to process
	 */
	public ActionMessage DoAction(ActionMessage action)
	{
		// This is non-null only for the start point of a stroke.
		ActionMessage alwaysUndoAction = null;
		
		// group of actions
		if (action.id == ActionMessage.ActionMessageType.ActionMessageGroup)
		{
			// Nested results are discarded, so a group always returns null.
			ActionMessageGroup group = (ActionMessageGroup) action;
			for (ActionMessage a : group.Messages)
			{
				DoAction(a);
			}
		}

		// stroke
		else if ((action.id == ActionMessage.ActionMessageType.StrokePoint))
		{
			// get the selected tool
			DrawingTool dt = this.toolBox.GetSelectedTool();
			if (dt != null)
			{
				this.isDirty = true;

				// get the drawing engine
				IDrawingToolEngine engine = dt.GetEngine();

				strokePoint.fromActionMessage(action);

				// use buffer if the tool supports it and the user setting enabled
				boolean useBuffer = (DoodleManager.BlendingEnabled && engine.HasFeature(DrawingToolEngineFeatures.BUFFER));
				// Opacity applies only to buffered strokes. Otherwise the buffer paint is reset to
				// fully opaque.
				boolean useBufferAlpha = useBuffer && engine.HasFeature(DrawingToolEngineFeatures.BUFFER_ALPHA);

				if (useBufferAlpha)
					setFGPaintAlpha();
				else
					fgBufferPaint.setAlpha(255);

				if (strokePoint.start)
				{
					// The engine state is taken before the first Move so undo can restore it.
					// strokeRect is restarted so it covers only this stroke.
					alwaysUndoAction = engine.GetState();
					strokeRect.set(0, 0, 0, 0);
				}

				// Send the move to the engine and retrieve the union rect of
				// what it has changed
				Rect rect = null;

				if (useBuffer)
				{
					// A null rect is treated as a change to the whole canvas, but it adds nothing
					// to the invalidation rects.
					rect = engine.Move(bufferCanvas, bufferBitmap, strokePoint);
					if(rect != null)
					{
						invalidationRect.union(rect);
						bufferInvalidationRect.union(rect);
						// Engine rects are mapped through the canvas matrix so strokeRect is in
						// bitmap pixels for getLastDrawnRegion.
						strokeRect.union(screenSpaceRectToCanvasSpaceRect(rect));
					}
					else
					{
						strokeRect.set(0,0, width, height);
					}
					
					// The buffer stays uncommitted until the end point, and drawSelf overlays it
					// until then.
					this.uncomittedBuffer = true;
				}
				else
				{
					rect = engine.Move(canvas, bitmap, strokePoint);
					if(rect != null)
					{
						invalidationRect.union(rect);
						bufferInvalidationRect.union(rect);
						strokeRect.union(screenSpaceRectToCanvasSpaceRect(rect));
					}
					else
					{
						strokeRect.set(0,0, width, height);
					}
					
					this.uncomittedBuffer = false;
				}

				DoodleManager.Log("dd", name + ":moving...",
						DoodleManager.LOG_FINE);
						
				if (strokePoint.end)
				{
					if (useBuffer)
					{
						// we are done with the buffer, so draw it into the
						// canvas
						this.canvas.setMatrix(defaultMatrix);
						// The buffer is already in bitmap pixels, so it is drawn at identity and
						// the drawing matrix is restored afterwards. The eraser tints it with the
						// background color, other tools with the foreground color and opacity.
						this.canvas.drawBitmap(bufferBitmap, 0, 0, this.getActiveDrawingTool() instanceof DrawingToolEraser ? bgBufferPaint : fgBufferPaint);
						bufferBitmap.eraseColor(0);
						this.uncomittedBuffer = false;

						if (this.drawingMatrixSettings != null)
							this.canvas.setMatrix(this.drawingMatrixSettings
									.toMatrix(this.matrix));
					}

					// invalidate the buffer
					bufferInvalidationRect = new Rect();
				}

			}
			else
			{
				// no active drawing tool
				DoodleManager.Log("dd", name + ":no active drawing tool", DoodleManager.LOG_MEDIUM);
			}
		}
		// reset the canvas
		else if (action.id == ActionMessage.ActionMessageType.Clear)
		{
			isDirty = true;
			this.drawBackground(this.canvas);
			drawingMatrixSettings.Reset();
			canvas.setMatrix(drawingMatrixSettings.toMatrix(matrix));
			this.invalidationRect.set(0, 0, width, height);
			this.bufferInvalidationRect.set(0, 0, width, height);
		}
		// set the background color and clear the canvas with it
		else if (action.id == ActionMessage.ActionMessageType.BackgroundColor || action.id == ActionMessage.ActionMessageType.Initialize)
		{
			// The canvas now holds only the background, so it counts as unchanged.
			isDirty = false;
			this.setBackgroundColor(ActionMessage.ToColor(action));
			this.drawBackground(this.canvas);
			
			// update the tool box for any gradient based tools
			this.toolBox.SetBackgroundColor(getBackgroundColor());
			
			invalidationRect.set(0, 0, width, height);
			bufferInvalidationRect.set(0, 0, width, height);

		}
		// set the foreground color
		else if (action.id == ActionMessage.ActionMessageType.ForegroundColor)
		{
			this.setForegroundColor(ActionMessage.ToColor(action));
			this.toolBox.SetDrawColor(foregroundColor);
		}
		// restore the state of the selected engine
		else if (action.id == ActionMessage.ActionMessageType.BrushState)
		{
			// Unlike a stroke, this requires a selected tool.
			this.toolBox.GetSelectedTool().GetEngine().SetState(action);
		}
		// clear the canvas and re-initialize the selected engine
		else if (action.id == ActionMessage.ActionMessageType.Initialize_Canvas)
		{
			this.drawBackground(this.canvas);
			this.toolBox.GetSelectedTool().GetEngine().Initialize();
			invalidationRect.set(0, 0, width, height);
			bufferInvalidationRect.set(0, 0, width, height);
		}
		// reposition the matrix
		else if (action.id == ActionMessage.ActionMessageType.ViewSetting)
		{
			drawingMatrixSettings.fromActionMessage(action);
			canvas.setMatrix(drawingMatrixSettings.toMatrix(matrix));
			// bufferCanvas exists only after setSize has run with blending enabled.
			if (bufferCanvas != null)
				bufferCanvas.setMatrix(drawingMatrixSettings.toMatrix(matrix));
		}
		// any other action is treated as a tool setting change
		else
		{
			// determine which drawing tool should receive the message
			int toolId = DrawingToolSettings.GetToolIdFromMessage(action);

			// -1 means no tool owns the message, so it is ignored.
			if (toolId > -1)
			{
				// get the drawing tool
				DrawingTool tool = this.toolBox.GetTool(toolId);

				// send update message to the tool's engines
				tool.GetEngine().GetSettings().fromActionMessage(action);

				// updates values, if necessary
				tool.GetEngine().ApplySettings();

				// apply the tool's blend mode to the foreground buffer
				UserSetting setting = tool.GetSettings().FindUserSettingByType(BlendSettings.class);

				// Blend id 1 is used when the tool has no blend setting.
				int id = setting != null ? ((BlendSettings)setting).GetSelection().Id : BlendSettings.BLEND_DEFAULT;
				Xfermode xMode = BlendSettings.GetXferMode(id);
				
				fgBufferPaint.setXfermode(xMode);


			}
		}

		return alwaysUndoAction;
	}
	
	/**
	 * mapRect gives the bounding box of the mapped rect. At scale 2, (10,10,20,20) becomes
	 * (20,20,40,40). The int casts truncate fractional edges.
	 */
	private Rect screenSpaceRectToCanvasSpaceRect(Rect rect)
	{
		// convert rectangle from screen to canvas coordinates
		RectF newRect = new RectF(rect.left, rect.top, rect.right, rect.bottom);

		Matrix m = new Matrix(this.canvas.getMatrix());
		
		m.mapRect(newRect);
		
		return new Rect((int)newRect.left, (int)newRect.top, (int)newRect.right, (int)newRect.bottom);
	}

	/**
	 * Hands over the area accumulated since the last call and starts a new empty one.
	 */
	public Rect getInvalidationRect()
	{
		Rect i = invalidationRect;
		invalidationRect = new Rect();

		return i;
	}

	/**
	 * Clears the bitmap using the standard background
	 */
	public void ClearBitmap()
	{
		// fill with the background color
		if (this.canvas != null)
		{
			this.drawBackground(this.canvas);
		}
	}

	/**
	 * A size mismatch resizes and clears the canvas first. The image is drawn at identity so it
	 * lands pixel for pixel.
	 */
	public void DrawBitmap(Bitmap bmp)
	{

		// confirm cached size is correct
		Point size = this.getSize();
		if (size == null || (size.x != bmp.getWidth() || size.y != bmp.getHeight()))
			this.setSize(bmp.getWidth(), bmp.getHeight());

		// draw the drawable to the canvas

		// ignore existing canvas transformation matrices
		this.matrix.reset();
		this.canvas.setMatrix(matrix);

		this.canvas.drawBitmap(bmp, 0, 0, new Paint());

		if (this.drawingMatrixSettings != null)
			this.canvas.setMatrix(this.drawingMatrixSettings.toMatrix(this.matrix));

	}

	public void drawSelf(Canvas c)
	{
		// The uncommitted buffer is drawn with the same paint used at commit, so the preview
		// matches the final result.
		c.drawBitmap(this.bitmap, 0, 0, paint);

		if (this.uncomittedBuffer)
			c.drawBitmap(bufferBitmap, 0, 0, this.getActiveDrawingTool() instanceof DrawingToolEraser ? bgBufferPaint : fgBufferPaint);
	}

	public Bitmap GetBitmap()
	{
		return this.bitmap;
	}

	public Canvas GetCanvas()
	{
		return this.canvas;
	}

	public boolean getIsDirty()
	{
		return this.isDirty;
	}
	
	/**
	 * Afterwards bitmap and canvas are null, and drawing calls can no longer be used.
	 */
	public void release()
	{
		this.toolBox.release();
		if(this.bitmap != null)
			this.bitmap.recycle();
		
		this.bitmap = null;

		if(this.bufferBitmap != null)
			this.bufferBitmap.recycle();
		
		this.bufferBitmap = null;

		this.canvas = null;
	}

	public void setIsDirty(boolean newValue)
	{
		this.isDirty = newValue;
	}

	public UndoStackItem getLastDrawnRegion()
	{
		// create the undo item
		int width = strokeRect.width();
		int height = strokeRect.height();
		
		// Returns null only when both dimensions are zero.
		if(width == 0 && height == 0)
			return null;
		
		// create the BitmapWrapper
		BitmapWrapper regionUndoable = new BitmapWrapper(width,height);
		
		// paint uses SRC unless setXferMode changed it, so pixels, alpha included, are copied
		// rather than blended.
		regionUndoable.getCanvas().drawBitmap(bitmap,strokeRect,new Rect(0,0, width, height),paint);
			
		return new UndoStackItem(regionUndoable.getBitmap(), strokeRect.left, strokeRect.top);
	}
}
