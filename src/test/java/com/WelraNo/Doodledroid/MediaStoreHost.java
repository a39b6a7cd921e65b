/*
 * A ContentProvider that plays the media store in tests. add() writes a picture under a numbered
 * Uri, and insert() hands out new numbered Uris, or null when told to refuse. openFile() opens the
 * file behind any Uri. fileOf() maps each Uri to a file in the cache folder by its last path
 * segment, so add(), insert() and openFile() agree on where a picture lives.
 */
package com.WelraNo.Doodledroid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's media store (authority "media"), the host's part: a picture the user picks lives
 * here, and an inserted row gets a Uri whose file can be written and read back.
 */
public class MediaStoreHost extends ContentProvider {
	/**
	 * Shared by add() and insert(), so their numbers never repeat: an add() followed by an
	 * insert() gives 1 and then 2.
	 */
	private int next;
	/** Set to make inserts fail, as a media store that refuses the row does. */
	public boolean refuseInserts;

	public static MediaStoreHost register() {
		return Robolectric.setupContentProvider(MediaStoreHost.class, "media");
	}

	/** A picture already on the phone, as the picker would return it. */
	public Uri add(Bitmap picture) throws IOException {
		Uri uri = Uri.parse("content://media/external/images/media/" + (++next));
		try (FileOutputStream out = new FileOutputStream(fileOf(uri))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return uri;
	}

	public File fileOf(Uri uri) {
		File dir = new File(getContext().getCacheDir(), "media");
		dir.mkdirs();
		// Only the last segment counts, so the same number under two different paths names the
		// same file.
		return new File(dir, uri.getLastPathSegment());
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (refuseInserts)
			return null;
		// Appends the next number to the given Uri: after one add(), an insert into
		// .../images/media returns .../images/media/2.
		return Uri.withAppendedPath(uri, String.valueOf(++next));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// parseMode turns a mode string such as "r" or "w" into open flags for the mapped file.
		return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Never returns rows.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Every Uri reports PNG, the format add() writes.
		return "image/png";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
