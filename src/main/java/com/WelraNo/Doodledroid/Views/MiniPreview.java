package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.CanvasBundle;
import com.WelraNo.Doodledroid.Drawing.New.ColorSetting;
import com.WelraNo.Doodledroid.Drawing.New.DrawingTool;
import com.WelraNo.Doodledroid.Drawing.New.IPreviewGenerator;
import com.WelraNo.Doodledroid.Drawing.New.UserSetting;
import com.WelraNo.Doodledroid.Drawing.SmoothBrushStroke;
import com.WelraNo.Doodledroid.Drawing.Utilities.AsyncCanvasBundle;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.ActionMessageGroup;
import com.WelraNo.Doodledroid.Messaging.BroadcastMessageHub;
import com.WelraNo.Doodledroid.Messaging.IMessageListener;
import com.WelraNo.Doodledroid.R;

/**
 * This class represents an imagebutton that displays the current palette color, as well as the
 * background and stroke previews.
 */
public class MiniPreview extends ImageButton implements IPreviewGenerator, AsyncCanvasBundle.DoneListener, IMessageListener
{
    /**
     * Receives the settings from GetCurrentSettings() each time the preview is invalidated by
     * message 25.
     */
    public interface MiniPreviewListener
    {
        void PreviewUpdated(ActionMessage newSettings);
    }

    /**
     * Sets the mode of the preview
     */
    public class PreviewModes
    {
        /**
         * This mode uses the active drawing tool for the preview
         */
        public final static int MODE_TOOL = 0;
        /**
         * This mode will fill the preview with the current color
         */
        public final static int MODE_COLOR_FG = 1;

        /**
         * This mode will fill the preview with the background color
         */
        public final static int MODE_COLOR_BG = 2;
    }

    private SmoothBrushStroke smoothBrushStroke;

    //canvasHelper that we can procedurally generate a preview with
    private AsyncCanvasBundle bundle;
    private Paint linePaint;
    private Paint paint;
    private Paint invertPaint;
    private Paint multPaint;
    private Context context;
    private ActionMessage initializeMessage;
    private Rect clipRect;
    private Drawable _maskDrawable;
    /**
     * The preview bitmap is drawn this far from the left edge, leaving a strip for the arrow icon.
     * The bundle is made narrower by the same amount in setSize.
     */
    private int leftOffset = DoodleManager.dipToPx(30);
    private ActionMessage restoreSettings;

    //The current size of the view
    private int width;
    private int height;

    /**
     * Holds one of the PreviewModes values. Palette and tool messages change it in doAction.
     */
    public int PreviewMode = PreviewModes.MODE_TOOL;

    //Notified whenever the preview has been updated
    public MiniPreviewListener listener;

    public MiniPreview(Context context, AttributeSet attr)
    {
        super(context, attr);

        this.context = context;
        smoothBrushStroke = new SmoothBrushStroke();

        //Register to listen for any and all action messages
        BroadcastMessageHub.getInstance().addListener(this, -1);

        CanvasBundle canvasBundle = new CanvasBundle(context, "MiniPreview"){
            @Override
            protected void drawBackground(Canvas canvas)
            {
                // Clears with SRC to fully transparent, so the view's background resource shows
                // through around the stroke.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
            }
        };
        canvasBundle.setXferMode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        bundle = new AsyncCanvasBundle(canvasBundle);

        this.setBackgroundResource(R.drawable.mini_preview);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeWidth(DoodleManager.dipToPx(5));

        paint = new Paint();

        //Color matrix that inverts the colors
        float [] mat = new float[]{
                -1, 0, 0, 1, 1,
                0, -1, 0, 1, 1,
                0, 0, -1, 1, 1,
                0, 0, 0, 1, 0};
        ColorMatrix colorMatrix = new ColorMatrix(mat);
        invertPaint = new Paint();
        ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
        invertPaint.setColorFilter(colorMatrixColorFilter);
        invertPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
        invertPaint.setAlpha(255);

        initializeMessage = new ActionMessage(ActionMessage.ActionMessageType.Initialize_Canvas);

        _maskDrawable = context.getResources().getDrawable(R.drawable.checkers);
        multPaint = new Paint();
        multPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Tells the MiniPreview to restore it's previous state before the last event was processed
     * @return The message to restore back to the previous state
     */
    public ActionMessage restore()
    {
        // Null until an undoable message has been handled. restore() does not clear the stored
        // settings, so calling it again applies the same settings again.
        if (restoreSettings == null)
            return null;
        bundle.doAction(restoreSettings);
        invalidate();
        return this.restoreSettings;//Returns the settings just restored so the calling context knows the state it went back to
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        //This whole area should be resized
        setSize(w, h);
    }

    /**
     * Resizes the MiniPreview to the desired size
     * @param w The new width to set
     * @param h The new height to set
     */
    public void setSize(int w, int h)
    {
        // Sizes are never negative, so only a 0x0 size is skipped.
        if (w + h == 0)
        {
            return;
        }

        height = h;
        width = w;
        // The bundle covers only the area right of the arrow strip, matching where onDraw places
        // its bitmap.
        bundle.setSize(w - leftOffset, h);
        //Keep the stroke inside the bounds.
        int strokeWidth = DoodleManager.dipToPx(2);
        clipRect = new Rect(strokeWidth, strokeWidth, w - (2 * strokeWidth), h - strokeWidth);
    }

    /**
     * Returns the current size of this MiniPreview
     * @return The width and height of this view
     */
    public Point getSize()
    {
        return new Point(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        //Regenerate the preview if possible
        bundle.doAction(initializeMessage);

        // In background mode the view shows only the background colour. The last argument is true
        // when the colour's luminance is below 0.5.
        if(PreviewMode == PreviewModes.MODE_COLOR_BG)
        {
            int bgColor = bundle.getBackgroundColor();
            canvas.drawColor(bgColor);
            DoodleManager.drawCenteredText(canvas, "Select Background", true, DoodleManager.colorLum(bgColor) < .5);
        }
        else
        {
            //Generate a new preview from the current state of the tool
            DrawingTool drawingTool = bundle.getActiveDrawingTool();

            if(drawingTool != null)
            {
                // The tool renders into the underlying bundle, and the result is then copied from
                // bundle.getBitmap().
                drawingTool.DrawPreview(bundle.getUnderlyingBundle());
            }

            canvas.save();

            canvas.drawBitmap(
                    bundle.getBitmap(),
                    leftOffset,
                    0,
                    paint
            );

            canvas.restore();

            // The icon is vertically centred. With a height of 100 and an icon height of 24, top
            // is 38.
            Drawable icon = context.getResources().getDrawable(R.drawable.ic_baseline_keyboard_arrow_down_24);
            icon.setTint(Color.BLACK);
            icon.setAlpha(128);
            int left = DoodleManager.dipToPx(4);
            int top = (height - icon.getIntrinsicHeight()) /2;
            icon.setBounds(left, top, left + icon.getIntrinsicWidth(), top + icon.getIntrinsicHeight());
            icon.draw(canvas);
        }
    }

    public Bitmap GetIcon()
    {
        return GetIcon(false);
    }

    /**
     * Returns an icon version of the current state of the preview
     * @param forPalette Whether we are creating a preview of a palette color
     * @return An icon bitmap
     */
    public Bitmap GetIcon(boolean forPalette)
    {
        // The viewport is shrunk to icon size for this render and restored by resetViewport() at
        // the end, so these steps must stay paired.
        int size = DoodleManager.dipToPx(48);

        //Render the preview at icon size
        bundle.setViewportSize(size, size);

        Bitmap previewBitmap = MemoryManager.instance.CreateBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(previewBitmap);

        int halfSize = size / 2;
        int radius = halfSize - DoodleManager.dipToPx(5);

        DrawingTool activeDrawingTool = bundle.getActiveDrawingTool();

        canvas.save();

        Path path = new Path();
        path.addCircle(halfSize, halfSize, radius, Path.Direction.CCW);
        // The circular clip confines the background and preview. It is undone before the outline
        // so that the ring is not clipped.
        canvas.clipPath(path);

        //Draw the background color
        canvas.drawColor(forPalette || activeDrawingTool == null ? Color.parseColor("#999999") : activeDrawingTool.GetPreviewIconBackgroundColor(), PorterDuff.Mode.SRC);

        if(PreviewMode == PreviewModes.MODE_TOOL)
        {
            //Generate the preview of just the line/stroke
            bundle.doAction(initializeMessage);
            if (activeDrawingTool != null)
                activeDrawingTool.DrawPreview(bundle.getUnderlyingBundle());
            canvas.drawBitmap(bundle.getBitmap(), 0, 0, paint);
        }
        else if(PreviewMode == PreviewModes.MODE_COLOR_FG)
        {
            // Foreground mode fills the circle with the tool's colour setting. No tool, or a tool
            // without one, leaves only the background.
            UserSetting userSetting = activeDrawingTool == null ? null : activeDrawingTool.GetSettings().FindUserSettingByType(ColorSetting.class);
            if(userSetting != null)
            {
                canvas.drawColor( ((ColorSetting)userSetting).Color, PorterDuff.Mode.SRC);
            }
        }

        canvas.restore();

        Paint circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.BLACK);
        circlePaint.setAlpha(128);
        circlePaint.setStrokeWidth(DoodleManager.dipToPx(3));
        circlePaint.setAntiAlias(true);

        canvas.drawCircle(
                halfSize,
                halfSize,
                radius,
                circlePaint);

        //Reset the viewport
        bundle.resetViewport();
        return previewBitmap;
    }

    /**
     * Returns the color set on the current preview tool
     * @return The tool's color, or black if it has no color setting
     */
    public int GetCurrentColor()
    {
        DrawingTool drawingTool = GetCurrentPreviewTool();

        UserSetting setting = drawingTool.GetSettings().FindUserSettingByType(ColorSetting.class);

        // A tool with no colour setting reports black.
        if (setting == null) return Color.BLACK;

        return ((ColorSetting)setting).Color;
    }

    /**
     * Get the action messages that compose the current settings
     * @return The currently set action messages
     */
    public ActionMessage GetCurrentSettings()
    {
        // Background and foreground results differ only in the second argument, 0 and 1.
        if(PreviewMode == PreviewModes.MODE_COLOR_BG)
            return ActionMessage.FromColor(GetCurrentBackgroundColor(), 0);
        else if(PreviewMode == PreviewModes.MODE_COLOR_FG)
            return ActionMessage.FromColor(GetCurrentColor(), 1);
        else if(PreviewMode == PreviewModes.MODE_TOOL)
        {
            ActionMessage actionMessage = GetCurrentPreviewTool().GetSettings().toActionMessage(); //All the settings for the tool that aren't the color

            actionMessage.body.remove("Color");

            return actionMessage;
        }
        else return null;
    }

    public void handleMessage(ActionMessage actionMessage, boolean canUndo)
    {
        // Before an undoable message, the settings as they are become the restore point used by
        // restore().
        if(canUndo)
        {
            restoreSettings = bundle.getAllSettings(true);
        }

        doAction(actionMessage, null);

        // Waits for the asynchronous bundle to finish its queued actions, so listeners redraw from
        // the settled state.
        bundle.waitForEmpty();

        //Regenerate the icon of the canvas
        BroadcastMessageHub.getInstance().post(new ActionMessage(ActionMessage.ActionMessageType.Preview_Invalidate), -1);
    }

    private void doAction(ActionMessage actionMessage, Runnable doneCallback)
    {
        // Every message reaches the bundle. Only palette and tool messages change the mode; any
        // other message leaves it as it was.
        bundle.doAction(actionMessage);

        switch (actionMessage.id)
        {
            case ActionMessage.ActionMessageType.BackgroundColor:
                //Render the palette BG preview
                PreviewMode = PreviewModes.MODE_COLOR_BG;
                break;
            case ActionMessage.ActionMessageType.ForegroundColor:
                //Render the palette FG preview
                PreviewMode = PreviewModes.MODE_COLOR_FG;
                break;
            default:
                if(ActionMessage.ActionMessageType.IsToolMessage(actionMessage))
                    PreviewMode = PreviewModes.MODE_TOOL;
                break;
        }
    }

    public DrawingTool GetCurrentPreviewTool()
    {
        return bundle.getActiveDrawingTool();
    }

    /**
     * Gets the color that would currently be displayed on the mini preview as a background
     * @return The current background color
     */
    public int GetCurrentBackgroundColor()
    {
        return bundle.getBackgroundColor();
    }

    /**
     * Cleans up the mini preview
     */
    public void release()
    {
        bundle.release();
    }

    @Override
    public Bitmap generatePreviewIcon(ActionMessage actionMessage)
    {
        // Takes a snapshot of all settings and the mode before the temporary message is applied,
        // so they can be reapplied once the icon is rendered.
        ActionMessageGroup oldSettings = bundle.getAllSettings(true);
        int oldMode = PreviewMode;

        // Messages without a color are previewed in black
        if(!ActionMessage.ActionMessageType.IsColorMessage(actionMessage))
            actionMessage.body.putInt("Color", Color.BLACK);

        doAction(actionMessage, null);
        Bitmap bmp =  GetIcon(true);

        // Removes the temporary colour, so a non-colour message leaves this method without a Color
        // entry.
        if(!ActionMessage.ActionMessageType.IsColorMessage(actionMessage))
            actionMessage.body.remove("Color");

        doAction(oldSettings, null);
        PreviewMode = oldMode;
        return bmp;
    }

    /********** AsyncCanvasBundle.DoneListener interface **********/
    @Override
    public void done()
    {
    }

    @Override
    public boolean isUIThread()
    {
        return true;
    }

    /******** IMessageListener(new) interface ********/
    @Override
    public void handleMessage(ActionMessage message)
    {
        //In here we need to check for the invalidate preview action
        if(message.id == ActionMessage.ActionMessageType.Preview_Invalidate)
        {
            // The listener gets the settings as they are after the message has been processed.
            this.invalidate();
            if(listener != null)
                listener.PreviewUpdated(this.GetCurrentSettings());
        }
    }

}
