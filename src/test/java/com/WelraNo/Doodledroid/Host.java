/*
 * Robolectric shadows and helpers that stand in for the phone around the app. Host.start() sets up
 * storage and permissions, builds the activity, then calls Holder.create(). That gives the drawing
 * surface a Surface backed by an ImageReader and fires the holder's callbacks. Frames the app
 * posts arrive in the reader's listener and are kept as the latest Bitmap. settle() polls the
 * DrawingSurface until it stays idle, and screenshot() lays the window's views over the kept frame
 * and writes a PNG.
 */
package com.WelraNo.Doodledroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TabHost;

import com.WelraNo.Doodledroid.Drawing.DrawingSurface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The host's part of a phone under Robolectric: the permission the user grants, mounted storage
 * with free space, and the window system's surface for the drawing surface with its callbacks.
 */
public class Host {

	/** The window system's side of a SurfaceView: a real Surface that frames are posted to. */
	@Implements(SurfaceView.class)
	public static class WindowSurface extends ShadowSurfaceView {
		/**
		 * Each shadowed SurfaceView has one Holder. holderOf() casts getHolder() back to this
		 * type.
		 */
		private final Holder holder = new Holder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/**
	 * A phone runs the framework's TabHost and TabSpec. Robolectric's own shadow finds the tab widget only
	 * through an activity whose content is already set, so the palette could not inflate.
	 */
	@Implements(TabHost.class)
	public static class FrameworkTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class FrameworkTabSpec {
	}

	/**
	 * A phone's MediaStore decodes the picture behind the Uri; Robolectric's own answers with a
	 * blank bitmap.
	 */
	@Implements(MediaStore.Images.Media.class)
	public static class MediaStoreImages {
		@Implementation
		protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
			// The stream is closed after decoding. decodeStream gives null when the data is not an
			// image, and that null is returned.
			try (InputStream in = resolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in);
			}
		}
	}

	/**
	 * Stands in for the SurfaceHolder. Its Surface stays null until create() runs, so the app sees
	 * no surface before then.
	 */
	public static class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		private ImageReader reader;
		private Surface surface;
		/** The last frame the app posted, as a compositor would show it. */
		private Bitmap frame;

		@Override
		public Surface getSurface() {
			return surface;
		}

		void create(int width, int height) {
			// Up to two images can be held at once; each is closed right after copying.
			reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
			reader.setOnImageAvailableListener(r -> {
				Image image = r.acquireNextImage();
				Image.Plane plane = image.getPlanes()[0];
				// Width is the row stride divided by 4 bytes per RGBA pixel, so padded rows fit
				// copyPixelsFromBuffer. A stride of 1440 gives 360 pixels; with padding, the
				// bitmap is wider than the surface.
				Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / 4, height, Bitmap.Config.ARGB_8888);
				ByteBuffer pixels = plane.getBuffer();
				bitmap.copyPixelsFromBuffer(pixels);
				// Closing the image frees it for the next frame.
				image.close();
				// Shares the Holder's monitor with the synchronized getFrame(), so a caller reads
				// a completed assignment of frame.
				synchronized (this) {
					frame = bitmap;
				}
			}, null);
			// The surface is set before the callbacks run, so a callback that calls getSurface()
			// already gets it. Each callback gets surfaceCreated before surfaceChanged.
			surface = reader.getSurface();
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				callback.surfaceCreated(this);
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		/**
		 * Returns null until the app has posted its first frame.
		 */
		synchronized Bitmap getFrame() {
			return frame;
		}
	}

	/** Grants the storage permission, mounts external storage and gives it free space. */
	public static void prepare() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100000 blocks, with 50000 free and 50000 available, so storage checks see
		// enough space. A test can register other numbers later to make space low.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
	}

	/** Starts the main activity as a phone would, with its drawing surface shown and sized. */
	public static Doodledroid start() {
		// Permission and storage are in place before create() runs, so onCreate already sees them.
		prepare();
		ActivityController<Doodledroid> controller = Robolectric.buildActivity(Doodledroid.class)
				.create().start().resume().visible();
		Doodledroid activity = controller.get();
		DrawingSurface surface = surfaceOf(activity);
		holderOf(surface).create(surface.getWidth(), surface.getHeight());
		// Lets the drawing thread handle the new surface and draw before the test goes on.
		settle(surface);
		return activity;
	}

	public static DrawingSurface surfaceOf(Activity activity) {
		return activity.findViewById(R.id.ddDrawingSurface);
	}

	static Holder holderOf(DrawingSurface surface) {
		// The cast holds only when WindowSurface shadows the view; otherwise it throws
		// ClassCastException.
		return (Holder) surface.getHolder();
	}

	/**
	 * Runs the main looper until the drawing thread has handled every message and frame: the
	 * queue has stayed empty over several of the thread's ticks, so the last message it took is
	 * done too.
	 */
	public static void settle(DrawingSurface surface) {
		int idle = 0;
		// Stops after four quiet rounds in a row, with any work resetting the count, or after 400
		// rounds, about ten seconds of sleep.
		for (int i = 0; i < 400 && idle < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			idle = surface.getHasWork() || surface.invalidated ? 0 : idle + 1;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				// Keeps the interrupt flag set while the loop goes on.
				Thread.currentThread().interrupt();
			}
		}
		// One more idle runs whatever the last round posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Writes what the screen shows as a PNG: the drawing surface's last frame, with the window's
	 * content over it (the window's own background stays behind the surface, as on a phone).
	 */
	public static Bitmap screenshot(Activity activity, File file) throws IOException {
		View window = activity.getWindow().getDecorView();
		// The decor view's size is the whole window, so the picture covers all of it.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		int[] at = new int[2];
		DrawingSurface surface = surfaceOf(activity);
		Bitmap frame = holderOf(surface).getFrame();
		// Without a frame, the surface's area shows only what the content draws over it and is
		// transparent elsewhere.
		if (frame != null) {
			surface.getLocationInWindow(at);
			canvas.drawBitmap(frame, at[0], at[1], null);
		}
		View content = activity.findViewById(android.R.id.content);
		// The translate places content at its own spot in the window. It is drawn after the frame,
		// so the views sit on top.
		content.getLocationInWindow(at);
		canvas.translate(at[0], at[1]);
		content.draw(canvas);
		// Creates missing folders, such as target, before writing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return screen;
	}
}
