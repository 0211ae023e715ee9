/*
 * Exposes a single cached file, update.apk, through a content provider. getType and openFile
 * accept only that path, and opening is always read-only. query, insert, update and delete do
 * nothing.
 */
package eg.qadi.mushaf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves AppUpdater's update.apk to the installer as content://eg.qadi.mushaf.updates/update.apk,
 * read-only, and nothing else.
 */
public class UpdateProvider extends ContentProvider {
    /**
     * Compares the whole path, so any other name or any deeper path is refused; a null path also
     * gives false.
     */
    static boolean served(Uri uri) { return "/update.apk".equals(uri.getPath()); }
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return served(uri) ? "application/vnd.android.package-archive" : null; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!served(uri)) throw new FileNotFoundException(uri.toString());
        // The requested mode is ignored; if the file is absent, open throws FileNotFoundException
        // as well.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
