/*
 * Works undo and redo on the running activity through the panel's buttons and the volume keys, and
 * reads the results from the bitmap and from the buttons' enabled state. Each test starts a fresh
 * activity and takes the undo and redo views by their tags. Every stroke and press is followed by
 * Host.settle, so history changes are done before pixels are read. One test listens on
 * BroadcastMessageHub to record the busy overlay's visibility as history changes arrive. Another
 * builds its own AsyncCanvasBundle to check that an interrupted caller thread still gets its
 * action applied.
 */
package com.WelraNo.Doodledroid.Drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import com.WelraNo.Doodledroid.Doodledroid;
import com.WelraNo.Doodledroid.Drawing.Utilities.AsyncCanvasBundle;
import com.WelraNo.Doodledroid.Fingers;
import com.WelraNo.Doodledroid.Host;
import com.WelraNo.Doodledroid.R;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.BroadcastMessageHub;
import com.WelraNo.Doodledroid.Messaging.IMessageListener;
import com.WelraNo.Doodledroid.Views.PanelMenuView2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo and redo through the panel's buttons (and the volume keys), with the busy overlay that the
 * drawing surface shows while an undo runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class UndoRedoTest {

	private Doodledroid activity;
	private DrawingSurface surface;
	/**
	 * Fetched once in start() and reused, so the tests can check isEnabled after each press.
	 */
	private View undo, redo;

	@Before
	public void start() {
		activity = Host.start();
		surface = Host.surfaceOf(activity);
		View icons = activity.findViewById(R.id.pmHScrolledLinear);
		undo = icons.findViewWithTag(PanelMenuView2.MENU_UNDO);
		redo = icons.findViewWithTag(PanelMenuView2.MENU_REDO);
	}

	private void strokeAt(float y) {
		Fingers.line(surface, 50, y, 250, y, 10);
		Host.settle(surface);
	}

	private void press(View button) {
		button.performClick();
		Host.settle(surface);
	}

	private boolean inked(int y) {
		// x 150 is the middle of every stroke, which runs from 50 to 250.
		return Color.red(surface.getBitmapCopy().getPixel(150, y)) < 200;
	}

	@Test
	public void undoRestoresTheCanvasAndRedoBringsTheStrokeBack() {
		Bitmap blank = surface.getBitmapCopy();
		// A fresh drawing has nothing to undo.
		assertFalse(undo.isEnabled());
		strokeAt(300);
		Bitmap stroked = surface.getBitmapCopy();
		assertTrue(undo.isEnabled());

		press(undo);
		assertTrue(surface.getBitmapCopy().sameAs(blank));
		assertFalse(undo.isEnabled());
		assertTrue(redo.isEnabled());

		press(redo);
		assertTrue(surface.getBitmapCopy().sameAs(stroked));
		assertFalse(redo.isEnabled());
	}

	@Test
	public void theBusyOverlayShowsWhileAnUndoRunsAndNotForAStroke() {
		View overlay = activity.findViewById(R.id.ddOverlay);
		// The overlay's visibility each time the history's new state reaches the screen.
		List<Integer> shownAtHistoryChange = new ArrayList<>();
		// The listener is added before any stroke, so it sees both the stroke's and the undo's
		// history changes, in order.
		BroadcastMessageHub.getInstance().addListener(new IMessageListener() {
			public boolean isUIThread() {
				return true;
			}

			public void handleMessage(ActionMessage message) {
				// The visibility is read while the message is handled, so each entry shows the
				// overlay at that moment.
				if (message.id == 16)
					shownAtHistoryChange.add(overlay.getVisibility());
			}
		}, ActionMessage.Verbs.VERB_CANVAS_STATE_CHANGED);

		strokeAt(300);
		press(undo);

		// One entry for the stroke with the overlay gone, then one for the undo with it shown.
		// After settling, it is hidden again.
		assertEquals(List.of(View.GONE, View.VISIBLE), shownAtHistoryChange);
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void undoStepsBackOneStrokeAtATime() {
		strokeAt(200);
		strokeAt(400);

		press(undo);
		assertTrue(inked(200));
		assertFalse(inked(400));

		press(undo);
		assertFalse(inked(200));

		press(redo);
		assertTrue(inked(200));
		assertFalse(inked(400));
	}

	@Test
	public void aNewStrokeAfterAnUndoDropsTheRedo() {
		strokeAt(200);
		press(undo);
		strokeAt(400);
		assertFalse(redo.isEnabled());

		press(redo);
		assertFalse(inked(200));
		assertTrue(inked(400));
	}

	@Test
	public void theVolumeKeysUndoAndRedo() {
		strokeAt(300);

		// Volume down, both press and release, undoes. Volume up redoes.
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		Host.settle(surface);
		assertFalse(inked(300));

		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		Host.settle(surface);
		assertTrue(inked(300));
	}

	/**
	 * The history's canvas queue (AsyncCanvasBundle, as ActionHistoryManager builds it) takes an
	 * action from a thread that carries an interrupt: the action is still applied and the queue drains.
	 */
	@Test
	public void anActionQueuedFromAnInterruptedThreadIsAppliedAndTheQueueDrains() throws InterruptedException {
		// A separate 40 by 40 history, not the activity's own.
		AsyncCanvasBundle history = new AsyncCanvasBundle(new CanvasBundle(activity, "undoBundle"));
		history.setSize(40, 40);
		int[] background = new int[1];
		Thread caller = new Thread(() -> {
			// The interrupt flag is set before doAction, so the queue is entered by an already
			// interrupted thread.
			Thread.currentThread().interrupt();
			history.doAction(ActionMessage.FromColor(Color.RED, 0));
			background[0] = history.getBackgroundColor();
		});
		// Daemon, with a join limited to 5 s, so a caller stuck waiting fails the assertion below
		// without holding up the test run.
		caller.setDaemon(true);
		caller.start();
		caller.join(5000);

		assertFalse("the caller still waits for the queue to drain", caller.isAlive());
		assertEquals(Color.RED, background[0]);
		history.release();
	}

	@Test
	public void historyKeepsTwentyStepsAndFoldsOlderOnesIntoTheCanvas() {
		// 21 strokes at heights 60, 85 and so on up to 60 + 25 * 20 = 560.
		for (int i = 0; i < 21; i++)
			strokeAt(60 + 25 * i);

		// 20 undos use up the history: strokes 85 to 560 go, and the first at 60 stays on the
		// canvas.
		for (int i = 0; i < 20; i++)
			press(undo);

		assertFalse(undo.isEnabled());
		assertTrue("the first stroke is beyond the history and stays", inked(60));
		assertFalse(inked(85));
		assertFalse(inked(560));
	}
}
