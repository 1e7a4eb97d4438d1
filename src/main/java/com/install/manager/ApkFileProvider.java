/*
 * Serves downloaded APK files, read-only and by bare file name, from the download folder so the
 * system installer can open them through a content Uri. getUri builds the Uri that openFile later
 * resolves back to a file. Queries, inserts, deletes and updates do nothing and return null or 0.
 */
package com.install.manager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.android.downloader.core.DownloadPath;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the system installer read access to a downloaded APK in the download folder, as
 * content://&lt;package&gt;.apkfiles/&lt;file name&gt;.
 */
public class ApkFileProvider extends ContentProvider {

    public static final String MIME_APK = "application/vnd.android.package-archive";

    public static Uri getUri(String packageName, File file) {
        // The name is Uri-encoded so that spaces or reserved characters stay within one path
        // segment.
        return Uri.parse("content://" + packageName + ".apkfiles/" + Uri.encode(file.getName()));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the bare name of the last segment is kept, so any directory parts are dropped and
        // the file is always looked up directly in the download folder.
        File file = new File(DownloadPath.getDownloadDir(), new File(uri.getLastPathSegment()).getName());
        // The requested mode is ignored; the file always opens read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return MIME_APK;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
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
