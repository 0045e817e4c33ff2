/*
 * Serves the verified update APK read-only under one fixed content URI for the system installer.
 * Every entry point goes through selected(), which accepts only that exact URI and only while
 * UpdateChannel's ready file exists. Any other URI gets null or FileNotFoundException, and all
 * write operations throw.
 */
package com.solsavex.sunshot;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
  static final String APK_TYPE = "application/vnd.android.package-archive";

  /**
   * Built from the package name, so the controller and the provider derive the same URI
   * independently.
   */
  static Uri apkUri(String packageName) { return Uri.parse("content://" + packageName + ".update/verified.apk"); }

  @Override public boolean onCreate() { return true; }

  private File selected(Uri uri) {
    if (getContext() == null || !apkUri(getContext().getPackageName()).equals(uri)) return null;
    File file = UpdateChannel.readyFile(getContext());
    return file.isFile() ? file : null;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file = selected(uri);
    // Only mode "r" is accepted; a request for "w" or "rw" fails even for the correct URI.
    if (!"r".equals(mode) || file == null) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) { return selected(uri) == null ? null : APK_TYPE; }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sort) {
    File file = selected(uri);
    if (file == null) return null;
    // A null projection defaults to the display name and size columns.
    if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(projection, 1);
    MatrixCursor.RowBuilder row = cursor.newRow();
    for (String column : projection) {
      if (OpenableColumns.DISPLAY_NAME.equals(column)) {
        row.add(UpdateChannel.FILE_NAME);
      } else if (OpenableColumns.SIZE.equals(column)) {
        row.add(file.length());
      } else row.add(null);
    }
    return cursor;
  }

  /**
   * The provider is read-only: insert, delete and update always throw.
   */
  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
