/*
 * Drives the real activity's drawing surface with synthesized one- and two-finger touch events and
 * reads back where later strokes land in the bitmap, which shows the zoom or turn a pinch left
 * behind. Each test gets a fresh activity from Host.start in start(). The stroke helpers settle
 * the surface before any pixel is read, because inked() samples surface.getBitmapCopy and the
 * drawing must be finished. Turning two-finger zoom off goes through the preferences screen and
 * back, after which the toolbar's zoom button does the zooming instead.
 */
package com.WelraNo.Doodledroid.Drawing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.view.MotionEvent;

import com.WelraNo.Doodledroid.Doodledroid;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolBox;
import com.WelraNo.Doodledroid.Fingers;
import com.WelraNo.Doodledroid.Host;
import com.WelraNo.Doodledroid.Phone;
import com.WelraNo.Doodledroid.Preferences.Preferences;
import com.WelraNo.Doodledroid.Views.PanelMenuView2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Two-finger zoom on the drawing surface. The pinches are centred on (180, 320), so a screen
 * point (x, y) shows the drawing at (180 + (x - 180) / s, 320 + (y - 320) / s) at zoom s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class PinchZoomTest {

	private Doodledroid activity;
	private DrawingSurface surface;

	@Before
	public void start() {
		activity = Host.start();
		surface = Host.surfaceOf(activity);
	}

	/** Fingers 100 px apart spread to 200 px: zoom 2 about the centre. */
	private void pinchOutToDouble() {
		// Both pairs are centred on (180,320), so the midpoint stays put while the spread goes
		// from 100 to 200, a ratio of 2.
		Fingers.pinch(surface, new float[] { 130, 320 }, new float[] { 230, 320 },
				new float[] { 80, 320 }, new float[] { 280, 320 }, 5);
	}

	/** A finger stroke across the screen at height y. */
	private void strokeAt(float y) {
		Fingers.line(surface, 100, y, 260, y, 8);
		Host.settle(surface);
	}

	private boolean inked(int x, int y) {
		// A pixel counts as ink once its red channel falls below 200, so a dark stroke passes and
		// the white drawing does not.
		return Color.red(surface.getBitmapCopy().getPixel(x, y)) < 200;
	}

	@Test
	public void aPinchZoomsTheViewAndDrawsNothing() {
		// The copy is taken before the pinch so that sameAs can show the two fingers left no mark.
		Bitmap before = surface.getBitmapCopy();
		pinchOutToDouble();
		Host.settle(surface);
		assertTrue("a pinch draws nothing", surface.getBitmapCopy().sameAs(before));

		strokeAt(200);
		// At zoom 2 the screen's (180,200) shows the drawing's (180, 320 + (200 - 320) / 2) =
		// (180,260), so the ink must be there and not at 200.
		assertTrue("the stroke lands where the zoomed view shows the drawing", inked(180, 260));
		assertFalse(inked(180, 200));
	}

	@Test
	public void liftingOneFingerOfAPinchDoesNotStartDrawing() {
		strokeAt(500);
		// The copy is taken after the earlier stroke, so only the events below can change the
		// bitmap.
		Bitmap before = surface.getBitmapCopy();
		long down = Fingers.nextDownTime();
		float[] a = { 130, 320 }, b = { 230, 320 }, b2 = { 260, 320 };
		// The pinch is built by hand: the second finger goes down, moves from x 230 to 260 and
		// lifts while the first stays down.
		surface.dispatchTouchEvent(Fingers.pointers(down, down, MotionEvent.ACTION_DOWN, a));
		surface.dispatchTouchEvent(Fingers.pointers(down, down + 20, Fingers.pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), a, b));
		surface.dispatchTouchEvent(Fingers.pointers(down, down + 40, MotionEvent.ACTION_MOVE, a, b2));
		surface.dispatchTouchEvent(Fingers.pointers(down, down + 60, Fingers.pointerAction(MotionEvent.ACTION_POINTER_UP, 1), a, b2));
		// The first finger stays down and moves on its own before lifting.
		for (int i = 1; i <= 5; i++)
			surface.dispatchTouchEvent(Fingers.pointers(down, down + 60 + 20 * i, MotionEvent.ACTION_MOVE, new float[] { 130, 320 - 30 * i }));
		surface.dispatchTouchEvent(Fingers.pointers(down, down + 200, MotionEvent.ACTION_UP, new float[] { 130, 170 }));
		Host.settle(surface);

		assertTrue(surface.getBitmapCopy().sameAs(before));
	}

	@Test
	public void afterAnUndoWhileZoomedAStrokeStillLandsUnderTheFinger() {
		ToolHand.selectTool(activity, DrawingToolBox.TOOL_CRAYON); // it draws into the canvas itself, not through the buffer
		pinchOutToDouble();
		strokeAt(200);
		// The undo happens while still at zoom 2, so the next stroke checks that restoring the
		// canvas keeps the view's mapping.
		Phone.toolbar(activity, PanelMenuView2.MENU_UNDO).performClick();
		Host.settle(surface);
		strokeAt(380);

		assertTrue("zoom 2 puts screen height 380 at 350", inked(180, 350));
		assertFalse(inked(180, 380));
	}

	/** The user turns two-finger zoom off in the preferences, which shows the zoom button. */
	private void twoFingerZoomOff() {
		Phone.menu(activity, PanelMenuView2.MENU_PREFS);
		// One-element array that Phone.started fills, so its entry can be handed back to pressBack
		// with the preferences screen.
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		Preferences preferences = Phone.started(activity, Preferences.class, request);
		((CheckBoxPreference) preferences.findPreference("TWOFINGERZOOM_ENABLED")).setChecked(false);
		Phone.pressBack(activity, request[0], preferences);
	}

	@Test
	public void withTwoFingerZoomOffAPinchLeavesTheViewAndTheZoomButtonZooms() {
		twoFingerZoomOff();

		pinchOutToDouble();
		// The stroke landing at its own height proves the pinch was ignored.
		strokeAt(400);
		assertTrue("the pinch left the view as it was", inked(180, 400));

		Phone.toolbar(activity, PanelMenuView2.MENU_ZOOM).performClick();
		Host.settle(surface);
		strokeAt(200);
		// The zoom button zooms about the surface's middle height m, so screen height 200 shows
		// the drawing's m + (200 - m) / 2.
		int middle = surface.getHeight() / 2;
		assertTrue("zoom 2 about the middle puts screen height 200 under the finger", inked(180, middle + (200 - middle) / 2));
		assertFalse(inked(180, 200));
	}

	@Test
	public void afterAQuarterTurnTheZoomButtonStillStopsAtEightAndThenShowsTheWholeDrawing() {
		// The fingers turn a quarter about (180, 320), keeping their spread: the view turns, unzoomed.
		Fingers.pinch(surface, new float[] { 130, 320 }, new float[] { 230, 320 },
				new float[] { 180, 270 }, new float[] { 180, 370 }, 5);
		// The fingers end vertical and still 100 px apart, so only the view's angle changes before
		// zoom is switched to the button.
		twoFingerZoomOff();
		// 2, 4 and 8; the fourth press goes past 8 and shows the whole drawing again.
		for (int press = 0; press < 4; press++)
			Phone.toolbar(activity, PanelMenuView2.MENU_ZOOM).performClick();
		Host.settle(surface);
		// Only a reset view puts a stroke at screen height 500 onto the drawing's 500.
		strokeAt(500);

		assertTrue("the view is reset, so the stroke lands under the finger", inked(180, 500));
	}

	@Test
	public void aSecondPinchBuildsOnTheFirst() {
		pinchOutToDouble();
		// The second pinch multiplies the first, giving zoom 4, and 260 is where zoom 2 alone
		// would have put the stroke.
		pinchOutToDouble();
		strokeAt(200);

		assertTrue("zoom 4 puts screen height 200 at 290", inked(180, 290));
		assertFalse(inked(180, 260));
	}

	@Test
	public void zoomingOutStopsAtHalfAndATapOffTheDrawingResetsTheView() {
		// Fingers 200 px apart close to 40 px: a fifth, held at a half.
		Fingers.pinch(surface, new float[] { 80, 320 }, new float[] { 280, 320 },
				new float[] { 160, 320 }, new float[] { 200, 320 }, 5);
		// Were the fifth applied, screen 260 would show 320 + (260 - 320) * 5 = 20, not 200.
		strokeAt(260);
		assertTrue("zoom 0.5 puts screen height 260 at 200", inked(180, 200));

		Fingers.tap(surface, 20, 20); // on the grey around the shrunk drawing
		strokeAt(500);
		assertTrue("after the reset the stroke lands where it is drawn, not off the drawing", inked(180, 500));
	}
}
