/*
 * Serves read-only file descriptors for paths named by a content URI, but only inside the app's
 * cache or files directory. The insert, query, update, delete and type methods do nothing and
 * return 0 or null.
 */
package com.CRM;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class TempFileProvider extends ContentProvider {
	public static final String AUTHORITY = "com.CRM.provider";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// This string check alone would accept ".." segments, so the canonical path is checked
		// again below.
		if (uri.getPath().startsWith(Glb.theApp.getCacheDir().getPath()) || uri.getPath().startsWith(Glb.theApp.getFilesDir().getPath())) {
			File f;
			boolean inside;
			try {
				f = new File(uri.getPath()).getCanonicalFile();
				inside = isWithin(f, Glb.theApp.getCacheDir()) || isWithin(f, Glb.theApp.getFilesDir());
			} catch (IOException e) {
				// A canonicalization failure is reported the same way as a path outside both
				// directories.
				throw new FileNotFoundException(uri.getPath()+" not found");
			}
			if (inside) {
				// Opens read-only whatever `mode` the caller asked for.
				return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}
		throw new FileNotFoundException(uri.getPath()+" not found");
	}

	private static boolean isWithin(File file, File dir) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops sibling matches: with base /x/cache, the path /x/cache2/a
		// fails because the prefix is "/x/cache/".
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String p = file.getCanonicalPath();
		return p.equals(base) || p.startsWith(prefix);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0;	 }
}
