/*
 * Exposes one file, update.apk in the app's private files directory, read-only through a content
 * URI with a fixed authority and path. Each entry point that reads calls file(uri) first, which
 * rejects any other URI with SecurityException. Insert, update and delete are unsupported, and
 * query returns a single row describing the file.
 */
package com.quavarix.mikong;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkProvider extends ContentProvider {
    /**
     * Both authority and path must match exactly; otherwise it throws instead of resolving any
     * other file.
     */
    private File file(Uri uri) {
        if (!"com.quavarix.mikong.updates".equals(uri.getAuthority()) || !"/update.apk".equals(uri.getPath())) {
            throw new SecurityException("Invalid update URI");
        }
        return new File(getContext().getFilesDir(), "update.apk");
    }

    @Override public String getType(Uri uri) {
        file(uri);
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than plain read, including read-write, is refused.
        if (!"r".equals(mode)) throw new SecurityException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Fills only the display-name and size columns, in the order requested, and null for any other
     * column; without a projection both are returned. Size is 0 while the file does not exist.
     */
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] selectionArgs, String sort) {
        File file = file(uri);
        if (columns == null) columns = new String[] {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        };
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? "家居助手.apk"
                : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
    @Override public boolean onCreate() { return true; }
}
