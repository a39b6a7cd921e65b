/*
 * Base class for a drawing tool: it wraps an engine that owns the tool's settings, adds a category
 * and an icon, and renders a preview stroke. DrawPreview sends an initialize-canvas message, then
 * calls the background hook, then the foreground hook. The foreground hook builds an eight-point
 * curve and feeds each point's action message to the canvas bundle. Subclasses change the preview
 * by overriding the two hooks, and they may override the empty Save, Load and release.
 */
package com.WelraNo.Doodledroid.Drawing.New;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.CanvasBundle;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.IDrawingToolEngine;
import com.WelraNo.Doodledroid.Drawing.SmoothBrushStroke;
import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public abstract class DrawingTool {
	
	public static final int CATEGORY_BRUSH = 0;
	public static final int CATEGORY_MISC = 1;
    public static int[] GetCategories()
    {
        return new int[]
        {
            CATEGORY_BRUSH,
            CATEGORY_MISC,
        };
    }
	
	protected IDrawingToolEngine _engine;
	protected int _category;
	protected int _drawableResId;
    protected SmoothBrushStroke smoothBrushStroke = new SmoothBrushStroke();

    /**
     * One message object is reused for every preview instead of being built per call.
     */
    private ActionMessage initializeMessage = new ActionMessage(ActionMessage.ActionMessageType.Initialize_Canvas);
    private Paint linePaint;
	
	public DrawingTool(IDrawingToolEngine engine, int category, int drawableResId)
	{
		this._engine = engine;
		this._category = category;
		this._drawableResId = drawableResId;

        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(DoodleManager.dipToPx(7));
	}
	
	public int GetCategory()
	{
		return this._category;
	}
	
	/**
	 * DrawingToolBox saves this value as the selected tool and later looks it up as a Tools key,
	 * so each tool's settings id must equal its map key.
	 */
	public int GetId()
	{
		return this.GetSettings().id;
	}
	
	public IDrawingToolEngine GetEngine()
	{
		return this._engine;
	}
	
	public DrawingToolSettings GetSettings()
	{
		return this._engine.GetSettings();
	}
	
	public void Save(SharedPreferences.Editor editor) 
	{
		
	}
	
	public void Load(SharedPreferences prefs)
	{
		
	}
	
	public void release()
	{
		
	}
	
	public int GetPreviewIconBackgroundColor() {
        int color = 0;

		// Without a color setting the background is dark gray. Otherwise it is white behind dark
		// colors (luminance under 0.5) and dark gray behind light ones, so the preview stroke
		// stays visible.
		UserSetting colorSetting = this.GetSettings().FindUserSettingByType(ColorSetting.class);
		
		if(colorSetting == null)
		{
			color =  Color.rgb(60, 60, 60);
		}
		else
		{
			float luminance = DoodleManager.getColorLuminance(((ColorSetting)colorSetting).Color);
			
			if(luminance < 0.5f)
			{
				color = Color.WHITE;
			}
			else
			{
				color = Color.rgb(60,  60,  60);
			}
		}

		return color;
	}

    protected void DrawStripes(Canvas canvas)
    {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int d = DoodleManager.dipToPx(14);

        for(int i = 0; i < width; i += d) {
            canvas.drawLine(i, 0, i, height, linePaint);
        }
    }

    protected void DrawPreviewBackground(CanvasBundle canvas)
    {
        //do nothing to background
    }

	protected void DrawPreviewForeground(CanvasBundle canvasBundle)
	{
		this.CreateBrushStroke(canvasBundle.GetCanvas());

		//output brush stroke
		StrokePoint strokePoint = this.smoothBrushStroke.getNext();

		// The do-while sends the first point without a null check, so it depends on
		// CreateBrushStroke having just queued points.
		do {
		    canvasBundle.DoAction(strokePoint.toActionMessage());

		    strokePoint = this.smoothBrushStroke.getNext();
        }
        while(strokePoint != null);
	}

    protected void CreateBrushStroke(Canvas canvas) {

	    int width = canvas.getWidth();
	    int height = canvas.getHeight();
        // The curve starts near the top-left corner, is pulled toward the bottom-left, and ends at
        // the right edge halfway down.
        Vector2d p1 = new Vector2d(DoodleManager.dipToPx(20), DoodleManager.dipToPx(20));
        Vector2d p2 = new Vector2d(DoodleManager.dipToPx(30), height);
        Vector2d p3 = new Vector2d(width, height / 2f);
        Vector2d mid1 = new Vector2d(0, 0);
        Vector2d mid2 = new Vector2d(0, 0);
        float t;

        this.smoothBrushStroke.clear();

        int startTime = 0;
        int duration = 500;

        // curve sampled along a quadratic Bezier through p1, p2, p3
        for(float p = 0; p <= 7; p += 1)
        {
            // p runs from 0 to 7, giving eight points at t = 0, 1/7 … 1. The second argument falls
            // from 1 to 0, and the time runs from 0 to 500; for example, p = 1 gives t ≈ 0.143 and
            // time (int)71.4 = 71. Only the first and last points get their boolean flags set.
            t = p/7f;
            mid1.SetMidPoint(p1, p2, t);
            mid2.SetMidPoint(p2, p3, t);
            Vector2d finalMid = Vector2d.MidPoint(mid1, mid2, t);

            StrokePoint point = new StrokePoint(finalMid, (7f - p)/7f, (int) (startTime + t * duration), p == 0, p == 7, true);
            this.smoothBrushStroke.add(point);
        }
    }
	
	public void DrawPreview(CanvasBundle canvasBundle)
	{

	    //setup
	    canvasBundle.DoAction(this.initializeMessage);

		this.DrawPreviewBackground(canvasBundle);

        this.DrawPreviewForeground(canvasBundle);
	}
	
	public int GetToolIconResId()
	{
		return this._drawableResId;
	}
	
	public int GetFavoritesIconResId()
	{
		return this.GetToolIconResId();
	}
	
	public void RefreshSettings()
	{
		this._engine.GetSettings().RefreshSettings();
	}

}
