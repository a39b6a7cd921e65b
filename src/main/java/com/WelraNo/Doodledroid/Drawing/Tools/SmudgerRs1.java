package com.WelraNo.Doodledroid.Drawing.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.IDrawingToolEngine;
import com.WelraNo.Doodledroid.Drawing.SmudgeSettings;
import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.R;

public class SmudgerRs1 implements IDrawingToolEngine{
    private Bitmap dotBitmap;
    private Canvas dotCanvas;
    private SmudgeSettings settings;
    private Drawable smudgeDrawable;
    private Drawable smudgeDrawableHard;
    private float scaleFactor = 1.0f;
    private int w = 0;
    private int[] maskPixels;
    private int[] srcPixels;
    private int[] dstPixels;
    private int[] outPixels;
    private Vector2d lastPoint;
    private float radiusPx;

    /**
     * Dab bitmaps and pixel arrays are not created here. setupBitmaps builds them on Unshelve, on
     * ApplySettings and on a zoom change.
     */
    public SmudgerRs1(Context context, SmudgeSettings settings) {
        smudgeDrawable = context.getResources().getDrawable(R.drawable.smudge);
        smudgeDrawableHard = context.getResources().getDrawable(R.drawable.smudge_hard);
        this.settings = settings;
    }


    private void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
        setupBitmaps();
    }

    private void setupBitmaps() {
        ClearResizeableAllocations();
        radiusPx = settings.getRadiusPx() * scaleFactor;
        // The cast applies before doubling. Example: radius 10.7 gives w = 20.
        w = (int) radiusPx * 2;

        dotBitmap = MemoryManager.instance.CreateBitmap(w, w, Bitmap.Config.ARGB_8888);
        dotCanvas = new Canvas(dotBitmap);
        dotCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        Drawable dotDrawable = settings.HardEdge ? smudgeDrawableHard : smudgeDrawable;
        dotDrawable.setBounds(0, 0, w, w);
        dotDrawable.setFilterBitmap(true);
        dotDrawable.draw(dotCanvas);

        // The mask holds the dab shape, w pixels a row. The other arrays are scratch space of the
        // same size for the patches being blended.
        maskPixels = new int[w * w];
        srcPixels = new int[w * w];
        dstPixels = new int[w * w];
        outPixels = new int[w * w];
        dotBitmap.getPixels(maskPixels, 0, w, 0, 0, w, w);
    }

    @Override
    public Rect Move(Canvas canvas, Bitmap bmp, StrokePoint pt) {
        Rect invalidationRect = new Rect();

        Vector2d newPoint = Vector2d.Transform(pt.Point, canvas.getMatrix());
        // Points at negative bitmap coordinates are ignored and lastPoint is kept, except a stroke's
        // start, which always sets lastPoint.
        if (!pt.start && (newPoint.GetY() < 0 || newPoint.GetX() < 0)) {
            return invalidationRect;
        }

        if (!pt.start) {
            float[] values = new float[9];
            Matrix m = canvas.getMatrix();
            m.getValues(values);
            // The x scale is taken as the zoom. A change rebuilds the dab at the new size.
            float newScaleFactor = values[Matrix.MSCALE_X];
            if (newScaleFactor != scaleFactor) {
                setScaleFactor(newScaleFactor);
            }

            Rect canvasRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
            Vector2d vec = Vector2d.Subtract(newPoint, lastPoint);
            int length = (int) vec.GetLength();
            float stepSize =DoodleManager.dipToPx(2);
            // Nothing is blended until the move spans five steps, and lastPoint is kept so
            // distance accumulates. Example: with a 4 px step, a 22 px move blends at s = 0, 4, 8,
            // 12, 16 and 20.
            if (length < stepSize * 5) {
                return invalidationRect;
            }

            vec.Normalize().Multiply(stepSize);

            Rect srcRect = new Rect();
            Rect dstRect = new Rect();

            // Blend at each stepSize
            float opacity = settings.getAlpha() / 255.0f * (pt.getScaledPressure() * .8f + .2f);
            for (float s = 0; s < length; s += stepSize) {
                // Rect.right is exclusive, so each rect is w - 1 pixels wide and fits the w-by-w
                // pixel arrays. The source is the patch under the previous position, and the
                // destination is one step further on, which drags colour along the stroke.
                srcRect.set((int) (lastPoint.GetX() - radiusPx), (int) (lastPoint.GetY() - radiusPx),
                        (int) (lastPoint.GetX() - radiusPx) + (w - 1), (int) (lastPoint.GetY() - radiusPx) + (w - 1));

                if (!srcRect.intersect(canvasRect)) {
                    continue;
                }

                lastPoint.Add(vec);

                dstRect.set((int) (lastPoint.GetX() - radiusPx), (int) (lastPoint.GetY() - radiusPx),
                        (int) (lastPoint.GetX() - radiusPx) + (w - 1), (int) (lastPoint.GetY() - radiusPx) + (w - 1));

                if (!dstRect.intersect(canvasRect)) {
                    continue;
                }

                Blend(bmp, srcRect, dstRect, opacity);

                // Expand invalidation rect
                invalidationRect.union(dstRect);
            }
        }

        // Re-anchoring on the real point keeps step rounding from adding up across moves.
        lastPoint = newPoint;
        // The rect goes back in screen space, as the other engines give theirs.
        if (!invalidationRect.isEmpty()) {
            RectF screenRect = new RectF(invalidationRect);
            Matrix toScreen = new Matrix();
            canvas.getMatrix().invert(toScreen);
            toScreen.mapRect(screenRect);
            screenRect.roundOut(invalidationRect);
        }
        return invalidationRect;
    }

    private void Blend(Bitmap bmp, Rect src, Rect dst, float opacity) {
        // Both patches and the mask are read from their top-left corners. A rect clipped at an
        // edge is smaller, so only the part both rects share is blended.
        int width = Math.min(src.width(), dst.width());
        int height = Math.min(src.height(), dst.height());
        if (width <= 0 || height <= 0) {
            return;
        }
        bmp.getPixels(srcPixels, 0, w, src.left, src.top, width, height);
        bmp.getPixels(dstPixels, 0, w, dst.left, dst.top, width, height);
        Blender.Blend(srcPixels, dstPixels, maskPixels, outPixels, opacity);
        bmp.setPixels(outPixels, 0, w, dst.left, dst.top, width, height);
    }

    public SmudgeSettings getSettings() {
        return settings;
    }

    @Override
    public void Shelve() {
        // The dab resources are rebuilt on Unshelve.
        ClearResizeableAllocations();

        dotCanvas = null;
    }

    /**
     * The pixel arrays were sized from the dab bitmap, so they are released together.
     */
    private void ClearResizeableAllocations() {
        if (dotBitmap != null) {
            dotBitmap.recycle();
            dotBitmap = null;
        }
        maskPixels = null;
        srcPixels = null;
        dstPixels = null;
        outPixels = null;
    }

    @Override
    public void Unshelve() {
        setupBitmaps();
    }

    @Override
    public void Initialize() {
    }

    @Override
    public void Release() {
        // After this, setupBitmaps would fail on the null drawables.
        smudgeDrawable = smudgeDrawableHard = null;
        Shelve();
    }

    @Override
    public void ApplySettings() {
        setupBitmaps();
    }

    @Override
    public DrawingToolSettings GetSettings() {
        return settings;
    }

    @Override
    public ActionMessage GetState() {
        return null;
    }

    @Override
    public void SetState(ActionMessage state) {
    }

    /**
     * No buffering features are reported, unlike Pen.
     */
    @Override
    public boolean HasFeature(String name) {
        return false;
    }
}
