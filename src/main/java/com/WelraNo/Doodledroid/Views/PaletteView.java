/*
 * Shows a color picker where hue runs left to right across the view, inset 20px on each side, and
 * value runs from black at the top to full at the bottom, with one saturation shared by the whole
 * field. The field is computed into a 20x20 bitmap that is stretched over the view. While a finger
 * is down, a swatch shows the color under it. Lifting the finger reports that color to the
 * listener and moves the marker to it. A color set before the view has a size is kept and applied
 * at layout.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.PaletteSetting;
import com.WelraNo.Doodledroid.Drawing.Utilities.ColorHelper;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Views.Events.PaletteTabEventListener;

/**
 * A view that draws a hue/value spectrum for picking a color
 */
public class PaletteView extends View implements IPaletteView, View.OnTouchListener
{
    private PaletteTabEventListener listener;
    /**
     * Holds NUM_SECTIONS x NUM_SECTIONS (20x20) cells and is scaled up to the view when drawn.
     */
    private Bitmap spectrumBitmap; //A rectangular palette for the spectrum
    private Paint paint;
    /**
     * Shared by every cell of the spectrum; changing it through setSaturation rebuilds the bitmap.
     */
    private float saturation = .5f;
    private Rect spectrumBitmapRect;
    private Rect displayRect;
    private int width = 0;
    private int height = 0;
    /**
     * Kept so that a color given before layout can be applied once the view has a width; white
     * until set.
     */
    private int preSelectedColor = Color.WHITE;
    /**
     * Centre of the selection marker in view pixels; null until a position is set.
     */
    private Point preSelectedPoint;
    private Bitmap selectionBitmap;
    private final int NUM_SECTIONS = 20;
    /**
     * Finger position during a touch, drawn as a swatch; null when no touch is in progress.
     */
    private Point selectionPoint;
    private Rect touchRect;
    private int touchMarginPx = DoodleManager.INSTANCE.pxToDip(50);
    private Paint selectionPaint;

    //Constructor
    public PaletteView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setStyle(Paint.Style.FILL);
        this.setOnTouchListener(this);

        this.selectionBitmap = MemoryManager.instance.DecodeResource(this.getContext().getResources(), R.drawable.color_selection);

        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setStyle(Paint.Style.FILL);
    }

    //Sets the handler for palette events
    public void setEventListener(PaletteTabEventListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int getSelectedColor()
    {
        if (preSelectedPoint != null)
        {
            //Get the color from the given position
            return getColorForPoint(preSelectedPoint.x, preSelectedPoint.y);
        }
        else
        {
            // No marker position exists yet, so red is reported rather than the stored
            // preSelectedColor.
            return Color.RED;
        }
    }

    /**
     * Sets the selected color of this palette
     * @param color The color to set
     */
    @Override
    public void setSelectedColor(int color)
    {
        preSelectedColor = color;

        // Positions depend on the view size, so before the first layout only the color is stored;
        // onLayout calls back here while no marker exists.
        if (this.getWidth() < 1)
            return;

        float[] hsv = new float[3];
        ColorHelper.colorToHSV(color, hsv);
        //Hue is x, starting on the left
        //Always full alpha
        //val is Y, starting at the top

        setSaturation(hsv[1]);
        // Saturation has just been taken from the color, so only hue and value remain to place the
        // marker.
        setSelectionPosition(getPointForColor(hsv[0], hsv[2]));
        this.invalidate();
    }

    /**
     * Sets the current selected color position on the bitmap at the specified location
     *
     * @param point The location to set as the currently selected point
     */
    public void setSelectionPosition(Point point)
    {
        preSelectedPoint = point;
    }

    /**
     * Sets the Saturation of the palette
     *
     * @param sat
     */
    public void setSaturation(float sat)
    {
        saturation = sat;
        // Every cell depends on saturation, so the whole bitmap is recomputed.
        this.prepareBitmap();
        this.invalidate();
    }

    /**
     * Maps a color to its marker position without changing the selection or the saturation.
     */
    public Point getPositionForColor(int color)
    {
        float[] hsv = new float[3];
        ColorHelper.colorToHSV(color, hsv);
        return getPointForColor(hsv[0], hsv[2]);
    }

    /**
     * Release method called when hidden
     */
    public void release()
    {
        if (spectrumBitmap != null)
        {
            spectrumBitmap.recycle();
            spectrumBitmap = null;
        }

        if(selectionBitmap != null)
        {
            selectionBitmap.recycle();
            selectionBitmap = null;
        }
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
        width = newWidth;
        height = newHeight;
        this.prepareBitmap();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Scales the 20x20 bitmap to the full view; the paint's bitmap filtering blends
        // neighbouring cells so they do not show as blocks.
        canvas.drawBitmap(spectrumBitmap, spectrumBitmapRect, displayRect, paint);

        if (preSelectedPoint != null)
        {
            canvas.drawBitmap(selectionBitmap, preSelectedPoint.x - (selectionBitmap.getWidth() / 2), preSelectedPoint.y - (selectionBitmap.getHeight() / 2), paint);
        }

        // The swatch appears only while the finger is inside the view.
        if(selectionPoint != null && displayRect.contains(selectionPoint.x, selectionPoint.y))
        {
            selectionPaint.setColor(Color.BLACK);
            // A black disc 2dp larger than the colored disc drawn next leaves a black ring around
            // the swatch.
            canvas.drawCircle(selectionPoint.x, selectionPoint.y, DoodleManager.dipToPx(60), selectionPaint);
            selectionPaint.setColor(getColorForPoint(selectionPoint.x, selectionPoint.y));
            canvas.drawCircle(selectionPoint.x, selectionPoint.y, DoodleManager.dipToPx(58), selectionPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // setSelectedColor skips positioning while the width is below 1, so the stored color is
        // tried again here until a marker exists.
        if(preSelectedPoint == null)
            setSelectedColor(preSelectedColor);
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                selectionPoint = new Point((int)event.getX(), (int)event.getY());
                break;

            case MotionEvent.ACTION_MOVE:
                selectionPoint.x = (int)event.getX();
                selectionPoint.y = (int)event.getY();
                break;

            // On lift the color is read from the exact float position and sent to the listener. It
            // is then passed through setSelectedColor, which also resets the saturation from that
            // color and rebuilds the spectrum.
            case MotionEvent.ACTION_UP:
                Point touchPoint = new Point((int) event.getX(), (int) event.getY());

                //Get the color for the point touched
                int color = getColorForPoint(event.getX(), event.getY());

                if (listener != null)
                {
                    listener.paletteTabSelect(new PaletteSetting(-1, color, touchPoint, -1, -1));
                }

                //Also sets the currently selected position to the selected point
                setSelectedColor(color);

                selectionPoint = null;
                break;

            case MotionEvent.ACTION_CANCEL:
                selectionPoint = null;
                break;
            default:
                // Other actions are not consumed and do not redraw.
                return false;
        }

        invalidate();

        // Returning true after ACTION_DOWN keeps the move and up events coming to this listener.
        return true;
    }

    private void prepareBitmap()
    {
        // Cell centres cannot be computed without a size; onSizeChanged calls here again once the
        // size is known.
        if (width < 1 || height < 1)
        {
            return; //not set up yet;
        }

        float x, y;
        // Allocated once and reused; release recycles it and sets it to null, so the next call
        // allocates a new one.
        if (spectrumBitmap == null)
        {
            spectrumBitmap = MemoryManager.instance.CreateBitmap(NUM_SECTIONS, NUM_SECTIONS, Bitmap.Config.ARGB_8888);
            spectrumBitmapRect = new Rect(0, 0, NUM_SECTIONS, NUM_SECTIONS);
        }
        displayRect = new Rect(0, 0, width, height);
        float floatWidth = (float)width;
        float floatHeight = (float)height;

        float subWidth = floatWidth / (float)NUM_SECTIONS;
        float subHeight = floatHeight / (float)NUM_SECTIONS;

        //Go through every pixel and check which RGB value to put in there
        for (int xx = 0; xx < NUM_SECTIONS; ++xx)
        {
            x = (float)xx;
            for (int yy = 0; yy < NUM_SECTIONS; ++yy)
            {
                y = (float)yy;

                // Each cell takes the color at its centre in view pixels: with width 400, subWidth
                // is 20, so cell 3 samples x = 70.
                int thisColor = getColorForPoint(x * subWidth + (subWidth / 2), y * subHeight + (subHeight / 2));
                //Set the currently computed color
                spectrumBitmap.setPixel(xx, yy, thisColor);
            }
        }
    }

    private Point getPointForColor(float hue, float val)
    {
        // Example: width 440, height 300, hue 180 and value 0.5 give wf = 400, so the point is
        // (220, 150).
        float xx = hue / 360.0F;
        float yy = val;
        float wf = (float)(this.getWidth()-40);
        float hf = (float)this.getHeight();

        return new Point(((int) (wf * xx) + 20), ((int) (hf * yy)));
    }

    private int getColorForPoint(float x, float y)
    {
        float wf = (float)(this.getWidth() - 40);
        float hf = (float)this.getHeight();

        // Inverse of getPointForColor: x = 220 in a 440-wide view gives (220-20)/400 = 0.5, a hue
        // of 180. Touches within 20px of either side clamp to hue 0 or 360.
        float hue = Math.max(0, Math.min(wf, x - 20)) / wf;
        float sat = saturation;
        // Value is the height fraction, so y = 150 of 300 gives 0.5; it is not clamped the way hue
        // is.
        float lum = y / hf;

        float[] hsv = new float[3];
        hsv[0] = hue * 360;
        hsv[1] = sat;
        hsv[2] = lum;

        return Color.HSVToColor(hsv);
    }
}
