package com.obdelia.customerservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

/** The device's gallery for the tests: every image URI stands for one picture file. */
public class GalleryProvider extends ContentProvider {

	/** The picture file; null stands for a provider that gives no file path. */
	public static String picture;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Only an _ID column and no rows, so the caller finds no DATA path.
		if (picture == null) {
			return new MatrixCursor(new String[] { MediaStore.Images.Media._ID });
		}
		// One row whose DATA column is the file path, the same for any URI asked.
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { picture });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, "1"); // the row a camera writes its picture into
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
