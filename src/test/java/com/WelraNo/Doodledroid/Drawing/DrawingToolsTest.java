/*
 * Each test gets a fresh activity from start, picks a tool through the ToolHand helpers, draws
 * with finger strokes or taps, and reads pixels from a copy of the surface's bitmap. ink measures
 * how far a pixel is from a given background colour. Section gives the darkest value and the width
 * of a line read along a row. The one-pixel-gap test restarts the activity itself: it writes a PNG
 * to the working file and calls start again from inside the test.
 */
package com.WelraNo.Doodledroid.Drawing;

import static com.WelraNo.Doodledroid.Drawing.ToolHand.Section;
import static com.WelraNo.Doodledroid.Drawing.ToolHand.ink;
import static com.WelraNo.Doodledroid.Drawing.ToolHand.pickColor;
import static com.WelraNo.Doodledroid.Drawing.ToolHand.selectTool;
import static com.WelraNo.Doodledroid.Drawing.ToolHand.stroke;
import static com.WelraNo.Doodledroid.Drawing.ToolHand.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.WelraNo.Doodledroid.Doodledroid;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolBox;
import com.WelraNo.Doodledroid.Drawing.New.StampBrushSizeSettings;
import com.WelraNo.Doodledroid.Host;
import com.WelraNo.Doodledroid.Phone;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Repositories.FileRepository;
import com.WelraNo.Doodledroid.Views.PanelMenuView2;
import com.WelraNo.Doodledroid.Views.Controls.CustomSeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Each drawing tool, picked from the panel and used with a finger, draws what it should. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class DrawingToolsTest {

	private Doodledroid activity;
	private DrawingSurface surface;

	@Before
	public void start() {
		activity = Host.start();
		surface = Host.surfaceOf(activity);
	}

	@Test
	public void theBrushStampsTheRawBrushPickedInItsSettings() {
		selectTool(activity, DrawingToolBox.TOOL_BRUSH);
		stroke(surface, 40, 100, 300, 100);
		Phone.chooseStamp(activity, R.raw.brush_2);
		stroke(surface, 40, 250, 300, 250);

		Bitmap drawing = surface.getBitmapCopy();
		// The first raw brush, "Soft round": an unbroken band along the finger, fading away from it.
		int middle = ink(drawing, 170, 100, Color.WHITE);
		// 12 px above and below the path: still inside the soft band, but fainter than its middle.
		int above = ink(drawing, 170, 88, Color.WHITE), below = ink(drawing, 170, 112, Color.WHITE);
		assertTrue("the band fades: " + middle + " > " + above + ", " + below,
				middle > above + 20 && middle > below + 20 && above > 0 && below > 0);
		// 40 px away, outside the band on both sides.
		assertEquals("nothing beyond the band", 0, ink(drawing, 170, 140, Color.WHITE) + ink(drawing, 170, 60, Color.WHITE));
		// Each share covers x 60..280 and 15 px to either side, so the two bands, 150 px apart,
		// never overlap.
		float soft = inkedShare(drawing, 100), speckle = inkedShare(drawing, 250);
		assertTrue("soft round covers the band around the path: " + soft, soft > 0.9f);
		// "Speckle": separate dots along the finger, leaving much of that band blank.
		assertTrue("speckle dots along the path, with gaps between them: " + speckle, speckle > 0.1f && speckle < 0.7f);
	}

	@Test
	public void thePencilDrawsAThinLightLineAndTheCrayonABroadDenseOne() {
		selectTool(activity, DrawingToolBox.TOOL_PENCIL);
		stroke(surface, 40, 100, 300, 100);
		selectTool(activity, DrawingToolBox.TOOL_CRAYON);
		stroke(surface, 40, 200, 300, 200);

		Bitmap drawing = surface.getBitmapCopy();
		// Read at x 170, the middle of strokes that run from x 40 to x 300.
		Section pencil = Section.ofHorizontal(drawing, 170, 100);
		Section crayon = Section.ofHorizontal(drawing, 170, 200);
		String both = "pencil " + pencil + "; crayon " + crayon;
		assertTrue("the pencil leaves ink on its path: " + both, pencil.darkest > 40);
		// A darkest value above 240 means near-solid black; the pencil must stay between 40 and
		// 200.
		assertTrue("the pencil's grey is lighter than the crayon's black: " + both, pencil.darkest < 200 && crayon.darkest > 240);
		assertTrue("the crayon's line is broader: " + both, crayon.width > pencil.width + 2);
	}

	@Test
	public void theCalligraphyPenDrawsASolidLineThatSwellsFromAFineStart() {
		selectTool(activity, DrawingToolBox.TOOL_CALLIGRAPHY);
		stroke(surface, 40, 100, 300, 100);

		Bitmap drawing = surface.getBitmapCopy();
		// x 43 is 3 px after the stroke's start at x 40.
		Section start = Section.ofHorizontal(drawing, 43, 100);
		Section middle = Section.ofHorizontal(drawing, 170, 100);
		String both = "start " + start + "; middle " + middle;
		assertTrue("solid ink in the middle: " + both, middle.darkest > 240);
		assertTrue("the line starts finer than it goes on: " + both, start.darkest > 0 && start.width + 1 < middle.width);
	}

	@Test
	public void theEraserTakesACrossedStrokeBackToTheBackground() {
		// Starts a new drawing on black, the colour the erased point is compared with below.
		Phone.menu(activity, PanelMenuView2.MENU_NEW_BLACK);
		pickColor(activity, Color.RED);
		selectTool(activity, DrawingToolBox.TOOL_CRAYON);
		stroke(surface, 40, 100, 300, 100);
		selectTool(activity, DrawingToolBox.TOOL_ERASER);
		// The eraser crosses the red line at x 170 three times. Only that crossing and an
		// untouched point at x 80 are checked.
		for (int pass = 0; pass < 3; pass++)
			stroke(surface, 170, 40, 170, 160);

		Bitmap drawing = surface.getBitmapCopy();
		// The margin of 32 allows a slight tint at the erased point; the untouched stroke must
		// stay within 8 of pure red.
		assertTrue("the crossed part is back to the black background: " + Integer.toHexString(drawing.getPixel(170, 100)),
				ink(drawing, 170, 100, Color.BLACK) < 32);
		assertTrue("the rest of the stroke stays red", ink(drawing, 80, 100, Color.RED) < 8);
	}

	@Test
	public void theFillFloodsTheEnclosedRegionAndStopsAtItsBoundary() {
		// The asserts below place the box's black boundary at x 30 on row 240, with the inside
		// around (70, 240) and the outside at x 15 and x 125.
		ToolHand.drawBox(activity, surface);
		selectTool(activity, DrawingToolBox.TOOL_FILL);
		pickColor(activity, Color.RED);
		tap(surface, 70, 240);

		Bitmap drawing = surface.getBitmapCopy();
		for (int[] inside : new int[][] {{70, 240}, {40, 195}, {100, 285}})
			assertEquals("filled at " + inside[0] + "," + inside[1], Color.RED, drawing.getPixel(inside[0], inside[1]));
		assertTrue("the boundary keeps its colour", ink(drawing, 30, 240, Color.BLACK) < 8);
		// Points just beyond each side, plus (250, 500) far away, must keep the white page colour.
		for (int[] outside : new int[][] {{15, 240}, {125, 240}, {70, 160}, {70, 320}, {250, 500}})
			assertEquals("not filled at " + outside[0] + "," + outside[1], Color.WHITE, drawing.getPixel(outside[0], outside[1]));
	}

	@Test
	public void theFillStepsNotDiagonallyThroughTheGapsOfACrayonLine() {
		// A crayon box with its sides at x 230 and 320, y 410 and 520, each one stroke a little past the corners.
		selectTool(activity, DrawingToolBox.TOOL_CRAYON);
		// Crayon lines have gaps, so the outside points show the fill does not leak through them
		// diagonally.
		stroke(surface, 220, 410, 330, 410);
		stroke(surface, 220, 520, 330, 520);
		stroke(surface, 230, 400, 230, 530);
		stroke(surface, 320, 400, 320, 530);
		selectTool(activity, DrawingToolBox.TOOL_FILL);
		pickColor(activity, Color.RED);
		tap(surface, 275, 465);

		Bitmap drawing = surface.getBitmapCopy();
		assertEquals(Color.RED, drawing.getPixel(275, 465));
		for (int[] outside : new int[][] {{200, 465}, {345, 465}, {275, 380}, {275, 560}, {50, 100}})
			assertEquals("not filled at " + outside[0] + "," + outside[1], Color.WHITE, drawing.getPixel(outside[0], outside[1]));
	}

	@Test
	public void theFillPassesThroughAOnePixelWideGap() throws Exception {
		// The drawing as the app opens it at its next start: a black wall across it at y 300..309,
		// with a gap at x 180 one pixel wide.
		Bitmap wall = surface.getBitmapCopy().copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(wall);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		// The two rectangles cover 0..179 and 181..width, so only column 180 stays open.
		canvas.drawRect(0, 300, 180, 310, black);
		canvas.drawRect(181, 300, wall.getWidth(), 310, black);
		// The old activity is left and destroyed first, then the PNG replaces the working file,
		// and start brings up a new activity that opens it.
		Phone.leave(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
		try (FileOutputStream out = new FileOutputStream(FileRepository.INSTANCE.getWorkingFile())) {
			wall.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		start();

		selectTool(activity, DrawingToolBox.TOOL_FILL);
		pickColor(activity, Color.RED);
		tap(surface, 100, 200);
		Bitmap drawing = surface.getBitmapCopy();
		assertEquals("the wall keeps its colour", Color.BLACK, drawing.getPixel(100, 305));
		// (180, 305) is the gap pixel itself, and (100, 400) lies below the wall, reachable only
		// through the gap.
		for (int[] filled : new int[][] {{100, 200}, {180, 305}, {100, 400}})
			assertEquals("filled at " + filled[0] + "," + filled[1], Color.RED, drawing.getPixel(filled[0], filled[1]));
	}

	@Test
	public void cancellingTheToolsPopupGoesBackToTheLastAcceptedSettings() {
		selectTool(activity, DrawingToolBox.TOOL_BRUSH);
		// Progress 50, the largest size, is accepted through the preview; the later 5 is
		// cancelled.
		sizeSlider().setProgress(50);
		activity.findViewById(R.id.pmMiniPreview).performClick();
		Host.settle(surface);
		Phone.toolbar(activity, PanelMenuView2.MENU_TOOL).performClick();
		sizeSlider().setProgress(5);
		activity.findViewById(R.id.pmCancelIcon).performClick();
		Host.settle(surface);
		stroke(surface, 40, 300, 300, 300);

		Bitmap drawing = surface.getBitmapCopy();
		int inkedRows = 0;
		for (int y = 240; y <= 360; y++)
			if (ink(drawing, 170, y, Color.WHITE) > 16)
				inkedRows++;
		// At mdpi a dp is one pixel, so more than 45 inked rows can only come from the accepted
		// size of 50, not from the cancelled 5.
		assertTrue("the stroke has the accepted largest size: " + inkedRows + " rows", inkedRows > 45);
	}

	/** The size slider of the tools popup's settings. */
	private CustomSeekBar sizeSlider() {
		// The size slider is found through the settings view tagged with
		// StampBrushSizeSettings.class, as in BrushesTest.
		return activity.findViewById(R.id.pmAdjustPopup).findViewWithTag(StampBrushSizeSettings.class).findViewById(R.id.rsSeek);
	}

	/** The share of pixels with clear ink in the band 15 px to each side of a line at height y, x 60..280. */
	private static float inkedShare(Bitmap drawing, int y) {
		// all counts every sampled pixel: 221 columns by 31 rows, 6851 in total.
		int inked = 0, all = 0;
		for (int x = 60; x <= 280; x++)
			for (int row = y - 15; row <= y + 15; row++, all++)
				if (ink(drawing, x, row, Color.WHITE) > 16)
					inked++;
		return inked / (float) all;
	}
}
