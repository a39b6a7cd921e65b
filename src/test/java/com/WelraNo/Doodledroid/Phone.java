/*
 * Helpers that act as the user and as Android around the activity under test. menu(),
 * chooseStamp() and stroke() act on the app and then call Host.settle(), so the drawing thread is
 * done before the test checks anything. started(), leave() and back() carry a start-for-result
 * through the lifecycle calls Android makes. The caller is paused and stopped when the other
 * screen comes up, then restarted, given the result and resumed when that screen finishes. await()
 * waits for work other threads hand back to the main looper.
 */
package com.WelraNo.Doodledroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.WelraNo.Doodledroid.Drawing.DrawingSurface;
import com.WelraNo.Doodledroid.Drawing.New.StampTextureSetting;
import com.WelraNo.Doodledroid.Views.PanelMenuView2;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

/** What a user's finger and the phone do in these tests: taps on the panel, strokes, started screens. */
public class Phone {

	/** Opens the panel's menu popup and taps one of its entries (PanelMenuView2.MENU_*). */
	public static void menu(Doodledroid activity, int item) {
		View popup = activity.findViewById(R.id.pmMenuPopup);
		// Clicks the menu icon only while the popup is hidden, so an open popup is used as it is.
		if (popup.getVisibility() != View.VISIBLE)
			activity.findViewById(R.id.pmStaticMenuIcon).performClick();
		// Entries are found by tag, which is the MENU_* value.
		popup.findViewWithTag(item).performClick();
		Host.settle(Host.surfaceOf(activity));
	}

	/** A button of the panel's icon bar (PanelMenuView2.MENU_TOOL, MENU_PALETTE, ...). */
	public static View toolbar(Activity activity, int item) {
		return ((ViewGroup) activity.findViewById(R.id.pmHScrolledLinear)).findViewWithTag(item);
	}

	/** The stamp brush list in the tools popup (one button per texture, tagged with its id). */
	public static ViewGroup stampList(Activity activity) {
		// The list is tagged with the StampTextureSetting class object itself.
		return activity.findViewById(R.id.pmAdjustPopup).findViewWithTag(StampTextureSetting.class);
	}

	/** Opens the tools popup, taps the stamp texture with this id and accepts the preview. */
	public static void chooseStamp(Doodledroid activity, int textureId) {
		toolbar(activity, PanelMenuView2.MENU_TOOL).performClick();
		// The tools popup must be open, which the click above does.
		View stamp = stampList(activity).findViewWithTag(textureId);
		assertNotNull("no button for texture " + textureId, stamp);
		stamp.performClick();
		// Tapping the mini preview accepts the chosen stamp.
		activity.findViewById(R.id.pmMiniPreview).performClick();
		Host.settle(Host.surfaceOf(activity));
	}

	/** A horizontal stroke across the surface at height y. */
	public static void stroke(DrawingSurface surface, int y) {
		// Runs from x 40 to 280 in 12 moves of 20 pixels, one event every 16 ms.
		Fingers.line(surface, 40, y, 280, y, 12, 16);
		Host.settle(surface);
	}

	/** How many pixels of the row at y, between x 60 and 260, differ from white. */
	public static int inkOnRow(Bitmap drawing, int y) {
		int ink = 0;
		// Scans a band 13 rows high around y over 200 columns, up to 2600 pixels, so y must be at
		// least 6 rows from the top and bottom edges.
		for (int x = 60; x < 260; x++)
			for (int dy = -6; dy <= 6; dy++)
				if (drawing.getPixel(x, y + dy) != Color.WHITE)
					ink++;
		return ink;
	}

	/**
	 * The screen the caller started for a result, of the expected class: the caller goes to the
	 * background (onPause, onStop) and the screen is built and shown, as Android does.
	 */
	public static <T extends Activity> T started(Activity caller, Class<T> screen, ShadowActivity.IntentForResult[] request) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		// Fails the test when nothing was started for a result.
		assertNotNull(screen.getSimpleName() + " was not started", started);
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// Kept so the caller can later answer this request with back().
		request[0] = started;
		leave(caller);
		// The started screen is built from the same intent and run through setup().
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/** The caller goes to the background because another app's screen came up. */
	public static void leave(Activity caller) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Pause comes before stop, as Android orders them.
		instrumentation.callActivityOnPause(caller);
		instrumentation.callActivityOnStop(caller);
	}

	/**
	 * The finished screen's result goes back to the caller as Android delivers it: onRestart,
	 * onStart, onActivityResult, onResume.
	 */
	public static void back(Activity caller, ShadowActivity.IntentForResult request, int resultCode, Intent data) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnRestart(caller);
		instrumentation.callActivityOnStart(caller);
		// The result is delivered after onStart and before onResume, matching Android's order.
		shadowOf(caller).receiveResult(request.intent, resultCode, data);
		instrumentation.callActivityOnResume(caller);
		// Only the main activity has a drawing surface to settle.
		if (caller instanceof Doodledroid)
			Host.settle(Host.surfaceOf(caller));
	}

	/** As back(), with the result the finished screen set. */
	public static void back(Activity caller, ShadowActivity.IntentForResult request, Activity finished) {
		assertTrue(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing());
		back(caller, request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** The user presses Back on the screen the caller started, and its result goes back to the caller. */
	public static void pressBack(Activity caller, ShadowActivity.IntentForResult request, Activity screen) {
		// The screen's own Back handling sets the result before it is passed on.
		screen.onBackPressed();
		back(caller, request, screen);
	}

	/** Runs the main looper until the condition holds (work handed to other threads comes back). */
	public static void await(BooleanSupplier condition) {
		// Gives up after 400 rounds, about ten seconds, without failing; callers assert
		// afterwards.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checked right after idling, so the sleep is skipped once the condition holds.
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
