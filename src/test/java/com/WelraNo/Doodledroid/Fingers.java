/*
 * Builds MotionEvents the way the window system delivers them and dispatches them straight into a
 * view. line() works out evenly spaced points and passes them to stroke(), which sends one pointer
 * as DOWN, then MOVEs, then UP. pinch() and tap() build their events through pointers(), which
 * gives each pointer an id equal to its index. Every gesture takes its down time from
 * nextDownTime(), whose shared clock moves on by a second on each call. findByTag() is a separate
 * depth-first search over a view tree.
 */
package com.WelraNo.Doodledroid;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.Predicate;

/**
 * Touch input as the window system hands it to a view: strokes of one finger or stylus, and
 * two-finger gestures with the second finger at pointer index 1.
 */
public class Fingers {

	/**
	 * Shared by every gesture; only nextDownTime() changes it.
	 */
	private static long clock = SystemClock.uptimeMillis();

	/** A new gesture's down time, a second after the last one. */
	public static long nextDownTime() {
		// Advances before returning, so from a start of T the first two calls give T+1000 and
		// T+2000.
		return clock += 1000;
	}

	/**
	 * A stroke through the points xy (x0, y0, x1, y1, ...), one event every intervalMs: DOWN at
	 * the first, MOVEs, UP at the last. A stylus stroke comes from a stylus source, as on a phone.
	 */
	public static void stroke(View view, int toolType, float pressure, int metaState, long intervalMs, float[] xy) {
		// The source follows the tool type: TOOL_TYPE_STYLUS gets SOURCE_STYLUS, and every other
		// tool gets SOURCE_TOUCHSCREEN.
		int source = toolType == MotionEvent.TOOL_TYPE_STYLUS ? InputDevice.SOURCE_STYLUS : InputDevice.SOURCE_TOUCHSCREEN;
		long down = nextDownTime();
		// An odd trailing value in xy is ignored. With a single point, n is 1 and only a DOWN is
		// sent, because i == 0 is checked first.
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
			props[0].id = 0;
			props[0].toolType = toolType;
			MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
			coords[0].x = xy[2 * i];
			coords[0].y = xy[2 * i + 1];
			coords[0].pressure = pressure;
			coords[0].size = 1;
			// Event time is down + i * intervalMs, so with intervalMs 16 the UP of a 13-point
			// stroke comes at down + 192. The trailing arguments are button state 0, x and y
			// precision 1, device id 0, edge flags 0, the source and flags 0.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * intervalMs, action, 1, props, coords,
					metaState, 0, 1, 1, 0, 0, source, 0));
		}
	}

	/** A finger stroke along the straight line from (x0, y0) to (x1, y1), in the given number of moves. */
	public static void line(View view, float x0, float y0, float x1, float y1, int moves) {
		line(view, x0, y0, x1, y1, moves, 50);
	}

	/** As line(), with one event every intervalMs. */
	public static void line(View view, float x0, float y0, float x1, float y1, int moves, long intervalMs) {
		// Holds moves + 1 points with both ends included: 12 moves from x 40 to 280 give x 40, 60,
		// ..., 280.
		float[] xy = new float[2 * (moves + 1)];
		for (int i = 0; i <= moves; i++) {
			// The difference is multiplied before dividing, so at i == moves the point lands
			// exactly on x1.
			xy[2 * i] = x0 + (x1 - x0) * i / moves;
			xy[2 * i + 1] = y0 + (y1 - y0) * i / moves;
		}
		stroke(view, MotionEvent.TOOL_TYPE_FINGER, 1f, 0, intervalMs, xy);
	}

	/**
	 * A pinch: the first finger goes down at a, the second at b (POINTER_DOWN with index 1), both
	 * move to a2 and b2 in steps, then the second lifts (POINTER_UP with index 1) and the first (UP).
	 */
	public static void pinch(View view, float[] a, float[] b, float[] a2, float[] b2, int steps) {
		long down = nextDownTime();
		// t is the gesture's clock; each following event comes 20 ms after the one before.
		long t = down;
		view.dispatchTouchEvent(pointers(down, t, MotionEvent.ACTION_DOWN, a));
		view.dispatchTouchEvent(pointers(down, t += 20, pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), a, b));
		// p and q start at a and b, so with steps 0 the fingers lift where they went down.
		float[] p = a, q = b;
		for (int i = 1; i <= steps; i++) {
			p = new float[] { a[0] + (a2[0] - a[0]) * i / steps, a[1] + (a2[1] - a[1]) * i / steps };
			q = new float[] { b[0] + (b2[0] - b[0]) * i / steps, b[1] + (b2[1] - b[1]) * i / steps };
			// At step i each finger has gone i/steps of the way, so with steps 4 the second MOVE
			// puts both fingers halfway.
			view.dispatchTouchEvent(pointers(down, t += 20, MotionEvent.ACTION_MOVE, p, q));
		}
		// POINTER_UP still lists both pointers, because the lifting finger is part of that event;
		// the final UP lists only the first.
		view.dispatchTouchEvent(pointers(down, t += 20, pointerAction(MotionEvent.ACTION_POINTER_UP, 1), p, q));
		view.dispatchTouchEvent(pointers(down, t + 20, MotionEvent.ACTION_UP, p));
	}

	public static int pointerAction(int action, int index) {
		// The pointer index goes into the bits above ACTION_POINTER_INDEX_SHIFT: POINTER_DOWN (5)
		// for index 1 becomes 5 | 1 << 8 = 261.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	/** A finger event with one pointer per position, pointer i at at[i]. */
	public static MotionEvent pointers(long down, long time, int action, float[]... at) {
		int count = at.length;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Ids equal indices, so in a pinch the first finger is id 0 and the second keeps id 1
			// in every event.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[i][0];
			coords[i].y = at[i][1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The pointer count is the number of positions given, with meta state 0 and a touchscreen
		// source.
		return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** A finger tap at (x, y) of the view. */
	public static void tap(View view, float x, float y) {
		long down = nextDownTime();
		view.dispatchTouchEvent(pointers(down, down, MotionEvent.ACTION_DOWN, new float[] { x, y }));
		// The UP comes 50 ms after the DOWN at the same point, with no MOVE between.
		view.dispatchTouchEvent(pointers(down, down + 50, MotionEvent.ACTION_UP, new float[] { x, y }));
	}

	/** The first view under root, depth first, whose tag passes the test. */
	public static View findByTag(View root, Predicate<Object> test) {
		// The root's own tag is tested first, null tags included, so a match on root hides any
		// match below it. Children are searched in index order.
		if (test.test(root.getTag()))
			return root;
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findByTag(group.getChildAt(i), test);
				if (found != null)
					return found;
			}
		}
		// Returns null when no view in the tree matches.
		return null;
	}
}
