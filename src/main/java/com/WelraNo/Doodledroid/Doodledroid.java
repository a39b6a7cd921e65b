/*
 * Main drawing activity that hosts the drawing surface, the panel menu and its palette, and turns
 * menu choices into file work: new, open, import, save, share and delete. Menu picks arrive either
 * from the options menu or as broadcast messages, and both paths meet in handleMenuItemSelection.
 * State lives in the "DD" SharedPreferences: savePrefs writes it and restorePrefs reads it back,
 * which also reloads the current drawing, around pause, resume and the preferences screen. The
 * surface's dirty flag decides whether a save writes anything, and onLowActivity drives a timed
 * autosave. Results from the gallery, the image crop, preferences and the brush maker come back
 * through onActivityResult, keyed by request code.
 */
package com.WelraNo.Doodledroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.WelraNo.Doodledroid.Data.DrawingData;
import com.WelraNo.Doodledroid.Drawing.DrawingSurface;
import com.WelraNo.Doodledroid.Drawing.DrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.New.DrawingTool;
import com.WelraNo.Doodledroid.Drawing.New.DrawingToolBox;
import com.WelraNo.Doodledroid.Drawing.New.StampTextureSetting;
import com.WelraNo.Doodledroid.Drawing.StampBrushSettings;
import com.WelraNo.Doodledroid.Drawing.StandardDrawingToolSettings;
import com.WelraNo.Doodledroid.Drawing.Utilities.PreviewGenerator;
import com.WelraNo.Doodledroid.Gallery.Gallery;
import com.WelraNo.Doodledroid.Messaging.ActionMessage;
import com.WelraNo.Doodledroid.Messaging.BroadcastMessageHub;
import com.WelraNo.Doodledroid.Messaging.IMessageListener;
import com.WelraNo.Doodledroid.Messaging.MenuItemMessage;
import com.WelraNo.Doodledroid.Preferences.Preferences;
import com.WelraNo.Doodledroid.Repositories.FileRepository;
import com.WelraNo.Doodledroid.Views.Events.DrawingSurfaceListener;
import com.WelraNo.Doodledroid.Views.Events.SurfaceEvent;
import com.WelraNo.Doodledroid.Views.PaletteViewGroup;
import com.WelraNo.Doodledroid.Views.PanelMenuView2;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The activity is its own listener for dialogs, touches, surface events, low-activity callbacks
 * and the message hub, so several unrelated callbacks share the fields below.
 */
public class Doodledroid extends Activity implements DialogInterface.OnClickListener,
		View.OnCreateContextMenuListener, View.OnTouchListener, DrawingSurfaceListener,
		DialogInterface.OnDismissListener, LowActivityListener, IMessageListener {

	/**
	 * Permission request codes go to onRequestPermissionsResult and activity results go to
	 * onActivityResult, so reusing the value 2 here and in REQUEST_IMPORT does not make them
	 * collide.
	 */
	static final int PERMISSIONS_RQ_OTHER = 2;
	/**
	 * Request codes for startActivityForResult; each one picks its branch in onActivityResult.
	 */
	private static final int REQUEST_GET_IMAGE = 1;
	private static final int REQUEST_IMPORT = 2;
	private static final int CROP_IMAGE = 3;
	private static final int REQUEST_PREFS = 4;
	private static final int REQUEST_REFRESH_BRUSHES = 5;
	private DrawingSurface surface;
	private PanelMenuView2 ddPanelMenu;
	private PaletteViewGroup palette;

	/**
	 * The file the current drawing was loaded from or last saved to through save(File); savePrefs
	 * persists it as BITMAP_PATH, and makeNew sets it to null.
	 */
	private File _bitmapFilePath = null;

	/**
	 * Starts at creation time, so the first autosave cannot happen until minAutoSaveTime has
	 * passed since the activity was built.
	 */
	private long lastAutoSave = System.currentTimeMillis();
	/**
	 * Milliseconds, so autosaves are at least 20 seconds apart.
	 */
	private final long minAutoSaveTime = 20000;
	/**
	 * Read from the AUTOSAVE_ENABLED preference in restorePrefs, defaulting to true.
	 */
	private boolean autoSaveEnabled;

	// Retained so we can refresh it when recycled
	private Uri croppedImageUri;

	// set when the last load found no bitmap
	private boolean loadedNothing = false;
	/**
	 * Name of the last loaded file; save(File, boolean) compares it with "working.png" to decide
	 * whether the working file must be archived before it is overwritten.
	 */
	private String loadedFileName;

	/**
	 * Set by showDialog and cancelled by cancelDialog, which also resumes the surface.
	 */
	private Dialog currentDialog = null;
	private Dialog previousDialog = null;

	@Override
	public void onCreate(Bundle icicle) {

		// Registered before requirePermissions runs, because that method's dialogs and requests
		// are built on App.Companion.getMainActivity().
		App.Companion.setMainActivity(this);

		// Returns at once; when the permission is already granted the callback is never stored or
		// run. A refusal reported later closes every activity of the task through finishAffinity.
		requirePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				"File access required", "Doodledroid requires access to save drawings to your device.",
				new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean value) {
						if (!value){
							finishAffinity();
						}
					}
				});

		// The new object is not kept here; later code reaches the memory manager through
		// MemoryManager.instance.
		new MemoryManager();
		DoodleManager.InternalFileDirectory = getFilesDir();
		DoodleManager.resources = getResources();



		// Tests the FLAG_DEBUGGABLE bit of the application flags; a nonzero result means a
		// debuggable build, and only then is WebView content debugging switched on.
		boolean isDebuggable =  ( 0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );

		if ( isDebuggable){

			WebView.setWebContentsDebuggingEnabled(true);
		}



		StampTextureSetting textureSettings = new StampTextureSetting();

		DrawingToolBox drawingToolBox = new DrawingToolBox(this);

		// The brush tool gets the brush_1 stamp texture before its settings are turned into an
		// ActionMessage and applied back to the same tool.
		DrawingTool fromBox = drawingToolBox.GetTool(DrawingToolBox.TOOL_BRUSH);

		((StampBrushSettings)fromBox.GetSettings()).Texture = textureSettings.GetItemById(R.raw.brush_1);

		ActionMessage am = fromBox.GetSettings().toActionMessage();


		fromBox.GetSettings().fromActionMessage(am);


		super.onCreate(icicle);


		// The hub is given this activity, then the activity subscribes to app events and item
		// selections; the two verbs are OR-ed into one mask.
		BroadcastMessageHub.setInstance(this);
		BroadcastMessageHub.getInstance().addListener(this, ActionMessage.Verbs.VERB_APP_EVENT | ActionMessage.Verbs.VERB_ITEM_SELECTED);



		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Screen density and size go into DoodleManager statics; the width and height later size
		// the import crop and the canvas that load draws a rotated bitmap onto.
		DoodleManager.screenDensity = dm.density;

		DoodleManager.ScreenHeight = getWindowManager().getDefaultDisplay()
				.getHeight();
		DoodleManager.ScreenWidth = getWindowManager().getDefaultDisplay()
				.getWidth();

		// Window features must be requested before setContentView, so these two calls have to stay
		// above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.doodledroid_layout);

		FrameLayout mainFrame = findViewById(R.id.mainFrame);
		surface = mainFrame.findViewById(R.id.ddDrawingSurface);
		surface.setDrawingSurfaceListener(this);
		surface.setOnCreateContextMenuListener(this);

		surface.setOnLowActivityListener(this);

		ddPanelMenu = findViewById(R.id.ddPanelMenu);
		ddPanelMenu.setOnCreateContextMenuListener(this);
		palette = ddPanelMenu.getPalette();

		// Each bringChildToFront moves a view to the top, so this order leaves the overlay above
		// the panel menu and the panel menu above the surface.
		mainFrame.bringChildToFront(surface);
		mainFrame.bringChildToFront(ddPanelMenu);

		DoodleManager.overlay = findViewById(R.id.ddOverlay);

		mainFrame.bringChildToFront(DoodleManager.overlay);

		surface.invalidate();

		// Restore any saved instance state
		if (icicle != null) {
			// On recreation this reloads preferences and the saved crop URI before the surface
			// runs its pending actions.
			onRestoreInstanceState(icicle);
		}

		surface.doActions();
	}

	@Override
	public void onBackPressed() {
		// The activity finishes only when the Exit choice runs the callable; any other choice
		// leaves the drawing open.
		Dialog confirmDialog = DoodleManager.MakeConfirmDialog(this, R.drawable.ic_baseline_close_24,
				"Exit Doodledroid?", "Exit", new Callable() {
					@Override
					public Object call() throws Exception {
						finish();
						return null;
					}
				});
		confirmDialog.show();
	}

	/**
	 * Deferred work handed to showConfirmSaveDialog; it runs only once the user's current drawing
	 * has been dealt with.
	 */
	protected interface Action {
		void doSomething();
	}

	/**
	 * If the current drawing has changes ask the user to choose: save, discard, or cancel.
	 * If there are no changes the action is called.
	 * If the user cancels nothing else happens.
	 * If the user chooses to discard, or saves successfully, the action is called.
	 * @param action will be called if the user has made no changes or after discarding or saving the drawing
	 */
	private void showConfirmSaveDialog(final Action action){
		if(!surface.getIsDirty()){
			// No confirmation needed, run the action via the surface's message queue
			surface.post(new Runnable() {
				@Override
				public void run() {
					action.doSomething();
				}
			});
		}else{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// discard the work and continue
							action.doSomething();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// dismiss and do nothing
							dialog.dismiss();
							break;
						case DialogInterface.BUTTON_NEUTRAL:
							// save to a new file, then continue
							if(save(FileRepository.INSTANCE.getNewFile(), true)){
								action.doSomething();
							}
							break;
					}
				}
			};

			AlertDialog saveAlertDialog = new AlertDialog.Builder(Doodledroid.this)
					.create();
			saveAlertDialog.setTitle(R.string.SaveDrawing);
			saveAlertDialog.setMessage(getString(R.string.WouldYouLikeSave));
			// With the AlertDialog button setters, setButton fills the positive slot, setButton2
			// the negative and setButton3 the neutral, which match the three cases in the listener
			// above.
			saveAlertDialog.setButton(getString(R.string.ButtonDiscard), dialogClickListener);
			saveAlertDialog.setButton2(getString(R.string.ButtonCancel), dialogClickListener);
			saveAlertDialog.setButton3(getString(R.string.Save), dialogClickListener);
			saveAlertDialog.show();
		}
	}

	/**
	 * Every path ends with the surface resumed and focused: either directly in the else branch or
	 * through the dismiss listener once the dialog closes.
	 */
	private void showNewFeaturesDialog() {
		boolean newFeaturesSeen = false;
		SharedPreferences messagePrefs = getSharedPreferences("DD", Context.MODE_PRIVATE);
		if (messagePrefs != null) {
			// A missing key counts as not seen, so the dialog shows on first run and after the
			// preferences are cleared.
			if (messagePrefs.contains("NEW_FEATURES_4_2_DIALOG_VIEWED")) {
				newFeaturesSeen = messagePrefs.getBoolean("NEW_FEATURES_4_2_DIALOG_VIEWED", false);
			}
		}

		if (!newFeaturesSeen) {
			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					surface.requestFocus();
					surface.resume();
				}
			};

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					SharedPreferences preferences = getSharedPreferences("DD", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("NEW_FEATURES_4_2_DIALOG_VIEWED", true);
					// commit writes synchronously, so the flag is stored before the dialog goes
					// away and is not shown again.
					editor.commit();

					dialog.dismiss();

					// Both buttons start a fresh white drawing. Later is added as the neutral
					// button, so it matches no case below and only these shared steps run for it.
					makeNew(Color.WHITE);

					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Open preferences
							showPrefs();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							// dismiss and do nothing
							break;
					}
				}
			};

			AlertDialog usageDialog = new AlertDialog.Builder(Doodledroid.this)
					.create();
			usageDialog.setOnDismissListener(dismissListener);
			usageDialog.setTitle(R.string.NewFeatures);
			usageDialog.setMessage(getString(R.string.NewFeaturesDetail));
			usageDialog.setButton(getString(R.string.OpenPreferences), listener);
			usageDialog.setButton3(getString(R.string.LaterButton), listener);
			usageDialog.show();

		} else {
			// Resume the drawing surface since we won't be using the dialog
			surface.requestFocus();
			surface.resume();
		}
	}

	/**
	 * Returns the package's versionName, or "?" when the package manager cannot find this package.
	 */
	private String getVersionNumber() {
		String versionNumber = "";
		try {
			versionNumber = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			Log.e("DD", "Package name not found", e);
			versionNumber = "?";
		}
		return versionNumber;
	}

	private File getBitmapFilePath() {
		return _bitmapFilePath;
	}

	private void setBitmapFilePath(File value) {
		_bitmapFilePath = value;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Menu key shows or hides the panel menu instead of opening an options menu.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			togglePanelMenu();
			return true;
		}

		// Deliberately crashes a debug build
		if (BuildConfig.DEBUG && keyCode == KeyEvent.KEYCODE_E) {
			int crash = 1/0;
		}

		// Consume 'Back' key if we're closing a panel menu
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed only when a submenu was actually closed; otherwise it falls to the
			// default handling.
			if (ddPanelMenu.closeAllSubMenus()) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Options-menu picks use the same handler as menu messages from the hub, so both sources
		// behave the same.
		handleMenuItemSelection(item.getItemId());
		return super.onMenuItemSelected(featureId, item);
	}

	private void showPrefs() {
		// Preferences are written first so the preferences screen sees the current state; the
		// REQUEST_PREFS result then calls restorePrefs to apply any change to autosave or
		// orientation.
		savePrefs();
		Intent intent = new Intent(getBaseContext(), Preferences.class);
		// prefs might change autosave and screen orientation
		startActivityForResult(intent, REQUEST_PREFS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_GET_IMAGE:
			// open file
			if (resultCode == RESULT_CANCELED) {
				return;
			}
			// The gallery returns the chosen file under the "Path" extra.
			String path = intent.getStringExtra("Path");
			File toLoad = new File(path);

			// The current drawing is saved to a new file first; save returns true when there is
			// nothing to save, so a clean drawing goes straight to loading. A failed save keeps
			// the current drawing and skips the load.
			if (save(FileRepository.INSTANCE.getNewFile())) {
				load(toLoad, true,true);
			}
			break;
		case REQUEST_IMPORT:
			if (resultCode == RESULT_CANCELED)
				return;

			// The working file is archived before the import replaces it.
			FileRepository.INSTANCE.archiveWorkingFile();

			Intent cropIntent = DoodleManager.createCropImageIntent(
					this,getContentResolver(),
					intent.getData(),
					"imported.png", DoodleManager.ScreenWidth,
					DoodleManager.ScreenHeight);

			// The crop's output URI is kept in a field and in the instance state bundle, because
			// the activity may be recreated before CROP_IMAGE returns.
			croppedImageUri = (Uri) cropIntent.getExtras().get(
					MediaStore.EXTRA_OUTPUT);

			startActivityForResult(cropIntent, CROP_IMAGE);
			break;


		case REQUEST_PREFS:
			restorePrefs();
			break;


		case REQUEST_REFRESH_BRUSHES:

			// brush maker canvas changed
			ActionMessage message = new ActionMessage(ActionMessage.ActionMessageType.Notify_Refresh_Brush_Settings);

			if(intent != null && intent.hasExtra("NewFileName")){
				message.body.putString("NewFileName" , intent.getStringExtra("NewFileName"));
			}

			BroadcastMessageHub.getInstance().post(message, ActionMessage.Verbs.VERB_APP_EVENT);

			break;


		case CROP_IMAGE:
			if (resultCode == RESULT_CANCELED)
				return;

			FileRepository.INSTANCE.archiveWorkingFile();

			// The cropped image is read from the URI saved at import time, written over the
			// working file, then loaded from there with wasCleared true.
			Bitmap workingBitmap = MemoryManager.instance.GetBitmapFromMediaStore(getContentResolver(), croppedImageUri);

			FileRepository.INSTANCE.saveBitmapAsPNG(workingBitmap, FileRepository.INSTANCE.getWorkingFile(), null);

			load(FileRepository.INSTANCE.getWorkingFile(), false, true);

			// Imported pictures always get a white background
			surface.setBackgroundColor(Color.WHITE);

			break;

		default:

			break;
		}
	}

	/**
	 * Positive finishes the activity; negative stores TS_ACCEPT, closes the dialog and continues
	 * to the new-features dialog.
	 */
	public void onClick(DialogInterface dialog, int item) {
		switch (item) {
		case DialogInterface.BUTTON_POSITIVE:
			finish();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			SharedPreferences preferences = getSharedPreferences(
					"DD", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("TS_ACCEPT", true);
			editor.commit();

			dialog.dismiss();

			showNewFeaturesDialog();
			break;

		}
	}

	@Override
	public boolean onLowActivity() {

		if(!autoSaveEnabled){
			return true;
		}

		long now = System.currentTimeMillis();
		long lastUpdate = surface.lastUpdateTime;

		// A surface update no later than the last autosave means nothing new to write.
		if(lastUpdate <= lastAutoSave){
			return false;
		}

		long delta = now - lastAutoSave;

		// Example: lastAutoSave 100000 and now 125000 give delta 25000, above 20000, so the
		// drawing is saved and lastAutoSave becomes 125000; with now at 115000 the delta is 15000
		// and the method returns false.
		if (delta > minAutoSaveTime) {
			doAutoSave();
			lastAutoSave = now;
			return true;
		}

		return false;
	}

	private void doAutoSave() {
		DoodleManager.Log("DD","Auto Saving", DoodleManager.CURRENT_LOG_LEVEL);
		Bitmap toSave = null;
		try {
			// If the bitmap cannot be copied, the autosave is skipped without touching the surface
			// state.
			toSave = surface.getBitmapCopy();
		} catch (Exception e) {
			// Unable to copy the bitmap
			return;
		}

		DrawingData settings = DrawingData.getInstance();

		try {
			// Unlike the manual saves, the autosave file is written together with the current
			// DrawingData.
			FileRepository.INSTANCE.saveBitmapAsPNG(toSave, FileRepository.INSTANCE.getAutoSaveFile(), settings);
		} finally {
			// The copy is recycled and the surface resumed even if writing throws; requestFocus is
			// wrapped in case the view is already gone.
			toSave.recycle();
			try {
				surface.requestFocus();
			} catch (Exception e) {
				// incase main view is gone
			}
			surface.resume();
		}

	}

	@Override
	protected void onPause() {
		if (surface != null) {
			surface.pause();
		}

		// The dirty flag is captured before saving because save clears it; putting it back below
		// keeps the drawing marked unsaved, so the save prompt still appears after a pause.
		boolean isDirty = surface.getIsDirty();

        // A width of zero means the surface has not been laid out yet, so there is no bitmap worth
        // writing.
        if (surface.getWidth() > 0){
            save();
        }

		surface.setIsDirty(isDirty);

		savePrefs();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// restorePrefs reloads the drawing from BITMAP_PATH or the working file before the surface
		// resumes.
		restorePrefs();

		if (surface != null) {
			surface.resume();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (surface != null) {
			// The surface is released and taken out of the frame, then the field is cleared so
			// later null checks skip it.
			surface.release();
			FrameLayout mainFrame = findViewById(R.id.mainFrame);
			mainFrame.removeView(surface);
			surface = null;
		}



		// Shared helpers are released after the surface: the message hub, the memory manager, the
		// preview generator and the panel menu.
		BroadcastMessageHub.getInstance().release();


		MemoryManager.instance.release();
		PreviewGenerator.release();
		ddPanelMenu.release();

		super.onDestroy();
	}

	public void togglePanelMenu() {
		// Flips between VISIBLE and GONE; any state other than VISIBLE counts as hidden and
		// becomes visible.
		boolean newVisibility = !(ddPanelMenu.getVisibility() == View.VISIBLE);
		togglePanelMenu(newVisibility);
	}

	public void togglePanelMenu(boolean visibility) {
		ddPanelMenu.setVisibility(visibility ? View.VISIBLE : View.GONE);
		// Focus follows the change: the menu gets it when shown, the surface when hidden.
		if (visibility) {
			ddPanelMenu.requestFocus();
		} else {
			surface.requestFocus();
		}
	}

	private void blurPanelMenu() {
		if (ddPanelMenu != null) {
			// Lets the panel menu react to losing attention, then hands focus back to the surface.
			ddPanelMenu.onBlur();
		}
		surface.requestFocus();
	}

	public boolean onTouch(View v, MotionEvent event) {
		blurPanelMenu();
		// Returning false leaves the touch unconsumed, so the touched view still handles it.
		return false;
	}

	public void onDrawingSurfaceTouched() {
		blurPanelMenu();
	}

	@Override
	public void onDrawingSurfaceSized() {
		// Show panel buttons once the surface has been sized
		togglePanelMenu(true);
		// load sets this flag when the file held no bitmap; a blank white canvas is made here
		// because the surface now has a size.
		if (loadedNothing) {
			makeNew(Color.WHITE);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
        // Writes the working file only once the surface has been laid out, the same check onPause
        // uses.
        if (surface.getWidth() > 0){
            save(FileRepository.INSTANCE.getWorkingFile());
        }

		if (croppedImageUri != null) {
			bundle.putString("CROPPED_IMAGE_URI", croppedImageUri.toString());
		}

		savePrefs();
		super.onSaveInstanceState(bundle);
	}

	/**
	 * Collects the state of the panel menu, the surface, the current file, the selected tool and
	 * its settings, toolbar visibility and the palette into one editor, then commits it
	 * synchronously.
	 */
	public void savePrefs() {

		SharedPreferences preferences = getSharedPreferences("DD", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();

		if (ddPanelMenu != null) {
			ddPanelMenu.save(editor);

		}

		if (surface != null) {
			surface.save(editor);
		}
		
		File path = getBitmapFilePath();
		// BITMAP_PATH is written only for a non-null path, so after makeNew the value already
		// stored stays in place.
		if (path != null) {
			DoodleManager.Log("saving image path", path.getAbsolutePath(), DoodleManager.LOG_COURSE);
			editor.putString("BITMAP_PATH", path.getAbsolutePath());
		} 

		// The selected tool is stored twice: by id, and as its full settings serialized to XML
		// through an ActionMessage.
		editor.putInt("CANVAS_DRAWING_TOOL", surface.getDrawingTool().id);

		// A missing panel menu counts as visible.
		boolean toolbarVisible = (ddPanelMenu == null) ? true
				: (ddPanelMenu.getVisibility() == View.VISIBLE);
		editor.putBoolean("TOOLBAR_VISIBLE", toolbarVisible);

		ActionMessage selectedDrawingTool = surface.getDrawingTool().toActionMessage();
		editor.putString("BRUSH_SELECTION_XML", selectedDrawingTool.ToXmlString());

		palette.save(editor);

		editor.commit();
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		// restore prefs first, then doodledroid
		restorePrefs();

		if (bundle.containsKey("CROPPED_IMAGE_URI")) {
			croppedImageUri = Uri.parse(bundle.getString("CROPPED_IMAGE_URI"));
		}

		super.onRestoreInstanceState(bundle);
	}

	public void restorePrefs() {

		SharedPreferences preferences = getSharedPreferences("DD", Context.MODE_PRIVATE);

		// Autosave is on unless the preference says otherwise.
		autoSaveEnabled = preferences.getBoolean("AUTOSAVE_ENABLED", true);

		// The orientation is stored as a string and parsed to an int, so the value must be an
		// integer string; the default is sensor-driven orientation.
		String screenOrientation = preferences.getString("SCREEN_ORIENTATION", String.valueOf(ActivityInfo.SCREEN_ORIENTATION_SENSOR));

		setRequestedOrientation(Integer.parseInt(screenOrientation));

		// Any failure while restoring the autosave is ignored, and loading continues.
		try {
			if (autoSaveEnabled) {
				DoodleManager.restoreAutoSave(this);
			}
		} catch (Exception e) {

		}

		// Load the saved path if there is one, otherwise the working file
		File toLoad = null;
		String savedPath = preferences.getString("BITMAP_PATH", null);
		// A null or empty stored path falls back to the working file.
		if (savedPath != null && savedPath.length() != 0) {
			toLoad = new File(savedPath);
		} else {
			toLoad = FileRepository.INSTANCE.getWorkingFile();
		}

		DoodleManager.Log("loading image", toLoad.getAbsoluteFile().toString() , DoodleManager.LOG_COURSE);
		// wasCleared is false here, unlike the crop import, which passes true.
		load(toLoad, true, false);
		
			palette.load(preferences);

		surface.load(preferences);

		if (ddPanelMenu != null) {
			// Make sure the buttons are created before we try to set their state
			togglePanelMenu(true);
			ddPanelMenu.load(preferences);
		}

	}

	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
	}

	public void onPointerCaptureChanged(boolean hasCapture){
		super.onPointerCaptureChanged(hasCapture);
	}

	public void makeNew(int mode) {
		// The working file is deleted and the current path and loaded name cleared, so the next
		// save goes to the working file as a new drawing.
		FileRepository.INSTANCE.deleteDrawing(FileRepository.INSTANCE.getWorkingFile());

		setBitmapFilePath(null);
		loadedFileName = null;

		surface.MakeNew(true, mode);
	}

	/**
	 * Does not show the dialogue box
	 */
	public void openFile() {
		// delete the scratchpad
		FileRepository.INSTANCE.deleteDrawing(FileRepository.INSTANCE.getWorkingFile());

		// start browsing for a new file
		Intent intent = new Intent(this, Gallery.class);
		// The gallery returns the chosen file under REQUEST_GET_IMAGE; the working file was
		// deleted above before browsing.
		startActivityForResult(intent, REQUEST_GET_IMAGE);
	}

	public void importFile() {

		// delete the scratchpad
		FileRepository.INSTANCE.deleteDrawing(FileRepository.INSTANCE.getWorkingFile());

		// Uses the system picker; the result comes back under REQUEST_IMPORT and goes on to
		// cropping.
		Intent intent = DoodleManager
				.createGlobalGalleryPickIntent(getString(R.string.DoodledroidImportAPicture));
		startActivityForResult(intent, REQUEST_IMPORT);
	}

	/**
	 * @param toLoad - What to load
	 * @param wasRestored - Not used
	 * @param wasCleared - Passed on to the surface when it is reset
	 */
	private void load(File toLoad, boolean wasRestored, boolean wasCleared) {

		// The path is recorded before reading, so a file that fails to load still becomes the
		// current path. A null bitmap only sets loadedNothing and leaves the surface alone; any
		// exception starts a new white drawing.
		DoodleManager.Log("loading image", toLoad.getAbsoluteFile().toString() , DoodleManager.LOG_COURSE);

		if (warnMediaNotAvailable()) {
			return;
		}

		setBitmapFilePath(toLoad);

		Bitmap bm;
		DrawingData settings;
		try {
			bm = FileRepository.INSTANCE.loadBitmapFromPNG(toLoad);
			settings = FileRepository.INSTANCE.loadDrawingData(toLoad);

			if (bm == null) {
				// this might be occurring because the image does not exist
				loadedNothing = true;
				return;
			}

			// Orientation is judged by shape: taller than wide counts as portrait, so a square
			// image counts as landscape.
			boolean imageIsPortrait = bm.getHeight() > bm.getWidth();
			boolean deviceWantsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

			// If the image orientation does not match the device orientation, rotate it.
			if (imageIsPortrait != deviceWantsPortrait) {
				// The rotated image is drawn on a screen-sized canvas filled with the background
				// of the DrawingData still in place, because the loaded settings are applied only
				// after this block.
				Bitmap tempBm = Bitmap.createBitmap(DoodleManager.ScreenWidth,
						DoodleManager.ScreenHeight, Bitmap.Config.ARGB_8888);
				Canvas tempCanvas = new Canvas(tempBm);
				Matrix rotator = new Matrix();
				Paint p = new Paint();
				p.setStyle(Paint.Style.FILL);
				tempCanvas.drawColor(DrawingData.getInstance().BackgroundColor); // fill with the drawing's background color

				if (imageIsPortrait) {
					// Example: a 600x1000 portrait image rotated by -90 maps y onto x and spans
					// -600 to 0 vertically; translating by its width, 600, brings it to 0..600, so
					// it lands 1000 wide by 600 tall.
					rotator.preRotate(-90);
					rotator.postTranslate(0f, bm.getWidth());
				} else {
					// Example: a 1000x600 landscape image rotated by 90 spans -600 to 0
					// horizontally; translating by its height, 600, brings it to 0..600, so it
					// lands 600 wide by 1000 tall.
					rotator.preRotate(90);
					rotator.postTranslate(bm.getHeight(), 0f);
				}

				tempCanvas.drawBitmap(bm, rotator, p);
				bm.recycle();
				bm = tempBm;
			}

			SharedPreferences preferences = getSharedPreferences(
					"DD", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = preferences.edit();
			// The path is stored right away so a restart reopens this file.
			editor.putString("BITMAP_PATH", getBitmapFilePath()
					.getAbsolutePath().toString());
			editor.commit();
		} catch (Exception ex) {
			Log.d("DD", "Error loading image exception in load");
			// our save path was bad, new it up
			makeNew(Color.WHITE);

			return;
		}

		// The surface is reset before the loaded settings replace the DrawingData instance, so the
		// reset uses the previous background color.
		surface.MakeNew(wasCleared, DrawingData.getInstance().BackgroundColor);

		DrawingData.set(settings);

		surface.setForegroundBitmap(bm);
		
		// Recording the name tells save whether this drawing already is the working file.
		loadedFileName = toLoad.getName();

		// Make sure we get a paint event
		surface.invalidate();
	}

	private boolean save() {
		// Saves to the working file, and only when the drawing is dirty.
		return save(FileRepository.INSTANCE.getWorkingFile());
	}

	private boolean save(File targetFile) {
		// A clean drawing or a missing surface counts as success without writing anything.
		boolean isDirty = (surface != null && surface.getIsDirty());
		if (!isDirty) {
			return true;
		}

		boolean wasSaved = save(targetFile, false);
		if (wasSaved){
			// Only this overload updates the current path, so later saves and BITMAP_PATH follow
			// the new file.
			setBitmapFilePath(targetFile);
		}
		return wasSaved;
	}

	/**
	 * 
	 * @param targetFile - What to save to
	 * @param forceSave - So we do not check if there are changes
	 * @return - False if the media is not available or there is not enough space
	 */
	private boolean save(File targetFile, boolean forceSave) {

		// Returns true without writing when the surface is null or when it is clean and not
		// forced; a false result comes only from the media or space checks.
		if (surface != null && (surface.getIsDirty() || forceSave)) {
			if (warnMediaNotAvailable()) {
				return false;
			}
			if (warnInsufficientSpaceToSave()) {
				return false;
			}

			// archive the existing 'working.png' before overwriting it with another drawing
			if((loadedFileName == null ||
					loadedFileName.compareTo("working.png")!= 0) &&
					targetFile != null &&
					targetFile.getName().compareTo("working.png") == 0){

				FileRepository.INSTANCE.archiveWorkingFile();
			}

			Bitmap toSave = surface.getBitmapCopy();

			// Only the pixels are written here, with no DrawingData, unlike the autosave.
			FileRepository.INSTANCE.saveBitmapAsPNG(toSave, targetFile, null);

			// Clearing the flag makes later dirty-gated saves and the confirm dialog treat the
			// drawing as saved.
			surface.setIsDirty(false);
		}

		return true;
	}

	private boolean warnMediaNotAvailable() {
		// An empty string means the media is ready; any other text is shown as a long toast and
		// the method returns true.
		String error = DoodleManager.checkExternalMediaReadyToRead(this);
		if (error.length() > 0) {

			Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG);
			toast.show();
			return true;
		}
		return false;
	}

	private boolean warnInsufficientSpaceToSave() {
		// Same contract as the media check: a non-empty message means saving should stop.
		String spaceError = DoodleManager.checkExternalMediaAvailableSpace(this);
		if (spaceError.length() > 0) {
			Toast
					.makeText(
							getApplicationContext(),
							spaceError + " " + getString(R.string.CannotSave)
									+ " ", Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	private void warnIfExternalMediaInBadState() {
		// Only warns; it returns nothing and blocks nothing.
		String error = DoodleManager.checkExternalMediaState(this);
		if (error.length() > 0) {

			Toast.makeText(getApplicationContext(),
					error + " Saving Disabled.",
					Toast.LENGTH_LONG).show();
		}
	}

	private void showDialog(Dialog dialog){
		// The dialog is remembered so cancelDialog can close it, and the surface is paused while
		// it shows.
		currentDialog = dialog;

		if (surface != null) {
			surface.pause();
		}

		currentDialog.show();
	}

	private void cancelDialog(){
		if (currentDialog != null){
			currentDialog.cancel();
		}
		// Focus and drawing go back to the surface even when no dialog was being tracked.
		surface.requestFocus();
		surface.resume();
	}

	public void onDismiss(DialogInterface dialog) {
		// Palette bitmaps are recycled whenever a dialog this activity listens to closes.
		palette.recycleBitmaps();

		cancelDialog();
	}

	/**
	 * State for hold-to-erase: the tool in use before the hold, and whether the eraser is
	 * currently swapped in.
	 */
	DrawingToolSettings selectedTool;
	boolean eraserToggled = false;

	@Override
	public void onSurfaceEvent(SurfaceEvent e) {
		// For a 'hold'
		if (e.Button1) {
			// save current tool
			selectedTool = surface.getDrawingTool();

			// switch to eraser
			BroadcastMessageHub.getInstance().post(StandardDrawingToolSettings.getEraser().toActionMessage(), ActionMessage.Verbs.VERB_SETTING_CHANGED);
			eraserToggled = true;
		}
		// on release restore
		else {
			// A release with no active hold does nothing, so the stored tool is restored only once
			// per hold.
			if (eraserToggled) {
				BroadcastMessageHub.getInstance().post(selectedTool.toActionMessage(), ActionMessage.Verbs.VERB_SETTING_CHANGED);
				selectedTool = null;
				eraserToggled = false;
			}
		}
	}

	@Override
	public void handleMessage(ActionMessage message) {

		// Menu messages are unwrapped into a MenuItemMessage and handled like options-menu picks.
		if (message.id == ActionMessage.ActionMessageType.Menu_Item) {
			// menu item
			MenuItemMessage innerMessage = new MenuItemMessage(0);
			innerMessage.fromActionMessage(message);
			handleMenuItemSelection(innerMessage.ItemId);
		} else if (message.id == ActionMessage.ActionMessageType.Crash) {
            // autosave
            doAutoSave();
        } else if (message.id == ActionMessage.ActionMessageType.Make_Brush) {
			// brush maker: create new
			if (!DoodleManager.isNetworkStatusAvailable(this)) {
				// The brush maker is started only with a network connection; otherwise a short
				// toast is shown.
				Toast.makeText(getApplicationContext(), "internet connection required", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(getBaseContext(), BrushMakerActivity.class);
				startActivityForResult(intent, REQUEST_REFRESH_BRUSHES);
			}
		} else if (message.id == ActionMessage.ActionMessageType.Edit_Brush) {
			// brush maker: open
			if (!DoodleManager.isNetworkStatusAvailable(this)) {
				Toast.makeText(getApplicationContext(), "internet connection required", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(getBaseContext(), BrushMakerActivity.class);

				// Each optional key is copied only when present; SaveNew is always passed as true
				// whatever value it held.
				if(message.body.containsKey("FilePath")){
					intent.putExtra("FilePath" , message.body.getString("FilePath"));
				}
				if(message.body.containsKey("ResourceId")){
					intent.putExtra("ResourceId" , message.body.getInt("ResourceId"));
				}
				if(message.body.containsKey("SaveNew")){
					intent.putExtra("SaveNew" , true);
				}

				startActivityForResult(intent, REQUEST_REFRESH_BRUSHES);
			}
        } else {
			// Any other message type closes the tracked dialog and resumes the surface.
			cancelDialog();
		}
	}

	private void handleMenuItemSelection(int itemId){

		// Deals with the various menu item clicks
		switch (itemId) {
			// activity specific
			case PanelMenuView2.MENU_HIDE_MENU: // hide panel menu
			// In each case, an "if (...) break;" exits the switch early, so a failed check skips
			// the action but still reaches the blur step at the end.
			this.togglePanelMenu(false);
			break;
			case PanelMenuView2.MENU_NEW_WHITE: // new drawing
				showConfirmSaveDialog(new Action() {
					@Override
					public void doSomething() {
						makeNew(Color.WHITE);
					}
				});
			break;
			case PanelMenuView2.MENU_NEW: // new drawing, checking media first
				// Checks media and space before asking about unsaved work; MENU_NEW_WHITE skips
				// these checks.
				if (warnMediaNotAvailable() || warnInsufficientSpaceToSave())
				break;
				showConfirmSaveDialog(new Action() {
					@Override
					public void doSomething() {
						makeNew(Color.WHITE);
					}
				});
			break;
			case PanelMenuView2.MENU_NEW_BLACK: // black canvas
				showConfirmSaveDialog(new Action() {
					@Override
					public void doSomething() {
						makeNew(Color.BLACK);
					}
				});
			break;
			case PanelMenuView2.MENU_NEW_CUSTOM: // gray canvas
					showConfirmSaveDialog(new Action() {
						@Override
						public void doSomething() {
							// #1E1E32 (a dark blue-gray)
							int bgColor = Color.argb(255, 30, 30, 50);
							makeNew(bgColor);
							// The new canvas's color is passed to the background palette, which is
							// then shown.
							palette.setMode(
									PaletteViewGroup.PaletteViewMode.PALETTE_MODE_BACKGROUND,
									bgColor);
							ddPanelMenu.showBackgroundPalette();
						}
				});
			break;
			case PanelMenuView2.MENU_SAVE: // save
				if (warnMediaNotAvailable())
				break;

				// Writes to the working file only when the drawing is dirty.
				save();
			break;
			case PanelMenuView2.MENU_SAVE_COPY: // save as
				if (warnMediaNotAvailable() ||
						warnInsufficientSpaceToSave())
				break;

				// Forced save to a new file; this overload leaves the current path unchanged, so
				// later saves still go to the original file.
				save(FileRepository.INSTANCE.getNewFile(), true);
			break;
			case PanelMenuView2.MENU_OPEN: // open
				if (warnMediaNotAvailable() || warnInsufficientSpaceToSave())
				break;
				showConfirmSaveDialog(new Action() {
					@Override
					public void doSomething() {
						openFile();
					}
				});
			break;
			case PanelMenuView2.MENU_IMPORT: // import
				showConfirmSaveDialog(new Action() {
					@Override
					public void doSomething() {
						importFile();
					}
				});
			break;
			case PanelMenuView2.MENU_SHARE: // send

				if (warnMediaNotAvailable())break;
				// The working file is brought up to date before sharing; a failed save ends the
				// case.
				if(!save(FileRepository.INSTANCE.getWorkingFile())){
					break;
				}

				Bitmap toSendBitmap = surface.getBitmapCopy();

				Uri uri = FileRepository.INSTANCE.saveBitmapForSharing(toSendBitmap);
				// A null URI means the share copy was not written; return also skips the blur step
				// at the end.
				if (uri == null) {
					Toast.makeText(getApplicationContext(), "Error sharing picture.", Toast.LENGTH_SHORT).show();

					return;
				}
				toSendBitmap.recycle();
				// The PNG is offered through the system chooser as an ACTION_SEND stream.
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("image/png");
				i.putExtra(android.content.Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(i,
						getString(R.string.SendDrawing)));

			break;

			case PanelMenuView2.MENU_CLEAR: // clear
				DoodleManager.MakeConfirmDialog(
						this, R.drawable.ic_menu_close_clear_cancel,
						"Erase drawing?","Erase",
						new Callable() {
							@Override
							public Object call() throws Exception {
								// The surface is cleared only after the user confirms.
								surface.clear();
								return null;
							}
						}).show();
			break;
			case PanelMenuView2.MENU_UNDO: // undo
				surface.undo();
			break;
			case PanelMenuView2.MENU_REDO: // redo
				surface.redo();
			break;
			case PanelMenuView2.MENU_ZOOM: // zoom
				surface.zoomIn();
			break;
			case PanelMenuView2.MENU_PALETTE: // foreground palette
				// When the palette is already shown the pick is ignored and the method returns
				// without blurring.
				if (palette.isShown()) {
					return;
				}
				palette.setMode(
						PaletteViewGroup.PaletteViewMode.PALETTE_MODE_FOREGROUND,
						surface.getForegroundColor());
				// The surface is passed as the palette's bitmap provider each time the palette
				// opens.
				palette.setBitmapProvider(surface);
			break;
			case PanelMenuView2.MENU_BACKGROUND: // background palette
				if (palette.isShown()) {
					return;
				}
				palette.setMode(
						PaletteViewGroup.PaletteViewMode.PALETTE_MODE_BACKGROUND,
						surface.getBackgroundColor());
				palette.setBitmapProvider(surface);
			break;
			case PanelMenuView2.MENU_PREFS: // preferences
				showPrefs();
			break;
			case PanelMenuView2.MENU_FEEDBACK: // feedback

				// Display the feedback dialog
			final Dialog fDialog = new Dialog(this);
			// A plain dialog with two buttons: one hides it and opens an email chooser, the other
			// hides it and calls DoodleManager.rateApp.
			fDialog.setTitle("Feedback");
			fDialog.setContentView(R.layout.feedback);

			final Button fButton = (Button) fDialog
					.findViewById(R.id.feedbackButton);
			fButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fDialog.hide();
					Intent i = new Intent(
							android.content.Intent.ACTION_SEND);
					i.setType("text/html");
					i.putExtra(Intent.EXTRA_EMAIL,
							new String[] { "feedback@mail.example" });
					i.putExtra(Intent.EXTRA_SUBJECT,
							"Doodledroid Feedback");
					startActivity(Intent.createChooser(i, "Send Email"));
				}
			});

			final Button rButton = (Button) fDialog
					.findViewById(R.id.rateButton);
			rButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					fDialog.hide();
					DoodleManager.rateApp(Doodledroid.this);
				}
			});

			fDialog.show();
			break;
			case PanelMenuView2.MENU_HELP: // version
				final Dialog dialog = new Dialog(this);
				// The title combines the version label with getVersionNumber, which shows "?" when
				// the version cannot be read.
				dialog.setTitle(getString(R.string.DoodledroidVersion) + " "
						+ getVersionNumber());
				dialog.setContentView(R.layout.helpview);

				dialog.show();
			break;
			// drawing specific

			case PanelMenuView2.MENU_DELETE: // delete
				// confirmation of deletion is checked on the gallery screen
				// not here
				if (warnMediaNotAvailable())
				break;

				// With a known file the drawing is deleted and a white canvas started, ignoring
				// IllegalArgumentException from the delete; an unsaved drawing is just cleared.
				// The toast shows in both cases.
				if (getBitmapFilePath() != null) {
					try {
						FileRepository.INSTANCE.deleteDrawing(getBitmapFilePath());
					} catch (IllegalArgumentException e) {
					}
					makeNew(Color.WHITE);
				} else {
					surface.clear();
				}

				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.DrawingDeleted, Toast.LENGTH_SHORT);
				toast.show();
			break;

		}

		// For convenience in dealing with undo and redo as well as opening the panels, we will not blur these items
		if(itemId != PanelMenuView2.MENU_TOOL &&
				itemId != PanelMenuView2.MENU_UNDO &&
				itemId != PanelMenuView2.MENU_REDO &&
				itemId != PanelMenuView2.MENU_PALETTE &&
				itemId != PanelMenuView2.MENU_BACKGROUND &&
				itemId != PanelMenuView2.MENU_TOOL_SETTINGS){

			// Tool, undo, redo, palette and tool-settings picks keep the panel active; every other
			// pick hands focus back to the surface.
			blurPanelMenu();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only this request code is handled here; others go to the base class.
		if (requestCode == PERMISSIONS_RQ_OTHER) {
			if (afterRequirePermissions != null) {
				// An empty result array, as with an interrupted request, counts as refused;
				// clearing the callback afterwards makes it fire at most once.
				afterRequirePermissions.onReceiveValue(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				afterRequirePermissions = null;
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * A single slot: a second pending request replaces the first callback.
	 */
	private ValueCallback<Boolean> afterRequirePermissions = null;

	@Override
	public boolean isUIThread() { return true; }

	/**
	 * Requests a permission, showing a rationale dialog first when Android suggests it.
	 * @return - true if the permission is already granted
	 */
	public boolean requirePermissions(final String permission, final String title, final String permissionRationale, final ValueCallback<Boolean> afterRequirePermissions) {
	 // Already granted returns true and never runs the callback; otherwise the request runs on the
	 // UI thread and the method returns false.
	 if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
	  return true;
	 }

	 this.afterRequirePermissions = afterRequirePermissions;
	 runOnUiThread(new Runnable() {
	  @Override
	  public void run() {
	   // When Android advises it, a cancelable rationale dialog is shown first and only its Yes
	   // button sends the request, so cancelling it leaves the callback waiting.
	   if (ActivityCompat.shouldShowRequestPermissionRationale(App.Companion.getMainActivity(), permission)) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(App.Companion.getMainActivity());
	    builder.setCancelable(true);
	    builder.setTitle(title);
	    builder.setMessage(permissionRationale);
	    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	     @Override
	     public void onClick(DialogInterface dialog, int which) {
	      ActivityCompat.requestPermissions(App.Companion.getMainActivity(), new String[]{permission}, PERMISSIONS_RQ_OTHER);
	     }
	    });
	    AlertDialog alert = builder.create();
	    alert.show();
	   } else {
	    ActivityCompat.requestPermissions(App.Companion.getMainActivity(),
	     new String[]{permission}, PERMISSIONS_RQ_OTHER);
	   }
	  }
	 });
	 // permission not granted yet; afterRequirePermissions receives the result later
	 return false;
	}
}
