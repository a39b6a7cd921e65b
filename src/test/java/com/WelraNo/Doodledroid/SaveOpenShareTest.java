/*
 * Checks saving, opening, deleting and sharing drawings on the phone's external storage. Each test
 * starts the app with Host.start(), draws a stroke at row 200 and works through the panel menu.
 * Saved copies are counted in Pictures/Doodledroid, and ink is measured with Phone.inkOnRow(). The
 * gallery runs as a screen started for a result, and its result is handed back with Phone.back().
 * Robolectric's shadows switch the storage state and free space to reach the no-card and low-space
 * messages.
 */
package com.WelraNo.Doodledroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.ContextMenu;
import android.widget.ImageButton;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.WelraNo.Doodledroid.Drawing.DrawingSurface;
import com.WelraNo.Doodledroid.Gallery.Gallery;
import com.WelraNo.Doodledroid.Repositories.FileRepository;
import com.WelraNo.Doodledroid.Views.PanelMenuView2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

/**
 * The screen is 360 x 640 pixels at mdpi, so row 200 and columns 60 to 259 lie inside the drawing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class SaveOpenShareTest {

	private static File[] drawings() {
		// listFiles() gives null when the folder is missing. That becomes an empty array, so a
		// count of 0 holds before the first save.
		File[] files = new File(Environment.getExternalStorageDirectory(), "Pictures/Doodledroid").listFiles();
		return files == null ? new File[0] : files;
	}

	@Test
	public void aSavedCopyIsListedInTheGalleryAndOpensBack() {
		Doodledroid activity = Host.start();
		DrawingSurface surface = Host.surfaceOf(activity);
		Phone.stroke(surface, 200);
		Phone.menu(activity, PanelMenuView2.MENU_SAVE_COPY);
		assertEquals(1, drawings().length);
		File saved = drawings()[0];

		Phone.menu(activity, PanelMenuView2.MENU_NEW);
		// A new drawing leaves the stroked row white.
		assertEquals(0, Phone.inkOnRow(surface.getBitmapCopy(), 200));

		Phone.menu(activity, PanelMenuView2.MENU_OPEN);
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		Gallery gallery = Phone.started(activity, Gallery.class, request);
		RecyclerView thumbs = gallery.findViewById(R.id.gal_recycler);
		// The test waits for a first thumbnail, because the thumbnails fill in only after work
		// handed off the main thread comes back.
		Phone.await(() -> thumbs.getChildCount() > 0);
		assertEquals(1, thumbs.getAdapter().getItemCount());
		ImageButton thumb = (ImageButton) thumbs.getChildAt(0);
		assertNotNull(thumb.getDrawable());
		thumb.performClick();
		// Tapping a thumbnail sets the result's Path extra to the saved file.
		assertEquals(saved.getAbsolutePath(), shadowOf(gallery).getResultIntent().getStringExtra("Path"));

		Phone.back(activity, request[0], gallery);
		// The opened drawing brings the stroke back.
		assertTrue(Phone.inkOnRow(surface.getBitmapCopy(), 200) > 0);
	}

	@Test
	public void aDrawingDeletedInTheGalleryLeavesItsFolderAndList() {
		Doodledroid activity = Host.start();
		Phone.stroke(Host.surfaceOf(activity), 200);
		Phone.menu(activity, PanelMenuView2.MENU_SAVE_COPY);
		Phone.menu(activity, PanelMenuView2.MENU_OPEN);
		Gallery gallery = Phone.started(activity, Gallery.class, new ShadowActivity.IntentForResult[1]);
		RecyclerView thumbs = gallery.findViewById(R.id.gal_recycler);
		Phone.await(() -> thumbs.getChildCount() > 0);

		// The long-press menu is built by hand with the framework's builder and passed to the
		// gallery's own handlers; its first item must read Delete.
		ContextMenu menu = new ContextMenuBuilder(gallery);
		gallery.onCreateContextMenu(menu, thumbs.getChildAt(0), null);
		assertEquals(gallery.getString(R.string.Delete), menu.getItem(0).getTitle().toString());
		gallery.onContextItemSelected(menu.getItem(0));
		// Deleting removes both the file and the adapter's entry.
		assertEquals(0, drawings().length);
		assertEquals(0, thumbs.getAdapter().getItemCount());
	}

	@Test
	public void theWorkingDrawingsEntryOpensAndDeletesTheWorkingFile() {
		Doodledroid activity = Host.start();
		Phone.stroke(Host.surfaceOf(activity), 200);
		Phone.menu(activity, PanelMenuView2.MENU_OPEN);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Discard
		// Settles after the dialog, so the gallery start is recorded before started() looks for
		// it.
		Host.settle(Host.surfaceOf(activity));
		Gallery gallery = Phone.started(activity, Gallery.class, new ShadowActivity.IntentForResult[1]);
		RecyclerView thumbs = gallery.findViewById(R.id.gal_recycler);
		Phone.await(() -> thumbs.getChildCount() > 0);
		File working = FileRepository.INSTANCE.getWorkingFile();
		// With no copy saved, the gallery's single entry is the working file.
		assertEquals(1, thumbs.getAdapter().getItemCount());

		thumbs.getChildAt(0).performClick();
		assertEquals(working.getAbsolutePath(), shadowOf(gallery).getResultIntent().getStringExtra("Path"));

		ContextMenu menu = new ContextMenuBuilder(gallery);
		gallery.onCreateContextMenu(menu, thumbs.getChildAt(0), null);
		gallery.onContextItemSelected(menu.getItem(0));
		// Deleting that entry removes the working file itself.
		assertFalse(working.exists());
	}

	@Test
	public void leavingTheAppKeepsTheDrawingForTheNextStart() {
		Doodledroid activity = Host.start();
		Phone.stroke(Host.surfaceOf(activity), 200);
		// Pause, stop and destroy run as Android calls them when the app is left and closed.
		Phone.leave(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);

		// A second start on the same storage must load the kept drawing.
		Doodledroid again = Host.start();
		assertTrue(Phone.inkOnRow(Host.surfaceOf(again).getBitmapCopy(), 200) > 0);
	}

	@Test
	public void withoutStorageNothingIsSavedOpenedOrShared() {
		Doodledroid activity = Host.start();
		Phone.stroke(Host.surfaceOf(activity), 200);
		String noCard = activity.getString(R.string.SdCardNotAvailable);

		// With storage unmounted, each of the three entries must show the no-card toast. The toast
		// record is cleared first, so each check sees its own toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		for (int item : new int[] {PanelMenuView2.MENU_SAVE_COPY, PanelMenuView2.MENU_OPEN, PanelMenuView2.MENU_SHARE}) {
			ShadowToast.reset();
			Phone.menu(activity, item);
			assertEquals("menu item " + item, noCard, ShadowToast.getTextOfLatestToast());
		}
		// Nothing was started and no file was written.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, drawings().length);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With only 10 free and available blocks out of 100000, space is low, so saving shows the
		// low-space message and writes nothing.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 10, 10);
		Phone.menu(activity, PanelMenuView2.MENU_SAVE_COPY);
		// The toast text begins with the low-space string; more may follow it.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.SdCardSpaceLow)));
		assertEquals(0, drawings().length);
	}

	@Test
	public void shareSendsTheDrawingThroughTheFileProvider() throws Exception {
		Doodledroid activity = Host.start();
		Phone.stroke(Host.surfaceOf(activity), 200);
		Phone.menu(activity, PanelMenuView2.MENU_SHARE);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.SendDrawing), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The Uri names the app's file provider authority and its share path.
		assertEquals("content://com.WelraNo.fileprovider/share/share.png", shared.toString());

		// the receiving app reads the picture through the app's provider
		Robolectric.setupContentProvider(FileProvider.class);
		try (InputStream in = activity.getContentResolver().openInputStream(shared)) {
			// The shared picture carries the stroke at row 200.
			assertTrue(Phone.inkOnRow(BitmapFactory.decodeStream(in), 200) > 0);
		}
	}
}
