package com.WelraNo.Doodledroid.Drawing.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.renderscript.Allocation;
import androidx.renderscript.RenderScript;
import androidx.renderscript.Script;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.IDrawingToolEngine;
import com.WelraNo.Doodledroid.Drawing.SmudgeSettings;
import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.MemoryManager;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.ScriptC_blender;

public class SmudgerRs1 implements IDrawingToolEngine{
    private Bitmap dotBitmap;
    private Canvas dotCanvas;
    private SmudgeSettings settings;
    private Drawable smudgeDrawable;
    private Drawable smudgeDrawableHard;
    private float scaleFactor = 1.0f;
    private int w = 0;
    private Bitmap bmpTop;
    private ScriptC_blender script;
    private Allocation maskAlloc;
    private Allocation inTopAllocation;
    private Allocation workingAlloc;
    private Vector2d lastPoint;
    private RenderScript rs;
    private float radiusPx;
    private int workingBmpGenerationId = -1;

    /**
     * Dab bitmaps and allocations are not created here. setupBitmaps builds them on Unshelve, on
     * ApplySettings and on a zoom change.
     */
    public SmudgerRs1(Context context, SmudgeSettings settings) {
        rs = RenderScript.create(context);
        script = new ScriptC_blender(rs);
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
        bmpTop = MemoryManager.instance.CreateBitmap(w, w, Bitmap.Config.ARGB_8888);

        Drawable dotDrawable = settings.HardEdge ? smudgeDrawableHard : smudgeDrawable;
        dotDrawable.setBounds(0, 0, w, w);
        dotDrawable.setFilterBitmap(true);
        dotDrawable.draw(dotCanvas);

        // The mask holds the dab shape. inTopAllocation is scratch space for the patch being
        // dragged.
        maskAlloc = Allocation.createFromBitmap(rs, dotBitmap);
        inTopAllocation = Allocation.createFromBitmap(rs, bmpTop);
        script.set_top_alloc(inTopAllocation);
        script.set_mask_alloc(maskAlloc);
    }

    @Override
    public Rect Move(Canvas canvas, Bitmap bmp, StrokePoint pt) {
        Rect invalidationRect = new Rect();

        // The working allocation is bound to bmp on the first stroke. After that it is
        // resynchronized only when the bitmap's generation id has changed.
        if (pt.start) {
            if (workingAlloc == null) {
                workingAlloc = Allocation.createFromBitmap(rs, bmp);
            } else {
                int bmpIdNew = bmp.getGenerationId();
                if (workingBmpGenerationId != bmpIdNew) {
                    workingBmpGenerationId = bmpIdNew;
                    workingAlloc.syncAll(Allocation.USAGE_SCRIPT);
                }
            }
        }

        Vector2d newPoint = Vector2d.Transform(pt.Point, canvas.getMatrix());
        // Points at negative bitmap coordinates are ignored and lastPoint is kept.
        if (newPoint.GetY() < 0 || newPoint.GetX() < 0) {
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
                // top allocation. The source is the patch under the previous position, and the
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

                Blend(srcRect, dstRect, opacity);

                // Expand invalidation rect
                invalidationRect.union(dstRect);
            }

            try {
                // Write the blended result back to the bitmap
                workingAlloc.copyTo(bmp);
            } catch (Exception ex) {
                DoodleManager.Log("SmudgerRS1", ex.toString(), DoodleManager.CURRENT_LOG_LEVEL);
            }
        }

        // Re-anchoring on the real point keeps step rounding from adding up across moves.
        lastPoint = newPoint;
        return invalidationRect;
    }

    private void Blend(Rect src, Rect dst, float opacity) {
        // The patch is copied to the origin of the top allocation. The kernel offsets let it read
        // top and mask relative to dst.
        inTopAllocation.copy2DRangeFrom(0, 0, src.width(), src.height(), workingAlloc, src.left, src.top);

        Script.LaunchOptions options = new Script.LaunchOptions();
        options.setX(dst.left, dst.right);
        options.setY(dst.top, dst.bottom);
        script.set_offsetX(dst.left);
        script.set_offsetY(dst.top);
        script.set_opacity(opacity);
        script.forEach_kernel(workingAlloc, workingAlloc, options);
        // Waits for the kernel to finish before the next dab copies from workingAlloc.
        rs.finish();
    }

    public SmudgeSettings getSettings() {
        return settings;
    }

    @Override
    public void Shelve() {
        // The working allocation is rebuilt on the next stroke start, and the dab resources on
        // Unshelve.
        ClearResizeableAllocations();

        if (workingAlloc != null) {
            workingAlloc.destroy();
            workingAlloc = null;
        }

        workingAlloc = null;
        dotCanvas = null;
    }

    /**
     * The allocations were created from these bitmaps, so both are released together.
     */
    private void ClearResizeableAllocations() {
        if (dotBitmap != null) {
            dotBitmap.recycle();
            dotBitmap = null;
        }
        if (bmpTop != null) {
            bmpTop.recycle();
            bmpTop = null;
        }
        if (maskAlloc != null) {
            maskAlloc.destroy();
        }
        if (inTopAllocation != null) {
            inTopAllocation.destroy();
        }
        maskAlloc = null;
        inTopAllocation = null;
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
        rs.finish();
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
    public void SetState(ActionMessage arg0) {
    }

    /**
     * No buffering features are reported, unlike Pen.
     */
    @Override
    public boolean HasFeature(String name) {
        return false;
    }
}
