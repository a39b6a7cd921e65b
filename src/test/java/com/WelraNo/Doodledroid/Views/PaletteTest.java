/*
 * Drives the palette through the panel much as a user would: swatches are tapped by coordinate and
 * each pick is judged by the colour of a real stroke read back from the surface's bitmap. Each
 * test gets a fresh activity from start, and the helpers share its activity, surface and icon row.
 * The layout helpers re-measure a single view at a new width and draw it into a bitmap, so
 * relayouts can be checked without resizing the screen. Colours are judged with loose reddish and
 * greyish tests rather than exact values.
 */
package com.WelraNo.Doodledroid.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TabWidget;

import com.WelraNo.Doodledroid.Doodledroid;
import com.WelraNo.Doodledroid.Fingers;
import com.WelraNo.Doodledroid.Host;
import com.WelraNo.Doodledroid.Phone;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Data.DrawingData;
import com.WelraNo.Doodledroid.Drawing.DrawingSurface;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolPencil;
import com.WelraNo.Doodledroid.Drawing.Utilities.PreviewGenerator;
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
		// On a phone each run starts in a fresh process; here the last test's icon generator, whose
		// bitmaps this start recycles, would otherwise be drawn from.
		PreviewGenerator.release();
		activity = Host.start();
		surface = Host.surfaceOf(activity);
		// The panel's row of icons, where each button is found by its MENU_ constant tag.
		icons = activity.findViewById(R.id.pmHScrolledLinear);
	}

	private void openPalette() {
		icons.findViewWithTag(PanelMenuView2.MENU_PALETTE).performClick();
		// Settling lets the popup lay out before any swatch is tapped.
		Host.settle(surface);
	}

	private void tapSwatch(float x, float y) {
		Fingers.tap(activity.findViewById(R.id.csv_swatch_view), x, y);
	}

	/** The colour a finger stroke across the screen at height y leaves in the drawing. */
	private int strokeColourAt(float y) {
		// The line runs from x 50 to 250, so the pixel read at x 150 lies in the middle of it;
		// each caller uses its own row to keep strokes apart.
		Fingers.line(surface, 50, y, 250, y, 10);
		Host.settle(surface);
		return surface.getBitmapCopy().getPixel(150, (int) y);
	}

	/** Opens the palette on one of its tabs: 0 swatches, 1 spectrum, 2 picker, 3 adjust. */
	private void openPaletteTab(int tab) {
		openPalette();
		((TabWidget) activity.findViewById(android.R.id.tabs)).getChildTabViewAt(tab).performClick();
		Host.settle(surface);
	}

	/** Lays the view out at this width, as its parent does on a relayout, and returns what it then draws. */
	private static Bitmap laidOutAt(View view, int width) {
		// Keeps the current height and left, top and bottom edges and changes only the width; the
		// view must already be laid out, since a zero height would make createBitmap throw.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
		view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getBottom());
		return drawn(view);
	}

	private static Bitmap drawn(View view) {
		// A new ARGB_8888 bitmap starts fully transparent, so any pixel the view does not paint
		// keeps alpha 0.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static boolean reddish(int colour) {
		// For example, the swatch red (195, 33, 72) passes because 195 is more than 33 + 60 and
		// more than 72 + 40.
		return Color.red(colour) > Color.green(colour) + 60 && Color.red(colour) > Color.blue(colour) + 40;
	}

	private static boolean greyish(int colour) {
		// Blue is ignored; black passes, while white fails because 255 is not below 200.
		return Math.abs(Color.red(colour) - Color.green(colour)) < 10 && Color.red(colour) < 200;
	}

	@Test
	public void aSwatchPickedInThePaletteColoursTheNextStroke() {
		// Before any pick, the default stroke colour must be grey or black.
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
		// The pencil button is found by its tag being a DrawingToolPencil, and the colour must
		// survive the switch of tool.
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
		// Index 0 holds black, the newest entry, so index 1 is the earlier red.
		history.getChildAt(1).performClick(); // the newest first: black, then red
		int colour = strokeColourAt(350);

		assertTrue(Integer.toHexString(colour), reddish(colour));
	}

	/** The autosave that the drawing surface asks for (message 23) writes the history; it reads back in order. */
	@Test
	public void theAutosaveKeepsTheColourHistoryInOrder() throws Exception {
		// The strokes land on rows 150 + 2 * 90 = 330 and 150 + 2 * 30 = 210, so they do not
		// overlap.
		for (float y : new float[] {90, 30}) { // red, then black
			openPalette();
			tapSwatch(30, y);
			strokeColourAt(150 + 2 * y);
		}
		// The file is read straight after this post, so the test relies on the save having
		// finished by the time post returns.
		BroadcastMessageHub.getInstance().post(new ActionMessage(ActionMessage.ActionMessageType.Crash), ActionMessage.Verbs.VERB_APP_EVENT);

		DrawingData saved = FileRepository.INSTANCE.loadDrawingData(FileRepository.INSTANCE.getAutoSaveFile());
		assertEquals(2, DrawingData.getInstance().ForegroundColorHistory.size());
		// List equality compares both the values and their order.
		assertEquals(DrawingData.getInstance().ForegroundColorHistory, saved.ForegroundColorHistory);
	}

	@Test
	public void theAdjustStripsFollowTheViewWhenItIsLaidOutWider() {
		openPaletteTab(3);
		View adjust = activity.findViewById(R.id.pvgAdjustView);
		Bitmap wider = laidOutAt(adjust, adjust.getWidth() + 120);

		// A full hue sweep starts and ends at red, so a strip that reaches the new right edge is
		// red 20 px in; using half the hue bar's height as y assumes that bar sits at the top of
		// the adjust view.
		int hueEnd = wider.getPixel(wider.getWidth() - 20, activity.findViewById(R.id.pvgSeekHue).getHeight() / 2);
		assertTrue(Integer.toHexString(hueEnd), reddish(hueEnd));
	}

	@Test
	public void aSwatchGridOneSwatchWideTakesOneSwatchARow() {
		openPalette();
		View swatches = activity.findViewById(R.id.csv_swatch_view);
		laidOutAt(swatches, 60);
		// With 60 px rows, y 330 gives 330 / 60 = row index 5, just as y 90 falls in row index 1.
		tapSwatch(30, 330); // the sixth row: the sixth swatch, a red (237, 10, 63)

		int colour = strokeColourAt(300);
		assertTrue(Integer.toHexString(colour), reddish(colour));
	}

	@Test
	public void aSwatchGridLaidOutWiderDrawsTheWholeOfEachRow() {
		openPalette();
		ViewGroup swatches = activity.findViewById(R.id.csv_swatch_view);
		ScrollView scroll = null;
		for (int i = 0; i < swatches.getChildCount(); i++)
			if (swatches.getChildAt(i) instanceof ScrollView)
				scroll = (ScrollView) swatches.getChildAt(i);
		scroll.scrollTo(0, 180); // a few rows down and back: a row's bitmap goes back to the pool
		// Drawing at each scroll offset is what makes the grid render, and so release, the rows
		// passed over.
		drawn(swatches);
		scroll.scrollTo(0, 0);
		drawn(swatches);

		Bitmap wider = laidOutAt(swatches, 480); // eight a row: the first row ends with a red (253, 14, 53)
		// 480 / 60 gives eight swatches a row; x 450 falls in the last one, which spans 420 to
		// 480, and y 30 falls in the first row.
		int colour = wider.getPixel(450, 30);
		assertTrue(Integer.toHexString(colour), reddish(colour));
	}

	@Test
	public void theSpectrumFillsTheViewWhenItIsLaidOutWider() {
		openPaletteTab(1);
		View spectrum = activity.findViewById(R.id.pvgPaletteView);
		int width = spectrum.getWidth() + 120;
		Bitmap wider = laidOutAt(spectrum, width);

		// Since the bitmap starts transparent, an alpha of 255 near the new right edge shows the
		// spectrum painted there.
		assertEquals(255, Color.alpha(wider.getPixel(width - 10, wider.getHeight() / 2)));
	}

	@Test
	public void thePreviewRestoresTheSettingsFromBeforeItsLastChange() {
		MiniPreview preview = activity.findViewById(R.id.pmMiniPreview);
		int before = preview.GetCurrentColor();
		preview.handleMessage(ActionMessage.FromColor(Color.RED, 1), true); // as the panel hands it a colour
		preview.restore(); // as the preview's cancel does

		assertEquals(Integer.toHexString(before), before, preview.GetCurrentColor());
	}

	@Test
	public void thePreviewReportsTheBackgroundItShowsWhenPickingABackground() {
		Phone.menu(activity, PanelMenuView2.MENU_NEW_CUSTOM); // a new canvas and the background palette
		tapSwatch(30, 90);

		MiniPreview preview = activity.findViewById(R.id.pmMiniPreview);
		// The colour packed in the preview's settings must equal the background colour it shows,
		// and that colour must be the picked red.
		int reported = ActionMessage.ToColor(preview.GetCurrentSettings());
		assertEquals(Integer.toHexString(reported), preview.GetCurrentBackgroundColor(), reported);
		assertTrue(Integer.toHexString(reported), reddish(reported));
	}

	@Test
	public void aFavouriteIconLeavesThePreviewInItsMode() {
		MiniPreview preview = activity.findViewById(R.id.pmMiniPreview);
		assertEquals(MiniPreview.PreviewModes.MODE_TOOL, preview.PreviewMode);
		// Only the preview mode is checked, and it must be unchanged after the icon is generated.
		preview.generatePreviewIcon(ActionMessage.FromColor(Color.RED, 1)); // as a colour favourite gets its icon

		assertEquals(MiniPreview.PreviewModes.MODE_TOOL, preview.PreviewMode);
	}
}
