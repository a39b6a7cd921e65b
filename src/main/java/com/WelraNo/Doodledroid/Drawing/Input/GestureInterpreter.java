/*
 * Turns two-finger touch positions into a view transform made of two matrices. The committed
 * matrix holds finished gestures, and the uncommitted matrix is rebuilt on every move from the
 * change since the gesture began. Call move with start true on touch-down, then with start false
 * for each update, then end to fold the gesture into the committed matrix. While a gesture is
 * active, getMatrix combines the two.
 */
package com.WelraNo.Doodledroid.Drawing.Input;

import android.graphics.Matrix;

import com.WelraNo.Doodledroid.DoodleManager;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;

public class GestureInterpreter {

    /** The largest zoom, for a pinch and for the zoom button. */
    public static final float MAX_SCALE = 8f;

    private Vector2d finger1 = new Vector2d();
    private Vector2d finger2 = new Vector2d();
    private Vector2d midP = new Vector2d();
    private Vector2d startMidP = new Vector2d();
    private Vector2d translate = new Vector2d();
    private Vector2d lastTranslate = new Vector2d();
    private Matrix committedMatrix = new Matrix();
    private Matrix uncommittedMatrix = new Matrix();
    private Matrix compositeMatrix = new Matrix();
    private float scale;
    private float startLength;
    private float angle;
    private float startAngle;

    int count = 0;

    public void move(boolean start, int x1, int y1, int x2, int y2) {

        finger1.Set(x1, y1);
        finger2.Set(x2, y2);

        midP.SetMidPoint(finger1, finger2, 0.5f);
        float length = Vector2d.GetLength(finger1, finger2);

        // The start call only records the reference midpoint, distance and angle. Later calls
        // measure against these, so the uncommitted matrix holds the whole gesture since
        // touch-down rather than one step.
        if (start) {
            count = 0;
            startMidP.Copy(midP);
            startLength = length;

            Vector2d dir = Vector2d.Subtract(finger1, finger2);
            startAngle = dir.GetAngle();
        }
        else {
            // The distance ratio is clamped to 0.5..8. Fingers that start 100 px apart give 3 at
            // 300 px, 8 at 1000 px and 0.5 at 20 px.
            this.scale = Math.min(MAX_SCALE, Math.max(0.5f, length / startLength));

            translate.Copy(startMidP).SubtractFrom(midP).Multiply(scale);

            // The start call leaves count at 1, so from the third update onward the translation is
            // combined with the previous update's value through MidPoint.
            if (count > 2) {
                translate.MidPoint(lastTranslate);
            }

            lastTranslate.Copy(translate);

            Vector2d dir = Vector2d.Subtract(finger1, finger2);
            angle = dir.GetAngle() - startAngle;

            uncommittedMatrix.reset();
            uncommittedMatrix.preScale(scale, scale, midP.GetX(), midP.GetY());
            uncommittedMatrix.postTranslate(translate.GetX(), translate.GetY());
            uncommittedMatrix.postRotate(angle, midP.GetX(), midP.GetY());

            DoodleManager.Log("DD", "Scale: " + scale, DoodleManager.LOG_FINE);
        }

        count++;
    }

    public void end() {

        // The composite is copied before the reset, because resetting first would lose the
        // gesture.
        committedMatrix.set(getMatrix());

        uncommittedMatrix.reset();
    }

    /**
     * Zooms the committed matrix by scale about (px, py), as a finished pinch would.
     */
    public void zoom(float scale, float px, float py) {
        committedMatrix.postScale(scale, scale, px, py);
    }

    public void reset() {

        committedMatrix.reset();

        uncommittedMatrix.reset();
    }

    public float getScale() {
        float[] values = new float[9];

        getMatrix().getValues(values);

        // The x-scale entry is scale times the cosine of the angle and the y-skew entry scale times
        // its sine, so their length is the scale at any rotation.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }

    public Matrix getMatrix() {
        if(uncommittedMatrix.isIdentity()) {
            return committedMatrix;
        } else {
            // The result is written into a reused matrix, and callers receive these internal
            // instances, so they should not keep or change them.
            compositeMatrix.set(committedMatrix);
            compositeMatrix.postConcat(uncommittedMatrix);
            return compositeMatrix;
        }
    }


}
