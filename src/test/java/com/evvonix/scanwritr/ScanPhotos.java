/*
 * Builds the synthetic photo that the scan tests feed in, and the checks on what the app makes of
 * it. placement is the page's rotation and offset. scene draws with it, and tests reuse it to find
 * where page features land in a picture. cameraJpeg writes the scene sideways, as a quarter-turned
 * camera would, and jpeg and write turn bitmaps into bytes and files. assertUprightPage samples
 * luminance at fractions of a page derived from page coordinates, so it holds for a crop of any
 * resolution. waitFor is the shared way to let background threads and the main looper make
 * progress.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;

import com.evvonix.crop.AbxNativeCPPWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The photo made for the run: a light page (A4's shape) with a dark heading line at its top left and
 * dark lines of text, turned 10 degrees, on a darker table; and the checks on what becomes of it.
 */
public class ScanPhotos {
    /**
     * 480 / 340 is about 1.412, within the 0.05 of √2 that assertUprightPage allows.
     */
    static final int PAGE_W = 340;
    static final int PAGE_H = 480;

    /** Where the page lies in the scene. */
    static Matrix placement() {
        Matrix placement = new Matrix();
        // The page turns about its centre (170, 240) and is then moved by (130, 160), which puts
        // its centre at (300, 400), the scene's centre. Its corners land near (174, 134), (509,
        // 193), (426, 666) and (91, 607), all inside 600 x 800.
        placement.postRotate(10, PAGE_W / 2f, PAGE_H / 2f);
        placement.postTranslate(130, 160);
        return placement;
    }

    /** The scene as one sees it: 600 x 800, the page's top up. */
    static Bitmap scene() {
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        // A dark table, light paper and near-black ink give the contrast the thresholds rely on:
        // above 150 for paper, below 100 for ink.
        canvas.drawColor(Color.rgb(70, 60, 50));
        canvas.setMatrix(placement());
        Paint paint = new Paint();
        paint.setColor(Color.rgb(225, 222, 210));
        canvas.drawRect(0, 0, PAGE_W, PAGE_H, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        // The heading spans x 30..150 and y 36..46. Its middle (90, 41) is the point sampled for
        // ink, and (250, 41) is blank paper to its right.
        canvas.drawRect(30, 36, 150, 46, paint);
        // Lines start at y 100, 130, … 430, each 8 high. So y 104 falls inside the first line, 119
        // is paper between the first two lines, and 404 falls inside the line at 400.
        for (int y = 100; y < PAGE_H - 40; y += 30) {
            canvas.drawRect(30, y, PAGE_W - 30, y + 8, paint);
        }
        return photo;
    }

    /** The scene as a camera mounted a quarter turn off writes it (the turn back is 90 degrees). */
    static byte[] cameraJpeg() {
        Matrix turn = new Matrix();
        // A quarter turn makes the 600 x 800 scene an 800 x 600 picture. The app has to turn it
        // back to find the page where placement says.
        turn.postRotate(-90);
        Bitmap scene = scene();
        // createBitmap applies the turn to the whole scene with filtering and moves the result to
        // start at 0, 0.
        return jpeg(Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), turn, true));
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** A picture file of the JPEG data (the scene's, for an import). */
    static File write(File folder, String name, byte[] jpeg) throws IOException {
        // The folder is made first because FileOutputStream needs it to exist; a folder that
        // already exists is left as it is.
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        return file;
    }

    static int lum(Bitmap image, float x, float y) {
        // x and y are fractions from 0 to 1, scaled by width − 1 and height − 1 so that 1.0 hits
        // the last pixel. For example, 0.5 on a 340-wide image gives round(169.5) = 170.
        return AbxNativeCPPWrapper.luminance(image.getPixel(Math.round(x * (image.getWidth() - 1)), Math.round(y * (image.getHeight() - 1))));
    }

    /**
     * The page cut out upright in A4's shape: no table left in its corners, the heading at the top
     * left, each text line straight across with paper between the lines.
     */
    static void assertUprightPage(Bitmap page) {
        double ratio = (double) page.getHeight() / page.getWidth();
        assertTrue("ratio " + ratio, Math.abs(ratio - Math.sqrt(2)) < 0.05);
        // The corners are sampled 2% in from the edges. Light there means no table was left in the
        // crop.
        float[][] corners = {{0.02f, 0.02f}, {0.98f, 0.02f}, {0.98f, 0.98f}, {0.02f, 0.98f}};
        for (float[] c : corners) {
            assertTrue("corner " + c[0] + "," + c[1] + ": " + lum(page, c[0], c[1]), lum(page, c[0], c[1]) > 150);
        }
        // Page coordinates over PAGE_W and PAGE_H give fractions: 90/340 and 41/480 find the
        // heading at any output size.
        assertTrue("heading", lum(page, 90f / PAGE_W, 41f / PAGE_H) < 100);
        assertTrue("right of the heading", lum(page, 250f / PAGE_W, 41f / PAGE_H) > 150);
        // Samples at x = 50, 70, … 270, across the middle of each line.
        for (float x = 50; x < PAGE_W - 50; x += 20) {
            assertTrue("line at x " + x, lum(page, x / PAGE_W, 104f / PAGE_H) < 100);
            assertTrue("paper at x " + x, lum(page, x / PAGE_W, 119f / PAGE_H) > 150);
            assertTrue("last line at x " + x, lum(page, x / PAGE_W, 404f / PAGE_H) < 100);
        }
    }

    static Bitmap read(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Lets the main thread run, until done holds or about ten seconds have passed. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Each round also moves the paused main looper's clock 100 ms on, so delayed posts run
            // as well as those due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // A task leaves the queue just before its result is posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
