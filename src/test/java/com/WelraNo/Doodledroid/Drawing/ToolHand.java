/*
 * Static helpers shared by the drawing-tool tests. They work the panel (tool popup, selected
 * colour) and the drawing surface (strokes, taps, pinches, a box and a band), settling the surface
 * after each so that pixels read afterwards are final. They also measure ink, per pixel against a
 * background and across a line through Section, which finds a line's ink-weighted middle and its
 * width.
 */
package com.WelraNo.Doodledroid.Drawing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.WelraNo.Doodledroid.Drawing.New.DrawingTool;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolBox;
import com.WelraNo.Doodledroid.Fingers;
import com.WelraNo.Doodledroid.Host;
import com.WelraNo.Doodledroid.Phone;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Views.PanelMenuView2;

/** The drawing-tool tests' hand on the panel and the drawing, and their measures of ink. */
final class ToolHand {
	/**
	 * Only static members, so no instance is ever made.
	 */
	private ToolHand() {
	}

	/** Opens the panel's tools popup and taps the button of the tool with this DrawingToolBox id. */
	static void selectTool(Activity activity, int toolId) {
		Phone.toolbar(activity, PanelMenuView2.MENU_TOOL).performClick();
		View button = Fingers.findByTag(activity.findViewById(R.id.pmToolsLayout),
				tag -> tag instanceof DrawingTool && ((DrawingTool) tag).GetId() == toolId);
		// A missing tool fails here with its id, not later as a null dereference.
		if (button == null)
			throw new AssertionError("the tools popup has no button for tool " + toolId);
		button.performClick();
		Host.settle(Host.surfaceOf(activity));
	}

	/** Picks the drawing colour as the palette does when the user accepts a colour. */
	static void pickColor(Activity activity, int color) {
		((PanelMenuView2) activity.findViewById(R.id.ddPanelMenu)).setSelectedColor(color, true);
		// Settling lets the colour change reach the surface before the next stroke.
		Host.settle(Host.surfaceOf(activity));
	}

	/** A black crayon box with its inside at x 30..110, y 180..300 (the strokes' middles). */
	static void drawBox(Activity activity, DrawingSurface surface) {
		selectTool(activity, DrawingToolBox.TOOL_CRAYON);
		// The sides run 10 px past each corner, from 20 to 130 and from 170 to 310, so the four
		// strokes overlap and leave no gap at the corners.
		stroke(surface, 20, 180, 130, 180);
		stroke(surface, 20, 300, 130, 300);
		stroke(surface, 30, 170, 30, 310);
		stroke(surface, 110, 170, 110, 310);
	}

	/** A dark band painted with the default brush at x 30..150, y 150..450. */
	static void paintBand(DrawingSurface surface) {
		// 17 vertical strokes from x 40 to 136, six px apart, each from y 150 to 450.
		for (int x = 40; x <= 136; x += 6)
			Fingers.line(surface, x, 150, x, 450, 10);
		Host.settle(surface);
	}

	/** One finger from (x0,y0) to (x1,y1), an event every 16 ms and about 20 px. */
	static void stroke(DrawingSurface surface, float x0, float y0, float x1, float y1) {
		// About one step per 20 px, never fewer than 1. A 110-px line gives 110 / 20 = 5.5, which
		// rounds to 6. A zero-length stroke still gets one step.
		int steps = Math.max(1, Math.round((float) Math.hypot(x1 - x0, y1 - y0) / 20));
		Fingers.line(surface, x0, y0, x1, y1, steps, 16);
		Host.settle(surface);
	}

	static void tap(DrawingSurface surface, float x, float y) {
		Fingers.tap(surface, x, y);
		Host.settle(surface);
	}

	/** Two fingers on a line through (cx,cy), ±from apart going to ±to: zoom by to/from about (cx,cy). */
	static void pinch(DrawingSurface surface, float cx, float cy, float from, float to) {
		// pinch(s, 180, 320, 100, 50) moves the fingers from x 80 and 280 to 130 and 230, giving
		// zoom 0.5.
		Fingers.pinch(surface, new float[] {cx - from, cy}, new float[] {cx + from, cy},
				new float[] {cx - to, cy}, new float[] {cx + to, cy}, 5);
		Host.settle(surface);
	}

	/** How far a pixel is from the background colour: the largest channel difference, 0..255. */
	static int ink(Bitmap drawing, int x, int y, int background) {
		// Pure red on white differs by 0 in red but 255 in green and blue, so it scores 255.
		int c = drawing.getPixel(x, y);
		return Math.max(Math.abs(Color.red(c) - Color.red(background)),
				Math.max(Math.abs(Color.green(c) - Color.green(background)),
						Math.abs(Color.blue(c) - Color.blue(background))));
	}

	/** A cross-section of a line on a white drawing, 30 px to each side of one of its points. */
	static final class Section {
		/** The ink-weighted middle, in the drawing's coordinates (pixel i covers i..i+1). */
		final float middle;
		/** The width the ink would have if it were all as dark as its darkest pixel. */
		final float width;
		final int darkest;

		/** Across a horizontal line at height y, at column x. */
		static Section ofHorizontal(Bitmap drawing, int x, int y) {
			return new Section(drawing, x, y, true);
		}

		/** Across a vertical line at column x, at row y. */
		static Section ofVertical(Bitmap drawing, int x, int y) {
			return new Section(drawing, x, y, false);
		}

		private Section(Bitmap drawing, int x, int y, boolean horizontal) {
			float sum = 0, moment = 0;
			int max = 0;
			// 61 samples, d from -30 to 30, across the line.
			for (int d = -30; d <= 30; d++) {
				int v = horizontal ? ink(drawing, x, y + d, Color.WHITE) : ink(drawing, x + d, y, Color.WHITE);
				sum += v;
				// Each sample is weighted at its pixel's centre, i + 0.5.
				moment += v * ((horizontal ? y : x) + d + 0.5f);
				max = Math.max(max, v);
			}
			// With no ink at all, middle is NaN and width 0. Inks of 255, 255 and 128 on rows 99
			// to 101 give a sum of 638, a middle of 63992 / 638 ≈ 100.30 and a width of 638 / 255
			// ≈ 2.5.
			middle = sum == 0 ? Float.NaN : moment / sum;
			width = max == 0 ? 0 : sum / max;
			darkest = max;
		}

		@Override
		public String toString() {
			return "middle " + middle + ", width " + width + ", darkest " + darkest;
		}
	}
}
