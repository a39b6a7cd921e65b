/*
 * Smoke tests that walk the app's screens from a started drawing activity: the panel's tool,
 * favourites, palette and menu popups, then the gallery, preferences and brush maker activities
 * that the menu or tool list launch. Each launched activity is looked up through Phone.started and
 * closed again with Phone.pressBack, so the next step starts from the main activity again. A
 * second test sends a letter key to a drawing and checks that both the activity and its ink
 * remain.
 */
package com.WelraNo.Doodledroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import com.WelraNo.Doodledroid.Gallery.Gallery;
import com.WelraNo.Doodledroid.Preferences.Preferences;
import com.WelraNo.Doodledroid.Views.BrushMakerView;
import com.WelraNo.Doodledroid.Views.PanelMenuView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every test runs under Robolectric with native graphics on a 360 by 640 dp portrait mdpi screen,
 * so the pixel and row positions used below depend on this configuration.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class ScreensTest {

	/**
	 * Sums the child counts of each direct child, for example rows of 4 and 3 buttons give 7; the
	 * view and each of its children must be ViewGroups, or a cast throws ClassCastException.
	 */
	private static int grandchildren(View view) {
		ViewGroup group = (ViewGroup) view;
		int count = 0;
		for (int i = 0; i < group.getChildCount(); i++)
			count += ((ViewGroup) group.getChildAt(i)).getChildCount();
		return count;
	}

	@Test
	public void eachScreenOpens() throws Exception {
		Doodledroid activity = Host.start();

		// the panel's popups: tools (a button for each of the 7 tools), favourites, palette, menu
		Phone.toolbar(activity, PanelMenuView2.MENU_TOOL).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pmToolsPopup).getVisibility());
		assertEquals(7, grandchildren(activity.findViewById(R.id.pmToolsLayout)));
		// These two clicks come before the favourites popup is opened, and the check on
		// fvToolLayout then expects exactly one child.
		activity.findViewById(R.id.pmFavoriteIcon).performClick();
		activity.findViewById(R.id.pmMiniPreview).performClick();
		Phone.toolbar(activity, PanelMenuView2.MENU_FAVORITES).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pmFavoritesPopup).getVisibility());
		assertEquals(1, ((ViewGroup) activity.findViewById(R.id.fvToolLayout)).getChildCount());

		Phone.toolbar(activity, PanelMenuView2.MENU_PALETTE).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pmPalettePopup).getVisibility());
		TabHost tabs = activity.findViewById(android.R.id.tabhost);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		int[] content = {R.id.pvgSwatchView, R.id.pvgPaletteView, R.id.pvgPickerView, R.id.pvgAdjustView};
		// Each tab is clicked in turn and its content must then be shown; isShown also needs every
		// ancestor to be visible, and the message names the failing tab index.
		for (int i = 0; i < content.length; i++) {
			tabs.getTabWidget().getChildTabViewAt(i).performClick();
			assertTrue("tab " + i, activity.findViewById(content[i]).isShown());
		}

		activity.findViewById(R.id.pmStaticMenuIcon).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pmMenuPopup).getVisibility());
		// The casts assume pm_menu_inner's first child is a scroll container whose own first child
		// holds the six menu entries.
		ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.pm_menu_inner)).getChildAt(0);
		assertEquals(6, ((ViewGroup) scroll.getChildAt(0)).getChildCount());

		// Open: the gallery syncs its thumbnails, then drops its progress dialog and fills its grid
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		Phone.menu(activity, PanelMenuView2.MENU_OPEN);
		Gallery gallery = Phone.started(activity, Gallery.class, request);
		RecyclerView grid = gallery.findViewById(R.id.gal_recycler);
		// The grid is filled asynchronously, so this polls; the assertion below repeats the check,
		// so a wait that ends without an adapter still fails here.
		Phone.await(() -> grid.getAdapter() != null);
		assertNotNull(grid.getAdapter());
		// getLatestDialog is the most recently shown dialog, which here is expected to be the
		// gallery's progress dialog, now dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Phone.pressBack(activity, request[0], gallery);

		// Preferences: the orientation list shows the stored choice's entry
		Phone.menu(activity, PanelMenuView2.MENU_PREFS);
		Preferences preferences = Phone.started(activity, Preferences.class, request);
		// The key must match the orientation preference's key; on a fresh test install the
		// expected summary is the auto entry.
		ListPreference orientation = (ListPreference) preferences.findPreference("SCREEN_ORIENTATION");
		assertEquals(preferences.getString(R.string.OrientationAuto), orientation.getSummary());
		Phone.pressBack(activity, request[0], preferences);

		// the brush maker, from the add button of the stamp brush list, shows its page
		Phone.toolbar(activity, PanelMenuView2.MENU_TOOL).performClick();
		// The view tagged -1 in the stamp brush list is the add button that launches the brush
		// maker.
		Phone.stampList(activity).findViewWithTag(-1).performClick();
		Host.settle(Host.surfaceOf(activity));
		BrushMakerActivity maker = Phone.started(activity, BrushMakerActivity.class, request);
		BrushMakerView page = maker.findViewById(R.id.brush_maker_view);
		// Checks both the URL the web view was told to load and that the asset behind it exists
		// and is not empty.
		assertEquals("file:///android_asset/brushmaker/make.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(maker.getAssets().open("brushmaker/make.html").available() > 0);
		Phone.pressBack(activity, request[0], maker);
	}

	@Test
	public void aLetterKeyOfAKeyboardLeavesTheAppAndItsDrawing() {
		Doodledroid activity = Host.start();
		// The stroke at row 200 is drawn first, so the ink check afterwards shows that the drawing
		// survived the key press.
		Phone.stroke(Host.surfaceOf(activity), 200);

		// A full press, down then up, of the letter E; the activity must not start finishing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_E));

		assertFalse(activity.isFinishing());
		assertTrue(Phone.inkOnRow(Host.surfaceOf(activity).getBitmapCopy(), 200) > 0);
	}
}
