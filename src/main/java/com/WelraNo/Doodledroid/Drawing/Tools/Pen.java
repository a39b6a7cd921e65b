/*
 * Pen turns a stream of stroke points into filled, smoothed outline segments drawn on the canvas.
 * Move stores the first point, then for each later point feeds the bristle buffer and stroke
 * analyzer to get a radius and alpha. It slides a three-point window (A, B, C) over the stroke,
 * joining segments at midpoints, and setOvalSegmentPath builds a closed eight-point outline for
 * each window. Stroke state lives in _pointCount, _lastPoint and the window points between calls,
 * so a stroke's points must arrive in order.
 */
package com.WelraNo.Doodledroid.Drawing.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.BristleBuffer;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.IDrawingToolEngine;
import com.WelraNo.Doodledroid.Drawing.PenSettings;
import com.WelraNo.Doodledroid.Drawing.StrokeAnalyzer;
import com.WelraNo.Doodledroid.Drawing.StrokePoint;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;

public class Pen implements IDrawingToolEngine {
    /**
     * Points accepted in the current stroke: 0 or a start point restarts the window, 1 and 2 fill
     * it, and above 2 each new point slides it on.
     */
    private int _pointCount;
    private float _prevRadius;

    /**
     * The same Rect object is returned by every pathToBounds call, so a caller must read it before
     * the next Move.
     */
    private Rect invalidationRect = new Rect();
    private StrokePoint _lastPoint = new StrokePoint();
    private StrokePoint _pointA = new StrokePoint();
    private StrokePoint _pointB = new StrokePoint();
    private StrokePoint _pointC = new StrokePoint();
    private Vector2d moveVec = new Vector2d();
    private PenSettings settings;
    private StrokeAnalyzer strokeAnalyzer;
    private BristleBuffer bristleBuffer;
    /**
     * Returned when a point is only buffered or skipped and nothing was drawn.
     */
    private Rect noopInvalidationRect = new Rect(0, 0, 0, 0);
    /**
     * The eight outline points of one segment: even indexes lie on the outline, odd ones are
     * quadTo control points.
     */
    private Vector2d[] vecs = new Vector2d[8]; // temporary vector storage

    // Drawing bits
    private Paint paint = new Paint();
    private Path path = new Path();

    // Some preferences
    private final int MIN_DISTANCE_FOR_CURVE_PX = DoodleManager.dipToPx(3);

    public Pen(Context context, PenSettings settings) {
        this.settings = settings;
        bristleBuffer = new BristleBuffer(DoodleManager.dipToPx(10));
        strokeAnalyzer = new StrokeAnalyzer(context);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setAlpha(20);
        paint.setColor(Color.WHITE);
    }

    // Draws the oval segment between the buffered points, or a single dot for very short strokes.
    @Override
    public Rect Move(Canvas canvas, Bitmap bmp, StrokePoint pt) {
        if (pt.start || _pointCount == 0) {
            _pointCount = 1;
            _pointA.Copy(pt);
            _pointA.radius = (float)settings.getMinWidthPx(); // Guarantee minimum pen width
            _lastPoint.Copy(pt);
            // A one-point stroke is drawn as a circle with pt's own radius, not the minimum width
            // given to _pointA.
            if (pt.end) { // Just one point received
                return drawPoint(canvas, pt);
            }
            bristleBuffer.setAllPointsTo(pt.Point);
            bristleBuffer.shift();
            strokeAnalyzer.analyze(pt);
            return noopInvalidationRect;
        }

        // _lastPoint is not updated when a move is skipped, so small moves add up until they reach
        // BaseWidth; an end point is never skipped.
        moveVec.Copy(pt.Point).Subtract(_lastPoint.Point);

        float baseWidth = settings.BaseWidth;
        // Ignore very tiny movements
        if (!pt.end && moveVec.GetLength() < baseWidth) {
            return noopInvalidationRect;
        }

        bristleBuffer.move(moveVec);
        bristleBuffer.shift();
        strokeAnalyzer.analyze(pt);
        // Radius and alpha are written into pt, so window points copied from it carry them; alpha
        // is mapped from 0–255 to 0–1.
        pt.radius = bristleBuffer.getBrushRadius(settings, strokeAnalyzer, false);
        pt.alpha = bristleBuffer.getAlpha(settings, strokeAnalyzer) / 255.0f;

        // Second point added
        if (_pointCount == 1) {
            _pointB.Copy(pt);
            _pointCount = 2;
            _lastPoint.Copy(pt);
            if (!pt.end) { // More points coming
                return noopInvalidationRect;
            }

            // A two-point stroke shorter than 3 dip becomes one dot at the midpoint, e.g. (0,0)
            // and (2,0) give a dot at (1,0).
            if(Vector2d.GetLength(_pointB.Point, _pointA.Point) < MIN_DISTANCE_FOR_CURVE_PX) {
                _pointA.SetMidP(_pointA, _pointB);
                return drawPoint(canvas, _pointA);
            }

            // C becomes the end point, and the end branch below again sets B to the midpoint of A
            // and C, so the segment is a straight span between two caps.
            _pointC.Copy(pt);
            _pointB.SetMidP(_pointA, _pointB);
            _pointCount = 3;
        } else if (_pointCount > 2) {
            // Shift the segment window forward
            _pointA.Copy(_pointC);
            // A takes the last segment's end C and the previous raw point becomes control point B,
            // so neighbouring segments meet at midpoints.
            _pointB.Copy(_lastPoint);
        }

        // On the last point C is the point itself; otherwise C is the midpoint of B and pt, e.g. B
        // at (10,0) and pt at (20,0) give C at (15,0).
        if (pt.end) {
            _pointC.Copy(pt);
            _pointB.SetMidP(_pointA, _pointC);
        } else {
            _pointC.SetMidP(_pointB, pt);
        }

        _pointCount++;
        _lastPoint.Copy(pt);

        // An increment of 1 keeps deg at 0 and skips the rotate-and-stretch step.
        Path newPath = setOvalSegmentPath(1, _pointA, _pointB, _pointC, strokeAnalyzer.changeOfDirection);
        if (newPath != null) {
            path = newPath;
            canvas.drawPath(path, paint);
        }

        return pathToBounds(path);
    }

    private Rect drawPoint(Canvas canvas, StrokePoint pt) {
        path.reset();
        path.addCircle(pt.Point.GetX(), pt.Point.GetY(), pt.radius, Path.Direction.CCW);
        canvas.drawPath(path, paint);
        return pathToBounds(path);
    }


    /**
     * Bounds are truncated to int and padded by 1 px, e.g. left 10.7 and right 20.2 give 9 and 21.
     */
    private Rect pathToBounds(Path path) {
        if (path == null) {
            return null;
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, false);
        invalidationRect.set((int) bounds.left - 1, (int) bounds.top - 1, (int) bounds.right + 1, (int) bounds.bottom + 1);
        return invalidationRect;
    }

    /**
     * The lifecycle calls do nothing: the pen holds no bitmaps, and settings are read again on
     * each Move.
     */
    @Override
    public void Shelve() {
    }

    @Override
    public void Unshelve() {
    }

    @Override
    public void Initialize() {
    }

    @Override
    public void Release() {
    }

    @Override
    public void ApplySettings() {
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

    @Override
    public boolean HasFeature(String name) {
        // A string switch calls name.hashCode(), so a null name throws NullPointerException.
        switch (name) {
            case "BUFFER":
            case "BUFFER_ALPHA":
                return true;
        }
        return false;
    }


    // Builds a closed path around the segment a -> b -> c, optionally rotated by a multiple of 45 degrees
    // and stretched along x.
    private Path setOvalSegmentPath(int rotationIncrement45, StrokePoint a, StrokePoint b, StrokePoint c, boolean changeOfDirection) {
        // Increment 3 maps to 90, 4 to 135 and 5 to 45 degrees, anything else to 0; only 1 skips
        // the stretch, so 2 stretches without rotating.
        float deg = 0;
        switch (rotationIncrement45) {
            case 3:
                deg = 90f;
                break;
            case 4:
                deg = 135f;
                break;
            case 5:
                deg = 45f;
                break;
        }

        // Indexes 0–2 use true and 4–6 use false in GetAdjacentPoint, giving the two flanks of the
        // segment at the radii of a, b and c.
        vecs[0] = Vector2d.GetAdjacentPoint(b.Point, a.Point, a.radius, true);
        vecs[1] = Vector2d.GetAdjacentPoint(c.Point, b.Point, b.radius, true);
        vecs[2] = Vector2d.GetAdjacentPoint(b.Point, c.Point, c.radius, false);

        // Cap at the end point
        Vector2d vec = new Vector2d().Copy(c.Point).Subtract(b.Point).Normalize()
                .Multiply(!c.end && !changeOfDirection ? 1 : c.radius);
        // The end cap reaches c.radius past C only when the stroke ends or changes direction;
        // otherwise it sticks out 1 unit, leaving a near-flat end where the next segment starts.
        vecs[3] = c.Point.clone().Add(vec);

        vecs[4] = Vector2d.GetAdjacentPoint(b.Point, c.Point, c.radius, true);
        vecs[5] = Vector2d.GetAdjacentPoint(c.Point, b.Point, b.radius, false);
        vecs[6] = Vector2d.GetAdjacentPoint(b.Point, a.Point, a.radius, false);

        // Cap at the start point
        vec = new Vector2d().Copy(a.Point).Subtract(b.Point).Normalize().Multiply(a.start ? a.radius : 1);
        // The start cap is rounded to a.radius only on the stroke's first point.
        vecs[7] = a.Point.clone().Add(vec);


        // Scale .x and rotate back, by whatever degrees as set in deg
        if (rotationIncrement45 != 1) {
            // Rotate it all first!
            for (int i = 0; i < 8; i++) {
                // The points are turned back by deg, stretched along x around their own point a, b
                // or c, then turned forward again.
                vecs[i].Rotate(deg * -1);
            }

            scaleXAround(a.Point, vecs[0], vecs[7], vecs[6]);
            scaleXAround(b.Point, vecs[1], vecs[5]);
            scaleXAround(c.Point, vecs[2], vecs[3], vecs[4]);

            for(int i=0; i<8;i++) {
                vecs[i].Rotate(deg); // Rotate to current orientation
            }
        }

        // The curves run v0 to v2, v4, v6 and back to v0, using v1, v3, v5 and v7 as control
        // points.
        Path returnPath = new Path();
        returnPath.moveTo(vecs[0].GetX(), vecs[0].GetY());
        returnPath.quadTo(vecs[1].GetX(), vecs[1].GetY(), vecs[2].GetX(), vecs[2].GetY());
        returnPath.quadTo(vecs[3].GetX(), vecs[3].GetY(), vecs[4].GetX(), vecs[4].GetY());
        returnPath.quadTo(vecs[5].GetX(), vecs[5].GetY(), vecs[6].GetX(), vecs[6].GetY());
        returnPath.quadTo(vecs[7].GetX(), vecs[7].GetY(), vecs[0].GetX(), vecs[0].GetY());
        returnPath.close();

        _prevRadius = c.radius;
        return returnPath;
    }

    private void scaleXAround(Vector2d origin, Vector2d... points) {
        // x is stretched threefold from the origin, e.g. origin x 10 and point x 12 give 16.
        float scaler = 3;

        for (Vector2d vec : points) {
            float relX = vec.GetX() - origin.GetX();
            float newX = relX * scaler + origin.GetX();
            vec.SetX(newX);
        }
    }
}
