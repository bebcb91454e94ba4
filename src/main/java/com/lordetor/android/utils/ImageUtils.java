package com.lordetor.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Pictures on this device: a photo made smaller before it is sent, and a photo read at about the
 * size it is shown.
 */
public class ImageUtils {

    /** The longest side, in pixels, of a photo made smaller before it is sent. */
    private static final int MAX_SIDE = 1280;

    /** Hears where the smaller copy of a photo was written. */
    public interface BitmapCallback {
        void onCompressed(String path);
    }

    /** Writes a smaller copy of the photo at path and hands its path to the callback. */
    public static void compress(String path, String fileName, BitmapCallback callback) {
        callback.onCompressed(compressImage(path, fileName));
    }

    /**
     * Writes a smaller JPEG copy of the photo at path, under fileName in the tempPhoto folder, and
     * returns its path; the photo's own path when it can't be read or written.
     */
    public static String compressImage(String path, String fileName) {
        Bitmap bitmap = decodeBitmap(path, MAX_SIDE, MAX_SIDE);
        if (bitmap == null) {
            return path;
        }
        File target = StorageUtils.getCacheFile("tempPhoto", fileName);
        target.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(target)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            return path;
        }
        return target.getPath();
    }

    /** The photo at path, scaled down by powers of two while it stays larger than width x height. */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
