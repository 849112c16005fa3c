/*
 * Rights a bitmap decoded from a file by reading the file's EXIF orientation tag and building a
 * matrix for it. The method then redraws the bitmap through that matrix. It handles only the three
 * turns and the two mirrorings; every other value leaves the bitmap untouched.
 */
package kr.co.milaro.apm.mobile.SelectImages;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {
    /**
     * Turns the decoded bitmap of the file at path upright by the file's EXIF orientation. The
     * given bitmap is recycled when a new one is returned.
     */
    public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int orientation;
        try {
            // A file without the tag reads as NORMAL and reaches the default branch.
            orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            // An unreadable file keeps the bitmap as it is, and the bitmap is not recycled.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(270);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                // Negating x mirrors the image left to right; createBitmap shifts the result back
                // into positive bounds.
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            // NORMAL, transpose, transverse and unknown values all return the bitmap unchanged.
            default:
                return bitmap;
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Recycling only a distinct copy keeps the returned bitmap usable.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }
}
