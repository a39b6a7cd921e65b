/*
 * Draws a preview disc: a black-to-white radial gradient centred in the view, with a green circle
 * on top whose radius grows with the tolerance. setTolerance stores the value and triggers a
 * redraw, and onDraw redraws the circle every time.
 */
package com.WelraNo.Doodledroid.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.WelraNo.Doodledroid.DoodleManager;

public class FillerPreView extends View
{
    private GradientDrawable backgroundDrawable;
    private Paint paint;
    private int tolerance;

    public FillerPreView(Context context, AttributeSet attr)
    {
        super(context, attr);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int w = this.getWidth();
        int h = this.getHeight();
        int margin = DoodleManager.dipToPx(10);
        int x = w / 2;
        int y = h / 2;

        // Example: a 300x200 view with a 20px margin gives centre (150,100) and radius 80, so the
        // gradient bounds below are (70,20,230,180).
        int radius = Math.min(x, y) - margin;

        // Built once, from the size at the first draw; release() clears it and the paint so the
        // next draw builds them again.
        if(backgroundDrawable == null)
        {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);

            //Setup the background drawable in the center
            int[] colors = new int[]{Color.BLACK, Color.WHITE};

            backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);

            backgroundDrawable.setBounds(
                    x - radius, //left
                    y - radius, //top
                    x + radius, //right
                    y + radius);//bottom

            backgroundDrawable.setShape(GradientDrawable.RADIAL_GRADIENT);
            backgroundDrawable.setGradientRadius(radius);
            backgroundDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            setCornerRadii(backgroundDrawable, 0, 0, radius, radius);
        }

        backgroundDrawable.draw(canvas);
        paint.setColor(Color.GREEN);
        // The green radius comes from the width, not from the gradient radius: w=300 with a 20px
        // margin passes 260, so a tolerance of 765 yields 130.
        canvas.drawCircle(x, y, this.getToleranceRadius(w - (margin * 2)), paint);
    }

    public void setTolerance(int value)
    {
        tolerance = value;
        invalidate();
    }

    public int getTolerance()
    {
        return tolerance;
    }

    public int getToleranceRadius(float maxRadius)
    {
        // Example: tolerance 382 gives 382/765 ≈ 0.499, so maxRadius 260 yields 130 × 0.499,
        // truncated to 64.
        float tolerancePercentage = ((float)tolerance) / 765;

        return (int)((maxRadius / 2) * tolerancePercentage);
    }

    /**
     * Each corner takes an x and a y radius, in top-left, top-right, bottom-right, bottom-left
     * order, so r3 and r4 set the bottom corners.
     */
    static void setCornerRadii(GradientDrawable drawable, float r1, float r2, float r3, float r4)
    {
        drawable.setCornerRadii(new float[] { r1, r1, r2, r2, r3, r3, r4, r4 });
    }

    public void release()
    {
        backgroundDrawable = null;
        paint = null;
    }
}
