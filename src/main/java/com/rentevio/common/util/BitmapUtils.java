package com.rentevio.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BitmapUtils {

    /**
     * Degrees the photo must turn to stand upright, from its EXIF orientation; 0 when unknown.
     */
    public static int getRotation(String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap decode(Context context, File file) {
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        final Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as dir/name with the format's extension; null when it can't be written.
     */
    public static File save(Bitmap bitmap, File dir, String name, Bitmap.CompressFormat format) {
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        final File file = new File(dir, name + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 90, out) ? file : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
