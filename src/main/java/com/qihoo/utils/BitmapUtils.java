/*
 * Helpers for decoded bitmaps: one turns a bitmap upright from its file's EXIF orientation, the
 * other writes it compressed to a file after creating the parent directories.
 */
package com.qihoo.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

    /** The bitmap turned upright by the EXIF orientation of the image file it was read from. */
    public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations map to degrees; mirrored or unknown orientations give
            // 0 and leave the bitmap unrotated.
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException e) {
            // An unreadable file is treated as needing no rotation.
            degrees = 0;
        }
        if (degrees == 0) {
            // The same instance comes back when no rotation applies, so callers cannot count on a
            // new bitmap.
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filter true smooths the rotated pixels; width and height swap for 90 and 270.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static boolean savePicToPath(Bitmap bitmap, File file, int quality, Bitmap.CompressFormat format) {
        FileUtils.createParentDir(file);
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        }
    }
}
