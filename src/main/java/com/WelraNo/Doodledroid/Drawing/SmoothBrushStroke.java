/*
 * Wraps a base BrushStroke and smooths it. getNext pulls raw points from the base, drops interior
 * points that arrive too soon for the distance moved, and emits midpoints between kept points
 * instead of the points themselves, queueing them in curvePoints. Queued points are always handed
 * out before new raw points are read. Start and end points are always passed through, so strokes
 * keep their boundaries.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;

import java.util.LinkedList;
import java.util.Queue;

public class SmoothBrushStroke extends BrushStroke {

    private int lastAngle;
    private StrokePoint lastP;
    private StrokePoint lastMidP;
    private int minCurveDistance = 10;
    private Queue<StrokePoint> curvePoints = new LinkedList<StrokePoint>();

    public SmoothBrushStroke() {
        // Converted to pixels once here because shouldCurve compares it against distances between
        // stroke points, which shouldHandlePoint treats as pixels.
        minCurveDistance = DoodleManager.dipToPx(minCurveDistance);
    }

    @Override
    public StrokePoint getNext() {

        //If we have any points waiting, return them
        if (!this.curvePoints.isEmpty()) {
            return this.curvePoints.remove();
        }

        //Otherwise grab the next point from base stroke
        StrokePoint sp;

        //If we don't wan't to handle this point, then
        //take the next point
        do {
            sp = super.getNext();

            //If we have no more points
            if (sp == null) return null;
        } while (!shouldHandlePoint(sp));

        //If this is the first point in a stroke
        if (sp.start) {
            lastP = sp;
            lastMidP = null;
            lastAngle = -1;

            return sp;
        } else if (lastMidP == null) {
            //If we have no midpoints, get the mid point between
            //the current point and the last and save it
            lastMidP = StrokePoint.MidP(sp, lastP);

            lastP = sp;
            //And then skip this point and not use it in chain, unless it ends the stroke
            return sp.end ? sp : getNext();
        }

        //Determine what the new midpoint would be if used immediately
        StrokePoint midpoint = StrokePoint.MidP(sp, lastP);

        //If the curve distance is large enough
        if (shouldCurve(sp)) {
            //Add a curve section into the curve queue
            makeCurve(lastMidP, lastP, midpoint, 1);
        } else
            this.curvePoints.add(midpoint);

        lastP = sp;
        lastMidP = midpoint;

        //Be sure to always place the last point into the queue
        if (sp.end) this.curvePoints.add(sp);

        return curvePoints.remove();
    }

    private boolean shouldCurve(StrokePoint sp) {

        //If this is the first point of several
        if (lastP == null)
            return true;

        //Determine distance from last point
        int curveDistance = (int) Vector2d.Subtract(sp.Point, lastP.Point).GetLength();

        //If we haven't moved, don't do anything
        if (curveDistance == 0)
            return false;

        //If the distance is large, add the midp
        if (curveDistance > minCurveDistance) {
            return true;
        }

        return false;
    }

    private boolean shouldHandlePoint(StrokePoint sp) {

        //If this is the first of several points
        if (lastP == null)
            return true;
            //If this is the end of a stroke, we need the time
            //like all times on the start point
        else if (sp.start || sp.end)
            return true;
        else {
            //So we can offset against this speed
            float speedLimit = 300;

            //This algorithm creates an artificial min speed of sorts
            float distance = DoodleManager.pxToDip(Vector2d.Subtract(sp.Point, lastP.Point).GetLength()) + 2;
            float offset = ((1/distance) * speedLimit) - 10;

            //dTime is greater than some time that is proportional to distance traveled
            if (sp.time - lastP.time > Math.max(offset, 0)) {
                return true;
            }
            //Otherwise, don't handle this point until we of found some action
            else {
                return false;
            }
        }
    }

    private void makeCurve(StrokePoint startMidP, StrokePoint end, StrokePoint endMidP, int stepSize) {

        curvePoints.add(startMidP);

        for (float i = 1; i < stepSize; i++) {
            float dist = i / stepSize;

            Vector2d midSliceAvoidCycle = Vector2d
                    .MidPoint(startMidP.Point, end.Point, dist);
            Vector2d endSliceAvoidCycle = Vector2d
                    .MidPoint(end.Point, endMidP.Point, dist);

            StrokePoint curveSection = StrokePoint
                    .MidP(startMidP, endMidP, dist, midSliceAvoidCycle, endSliceAvoidCycle);

            curvePoints.add(curveSection);
        }
    }
}
