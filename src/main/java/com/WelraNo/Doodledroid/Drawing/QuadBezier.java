/*
 * Keeps a sliding window of up to three 2D points in a flat array and treats them as a quadratic
 * Bezier curve (start, control, end), or as a straight segment when only two are present. Callers
 * reset with a start point, then feed input points through appendEndPoint, which inserts midpoints
 * between consecutive inputs. The curve is then sampled with getPoint, getPointD or getPointVec
 * and measured with the length methods. index is the last filled pair: 0 means one point, 1 a
 * line, 2 a full curve.
 */
package com.WelraNo.Doodledroid.Drawing;

import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;

public class QuadBezier {

    private int index = 0;
    private Vector2d lastPoint = new Vector2d(0, 0);
    private Vector2d midPoint = new Vector2d(0, 0);
    private Vector2d lastMidP = new Vector2d(0, 0);

    float[] res = new float[2];

    /**
     * Pairs are laid out as x0,y0,x1,y1,x2,y2, so pair k sits at 2k and 2k+1.
     */
    private double[] points = new double[6];

    public Vector2d getLastMidP() {
        return lastMidP;
    }

    private Vector2d startPoint = new Vector2d(0, 0);
    private Vector2d controlPoint = new Vector2d(0, 0);
    private Vector2d endPoint = new Vector2d(0, 0);

    /**
     * Overwrites pair 0 and sets index to 0, so the next appended point becomes pair 1; older
     * pairs stay in the array but are ignored.
     */
    public void reset(Vector2d pos) {
        points[0] = pos.GetX();
        points[1] = pos.GetY();
        index = 0;
    }

    /**
     * From a reset, the first call appends pos, giving index 1, and then appends pos again (either
     * as the midpoint of pos with itself or directly when firstInStroke is true), giving index 2.
     * Later calls append the previous input and then the midpoint between it and pos. The curve
     * therefore runs from the previous midpoint, with the previous input as control, to the new
     * midpoint.
     */
    public void appendEndPoint(Vector2d pos, boolean firstInStroke) {

        //If this is the first point, then put add it. Next mid p will come along and do a triangle
        if (index == 0) {
            lastPoint.Copy(pos);
            appendMidPoint(pos); //Add the point twice so we end up with 4 elements and triangles
        }

        //If we have at least two points, then we can put the last point in
        if (index > 1)
            appendMidPoint(lastPoint);

        //If we have at least one point and this isn't the last point, then lets establish a mid point and put it in
        if (index > 0 && !firstInStroke) {

            //If it's this showed up before
            if (midPoint != null) lastMidP.Copy(midPoint);

            midPoint.Copy(lastPoint).MidPoint(pos);
            appendMidPoint(midPoint); //Add the final mid point
        }

        //If this is the last point in the stroke, add it
        if (firstInStroke) {
            lastPoint.Copy(pos);
            appendMidPoint(pos); //Add the point twice so we end up with 4 elements and triangles
        }

        lastPoint.Copy(pos);
    }

    //Call if this is a mid point and will define a Bezier triangle
    public void appendMidPoint(Vector2d pos) {
        // Once the window is full, pairs 1 and 2 shift down to 0 and 1 and the new point
        // overwrites pair 2, so index stays 2 and the oldest point is dropped.
        if (index == 2) {
            //We have the maximum amount of points, so move last 4 points down to fill first 4 spaces
            for (int i = 0; i < 4; i++) points[i] = points[i + 2];
        } else {
            //Move up index
            index++;
        }

        points[index * 2] = pos.GetX();
        points[(index * 2) + 1] = pos.GetY();
    }

    public boolean hasCurve() {
        return index == 2;
    }

    /**
     * For three points this uses the closed-form arc length of a quadratic Bezier with a = P0 -
     * 2P1 + P2 and b = 2(P1 - P0). u, v and w are the coefficients of the squared speed u t² + v t
     * + w, and t below is twice the speed at the end.
     */
    public double getLength() {
        double length = 0;

        if (index == 0)
            length = 0;
        else if (index == 1)
            length = getLengthLinear();
        else {

            double[] a = new double[2];
            double[] b = new double[2];

            a[0] = points[0] - 2 * points[2] + points[4];
            a[1] = points[1] - 2 * points[3] + points[5];
            b[0] = 2 * points[2] - 2 * points[0];
            b[1] = 2 * points[3] - 2 * points[1];

            double u = 4 * (a[0] * a[0] + a[1] * a[1]);
            // u is zero only when a is zero, that is when the control point is the midpoint of
            // start and end; the curve is then straight and the summed segment lengths give its
            // length.
            if (u == 0) length = getLengthLinear();
            else {
                double v = 4 * (a[0] * b[0] + a[1] * b[1]);
                double w = b[0] * b[0] + b[1] * b[1];

                double t = 2 * (float) Math.sqrt(u + v + w);
                double sqrtU = Math.sqrt(u);
                double uu = u * 2 * sqrtU;

                double w2 = 2 * Math.sqrt(w);

                double u2 = v / sqrtU;

                // The log term's factor is 0 for three points on a line, where its log can be infinite.
                double k = 4 * w * u - v * v;

                length = (uu * t + sqrtU * v * (t - w2) + (k == 0 ? 0 : k * Math.log((2 * sqrtU + u2 + t) / (u2 + w2)))) /
                        (4 * uu);
            }
        }

        return length;
    }

    /**
     * Approximates the length by summing 20 straight chords between 21 evenly spaced getPoint
     * samples.
     */
    public float getLengthEstimated() {
        float[] out = new float[]{0, 0};

        float lastX = 0;
        float lastY = 0;

        float totalLength = 0;

        for (int i = 0; i <= 20; i++) {
            getPoint((float) i / 20, out);

            if (i > 0) {

                float x = out[0] - lastX;
                float y = out[1] - lastY;

                totalLength += Math.sqrt(x * x + y * y);
            }

            lastX = out[0];
            lastY = out[1];
        }

        return totalLength;
    }

    /**
     * Sums the distances between consecutive stored pairs up to index: one segment for index 1,
     * the two legs through the control point for index 2, and 0 for index 0.
     */
    public double getLengthLinear() {
        double length = 0;

        for (int i = 0; i < index * 2; i += 2) {
            double x = points[i] - points[i + 2];
            double y = points[i + 1] - points[i + 3];

            length += Math.sqrt(x * x + y * y);
        }

        return length;
    }

    /**
     * Maps a distance to t as length divided by total length, a proportional approximation rather
     * than exact arc-length spacing. Past the end it leaves out untouched and returns the
     * overshoot: length 12 on a curve of 10 returns 2. Inside the curve, and for index 0, it
     * returns 0.
     */
    public double getPointD(double length, float[] out) {

        if (index == 0) return 0;

        double totalLength = getLength();

        if (length > totalLength) return length - totalLength;
        else {
            return getPoint((float) (length / (totalLength)), out);
        }
    }


    public double getPointVec(float t, Vector2d out) {

        double remainder =  getPoint(t, res);

        out.Set(res[0], res[1]);

        return remainder;
    }

    private Vector2d startControlMidPoint = new Vector2d(0,0);
    private Vector2d controlEndMidPoint = new Vector2d(0, 0);

    private Vector2d chordVector = new Vector2d(0, 0);
    private Vector2d curveMidPoint = new Vector2d(0, 0);

    public double getPoint(float t, float[] out) {

        //Curve to get control points
        setVecs();

        startControlMidPoint.SetMidPoint(startPoint, controlPoint, t);

        // With two points the result lies on the segment between pair 0 and pair 1. With three
        // points, the two leg positions are combined again at the same t to land on the quadratic
        // curve.
        if(index == 1){
            out[0] = startControlMidPoint.GetX();
            out[1] = startControlMidPoint.GetY();
        }
        else {

            controlEndMidPoint.SetMidPoint(controlPoint, endPoint, t);

            curveMidPoint.SetMidPoint(startControlMidPoint, controlEndMidPoint, t);

            out[0] = curveMidPoint.GetX();
            out[1] = curveMidPoint.GetY();
        }

        return 0;
    }

    /**
     * Reads startPoint, controlPoint and endPoint as setVecs last set them, so getPoint must have
     * run since the latest append; it also overwrites the scratch vectors getPoint uses. With
     * maxResolution 2, legs of 20 and 20 and a chord of 30 give proportionBend 0.75, then 30 / 2 *
     * 0.25 = 3.75, truncated to 3, plus 1 = 4 segments. A straight curve has legs summing to the
     * chord and gets 1.
     */
    public int getSubdivisions(float maxResolution) {

        int segments = 1;

        //if we have 2 handles
        if (index >= 2) {

            float length1 = startControlMidPoint.Copy(startPoint)
                    .Subtract(controlPoint).GetLength();
            float length2 = controlEndMidPoint.Copy(controlPoint)
                    .Subtract(endPoint).GetLength();
            float chord = chordVector.Copy(endPoint)
                    .Subtract(startPoint).GetLength();
            double proportionBend = (chord / (length1 + length2)) ;

            //More bending gives more segments, capped at 5
            segments = Math.min(5, (int)(chord / maxResolution * (1 - proportionBend)) + 1);
        }

        return segments;
    }

    private void setVecs(){
        startPoint.SetX((float) points[0]);
        startPoint.SetY((float) points[1]);

        controlPoint.SetX((float) points[2]);
        controlPoint.SetY((float) points[3]);

        endPoint.SetX((float) points[4]);
        endPoint.SetY((float) points[5]);
    }

}
