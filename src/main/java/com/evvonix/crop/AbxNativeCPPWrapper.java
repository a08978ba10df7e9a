/*
 * Finds, straightens and cleans up a page image and writes images to files, keeping its working
 * images in static fields shared by every caller. findCorners and warpPerspective produce an
 * upright page that setSrcMat stores. createBlurImage must then run before normalizeBitmap, and
 * normalizeBitmap with a null target and the *OptimizeSource methods change srcMat in place before
 * saveSrcMat2File writes it. abxOpenBitmap, abxDrawPoly and abxCloseBitmap must be called in that
 * order around one shared canvas. The remaining methods are pixel helpers for thresholds,
 * luminance, 5 x 5 filters and level stretching.
 */
package com.evvonix.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The maker's native library, which this tree does not hold, written in Java. inte is its start:
 * it is handed the installed package's path and records what it finds there; getinte hands that
 * report back for AppUtils.setNativeInfo.
 */
public class AbxNativeCPPWrapper {

    /**
     * Starts empty, so getinte returns an empty string until inte has run; inte overwrites it with
     * the file name and its size in bytes, and a path that does not exist gives a size of 0.
     */
    public static String packageInfo = "";

    public static void inte(String apkPath) {
        File apk = new File(apkPath);
        packageInfo = apk.getName() + ":" + apk.length();
    }

    public static String getinte() {
        return packageInfo;
    }

    /*
     * Images. One source image lives in the process like the library's native one: the crop step
     * leaves the cropped page in it (setSrcMat), the enhance step's final run works on it in place
     * (createBlurImage, normalizeBitmap(null, ...), *OptimizeSource) and saveSrcMat2File writes it.
     */
    public static Bitmap srcMat;
    /** The page's background (paper and light) estimated by createBlurImage, at a small size. */
    public static Bitmap blurMat;
    /** The image opened by abxOpenBitmap, drawn on by abxDrawPoly and written by abxCloseBitmap. */
    public static Bitmap canvasBitmap;
    /**
     * Set only by abxOpenBitmap and cleared by abxCloseBitmap, so abxDrawPoly works only between
     * those two calls.
     */
    public static Canvas canvas;

    public static void setSrcMat(Bitmap bitmap) {
        srcMat = bitmap;
        // The old background estimate belongs to the previous source, so it is dropped;
        // normalizeBitmap does nothing until createBlurImage runs again.
        blurMat = null;
    }

    /**
     * The four corners of a light page on a darker background, in the bitmap's pixels, ordered
     * top-left, top-right, bottom-right, bottom-left. The image is sampled down, split into light
     * and dark at Otsu's threshold, and the largest light region is taken as the page; its corners
     * are the region's points furthest out along the four diagonals. Without such a region (under
     * a twentieth of the image) the image's own corners are returned.
     */
    public static Point[] findCorners(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The longest side is cut to at most 256 pixels and never enlarged; e.g. 4000 x 3000 gives
        // scale 0.064 and a 256 x 192 grid.
        float scale = Math.min(1f, 256f / Math.max(width, height));
        int w = Math.max(1, Math.round(width * scale));
        int h = Math.max(1, Math.round(height * scale));
        int[] pixels = pixelsOf(Bitmap.createScaledBitmap(bitmap, w, h, true));

        int[] histogram = new int[256];
        int[] lum = new int[w * h];
        for (int i = 0; i < lum.length; i++) {
            lum[i] = luminance(pixels[i]);
            histogram[lum[i]]++;
        }
        // Pixels strictly above the threshold count as light (page); a pixel equal to it is dark.
        int threshold = otsuThreshold(histogram, lum.length);

        // largest 4-connected region of pixels above the threshold
        int[] region = new int[lum.length];
        // Breadth-first flood fill: region holds each pixel's label (0 means unvisited) and queue,
        // sized for every pixel, is reused for each region since a pixel is queued at most once.
        // tail ends as the region's pixel count.
        int[] queue = new int[lum.length];
        int best = 0;
        int bestSize = 0;
        int label = 0;
        for (int start = 0; start < lum.length; start++) {
            if (lum[start] <= threshold || region[start] != 0) {
                continue;
            }
            label++;
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            region[start] = label;
            while (head < tail) {
                int p = queue[head++];
                int x = p % w;
                // Left and right neighbours are blocked at the row ends with -1 so the fill never
                // wraps onto the next row; up and down are left to the bounds check below.
                int[] next = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, p - w, p + w};
                for (int n : next) {
                    if (n >= 0 && n < lum.length && region[n] == 0 && lum[n] > threshold) {
                        region[n] = label;
                        queue[tail++] = n;
                    }
                }
            }
            // Strictly greater keeps the first-found region when two are the same size.
            if (tail > bestSize) {
                bestSize = tail;
                best = label;
            }
        }
        // E.g. on a 256 x 192 grid (49152 pixels) the page must cover at least 2457 pixels; a
        // smaller largest region, or no light pixel at all, falls back to the full image.
        if (bestSize < lum.length / 20) {
            return new Point[]{new Point(0, 0), new Point(width - 1, 0), new Point(width - 1, height - 1), new Point(0, height - 1)};
        }

        int[] corner = new int[4];
        // The starting extremes are the largest value for the two corners that minimise (top-left
        // and bottom-left, c 0 and 3, matching the c % 3 == 0 test) and the smallest for the two
        // that maximise.
        int[] extreme = {Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE};
        for (int p = 0; p < lum.length; p++) {
            if (region[p] != best) {
                continue;
            }
            int x = p % w;
            int y = p / w;
            // top-left: least x+y, top-right: most x-y, bottom-right: most x+y, bottom-left: least x-y
            int[] value = {x + y, x - y, x + y, x - y};
            for (int c = 0; c < 4; c++) {
                if (c % 3 == 0 ? value[c] < extreme[c] : value[c] > extreme[c]) {
                    extreme[c] = value[c];
                    corner[c] = p;
                }
            }
        }
        Point[] corners = new Point[4];
        for (int c = 0; c < 4; c++) {
            // a pixel's outer edge on the side of its corner
            float x = corner[c] % w + (c == 1 || c == 2 ? 1 : 0);
            float y = corner[c] / w + (c >= 2 ? 1 : 0);
            corners[c] = new Point(Math.min(width - 1, Math.round(x / scale)), Math.min(height - 1, Math.round(y / scale)));
        }
        return corners;
    }

    /**
     * The quadrilateral of the four corners (top-left, top-right, bottom-right, bottom-left) of
     * src, mapped onto an upright width x height rectangle.
     */
    public static Bitmap warpPerspective(Bitmap src, Point[] corners, int width, int height) {
        float[] from = new float[8];
        for (int i = 0; i < 4; i++) {
            from[i * 2] = corners[i].x;
            from[i * 2 + 1] = corners[i].y;
        }
        float[] to = {0, 0, width, 0, width, height, 0, height};
        Matrix matrix = new Matrix();
        // With four point pairs setPolyToPoly gives the perspective matrix that takes each corner
        // to the matching rectangle corner, so corners must come in the same order as the
        // rectangle points.
        matrix.setPolyToPoly(from, 0, to, 0, 4);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(src, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    /** Makes the background estimate of the source image used by the next normalizeBitmap. */
    public static void createBlurImage() {
        if (srcMat == null) {
            return;
        }
        // The background is estimated on at most 128 pixels along the long side, which keeps the
        // two 5 x 5 passes cheap and lets each pass cover a wide stretch of the page.
        float scale = Math.min(1f, 128f / Math.max(srcMat.getWidth(), srcMat.getHeight()));
        int w = Math.max(1, Math.round(srcMat.getWidth() * scale));
        int h = Math.max(1, Math.round(srcMat.getHeight() * scale));
        // the brightest nearby value wipes out text strokes, the mean smooths what is left
        int[] pixels = filter(filter(pixelsOf(Bitmap.createScaledBitmap(srcMat, w, h, true)), w, h, true), w, h, false);
        blurMat = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Text paper: each pixel of the source is divided by the background behind it, so the paper
     * turns even, and everything at least as light as the white point becomes paper. The white
     * point falls from 255 with the background removal level (0-100). The paper takes the colour
     * paperRed/Green/Blue. With bitmap null the source image itself is changed (final run), else
     * the result goes into bitmap at its size (preview). range gets the darkest and lightest level
     * before the white point.
     */
    public static void normalizeBitmap(Bitmap bitmap, int[] range, int paperRed, int paperGreen, int paperBlue, int removal) {
        if (srcMat == null || blurMat == null) {
            return;
        }
        Bitmap target = bitmap != null ? bitmap : srcMat;
        int w = target.getWidth();
        int h = target.getHeight();
        int[] pixels = pixelsOf(Bitmap.createScaledBitmap(srcMat, w, h, true));
        int[] background = pixelsOf(Bitmap.createScaledBitmap(blurMat, w, h, true));
        // The removal level is clamped to 0-100 and lowers the white point by up to 60: 0 gives
        // 255, 50 gives 225, 100 gives 195.
        int white = 255 - Math.max(0, Math.min(100, removal)) * 60 / 100;
        int[] paper = {paperRed, paperGreen, paperBlue};
        range[0] = 255;
        range[1] = 0;
        for (int i = 0; i < pixels.length; i++) {
            int[] out = new int[3];
            for (int c = 0; c < 3; c++) {
                int shift = 16 - c * 8;
                // Dividing by the background maps the paper behind each pixel to 255; e.g. 100 on
                // a background of 200 gives 127. Math.max(1, ...) keeps a black background from
                // dividing by zero.
                int value = Math.min(255, ((pixels[i] >> shift) & 0xff) * 255 / Math.max(1, (background[i] >> shift) & 0xff));
                // range is reset to 255 and 0 above, so it reflects only this call, and holds
                // values before the white point; it needs at least two elements.
                range[0] = Math.min(range[0], value);
                range[1] = Math.max(range[1], value);
                // Stretched so the white point reaches 255, then tinted: with white 225 and paper
                // red 240, a value of 200 becomes 226 and then 212.
                out[c] = Math.min(255, value * 255 / white) * paper[c] / 255;
            }
            pixels[i] = Color.rgb(out[0], out[1], out[2]);
        }
        // Written back at the target's own size; with a null bitmap this replaces srcMat's pixels,
        // which requires srcMat to be mutable.
        target.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Coloured paper: src's levels stretched and its colours strengthened, into dst. */
    public static void colorOptimize(Bitmap src, Bitmap dst) {
        optimize(src, dst, false);
    }

    public static void colorOptimizeSource() {
        if (srcMat != null) {
            // Source and destination are the same bitmap; optimize copies all pixels into an array
            // before writing, so writing over them does not disturb the reading.
            optimize(srcMat, srcMat, false);
        }
    }

    /** Grey paper: src's grey levels stretched, into dst. */
    public static void grayscaleOptimize(Bitmap src, Bitmap dst) {
        optimize(src, dst, true);
    }

    public static void grayscaleOptimizeSource() {
        if (srcMat != null) {
            optimize(srcMat, srcMat, true);
        }
    }

    /** Writes the source image as a JPEG, scaled down to fit maxWidth x maxHeight (either way round). */
    public static void saveSrcMat2File(String path, int maxWidth, int maxHeight) {
        if (srcMat == null) {
            return;
        }
        boolean landscape = srcMat.getWidth() > srcMat.getHeight();
        // The limits swap for landscape images, so maxWidth x maxHeight is read as portrait; e.g.
        // 4000 x 3000 with limits 1200 x 1600 gives scale 0.4 and a 1600 x 1200 output. The scale
        // is capped at 1, so smaller images are written unscaled.
        float scale = Math.min(1f, Math.min((float) (landscape ? maxHeight : maxWidth) / srcMat.getWidth(),
                (float) (landscape ? maxWidth : maxHeight) / srcMat.getHeight()));
        Bitmap output = scale < 1f ? Bitmap.createScaledBitmap(srcMat, Math.round(srcMat.getWidth() * scale), Math.round(srcMat.getHeight() * scale), true) : srcMat;
        writeImage(output, path, 90);
    }

    public static void abxOpenBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoded as mutable so the Canvas can draw on it.
        options.inMutable = true;
        canvasBitmap = BitmapFactory.decodeFile(path, options);
        canvas = new Canvas(canvasBitmap);
    }

    /** Fills the polygon of count points (x, y pairs in image pixels) in the colour red/green/blue. */
    public static void abxDrawPoly(int[] points, int count, int red, int green, int blue) {
        Path path = new Path();
        // points holds count x, y pairs; the first pair starts the path and close joins the last
        // point back to it, so points must hold at least 2 * count values.
        path.moveTo(points[0], points[1]);
        for (int i = 1; i < count; i++) {
            path.lineTo(points[i * 2], points[i * 2 + 1]);
        }
        path.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(red, green, blue));
        canvas.drawPath(path, paint);
    }

    public static void abxCloseBitmap(String path) {
        writeImage(canvasBitmap, path, 95);
        // Recycled straight after writing, so further drawing needs a new abxOpenBitmap.
        canvasBitmap.recycle();
        canvasBitmap = null;
        canvas = null;
    }

    /** The image at source with the text watermark in its lower right corner, as a JPEG at target; options 2 is the high export quality. */
    public static void addWatermark(String source, String watermark, String target, int options) {
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inMutable = true;
        Bitmap image = BitmapFactory.decodeFile(source, decode);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The text height is a thirtieth of the width but at least 12 px, and it is right-aligned
        // one text height in from the right and bottom edges; e.g. a 1500 px wide image gets 50 px
        // text ending 50 px from the right.
        paint.setTextSize(Math.max(12, image.getWidth() / 30f));
        paint.setColor(Color.argb(160, 90, 90, 90));
        paint.setTextAlign(Paint.Align.RIGHT);
        new Canvas(image).drawText(watermark, image.getWidth() - paint.getTextSize(), image.getHeight() - paint.getTextSize(), paint);
        // Any options value other than 2 gives quality 85; a .png target ignores the quality.
        writeImage(image, target, options == 2 ? 95 : 85);
        image.recycle();
    }

    /** The user half of the convert and OCR credentials: the account name itself. */
    public static String getU(String account) {
        return account;
    }

    /** The app's pin, the password half of those credentials: a digest of the platform and the app version. */
    public static String getP(int platformId, String versionName) {
        // nameUUIDFromBytes makes a version 3 UUID from the MD5 of "platformId:versionName";
        // without dashes it is 32 hex characters, and the same inputs always give the same pin.
        return UUID.nameUUIDFromBytes((platformId + ":" + versionName).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    public static void optimize(Bitmap src, Bitmap dst, boolean gray) {
        int w = dst.getWidth();
        int h = dst.getHeight();
        // src is scaled to dst's size unless the sizes already match, so dst sets the working
        // size.
        int[] pixels = pixelsOf(src.getWidth() == w && src.getHeight() == h ? src : Bitmap.createScaledBitmap(src, w, h, true));
        // the levels between the darkest and the lightest percent of the pixels are spread over 0-255
        int[] histogram = new int[256];
        for (int pixel : pixels) {
            histogram[luminance(pixel)]++;
        }
        int low = 0;
        int high = 255;
        // low climbs until the darkest levels hold at least 1% of the pixels and high comes down
        // the same way; under 100 pixels the 1% is 0, so low stays 0 and high stays 255.
        for (int sum = 0; low < 255 && (sum += histogram[low]) < pixels.length / 100; low++) ;
        for (int sum = 0; high > 0 && (sum += histogram[high]) < pixels.length / 100; high--) ;
        // span is at least 1 so a flat image cannot divide by zero; e.g. with low 20 and high 220,
        // a value of 120 maps to 127.
        int span = Math.max(1, high - low);
        for (int i = 0; i < pixels.length; i++) {
            int lum = luminance(pixels[i]);
            int[] out = new int[3];
            for (int c = 0; c < 3; c++) {
                int value = gray ? lum : (pixels[i] >> (16 - c * 8)) & 0xff;
                if (!gray) {
                    // Colour mode pushes each channel 25% further from the pixel's grey level
                    // before stretching; e.g. grey 100 and red 140 give red 150.
                    value = lum + (value - lum) * 5 / 4;
                }
                // Clamped because values outside low to high, and boosted channels, fall below 0
                // or above 255.
                out[c] = Math.max(0, Math.min(255, (value - low) * 255 / span));
            }
            pixels[i] = Color.rgb(out[0], out[1], out[2]);
        }
        dst.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /** Each channel replaced by the largest (max) or the mean value of its 5 x 5 neighbourhood. */
    public static int[] filter(int[] pixels, int w, int h, boolean max) {
        int[] result = new int[pixels.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] value = new int[3];
                int count = 0;
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        // Pixels past the edge repeat the nearest border pixel, so every output
                        // uses exactly 25 samples and count always ends at 25.
                        int nx = Math.max(0, Math.min(w - 1, x + dx));
                        int ny = Math.max(0, Math.min(h - 1, y + dy));
                        int pixel = pixels[ny * w + nx];
                        for (int c = 0; c < 3; c++) {
                            int channel = (pixel >> (16 - c * 8)) & 0xff;
                            // value starts at 0, so in max mode it becomes the channel's plain
                            // maximum and in mean mode a sum divided by count below; the results
                            // carry no source alpha.
                            value[c] = max ? Math.max(value[c], channel) : value[c] + channel;
                        }
                        count++;
                    }
                }
                result[y * w + x] = max ? Color.rgb(value[0], value[1], value[2]) : Color.rgb(value[0] / count, value[1] / count, value[2] / count);
            }
        }
        return result;
    }

    public static int otsuThreshold(int[] histogram, int total) {
        long sumAll = 0;
        for (int i = 0; i < 256; i++) {
            sumAll += (long) i * histogram[i];
        }
        long sumDark = 0;
        int countDark = 0;
        double bestVariance = -1;
        // Returned when no split has pixels on both sides, e.g. a single-colour image.
        int threshold = 127;
        for (int t = 0; t < 256; t++) {
            countDark += histogram[t];
            sumDark += (long) t * histogram[t];
            int countLight = total - countDark;
            if (countDark == 0 || countLight == 0) {
                continue;
            }
            double meanDark = (double) sumDark / countDark;
            double meanLight = (double) (sumAll - sumDark) / countLight;
            // This is the between-class variance up to a constant factor (dark count times light
            // count times the squared gap in means); the strict test keeps the first level on
            // ties, and levels up to t count as dark.
            double variance = (double) countDark * countLight * (meanDark - meanLight) * (meanDark - meanLight);
            if (variance > bestVariance) {
                bestVariance = variance;
                threshold = t;
            }
        }
        return threshold;
    }

    public static int luminance(int pixel) {
        // Integer weights 0.299, 0.587 and 0.114 on red, green and blue give 0-255; e.g. pure red
        // gives 76.
        return (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
    }

    public static int[] pixelsOf(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** A PNG for a .png path, else a JPEG of the given quality. */
    public static void writeImage(Bitmap bitmap, String path, int quality) {
        // Missing parent folders are created first; a relative path is taken against the working
        // directory.
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(path)) {
            boolean png = path.toLowerCase().endsWith(".png");
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            // IO failures surface as unchecked exceptions, so callers are not forced to catch
            // IOException.
            throw new UncheckedIOException(e);
        }
    }
}
