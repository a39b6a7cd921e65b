/*
 * Robolectric tests run on native graphics at a fixed 360 by 640 dp portrait mdpi screen and drive
 * the app through the Host and Phone helpers. They pick stamps, open the brush maker from the
 * stamp list button tagged -1, and feed brush JSON to the maker page's android object. They then
 * check the ink in a copy of the drawing surface's bitmap. pageBrush builds a brush file with a
 * base64 PNG sprite sheet, and save, makeBrush, accept and acceptAndStroke chain the steps the
 * tests repeat. Brush files land under doodledroid/.brush in the app's files directory, and
 * several tests read them back and count them.
 */
package com.WelraNo.Doodledroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.WelraNo.Doodledroid.Drawing.BrushSize;
import com.WelraNo.Doodledroid.Drawing.DrawingSurface;
import com.WelraNo.Doodledroid.Drawing.New.StampBrushSizeSettings;
import com.WelraNo.Doodledroid.Drawing.New.StampTexture;
import com.WelraNo.Doodledroid.Drawing.New.StampTextureSetting;
import com.WelraNo.Doodledroid.Drawing.StampBrushSettings;
import com.WelraNo.Doodledroid.Drawing.StandardBrushSizes;
import com.WelraNo.Doodledroid.Views.BrushMakerView;
import com.WelraNo.Doodledroid.Views.Controls.CustomSeekBar;
import com.WelraNo.Doodledroid.Views.PanelMenuView2;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-mdpi")
public class BrushesTest {

	/**
	 * These resource ids are also the stamp ids and the tags of the stamp list's buttons, which is
	 * how selectedStamp and findViewWithTag compare them.
	 */
	private static final int[] RAW_BRUSHES = {R.raw.brush_1, R.raw.brush_2, R.raw.brush_3, R.raw.brush_4};

	private static int selectedStamp(DrawingSurface surface) {
		// The cast is unchecked, so this only works while the surface's tool is a stamp brush.
		return ((StampBrushSettings) surface.getDrawingTool()).Texture.Id;
	}

	@Test
	public void eachRawBrushDrawsAStroke() {
		Doodledroid activity = Host.start();
		DrawingSurface surface = Host.surfaceOf(activity);
		for (int i = 0; i < RAW_BRUSHES.length; i++) {
			Phone.chooseStamp(activity, RAW_BRUSHES[i]);
			assertEquals(RAW_BRUSHES[i], selectedStamp(surface));
			// Each brush strokes its own row, 120 px apart (100, 220, 340, 460), and each row is
			// later checked for that brush alone.
			Phone.stroke(surface, 100 + i * 120);
		}
		Bitmap drawing = surface.getBitmapCopy();
		for (int i = 0; i < RAW_BRUSHES.length; i++)
			assertTrue("brush_" + (i + 1), Phone.inkOnRow(drawing, 100 + i * 120) > 0);
	}

	/** The stamp brush's size runs from 5 to 50 dp; each end picks its cell of every variant's sprite column. */
	@Test
	public void rawBrushStampsHaveInkAtTheSmallestAndLargestSize() {
		Doodledroid activity = Host.start();
		for (StampTexture texture : new StampTextureSetting().GetSettings()) {
			// Every id left after this skip must name a resource, because getResourceEntryName
			// builds the failure message from it.
			if (texture.Id >= 0 && texture.Id < 100)
				continue; // a brush of the user's
			for (int width : new int[] {5, 50}) {
				BrushSize size = StandardBrushSizes.byWidth(width);
				for (int variant = 0; variant < texture.Variations; variant++) {
					// The cast fails the test unless getDrawable gives a BitmapDrawable.
					Bitmap stamp = ((BitmapDrawable) texture.getDrawable(activity, size, variant)).getBitmap();
					assertTrue(activity.getResources().getResourceEntryName(texture.Id) + " at " + width + " dp, variant " + variant,
							inkedPixels(stamp) > 0);
				}
			}
		}
	}

	private static int inkedPixels(Bitmap bitmap) {
		int inked = 0;
		// Any alpha above 0 counts, so even a faint edge pixel is ink.
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (Color.alpha(bitmap.getPixel(x, y)) > 0)
					inked++;
		return inked;
	}

	/** A brush as the brush maker page writes it: a sprite column of square dabs, one variant. */
	private static String pageBrush(String name) throws Exception {
		return pageBrush(name, 1);
	}

	/**
	 * As pageBrush(name), with this many variants side by side, as density variants when more than
	 * one; the last of them then dabs dots a quarter as wide in the middle of its cells.
	 */
	private static String pageBrush(String name, int variants) throws Exception {
		// u is pixels per unit: each variant is a column 12u wide and 22u tall, so one variant
		// gives a 48x88 sheet.
		int u = 4;
		Bitmap sheet = Bitmap.createBitmap(12 * u * variants, 22 * u, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(sheet);
		Paint ink = new Paint();
		// Each cell is {x, y, side} in units, giving squares of side 12, 8, 4, 3, 2 and 1 packed
		// into the 12-unit column.
		int[][] cells = {{0, 0, 12}, {0, 12, 8}, {8, 12, 4}, {8, 16, 3}, {0, 20, 2}, {2, 20, 1}};
		for (int v = 0; v < variants; v++)
			for (int[] c : cells) {
				// An inset of 3/8 of the side on every edge leaves the middle quarter: a 12-unit
				// cell of 48 px is inset 18 px, leaving a 12 px dot.
				float inset = variants > 1 && v == variants - 1 ? c[2] * u * 3 / 8f : 0;
				canvas.drawRect((12 * v + c[0]) * u + inset, c[1] * u + inset, (12 * v + c[0] + c[2]) * u - inset, (c[1] + c[2]) * u - inset, ink);
			}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		sheet.compress(Bitmap.CompressFormat.PNG, 100, png);
		String base64 = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
		// The same base64 goes into data behind a data-URI prefix and into icon without one. The
		// bare-data test copies icon to get a data field with no prefix.
		return new JSONObject().put("name", name).put("data", "data:image/png;base64," + base64).put("icon", base64)
				.put("parameters", new JSONObject().put("spacingvalue", 0.25).put("spacingstyle", "percent")
						.put("densityvariants", variants > 1).put("variants", variants).put("postalpha", 1).put("jitter", 0).put("spin", false))
				.toString();
	}

	/** The brush maker the app started: its page's `android` object. */
	private static BrushMakerView.IJSHandler page(BrushMakerActivity maker) {
		BrushMakerView view = maker.findViewById(R.id.brush_maker_view);
		// Gets the object the view registered under the name android, which is the one the page's
		// script calls into.
		return (BrushMakerView.IJSHandler) shadowOf(view).getJavascriptInterface("android");
	}

	/** The page saves: its `android` object gets the brush, and the maker closes back to the app. */
	private static void save(Doodledroid activity, ShadowActivity.IntentForResult request, BrushMakerActivity maker,
			String fileName, String contents) {
		page(maker).setBrushContents(fileName, contents);
		// Idling the main looper lets work queued on the main thread finish before the maker's
		// result code is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_FIRST_USER + 4, shadowOf(maker).getResultCode());
		Phone.back(activity, request, maker);
	}

	/** The stamp list's Add starts the brush maker, whose page saves this brush. */
	private static void makeBrush(Doodledroid activity, ShadowActivity.IntentForResult[] request, String fileName, String contents) {
		// The button tagged -1 lives in the tools panel, so callers open it first, as every test
		// does before makeBrush.
		Phone.stampList(activity).findViewWithTag(-1).performClick();
		Host.settle(Host.surfaceOf(activity));
		// request works as an out parameter: Phone.started fills request[0], and save then hands
		// it back to Phone.back.
		BrushMakerActivity maker = Phone.started(activity, BrushMakerActivity.class, request);
		save(activity, request[0], maker, fileName, contents);
	}

	/** Accepts the tools popup's preview, which gives the chosen brush to the drawing surface. */
	private static DrawingSurface accept(Doodledroid activity) {
		activity.findViewById(R.id.pmMiniPreview).performClick();
		DrawingSurface surface = Host.surfaceOf(activity);
		Host.settle(surface);
		return surface;
	}

	/** As accept(), then strokes at height 300. */
	private static Bitmap acceptAndStroke(Doodledroid activity) {
		DrawingSurface surface = accept(activity);
		Phone.stroke(surface, 300);
		return surface.getBitmapCopy();
	}

	@Test
	public void aBrushMadeInTheBrushMakerJoinsTheStampListAndDraws() throws Exception {
		Doodledroid activity = Host.start();
		DrawingSurface surface = Host.surfaceOf(activity);
		Phone.toolbar(activity, PanelMenuView2.MENU_TOOL).performClick();
		Phone.stampList(activity).findViewWithTag(-1).performClick();
		Host.settle(surface);
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		BrushMakerActivity maker = Phone.started(activity, BrushMakerActivity.class, request);
		// A maker opened from the Add button has no brush to edit, so its page is given none.
		assertNull(page(maker).getSavedBrush());

		String contents = pageBrush("Squares");
		save(activity, request[0], maker, "Squares_1.json", contents);
		// A new brush's path comes back in the NewFileName extra, and the file must hold exactly
		// what the page sent.
		String path = shadowOf(maker).getResultIntent().getStringExtra("NewFileName");
		assertEquals(contents, new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

		StampTexture made = StampTextureSetting.FindByFileName(path);
		// The made brush's id is also the tag of its new button in the stamp list.
		assertNotNull(Phone.stampList(activity).findViewWithTag(made.Id));
		// the new brush comes selected; accepting the preview gives it to the drawing surface
		activity.findViewById(R.id.pmMiniPreview).performClick();
		Host.settle(surface);
		assertEquals(made.Id, selectedStamp(surface));
		Phone.stroke(surface, 300);
		assertTrue(Phone.inkOnRow(surface.getBitmapCopy(), 300) > 0);
	}

	/**
	 * A brush file's picture data may come bare, without its "data:" prefix, as its icon does; a
	 * brush whose data holds no picture is left out of the stamp list.
	 */
	@Test
	public void aBrushWithBarePictureDataDrawsAndOneWithoutAPictureIsLeftOut() throws Exception {
		Doodledroid activity = Host.start();
		DrawingSurface surface = Host.surfaceOf(activity);
		File brushes = new File(activity.getFilesDir(), "doodledroid/.brush");
		// Broken keeps the data prefix, but its base64 decodes to text rather than to a picture.
		JSONObject noPicture = new JSONObject(pageBrush("Broken"))
				.put("data", "data:image/png;base64," + Base64.encodeToString("no picture".getBytes(), Base64.NO_WRAP));
		JSONObject bare = new JSONObject(pageBrush("Bare"));
		// icon holds the same PNG as bare base64, so Bare's data now has no prefix.
		bare.put("data", bare.getString("icon"));
		Phone.toolbar(activity, PanelMenuView2.MENU_TOOL).performClick();
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		for (JSONObject brush : new JSONObject[] {noPicture, bare})
			makeBrush(activity, request, brush.getString("name") + "_1.json", brush.toString());

		// A brush with no picture gets no entry, so looking up its file finds nothing.
		assertNull(StampTextureSetting.FindByFileName(new File(brushes, "Broken_1.json").getPath()));
		Bitmap drawing = acceptAndStroke(activity);
		// Bare was made last, so it is the brush selected when the preview is accepted.
		assertEquals(StampTextureSetting.FindByFileName(new File(brushes, "Bare_1.json").getPath()).Id, selectedStamp(surface));
		assertTrue(Phone.inkOnRow(drawing, 300) > 0);
	}

	/** Stamps at full opacity, as the smallest "Hard round" brush gives them, take the sheet's last opacity row. */
	@Test
	public void theSmallestHardRoundBrushDrawsAtFullOpacity() {
		Doodledroid activity = Host.start();
		Phone.toolbar(activity, PanelMenuView2.MENU_TOOL).performClick();
		Phone.stampList(activity).findViewWithTag(R.raw.brush_4).performClick();
		CustomSeekBar size = activity.findViewById(R.id.pmAdjustPopup).findViewWithTag(StampBrushSizeSettings.class).findViewById(R.id.rsSeek);
		// Progress uses the same 5 to 50 scale as the size in dp, so 5 is the smallest brush.
		size.setProgress(5);
		assertTrue(Phone.inkOnRow(acceptAndStroke(activity), 300) > 0);
	}

	/**
	 * A brush of the user's with density variants, whose last variant (the lowest density) dabs a
	 * dot a quarter as wide: a straight stroke, with nothing to thicken it, lays that thin line,
	 * also where the finger rests a moment before it moves.
	 */
	@Test
	public void aStraightStrokeOfADensityBrushLaysItsSparsestVariant() throws Exception {
		Doodledroid activity = Host.start();
		Phone.toolbar(activity, PanelMenuView2.MENU_TOOL).performClick();
		// Three variants, the last of which dabs a quarter-width dot.
		makeBrush(activity, new ShadowActivity.IntentForResult[1], "Dots_1.json", pageBrush("Dots", 3));
		DrawingSurface surface = accept(activity);
		// The first point repeats three times at (40, 300) to hold the finger still, then the
		// stroke moves on in 40 px steps to x 280.
		Fingers.stroke(surface, MotionEvent.TOOL_TYPE_FINGER, 1f, 0, 16,
				new float[] {40, 300, 40, 300, 40, 300, 80, 300, 120, 300, 160, 300, 200, 300, 240, 300, 280, 300});
		Host.settle(surface);

		Bitmap drawing = surface.getBitmapCopy();
		// The check below asks for fewer inked rows than getMaxWidthPx, since width / 2 undoes
		// this doubling. A full dab would ink about that many rows.
		float width = 2 * (float) ((StampBrushSettings) surface.getDrawingTool()).getMaxWidthPx();
		// x 40 is where the finger rested; x 160 is mid-stroke.
		for (int x : new int[] {40, 160}) {
			int inkedRows = 0;
			// Rows 250..350 are scanned, and a red value under 128 counts as ink.
			for (int y = 250; y <= 350; y++)
				if (Color.red(drawing.getPixel(x, y)) < 128)
					inkedRows++;
			assertTrue(inkedRows + " rows of ink at x " + x + " for a brush " + width + " px wide", inkedRows > 0 && inkedRows < width / 2);
		}
	}

	/** Long-pressing a brush offers Delete, Edit and Clone; a brush from the app's raw resources only Clone. */
	@Test
	public void theBrushDialogEditsClonesAndDeletes() throws Exception {
		Doodledroid activity = Host.start();
		File brushes = new File(activity.getFilesDir(), "doodledroid/.brush");
		Phone.toolbar(activity, PanelMenuView2.MENU_TOOL).performClick();
		Phone.stampList(activity).findViewWithTag(-1).performClick();
		ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
		BrushMakerActivity maker = Phone.started(activity, BrushMakerActivity.class, request);
		save(activity, request[0], maker, "Squares_1.json", pageBrush("Squares"));
		File made = new File(brushes, "Squares_1.json");

		// Edit: the page gets the brush, and saving rewrites its file under whatever name the page gives
		Phone.stampList(activity).findViewWithTag(StampTextureSetting.FindByFileName(made.getPath()).Id).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_brush_button).performClick();
		maker = Phone.started(activity, BrushMakerActivity.class, request);
		// Leading or trailing whitespace around the edited brush is trimmed here, while the clone
		// check below compares exactly.
		assertEquals(pageBrush("Squares"), page(maker).getSavedBrush().trim());
		save(activity, request[0], maker, "Squares_2.json", pageBrush("Blocks"));
		// An edit returns no NewFileName: the old file Squares_1.json is overwritten in place,
		// although the page offered Squares_2.json.
		assertFalse(shadowOf(maker).getResultIntent().hasExtra("NewFileName"));
		assertEquals(1, brushes.list().length);
		assertEquals(pageBrush("Blocks"), new String(Files.readAllBytes(made.toPath()), StandardCharsets.UTF_8));

		// Clone of a raw brush: its JSON goes to the page and saving makes a new file
		Phone.stampList(activity).findViewWithTag(R.raw.brush_2).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, dialog.findViewById(R.id.edit_brush_button).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.delete_brush_button).getVisibility());
		dialog.findViewById(R.id.clone_brush_button).performClick();
		maker = Phone.started(activity, BrushMakerActivity.class, request);
		assertEquals(StampTextureSetting.getSystemTextureJSON(R.raw.brush_2), page(maker).getSavedBrush());
		save(activity, request[0], maker, "Speckle_1.json", page(maker).getSavedBrush());
		// Two files now: the edited Squares_1.json and the clone Speckle_1.json.
		assertEquals(2, brushes.list().length);

		// Delete: the file goes, and so does its button
		int id = StampTextureSetting.FindByFileName(made.getPath()).Id;
		// The id is read before the delete, because afterwards FindByFileName returns null for
		// this file.
		Phone.stampList(activity).findViewWithTag(id).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_brush_button).performClick();
		assertFalse(made.exists());
		assertNull(StampTextureSetting.FindByFileName(made.getPath()));
	}

	@Test
	public void theBrushMakerNeedsANetwork() {
		Doodledroid activity = Host.start();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the device reads as offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Phone.toolbar(activity, PanelMenuView2.MENU_TOOL).performClick();
		Phone.stampList(activity).findViewWithTag(-1).performClick();
		Host.settle(Host.surfaceOf(activity));
		assertEquals("internet connection required", ShadowToast.getTextOfLatestToast());
		// No activity is started, so the brush maker stays closed without a network.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
