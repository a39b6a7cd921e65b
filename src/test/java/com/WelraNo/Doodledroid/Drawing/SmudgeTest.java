/*
 * Checks the smudge tool by how it moves a painted band's dark colour around the drawing. Before
 * each test a fresh activity is started, the band is painted with ToolHand.paintBand, and the
 * smudge tool is chosen by opening the tools popup and clicking the button whose tag is a
 * DrawingToolSmudge. The tests then drag fingers across the band's right edge at x 150, read red
 * values from the bitmap copy, and use the panel's undo and redo buttons.
 */
package com.WelraNo.Doodledroid.Drawing;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.WelraNo.Doodledroid.Doodledroid;
import com.WelraNo.Doodledroid.Fingers;
import com.WelraNo.Doodledroid.Host;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolSmudge;
import com.WelraNo.Doodledroid.Views.PanelMenuView2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The smudge tool (tool 5, SmudgerRs1 blending through Blender.Blend), chosen in the panel's tool
 * popup and used across the edge of a dark band painted with the brush at x 30..150, y 150..450.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class SmudgeTest {

	private Doodledroid activity;
	private DrawingSurface surface;

	@Before
	public void paintABandAndPickTheSmudgeTool() {
		activity = Host.start();
		surface = Host.surfaceOf(activity);
		ToolHand.paintBand(surface);

		View icons = activity.findViewById(R.id.pmHScrolledLinear);
		// The tools popup must be opened first, because the smudge button is looked up inside
		// pmToolsLayout.
		icons.findViewWithTag(PanelMenuView2.MENU_TOOL).performClick();
		Fingers.findByTag(activity.findViewById(R.id.pmToolsLayout), tag -> tag instanceof DrawingToolSmudge).performClick();
		Host.settle(surface);
	}

	private int red(int x, int y) {
		// Red alone serves as a darkness measure here: 255 is white, and the band is near 0.
		return Color.red(surface.getBitmapCopy().getPixel(x, y));
	}

	@Test
	public void aSmudgeDragsColourAlongTheStrokeAndNotAgainstIt() {
		// Precondition: (175,300) is white, outside the band, and (120,400) is dark inside it, so
		// any later change there comes from the smudges.
		assertTrue(red(175, 300) > 250 && red(120, 400) < 30);

		Fingers.line(surface, 100, 300, 250, 300, 15); // from the band out into the white
		Fingers.line(surface, 250, 400, 100, 400, 15); // from the white into the band
		Host.settle(surface);

		assertTrue("dark is dragged out of the band", red(175, 300) < 200);
		assertTrue("white is dragged into the band", red(120, 400) > 60);
		assertTrue("nothing dark is pulled back against the stroke", red(175, 400) > 250);
		assertTrue("nothing changes away from the strokes", red(175, 350) > 250);
	}

	@Test
	public void slowMovesShorterThanAStepStillAddUpToASmudge() {
		// 51 points as interleaved x,y pairs, x running 100 to 250 in steps of 3 at height 300.
		float[] xy = new float[2 * 51];
		for (int i = 0; i <= 50; i++) {
			xy[2 * i] = 100 + 3 * i; // 3 px a move, under the smudge's 5 steps of 2 dp
			xy[2 * i + 1] = 300;
		}
		// One finger at pressure 1, an event every 20 ms.
		Fingers.stroke(surface, MotionEvent.TOOL_TYPE_FINGER, 1f, 0, 20, xy);
		Host.settle(surface);

		assertTrue(red(175, 300) < 200);
	}

	@Test
	public void aSmudgeStartedOffTheZoomedOutDrawingDragsColourOnceOnIt() {
		// Half the size about (180,320): the screen's (20,300) lies off the drawing, at its (-140,280).
		ToolHand.pinch(surface, 180, 320, 100, 50);
		Fingers.line(surface, 20, 300, 250, 300, 15);
		Host.settle(surface);

		// At zoom 0.5 the screen's height 300 shows the drawing's 320 + (300 - 320) / 0.5 = 280,
		// so that is where the dragged colour is looked for.
		assertTrue("dark is dragged out of the band", red(175, 280) < 200);
	}

	@Test
	public void aSmudgeIsOneUndoStepThatRedoBringsBackWhole() {
		// Taken after the band is painted, so the undo must bring back exactly the band.
		Bitmap before = surface.getBitmapCopy();
		Fingers.line(surface, 100, 300, 250, 300, 15);
		Host.settle(surface);
		Bitmap smudged = surface.getBitmapCopy();
		View icons = activity.findViewById(R.id.pmHScrolledLinear);

		icons.findViewWithTag(PanelMenuView2.MENU_UNDO).performClick();
		Host.settle(surface);
		assertTrue(surface.getBitmapCopy().sameAs(before));

		icons.findViewWithTag(PanelMenuView2.MENU_REDO).performClick();
		Host.settle(surface);
		assertTrue(surface.getBitmapCopy().sameAs(smudged));
	}

	@Test
	public void aZoomedSmudgeIsOneUndoStepThatRedoBringsBackWhole() {
		ToolHand.pinch(surface, 180, 320, 50, 100); // the smudge then runs from the band's x 140 out to 215
		// The same stroke, undo and redo checks run again, now at zoom 2.
		aSmudgeIsOneUndoStepThatRedoBringsBackWhole();
	}
}
