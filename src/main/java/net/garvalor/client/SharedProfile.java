/*
 * Serves read-only files kept in the "shared-profiles" folder of the app cache. `fresh` creates
 * that folder, deletes entries older than a day, and returns a new path named by a random UUID
 * (".zip" by default) without creating the file. A caller writes to that path and shares a URI
 * whose single path segment is the file name. `file` maps such URIs back to the folder and rejects
 * any other shape; `getType`, `openFile` and `query` all depend on it, and the write operations
 * throw.
 */
package net.garvalor.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public final class SharedProfile extends ContentProvider {
  static File fresh(Context context) throws IOException {
    return fresh(context, ".zip");
  }

  static File fresh(Context context, String extension) throws IOException {
    File directory = new File(context.getCacheDir(), "shared-profiles");
    // Throws if the folder is missing and cannot be created.
    if (!directory.isDirectory() && !directory.mkdir()) throw new IOException();
    File[] files = directory.listFiles();
    if (files != null) {
      long now = System.currentTimeMillis();
      // 86,400,000 ms is 24 hours. A failed delete is ignored and retried on the next call.
      for (File file : files) if (now - file.lastModified() > 86_400_000L) file.delete();
    }
    return new File(directory, UUID.randomUUID() + extension);
  }

  private File file(Uri uri) {
    String name = uri.getLastPathSegment();
    // A random UUID string is 36 lowercase hex digits and hyphens, so names from `fresh` match.
    // Any other name, extension or extra path segment throws `IllegalArgumentException`.
    if (name == null
        || !name.matches("[a-f0-9-]{36}\\.(zip|png)")
        || uri.getPathSegments().size() != 1) {
      throw new IllegalArgumentException();
    }
    return new File(new File(getContext().getCacheDir(), "shared-profiles"), name);
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public String getType(Uri uri) {
    return file(uri).getName().endsWith(".png") ? "image/png" : "application/zip";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only the exact mode "r" is accepted; "w" or "rw" get `FileNotFoundException`.
    if (!"r".equals(mode)) throw new FileNotFoundException();
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public Cursor query(
      Uri uri,
      String[] projection,
      String selection,
      String[] arguments,
      String order) {
    File file = file(uri);
    // A null projection gets the name and size columns. Requested columns other than these two
    // stay null in the row.
    String[] columns =
        projection == null ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE} : projection;
    MatrixCursor cursor = new MatrixCursor(columns);
    Object[] values = new Object[columns.length];
    for (int index = 0; index < columns.length; index++) {
      if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
        // A fixed name per type is shown instead of the UUID.
        values[index] = file.getName().endsWith(".png") ? "Route-QR.png" : "Route-profiles.zip";
      }
      // `length()` gives 0 if the file does not exist.
      if (OpenableColumns.SIZE.equals(columns[index])) values[index] = file.length();
    }
    cursor.addRow(values);
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
