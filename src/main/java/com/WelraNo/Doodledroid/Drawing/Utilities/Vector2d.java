/*
 * Methods that change a vector write into the receiver, so a caller that still needs the old value
 * clones it first. The static forms, and GetAdjacentPoint without out, allocate instead. Results
 * convert to PointF, or to Point with rounding, and Transform maps through an android Matrix. The
 * static helpers and copyTo read and write the fields of other instances directly.
 */
package com.WelraNo.Doodledroid.Drawing.Utilities;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;

/**
 * A 2D float vector, used both as a point and as a direction. Instance operations change this
 * vector and return it for chaining; static operations return a new vector and leave their
 * arguments alone.
 */
public class Vector2d {

	/**
	 * Zero by default, so the no-argument constructor gives the origin.
	 */
	private float X;
	private float Y;

	public Vector2d()
	{
	}

	public Vector2d(float x, float y)
	{
		X = x;
		Y = y;
	}

	public Vector2d(PointF p)
	{
		X = p.x;
		Y = p.y;
	}

	public float GetX()
	{
		return X;
	}

	public float GetY()
	{
		return Y;
	}

	public void SetX(float x)
	{
		X = x;
	}

	public void SetY(float y)
	{
		Y = y;
	}

	public Vector2d Set(float x, float y)
	{
		X = x;
		Y = y;
		return this;
	}

	/**
	 * Copy pulls v's values into this; copyTo pushes this into v and returns nothing.
	 */
	public Vector2d Copy(Vector2d v)
	{
		X = v.X;
		Y = v.Y;
		return this;
	}

	public void copyTo(Vector2d v)
	{
		v.X = X;
		v.Y = Y;
	}

	@Override
	public Vector2d clone()
	{
		return new Vector2d(X, Y);
	}

	public Vector2d Add(Vector2d v)
	{
		X += v.X;
		Y += v.Y;
		return this;
	}

	public Vector2d Subtract(Vector2d v)
	{
		X -= v.X;
		Y -= v.Y;
		return this;
	}

	/**
	 * this = v - this.
	 */
	public Vector2d SubtractFrom(Vector2d v)
	{
		X = v.X - X;
		Y = v.Y - Y;
		return this;
	}

	public Vector2d Multiply(float s)
	{
		X *= s;
		Y *= s;
		return this;
	}

	/**
	 * Makes this unit length. A zero vector stays zero.
	 */
	public Vector2d Normalize()
	{
		// The exact zero test keeps a zero vector from dividing into NaN. A very short nonzero
		// vector is still divided.
		float length = GetLength();
		if (length != 0) {
			X /= length;
			Y /= length;
		}
		return this;
	}

	/**
	 * Rotates about the origin by deg degrees, in the same sense as Matrix.postRotate.
	 */
	public Vector2d Rotate(float deg)
	{
		// Example: (1, 0) rotated by 90 gives about (0, 1), because float cos(90°) is only near
		// zero. With screen y pointing down, that is a clockwise turn.
		double rad = Math.toRadians(deg);
		float cos = (float)Math.cos(rad);
		float sin = (float)Math.sin(rad);
		// The new x and y go to locals so that y is computed from the old X, not the rotated one.
		float x = X * cos - Y * sin;
		float y = X * sin + Y * cos;
		X = x;
		Y = y;
		return this;
	}

	public float GetLength()
	{
		return (float)Math.sqrt(X * X + Y * Y);
	}

	/**
	 * Direction in degrees; 0 for a zero vector.
	 */
	public float GetAngle()
	{
		// The test makes (-0, 0) give 0, where atan2 would give 180. Otherwise results run over
		// (-180, 180]: (0, 1) gives 90 and (-1, 0) gives 180.
		if (isZero())
			return 0;
		return (float)Math.toDegrees(Math.atan2(Y, X));
	}

	/**
	 * this = (this + v) / 2.
	 */
	public Vector2d MidPoint(Vector2d v)
	{
		X = (X + v.X) / 2;
		Y = (Y + v.Y) / 2;
		return this;
	}

	/**
	 * this = a + (b - a) * t.
	 */
	public Vector2d SetMidPoint(Vector2d a, Vector2d b, float t)
	{
		// t 0 gives a and t 1 gives b. t 0.25 between (0, 0) and (8, 4) gives (2, 1), and t
		// outside 0..1 extrapolates.
		float x = a.X + (b.X - a.X) * t;
		float y = a.Y + (b.Y - a.Y) * t;
		X = x;
		Y = y;
		return this;
	}

	public boolean isZero()
	{
		return X == 0 && Y == 0;
	}

	/**
	 * True when both points fall on the same integer pixel.
	 */
	public boolean isSamePixel(Vector2d v)
	{
		// floor, not a cast, so negative coordinates land on the right pixel: -0.5 floors to -1,
		// where a cast would give 0 and match 0.5.
		return (int)Math.floor(X) == (int)Math.floor(v.X) && (int)Math.floor(Y) == (int)Math.floor(v.Y);
	}

	public PointF GetPoint()
	{
		return new PointF(X, Y);
	}

	public Point GetPointInt()
	{
		// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
		return new Point(Math.round(X), Math.round(Y));
	}

	/**
	 * New vector a - b.
	 */
	public static Vector2d Subtract(Vector2d a, Vector2d b)
	{
		return new Vector2d(a.X - b.X, a.Y - b.Y);
	}

	/**
	 * Distance between a and b.
	 */
	public static float GetLength(Vector2d a, Vector2d b)
	{
		float dx = a.X - b.X;
		float dy = a.Y - b.Y;
		return (float)Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * New vector (a + b) / 2.
	 */
	public static Vector2d MidPoint(Vector2d a, Vector2d b)
	{
		return new Vector2d((a.X + b.X) / 2, (a.Y + b.Y) / 2);
	}

	/**
	 * New vector a + (b - a) * t.
	 */
	public static Vector2d MidPoint(Vector2d a, Vector2d b, float t)
	{
		return new Vector2d().SetMidPoint(a, b, t);
	}

	/**
	 * New vector v mapped through m.
	 */
	public static Vector2d Transform(Vector2d v, Matrix m)
	{
		// mapPoints writes into the array it is given, so v itself is left untouched.
		float[] pts = new float[] { v.X, v.Y };
		m.mapPoints(pts);
		return new Vector2d(pts[0], pts[1]);
	}

	/**
	 * New point at distance d from at, perpendicular to the direction from -> at. See the
	 * five-argument form.
	 */
	public static Vector2d GetAdjacentPoint(Vector2d from, Vector2d at, float d, boolean side)
	{
		return GetAdjacentPoint(new Vector2d(), from, at, d, side);
	}

	/**
	 * Writes at + d * R(unit(at - from)) into out and returns out. R turns (x, y) into (-y, x)
	 * when side is true and into (y, -x) when false, so swapping from and at and flipping side
	 * gives the same side. When from equals at, out is set to at.
	 */
	public static Vector2d GetAdjacentPoint(Vector2d out, Vector2d from, Vector2d at, float d, boolean side)
	{
		float dx = at.X - from.X;
		float dy = at.Y - from.Y;
		float length = (float)Math.sqrt(dx * dx + dy * dy);
		// A zero-length direction has no perpendicular, so the point stays on at.
		if (length == 0)
			return out.Copy(at);

		dx /= length;
		dy /= length;
		// Example: from (0, 0) to at (10, 0) with d 2 gives the unit direction (1, 0). side true
		// gives the offset (-0, 1) and the point (10, 2); false gives (0, -1) and (10, -2).
		float ox = side ? -dy : dy;
		float oy = side ? dx : -dx;
		return out.Set(at.X + ox * d, at.Y + oy * d);
	}
}
