/*
 * A four-point shape stored as PointF copies of the given vectors, with links to neighboring
 * quads, and a helper that widens a rectangle to cover a quad's points.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.graphics.PointF;
import android.graphics.Rect;

import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;

public class Quad {

    public Quad nextQuad;

    public Quad prevQuad;

    public PointF[] points;

    public static Rect rect1;

    public static Rect rect2;

    public Quad(Vector2d point1, Vector2d point2, Vector2d point3, Vector2d point4) {

        this.points = new PointF[4];
        this.points[0] = point1.GetPoint();
        this.points[1] = point2.GetPoint();
        this.points[2] = point3.GetPoint();
        this.points[3] = point4.GetPoint();
    }

    /**
     * Only pushes each edge of the given rect outward, so the result also covers the rect passed
     * in; seed it with one of the quad's points to get the quad's own bounds. Edges are cast to
     * int, so a point at x 10.7 extends right to 10.
     */
    public static android.graphics.Rect getBoundingRect(Quad quad, android.graphics.Rect rect) {

        for (int i = 0; i < quad.points.length; i++) {

            PointF point = quad.points[i];

            rect.top = (int) Math.min(rect.top, point.y);
            rect.right = (int) Math.max(rect.right, point.x);
            rect.bottom = (int) Math.max(rect.bottom, point.y);
            rect.left = (int) Math.min(rect.left, point.x);
        }

        return rect;
    }

    public boolean intersects(Quad other) {

        return true;
    }
}
