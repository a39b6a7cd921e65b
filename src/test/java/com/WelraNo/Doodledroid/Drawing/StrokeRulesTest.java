/*
 * Measures the line geometry of the pen, pencil, brush and fill tools on the running activity,
 * using ToolHand to select tools, draw and pinch, and its Section class to find where a line's ink
 * is centred and how wide it is. One test skips the surface and feeds two points straight into
 * SmoothBrushStroke, draining it with getNext. Each test starts from a fresh activity, and the
 * loops clear the surface before each tool so one tool's lines never add to the next one's
 * measurements.
 */
package com.WelraNo.Doodledroid.Drawing;

import static com.WelraNo.Doodledroid.Drawing.ToolHand.Section;
import static com.WelraNo.Doodledroid.Drawing.ToolHand.pickColor;
import static com.WelraNo.Doodledroid.Drawing.ToolHand.pinch;
import static com.WelraNo.Doodledroid.Drawing.ToolHand.selectTool;
import static com.WelraNo.Doodledroid.Drawing.ToolHand.stroke;
import static com.WelraNo.Doodledroid.Drawing.ToolHand.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.WelraNo.Doodledroid.Doodledroid;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolBox;
import com.WelraNo.Doodledroid.Drawing.Utilities.Vector2d;
import com.WelraNo.Doodledroid.Fingers;
import com.WelraNo.Doodledroid.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The geometry the tools rest on: a line's outline offset to both sides of the finger's path
 * (Vector2d.GetAdjacentPoint), and the fill's finger position mapped into the drawing while zoomed
 * (Vector2d.Transform in Filler). Strokes and taps while zoomed are PinchZoomTest's.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class StrokeRulesTest {

	private Doodledroid activity;
	private DrawingSurface surface;

	@Before
	public void start() {
		activity = Host.start();
		surface = Host.surfaceOf(activity);
	}

	@Test
	public void penAndPencilLinesSpreadEquallyToBothSidesOfTheFingerWhicheverWayTheyRun() {
		for (int tool : new int[] {DrawingToolBox.TOOL_CALLIGRAPHY, DrawingToolBox.TOOL_PENCIL}) {
			selectTool(activity, tool);
			surface.clear();
			// The horizontal line runs right to left and the vertical one top to bottom, so both
			// directions are measured.
			stroke(surface, 300, 100, 40, 100);
			stroke(surface, 180, 200, 180, 460);
			// The cast holds only while the selected tool is a BristleBrushSettings. Widths are
			// bounded by twice its getMaxWidthPx, plus one pixel.
			float maxWidth = 2 * (float) ((BristleBrushSettings) surface.getDrawingTool()).getMaxWidthPx();

			Bitmap drawing = surface.getBitmapCopy();
			for (int along : new int[] {120, 220}) {
				Section horizontal = Section.ofHorizontal(drawing, along, 100);
				// At 120 and 220 the cuts cross the horizontal line at x 120 and 220 and the
				// vertical one at y 230 and 330, all well inside both lines.
				Section vertical = Section.ofVertical(drawing, 180, along + 110);
				String where = "tool " + tool + " at " + along + ": horizontal " + horizontal + "; vertical " + vertical;
				// A middle within 0.75 px of the finger's path on both lines means the ink spreads
				// equally to each side.
				assertEquals(where, 100, horizontal.middle, 0.75f);
				assertEquals(where, 180, vertical.middle, 0.75f);
				assertTrue(where, horizontal.width > 1.5f && horizontal.width < maxWidth + 1);
				assertTrue(where, vertical.width > 1.5f && vertical.width < maxWidth + 1);
				// Matching widths across the two lines, within a pixel, show the width does not
				// depend on direction.
				assertEquals(where, horizontal.width, vertical.width, 1f);
			}
		}
	}

	/**
	 * The smoothing a tool's preview stroke goes through (DrawingTool.DrawPreview feeds it points and
	 * takes them until none is left): a stroke of a start and an end point still ends.
	 */
	@Test
	public void aStrokeOfTwoPointsComesOutOfTheSmoothingWithItsEnd() {
		SmoothBrushStroke smoothing = new SmoothBrushStroke();
		smoothing.add(new StrokePoint(new Vector2d(20, 20), 1, 0, true, false, true));
		smoothing.add(new StrokePoint(new Vector2d(60, 20), 1, 50, false, true, true));
		// Every point is taken until getNext returns null. If none comes out, last stays null and
		// reading last.end throws.
		StrokePoint last = null;
		for (StrokePoint point; (point = smoothing.getNext()) != null; )
			last = point;

		assertTrue("the stroke's last point out is its end point", last.end);
	}

	/** A quick flick that the phone reports as just its down and up points draws the line between them. */
	@Test
	public void aFlickOfJustTwoPointsDrawsTheLineBetweenThem() {
		for (int tool : new int[] {DrawingToolBox.TOOL_BRUSH, DrawingToolBox.TOOL_CALLIGRAPHY}) {
			selectTool(activity, tool);
			surface.clear();
			// Only the down point (60,200) and the up point (260,200) are sent, 50 ms apart.
			Fingers.stroke(surface, MotionEvent.TOOL_TYPE_FINGER, 1f, 0, 50, new float[] {60, 200, 260, 200});
			Host.settle(surface);

			Bitmap drawing = surface.getBitmapCopy();
			// x 80, 160 and 240 lie between the two points, and any ink within 30 px of height 200
			// counts.
			for (int along : new int[] {80, 160, 240})
				assertTrue("tool " + tool + " at " + along, Section.ofHorizontal(drawing, along, 200).darkest > 0);
		}
	}

	@Test
	public void aFillWhileZoomedFloodsTheRegionUnderTheFingerAndOneReleasedOffTheDrawingFillsNothing() {
		ToolHand.drawBox(activity, surface);
		selectTool(activity, DrawingToolBox.TOOL_FILL);
		pickColor(activity, Color.RED);
		pinch(surface, 180, 320, 100, 50);
		// Half the size about (180,320): screen (125,280) shows the drawing's (70,240) inside the box,
		// and the screen's (125,280) itself lies outside it. Screen x 20 shows no drawing.
		Bitmap before = surface.getBitmapCopy();
		// The finger goes down inside the box's shown position and is released at screen x 20, off
		// the drawing.
		stroke(surface, 125, 280, 20, 280);
		assertTrue("a fill released off the drawing fills nothing", before.sameAs(surface.getBitmapCopy()));

		tap(surface, 125, 280);
		Bitmap drawing = surface.getBitmapCopy();
		// At zoom 0.5 the screen's (125,280) shows (180 + (125 - 180) / 0.5, 320 + (280 - 320) /
		// 0.5) = (70,240).
		assertEquals("the box under the finger is filled", Color.RED, drawing.getPixel(70, 240));
		assertEquals("outside it is not", Color.WHITE, drawing.getPixel(125, 280));
	}
}
