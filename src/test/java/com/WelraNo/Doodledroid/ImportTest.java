/*
 * Checks importing a picture from the phone's media store into the drawing. Each test registers a
 * MediaStoreHost holding a two-colour photo, starts the app, draws a stroke and saves a copy. It
 * then goes through the menu's import: the picker is answered with the photo's Uri, the app starts
 * CropImage, and the crop's result is handed back with Phone.back(). Pixels of the crop output and
 * of the drawing surface show whether the picture replaced the drawing or left it alone.
 */
package com.WelraNo.Doodledroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.WelraNo.Doodledroid.CropImage.CropImage;
import com.WelraNo.Doodledroid.Drawing.DrawingSurface;
import com.WelraNo.Doodledroid.Views.PanelMenuView2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The qualifiers give a 360 x 640 pixel portrait screen at mdpi, which the crop size asserted
 * below matches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class ImportTest {

	/** A photo twice the screen's size: red above, blue below. */
	private static Bitmap photo() {
		// Fills the whole picture blue, then paints red clipped to rows 0 to 639, so the top half
		// is red and the bottom half blue.
		Bitmap photo = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.BLUE);
		canvas.clipRect(0, 0, 720, 640);
		canvas.drawColor(Color.RED);
		return photo;
	}

	/** Import from the menu; the picker returns the picture; returns the crop screen the app started. */
	private static CropImage pickAndCrop(Doodledroid activity, Uri picked, ShadowActivity.IntentForResult[] request) {
		Phone.menu(activity, PanelMenuView2.MENU_IMPORT);
		// The picker must be the next activity started for a result; the picked Uri is answered
		// against its intent.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("the picker lists the user's pictures", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// The app goes to the background while the picker is up, so back() can restart it and
		// deliver the result in Android's order.
		Phone.leave(activity);
		Phone.back(activity, pick, Activity.RESULT_OK, new Intent().setData(picked));
		return Phone.started(activity, CropImage.class, request);
	}

	/** The crop screen's Cancel (0) or OK (1) button. */
	private static void tap(CropImage crop, int button) {
		// Relies on the crop layout: the content's first child has, as its second child, the row
		// with Cancel at index 0 and OK at index 1.
		ViewGroup root = (ViewGroup) ((ViewGroup) crop.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(1)).getChildAt(button).performClick();
	}

	private MediaStoreHost media;
	private Uri picked;
	private Doodledroid activity;
	private DrawingSurface surface;

	/** A saved drawing with a stroke, and a picture in the media store to import. */
	@Before
	public void drawAndSave() throws Exception {
		// Must come before add(), which needs the provider's context for its cache folder.
		media = MediaStoreHost.register();
		picked = media.add(photo());
		activity = Host.start();
		surface = Host.surfaceOf(activity);
		Phone.stroke(surface, 200);
		Phone.menu(activity, PanelMenuView2.MENU_SAVE_COPY);
	}

	@Test
	public void anImportedPictureIsCroppedAndBecomesTheDrawing() throws Exception {

		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		CropImage crop = pickAndCrop(activity, picked, request);
		Intent asked = request[0].intent;
		assertEquals(picked, asked.getParcelableExtra("image-path"));
		// The crop is asked for the screen's size, 360 by 640.
		assertEquals(360, asked.getIntExtra("outputX", 0));
		assertEquals(640, asked.getIntExtra("outputY", 0));
		tap(crop, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		// The crop wrote to the EXTRA_OUTPUT Uri, which MediaStoreHost keeps as a file in its
		// cache folder.
		Bitmap cropped = BitmapFactory.decodeFile(media.fileOf(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(360, cropped.getWidth());
		// Halving the 720 x 1280 photo to 360 x 640 puts red above row 320 and blue below it, so
		// rows 100 and 540 sit well inside each half.
		assertEquals(Color.RED, cropped.getPixel(180, 100));
		assertEquals(Color.BLUE, cropped.getPixel(180, 540));

		// The drawing changes only once the crop's result is handed back to the app.
		Phone.back(activity, request[0], crop);
		Bitmap drawing = surface.getBitmapCopy();
		assertEquals(Color.RED, drawing.getPixel(180, 100));
		assertEquals(Color.BLUE, drawing.getPixel(180, 540));
	}

	@Test
	public void aCancelledPickOrCropOrACropWithoutOutputLeavesTheDrawingAlone() throws Exception {
		// The drawing as it stands, compared against the surface after each cancelled path.
		Bitmap before = surface.getBitmapCopy();

		// the user backs out of the picker: no crop
		Phone.menu(activity, PanelMenuView2.MENU_IMPORT);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		Phone.leave(activity);
		Phone.back(activity, pick, Activity.RESULT_CANCELED, null);
		// A cancelled pick starts nothing further.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertTrue(before.sameAs(surface.getBitmapCopy()));

		// the user cancels the crop
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		CropImage crop = pickAndCrop(activity, picked, request);
		tap(crop, 0);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		Phone.back(activity, request[0], crop);
		assertTrue(before.sameAs(surface.getBitmapCopy()));

		// the media store refuses the output row: the crop screen gives up at once
		media.refuseInserts = true;
		crop = pickAndCrop(activity, picked, request);
		assertNull(request[0].intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
		Phone.back(activity, request[0], crop);
		assertTrue(before.sameAs(surface.getBitmapCopy()));
	}
}
