package com.WelraNo.Doodledroid.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.WelraNo.Doodledroid.Doodledroid;
import com.WelraNo.Doodledroid.Fingers;
import com.WelraNo.Doodledroid.Host;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Data.DrawingData;
import com.WelraNo.Doodledroid.Drawing.DrawingSurface;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolPencil;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.BroadcastMessageHub;
import com.WelraNo.Doodledroid.Repositories.FileRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Picking a colour in the palette that the panel's palette button opens (PaletteViewGroup with
 * its swatch and history views). Touching the canvas accepts the pick; the preview's cancel (X)
 * drops it. The swatch at (30, 90) is the first of the second row, a red (195, 33, 72) with six
 * swatches a row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PaletteTest {

	private Doodledroid activity;
	private DrawingSurface surface;
	private View icons;

	@Before
	public void start() {
		activity = Host.start();
		surface = Host.surfaceOf(activity);
		icons = activity.findViewById(R.id.pmHScrolledLinear);
	}

	private void openPalette() {
		icons.findViewWithTag(PanelMenuView2.MENU_PALETTE).performClick();
		Host.settle(surface);
	}

	private void tapSwatch(float x, float y) {
		Fingers.tap(activity.findViewById(R.id.csv_swatch_view), x, y);
	}

	/** The colour a finger stroke across the screen at height y leaves in the drawing. */
	private int strokeColourAt(float y) {
		Fingers.line(surface, 50, y, 250, y, 10);
		Host.settle(surface);
		return surface.getBitmapCopy().getPixel(150, (int) y);
	}

	private static boolean reddish(int colour) {
		return Color.red(colour) > Color.green(colour) + 60 && Color.red(colour) > Color.blue(colour) + 40;
	}

	private static boolean greyish(int colour) {
		return Math.abs(Color.red(colour) - Color.green(colour)) < 10 && Color.red(colour) < 200;
	}

	@Test
	public void aSwatchPickedInThePaletteColoursTheNextStroke() {
		assertTrue(greyish(strokeColourAt(150)));

		openPalette();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pmPalettePopup).getVisibility());
		tapSwatch(30, 90);
		int colour = strokeColourAt(300);

		assertTrue(Integer.toHexString(colour), reddish(colour));
		assertEquals(View.GONE, activity.findViewById(R.id.pmPalettePopup).getVisibility());
	}

	@Test
	public void cancellingAPickKeepsTheColour() {
		openPalette();
		tapSwatch(30, 90);
		activity.findViewById(R.id.pmCancelIcon).performClick();
		Host.settle(surface);

		assertTrue(greyish(strokeColourAt(300)));
	}

	@Test
	public void thePickedColourGoesToEveryTool() {
		openPalette();
		tapSwatch(30, 90);
		strokeColourAt(150);

		icons.findViewWithTag(PanelMenuView2.MENU_TOOL).performClick();
		Fingers.findByTag(activity.findViewById(R.id.pmToolsLayout), tag -> tag instanceof DrawingToolPencil).performClick();
		Host.settle(surface);
		int colour = strokeColourAt(300);

		assertTrue(Integer.toHexString(colour), reddish(colour));
	}

	@Test
	public void aColourUsedBeforeCanBePickedAgainFromTheHistory() {
		openPalette();
		tapSwatch(30, 90); // red
		strokeColourAt(150);
		openPalette();
		tapSwatch(30, 30); // black
		strokeColourAt(250);

		openPalette();
		ViewGroup history = activity.findViewById(R.id.chv_linear);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.csv_history_view).getVisibility());
		history.getChildAt(1).performClick(); // the newest first: black, then red
		int colour = strokeColourAt(350);

		assertTrue(Integer.toHexString(colour), reddish(colour));
	}

	/** The autosave that the drawing surface asks for (message 23) writes the history; it reads back in order. */
	@Test
	public void theAutosaveKeepsTheColourHistoryInOrder() throws Exception {
		for (float y : new float[] {90, 30}) { // red, then black
			openPalette();
			tapSwatch(30, y);
			strokeColourAt(150 + 2 * y);
		}
		BroadcastMessageHub.getInstance().post(new ActionMessage(ActionMessage.ActionMessageType.Crash), ActionMessage.Verbs.VERB_APP_EVENT);

		DrawingData saved = FileRepository.INSTANCE.loadDrawingData(FileRepository.INSTANCE.getAutoSaveFile());
		assertEquals(2, DrawingData.getInstance().ForegroundColorHistory.size());
		assertEquals(DrawingData.getInstance().ForegroundColorHistory, saved.ForegroundColorHistory);
	}
}
