/*
 * Turns an image file into an upright PNG for a signature. The constructor does all the work and
 * leaves the new file's path in outputPath. It throws IOException when the image cannot be decoded
 * or written.
 */
package com.evvonix.scanwritr;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads a photo or picture for a signature, turned upright by its rotation and, with scaleDown,
 * sampled down to about MAX_SIZE pixels a side, into a PNG in the temp folder at outputPath.
 */
public class SignatureImageLoader {
    public static final int MAX_SIZE = 1024;
    public String outputPath;

    public SignatureImageLoader(String path, int rotation, boolean scaleDown) throws IOException {
        // Without scaleDown the limit is Integer.MAX_VALUE, which is larger than any image side.
        Bitmap bitmap = AppUtils.loadScaledBitmap(path, scaleDown ? MAX_SIZE : Integer.MAX_VALUE);
        if (bitmap == null)
            throw new IOException("can't read " + path);
        // A rotation of 0, 360 or -360 leaves the bitmap as read, while -90 and 270 turn it the
        // same way.
        if (rotation % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        outputPath = AppUtils.createTempPath("signature", true);
        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
