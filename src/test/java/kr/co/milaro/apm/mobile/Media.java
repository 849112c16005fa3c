/*
 * Publishes a ContentProvider under MediaStore's authority whose rows are the image files written
 * by add, so the app's media queries see exactly those files. register must run before add in each
 * test: it empties the list, mounts external storage, clears FileProvider's cached roots and
 * installs the provider. Each file's _ID is its list position plus one, and the newest file is
 * first.
 */
package kr.co.milaro.apm.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the device's media store: lists the image files that a test writes, or the one a URI's ID names. */
public class Media extends ContentProvider {
    /**
     * The list is static and shared with the provider instance Robolectric creates; adding a file
     * shifts the IDs of all earlier files up by one.
     */
    private static final List<File> images = new ArrayList<>();

    /**
     * Registers the store on a mounted external storage; FileProvider forgets the roots it cached
     * for an earlier test's folders.
     */
    static void register() {
        // Without this the files of an earlier test would still be listed and numbered.
        images.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Writes a JPEG whose left half is red and right half blue, newest first in the store. */
    static File add(String name, int width, int height) throws IOException {
        // Pixels with x below width / 2 are red: for a width of 96, x 0 to 47 is red and 48 to 95
        // is blue. Tests read the colours back to tell which part of an image a crop kept.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, x < width / 2 ? Color.RED : Color.BLUE);
            }
        }
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        // The result of mkdirs is not checked; the folder may already exist.
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Highest JPEG quality keeps the colours near pure red and blue after decoding, which
            // the tests' colour thresholds need.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Inserted at the front, so the newest file gets _ID 1.
        images.add(0, file);
        return file;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (File image : images) {
            // A numeric last segment selects one file by its ID. With [wide, square],
            // ".../media/2" returns only the square file, while a non-numeric segment such as
            // "media" returns every file.
            if (uri.getLastPathSegment().matches("\\d+") && !uri.getLastPathSegment().equals(String.valueOf(images.indexOf(image) + 1))) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // _ID is position plus one and DATA is the full path; any other requested column
                // gets the file name.
                row[i] = projection[i].equals(MediaStore.Images.Media._ID) ? images.indexOf(image) + 1
                        : projection[i].equals(MediaStore.Images.Media.DATA) ? image.getPath() : image.getName();
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as a JPEG, which holds because add writes only JPEGs.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes change nothing: insert returns null, and delete and update report zero rows.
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
