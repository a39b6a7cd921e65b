/*
 * Draws rows of default-brush strokes with stylus or finger touches at set pressures and speeds,
 * then sums each row's darkness across the bitmap to compare how much ink each touch laid down.
 * Each stroke sits at its own height, 150 px apart, so the 100-px bands that ink() adds up never
 * overlap. One test paints a band and crosses it holding the pen button. The last test uses no
 * drawing at all: it sets up the pen compatibility activity and input method service under
 * Robolectric and counts how often a plain view receives a stylus event.
 */
package com.WelraNo.Doodledroid.Drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.WelraNo.Doodledroid.Doodledroid;
import com.WelraNo.Doodledroid.Fingers;
import com.WelraNo.Doodledroid.Host;
import com.htc.pen.compat.PenEvent;
import com.htc.pen.compat.PenEventActivity;
import com.htc.pen.compat.PenInputMethodService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A stylus touch (tool type STYLUS, from a stylus source) is told from a finger: its pressure is
 * used as recorded, and speed does not thin its stroke. A finger's pressure is not trusted until
 * the app has seen it vary, so finger strokes here keep the usual pressure of 1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class StylusTest {

	private DrawingSurface surface;

	@Before
	public void start() {
		Doodledroid activity = Host.start();
		surface = Host.surfaceOf(activity);
	}

	/** A default-brush stroke from x 50 to 250 at height y, one event every intervalMs. */
	private void stroke(int toolType, float pressure, long intervalMs, float y) {
		// Six points from x 50 to 250, 40 px apart, stored as interleaved x,y pairs.
		float[] xy = new float[12];
		for (int i = 0; i < 6; i++) {
			xy[2 * i] = 50 + 40 * i;
			xy[2 * i + 1] = y;
		}
		Fingers.stroke(surface, toolType, pressure, 0, intervalMs, xy);
	}

	/** How much darker than white the band of the drawing 50 px either side of height y is. */
	private static long ink(Bitmap drawing, int y) {
		// Adds 255 minus red over rows y - 50 to y + 49 and every column, so white adds 0 and
		// black adds 255 a pixel.
		long sum = 0;
		for (int row = y - 50; row < y + 50; row++)
			for (int x = 0; x < drawing.getWidth(); x++)
				sum += 255 - Color.red(drawing.getPixel(x, row));
		return sum;
	}

	@Test
	public void aLightStylusTouchDrawsLessThanAFinger() {
		stroke(MotionEvent.TOOL_TYPE_FINGER, 1f, 50, 150);
		stroke(MotionEvent.TOOL_TYPE_STYLUS, 0.1f, 50, 300);
		stroke(MotionEvent.TOOL_TYPE_STYLUS, 1f, 50, 450);
		Host.settle(surface);
		Bitmap drawing = surface.getBitmapCopy();

		long finger = ink(drawing, 150), light = ink(drawing, 300), firm = ink(drawing, 450);
		// A light stylus stroke must leave less than three quarters of the ink of both the finger
		// stroke and the firm stylus stroke.
		assertTrue(finger + " " + light, light < finger * 3 / 4);
		assertTrue(firm + " " + light, light < firm * 3 / 4);
	}

	@Test
	public void holdingThePenButtonErasesAndReleasingItGivesTheToolBack() {
		ToolHand.paintBand(surface);
		// The stroke runs from x 20 to 170 at height 300, across the band, with the pen button
		// held throughout.
		Fingers.stroke(surface, MotionEvent.TOOL_TYPE_STYLUS, 1f, PenEvent.PEN_BUTTON1 - PenEvent.PEN_BUTTON_NONE, 20,
				new float[] {20, 300, 60, 300, 100, 300, 140, 300, 170, 300});
		Host.settle(surface);
		// x 90 lies inside the band, so a red value above 150 there means the band's ink is gone.
		assertTrue("the held button erased the band", Color.red(surface.getBitmapCopy().getPixel(90, 300)) > 150);

		// Height 550 lies below the band, which ends at 450, so any ink here comes from this
		// stroke alone.
		stroke(MotionEvent.TOOL_TYPE_STYLUS, 1f, 50, 550);
		Host.settle(surface);
		assertTrue("the stroke after the release draws", Color.red(surface.getBitmapCopy().getPixel(150, 550)) < 128);
	}

	@Test
	public void speedThinsAFingerStrokeButNotAStylusStroke() {
		// Events 8 ms apart instead of 50 make the same 40-px steps six and a quarter times as
		// fast.
		stroke(MotionEvent.TOOL_TYPE_FINGER, 1f, 8, 150);
		stroke(MotionEvent.TOOL_TYPE_STYLUS, 1f, 8, 300);
		Host.settle(surface);
		Bitmap drawing = surface.getBitmapCopy();

		long finger = ink(drawing, 150), stylus = ink(drawing, 300);
		assertTrue(finger + " " + stylus, finger < stylus * 3 / 4);
	}

	/**
	 * The pen compatibility screen on a phone with a touchscreen but no pen feature: pen mode stays off,
	 * so a stylus is still told from its event, and the view of the screen or of the pen keyboard
	 * gets each pen event once.
	 */
	@Test
	public void aPenScreenWithoutThePenFeatureReadsThePenFromTheEventAndHandsItOnOnce() {
		FeatureInfo touchscreen = new FeatureInfo();
		touchscreen.name = PackageManager.FEATURE_TOUCHSCREEN;
		// Only the touchscreen feature is added, so the pen feature is absent from the package
		// manager.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(touchscreen);
		PenEventActivity screen = Robolectric.buildActivity(PenEventActivity.class).setup().get();
		int[] touches = {0};
		// The view counts every touch it gets and consumes it by returning true.
		View view = new View(screen) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				touches[0]++;
				return true;
			}
		};
		screen.setContentView(view);
		// A down event at (10,10) at time 0. Setting its source to the stylus is what makes it
		// count as a pen event.
		MotionEvent pen = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
		pen.setSource(InputDevice.SOURCE_STYLUS);

		assertTrue("a stylus event is a pen event", PenEvent.isPenEvent(pen));
		assertTrue(screen.dispatchPenEvent(pen));
		assertEquals("touches of the screen's view", 1, touches[0]);

		PenInputMethodService keyboard = Robolectric.setupService(PenInputMethodService.class);
		keyboard.registerView(view);
		keyboard.dispatchPenEvent(pen);
		// The same event, sent again through the keyboard after registering the view, raises the
		// count to 2, one delivery per path.
		assertEquals("touches of the view after the keyboard's event too", 2, touches[0]);
	}
}
