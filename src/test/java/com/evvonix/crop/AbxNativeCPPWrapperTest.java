/*
 * Draws a photo with Android graphics: a light page with dark bars, turned 12 degrees about its
 * centre and shifted onto a darker 600×600 table. The test then checks AbxNativeCPPWrapper's
 * corner finding, perspective warp and text-mode normalising against geometry it already knows.
 * placement() is the only source of the page's pose. It is used both to draw the photo and,
 * through pageCorners, to work out where the corners really are, so a change to it keeps both in
 * step.
 */
package com.evvonix.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The image engine on a photo made here: a light page with dark text lines, turned 12 degrees, on
 * a darker table (real pixels: robolectric.properties sets Robolectric's native graphics).
 */
@RunWith(RobolectricTestRunner.class)
public class AbxNativeCPPWrapperTest {

    static final int PAGE_W = 300;
    static final int PAGE_H = 420;

    /** The page's corners in the photo, top-left first, clockwise. */
    static Point[] pageCorners(Matrix placement) {
        // Page-space corners in the order top-left, top-right, bottom-right, bottom-left.
        // mapPoints transforms the array in place, and each corner is rounded to the nearest
        // pixel.
        float[] points = {0, 0, PAGE_W, 0, PAGE_W, PAGE_H, 0, PAGE_H};
        placement.mapPoints(points);
        Point[] corners = new Point[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = new Point(Math.round(points[i * 2]), Math.round(points[i * 2 + 1]));
        }
        return corners;
    }

    static Matrix placement() {
        Matrix matrix = new Matrix();
        // Rotates about the page centre (150, 210), then shifts by (150, 90), so the centre lands
        // at (300, 300). The half-diagonal is about 258, so the turned page stays within 42..558
        // of the 600 px photo.
        matrix.postRotate(12, PAGE_W / 2f, PAGE_H / 2f);
        matrix.postTranslate(150, 90);
        return matrix;
    }

    /** The page: light paper, dark lines of text 30 px apart from y = 60. */
    static void drawPage(Canvas canvas, int paper) {
        Paint paint = new Paint();
        paint.setColor(paper);
        canvas.drawRect(0, 0, PAGE_W, PAGE_H, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        // Bars start at y = 60, 90, … 360, 11 in all; each is 8 px tall and spans x = 30..270.
        for (int y = 60; y < PAGE_H - 40; y += 30) {
            canvas.drawRect(30, y, PAGE_W - 30, y + 8, paint);
        }
    }

    static Bitmap photo() {
        Bitmap photo = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        // The table is filled before the matrix is set, so it covers the whole bitmap; only the
        // page is drawn through the placement.
        canvas.drawColor(Color.rgb(70, 60, 50));
        canvas.setMatrix(placement());
        drawPage(canvas, Color.rgb(235, 235, 225));
        return photo;
    }

    @Test
    public void findsThePageCornersOnTheTable() {
        Point[] found = AbxNativeCPPWrapper.findCorners(photo());
        Point[] real = pageCorners(placement());
        for (int i = 0; i < 4; i++) {
            double off = Math.hypot(found[i].x - real[i].x, found[i].y - real[i].y);
            // Each corner may be at most 12 px away from its true position, measured as
            // straight-line distance.
            assertTrue("corner " + i + " found at " + found[i] + ", is at " + real[i], off < 12);
        }
    }

    @Test
    public void warpSetsThePageUpright() {
        Bitmap page = AbxNativeCPPWrapper.warpPerspective(photo(), pageCorners(placement()), PAGE_W, PAGE_H);
        assertEquals(PAGE_W, page.getWidth());
        // no table left in the corners, and each text line runs straight across
        int[][] inside = {{6, 6}, {PAGE_W - 7, 6}, {PAGE_W - 7, PAGE_H - 7}, {6, PAGE_H - 7}};
        for (int[] p : inside) {
            assertTrue(AbxNativeCPPWrapper.luminance(page.getPixel(p[0], p[1])) > 200);
        }
        // At x = 40..250, y = 64 lies inside the first bar (60..68) and must be dark, while y = 80
        // lies between bars and must be light.
        for (int x = 40; x < PAGE_W - 40; x += 10) {
            assertTrue("line at x " + x, AbxNativeCPPWrapper.luminance(page.getPixel(x, 64)) < 90);
            assertTrue("paper at x " + x, AbxNativeCPPWrapper.luminance(page.getPixel(x, 80)) > 180);
        }
    }

    @Test
    public void textModeTurnsUnevenPaperWhiteAndKeepsTheText() {
        // paper lit unevenly, from grey on the left to light on the right
        Bitmap source = Bitmap.createBitmap(PAGE_W, PAGE_H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        drawPage(canvas, Color.WHITE);
        Paint light = new Paint();
        // Multiplying by a grey-to-light horizontal gradient darkens the white paper to about 150
        // on the left and about 230 on the right; the bars darken with it.
        light.setShader(new LinearGradient(0, 0, PAGE_W, 0, Color.rgb(150, 150, 150), Color.rgb(230, 230, 230), Shader.TileMode.CLAMP));
        light.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(0, 0, PAGE_W, PAGE_H, light);

        AbxNativeCPPWrapper.setSrcMat(source);
        AbxNativeCPPWrapper.createBlurImage();
        // The preview is half size, 150×210, so preview y = 40 falls on source y = 80 (paper) and
        // y = 32 falls on source y = 64 (the first bar).
        Bitmap preview = Bitmap.createBitmap(PAGE_W / 2, PAGE_H / 2, Bitmap.Config.ARGB_8888);
        // normalizeBitmap is called after setSrcMat and createBlurImage, and it writes its output
        // into the preview bitmap that the checks then read.
        AbxNativeCPPWrapper.normalizeBitmap(preview, new int[2], 255, 255, 255, 100);

        for (int x = 10; x < PAGE_W / 2 - 10; x += 10) {
            // OR-ing in an opaque alpha compares only the colour, which must be pure white across
            // the whole uneven gradient.
            assertEquals("paper at x " + x, Color.WHITE, preview.getPixel(x, 40) | 0xff000000);
            // The bars span source x = 30..270, which is preview x = 15..135, so points within 20
            // px of either edge are not checked for text.
            assertTrue("text at x " + x, x < 20 || x > PAGE_W / 2 - 20 || AbxNativeCPPWrapper.luminance(preview.getPixel(x, 32)) < 100);
        }
    }
}
