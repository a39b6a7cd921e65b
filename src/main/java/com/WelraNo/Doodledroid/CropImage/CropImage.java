/*
 * Reads the input and output Uris and the size and aspect extras, decodes the picture through load
 * and decode, cuts it with crop, then builds its own preview with Cancel and OK buttons in code.
 * The cropped bitmap is kept in a field so that save, run later from OK, can write it to the
 * output Uri kept beside it. The full picture is recycled once crop has made a new bitmap from it.
 * When crop hands back the same object it is not recycled, because that object is then the bitmap
 * on screen.
 */
package com.WelraNo.Doodledroid.CropImage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops an imported picture. The centred region of aspect aspectX:aspectY is cut out, scaled to
 * outputX by outputY and shown; OK writes it as a PNG to the "output" Uri and returns RESULT_OK.
 * Cancel, back, or a picture that cannot be read or written returns RESULT_CANCELED.
 */
public class CropImage extends Activity {

	/**
	 * Set in onCreate before the buttons exist, so save never runs while it is null.
	 */
	private Bitmap cropped;
	private Uri outputUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri inputUri = getIntent().getParcelableExtra("image-path");
		outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Missing size extras read as 0, which crop treats as keeping the region's own size.
		// Missing aspect extras default to the output size, so outputX 300 and outputY 200 alone
		// also give a 3:2 crop.
		int outputX = getIntent().getIntExtra("outputX", 0);
		int outputY = getIntent().getIntExtra("outputY", 0);
		int aspectX = getIntent().getIntExtra("aspectX", outputX);
		int aspectY = getIntent().getIntExtra("aspectY", outputY);

		Bitmap picture = null;
		// Both Uris are needed before anything is decoded; if either is missing, picture stays
		// null and the activity ends as cancelled below.
		if (inputUri != null && outputUri != null) {
			try {
				picture = load(inputUri, outputX, outputY);
			} catch (IOException | SecurityException ex) {
				// A Uri that cannot be opened or read ends the same way as a stream that decodes
				// to nothing, for which decode returns null.
				picture = null;
			}
		}
		if (picture == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		cropped = crop(picture, aspectX, aspectY, outputX, outputY);
		// crop returns source itself when nothing changes, and recycling it then would free the
		// bitmap about to be shown.
		if (cropped != picture) {
			picture.recycle();
		}

		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageBitmap(cropped);

		Button ok = new Button(this);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failed write reports RESULT_CANCELED, so RESULT_OK is only returned after
				// compress succeeded.
				setResult(save() ? RESULT_OK : RESULT_CANCELED);
				finish();
			}
		});

		Button cancel = new Button(this);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		// Zero width with weight 1 splits the row equally between the two buttons.
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		// Zero height with weight 1 gives the image all the height the button row leaves.
		root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	/**
	 * Decodes the picture. A large photo is sampled down by halves while it stays at least
	 * outputX by outputY, so it is not held at full size.
	 */
	private Bitmap load(Uri uri, int outputX, int outputY) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds are only read when both output sides are positive; otherwise the picture is
		// decoded once at full size.
		if (outputX > 0 && outputY > 0) {
			// This first pass fills outWidth and outHeight without allocating pixels. The stream
			// is opened a second time for the real decode.
			options.inJustDecodeBounds = true;
			decode(uri, options);
			int sample = 1;
			// Example: for a 4000x3000 photo and a 500x500 output, sample 1 passes (2000 and
			// 1500), sample 2 passes (1000 and 750), and at sample 4 the 3000/8 = 375 < 500 stops
			// the loop. Sample 4 then decodes 1000x750, which is still at least 500x500.
			while (options.outWidth / (sample * 2) >= outputX && options.outHeight / (sample * 2) >= outputY) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
		}
		return decode(uri, options);
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		// A null stream is reported as a null bitmap, so onCreate treats it like an unreadable
		// picture.
		InputStream in = getContentResolver().openInputStream(uri);
		if (in == null) {
			return null;
		}
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * Cuts the largest centred region of aspect aspectX:aspectY out of source and scales it to
	 * outputX by outputY. An aspect side of 0 or less keeps the whole picture; an output side of
	 * 0 or less keeps the region's own size. Returns source itself when nothing changes.
	 */
	public static Bitmap crop(Bitmap source, int aspectX, int aspectY, int outputX, int outputY) {
		int width = source.getWidth();
		int height = source.getHeight();
		// The products are taken in long so that a large side times a large aspect value cannot
		// overflow int. A picture wider than the aspect keeps its height; otherwise it keeps its
		// width.
		if (aspectX > 0 && aspectY > 0) {
			// Example: a 1000x1000 picture at aspect 1:2 gives a 500x1000 region.
			if ((long) width * aspectY > (long) height * aspectX) {
				width = (int) ((long) height * aspectX / aspectY);
			} else {
				height = (int) ((long) width * aspectY / aspectX);
			}
			// The clamp keeps an extreme aspect from giving an empty region: a 1000x10 picture at
			// aspect 1:1000 computes width 10*1/1000 = 0, which is raised to 1.
			width = Math.max(width, 1);
			height = Math.max(height, 1);
		}
		// The division rounds down, so an odd leftover puts the extra pixel on the right or
		// bottom: 1001 - 500 = 501 gives left 250.
		int left = (source.getWidth() - width) / 2;
		int top = (source.getHeight() - height) / 2;
		// Scaling happens only when both output sides are positive; one positive side alone is
		// ignored.
		int targetWidth = outputX > 0 && outputY > 0 ? outputX : width;
		int targetHeight = outputX > 0 && outputY > 0 ? outputY : height;
		// Only a full-picture region at its own size comes back as source. Any crop or scale
		// returns a new bitmap, which lets onCreate recycle source.
		if (left == 0 && top == 0 && width == source.getWidth() && height == source.getHeight()
				&& targetWidth == width && targetHeight == height) {
			return source;
		}

		// The result is always ARGB_8888, whatever the source config. FILTER_BITMAP_FLAG smooths
		// the scaling from the source rectangle to the target rectangle.
		Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(source, new Rect(left, top, left + width, top + height),
				new Rect(0, 0, targetWidth, targetHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/**
	 * Writes the cropped picture as a PNG to the output Uri. Returns false when it cannot be
	 * written.
	 */
	private boolean save() {
		try {
			// outputUri is not null here, because onCreate finished early without it.
			OutputStream out = getContentResolver().openOutputStream(outputUri);
			if (out == null) {
				return false;
			}
			try {
				// PNG is lossless, so the quality of 100 has no effect. A false from compress is
				// passed on as is.
				return cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// An IOException thrown by close itself is caught below, and it turns even a fully
				// written picture into false.
				out.close();
			}
		} catch (IOException | SecurityException ex) {
			return false;
		}
	}
}
