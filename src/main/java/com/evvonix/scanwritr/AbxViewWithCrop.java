/*
 * Decodes a preview of the photo no larger than the screen and asks the native wrapper for the
 * page corners on it, so the corners live in preview pixels. toView maps those pixels to the view
 * for drawing, and the touch handler maps back for dragging. rotate turns the preview and the
 * corners together. performCrop copies the state under the lock, decodes the full photo, scales
 * the corners up by the width ratio, warps and saves through the native wrapper. Every access to
 * bitmap, corners, imagePath and rotation goes through lock, because rotate runs off the UI thread
 * while drawing and touches read them on it.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evvonix.crop.AbxNativeCPPWrapper;
import com.evvonix.scanwritr.PaperSizes.PaperFormat;

/**
 * The crop screen's image: the photo fitted inside the view with the page's four corners, found
 * when it loads and dragged by touch. performCrop cuts the page out of the full-size photo, sets
 * it upright and writes it to croppedphoto.jpg.
 */
public class AbxViewWithCrop extends View {

    public final Object lock = new Object();
    /** The photo at the view's size, turned by rotation. */
    public Bitmap bitmap;
    /** In the bitmap's pixels: top-left, top-right, bottom-right, bottom-left. */
    public Point[] corners;
    public String imagePath;
    public int rotation;
    /**
     * -1 while no corner is held; otherwise an index into corners.
     */
    public int dragIndex = -1;
    public Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbxViewWithCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(AppUtils.dpToPx(context, 2));
        linePaint.setColor(AppUtils.getThemeColor(context, R.attr.generalTint));
        // Handles use the line colour at alpha 160 of 255.
        handlePaint.setColor(Color.argb(160, Color.red(linePaint.getColor()), Color.green(linePaint.getColor()), Color.blue(linePaint.getColor())));
    }

    /**
     * Shows the photo at path turned by viewRotation and finds the page on it. rotation is the turn
     * the photo came with; the callers pass the same for both. width and height are the photo's
     * size (0 when unknown).
     */
    public void loadImage(String path, int rotation, int width, int height, int viewRotation) {
        // The preview is capped near the screen's longer side, which keeps corner finding and
        // drawing cheap. performCrop later goes back to the file for full size.
        int maxSide = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        Bitmap preview = decode(path, viewRotation, Math.max(width, height), maxSide);
        // The corners are found on the preview, so they are in the same pixels as bitmap, toView
        // and the touch handler.
        Point[] found = AbxNativeCPPWrapper.findCorners(preview);
        // The slow decode and search run outside the lock, and the swap inside it, so onDraw never
        // sees the new bitmap with the old corners.
        synchronized (lock) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            bitmap = preview;
            corners = found;
            imagePath = path;
            this.rotation = viewRotation;
        }
        invalidate();
    }

    /** Turns the photo and its corners by angle degrees clockwise. Runs off the UI thread. */
    public void rotate(int angle) {
        synchronized (lock) {
            // The same matrix turns the bitmap and maps the corners, so they stay on the same
            // spots of the image. After rotating about the origin, the result is shifted so its
            // box starts at (0, 0). For 90 degrees on a 400x300 bitmap, (0, 0) lands at (300, 0),
            // the top-right of the 300x400 result.
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(bounds);
            matrix.postTranslate(-bounds.left, -bounds.top);
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // a quarter turn clockwise makes the top-left corner the top-right one
            int shift = ((angle / 90) % 4 + 4) % 4;
            Point[] turnedCorners = new Point[4];
            for (int i = 0; i < 4; i++) {
                float[] point = {corners[i].x, corners[i].y};
                matrix.mapPoints(point);
                // The corners are renumbered so the array keeps the order top-left, top-right,
                // bottom-right, bottom-left on the turned image.
                turnedCorners[(i + shift) % 4] = new Point(Math.round(point[0]), Math.round(point[1]));
            }
            bitmap.recycle();
            bitmap = turned;
            corners = turnedCorners;
            // The result stays in 0 to 359 for turns of one full circle or less; 0 plus -90 gives
            // 270.
            rotation = (rotation + angle + 360) % 360;
            CropState.setRotation(rotation);
        }
    }

    /** The rectangle inside the four corners, in the view's pixels. */
    public Rect getInnerCropRect() {
        synchronized (lock) {
            // Before loading, or after release, the result is an empty rectangle.
            if (bitmap == null) {
                return new Rect();
            }
            Point[] points = new Point[4];
            for (int i = 0; i < 4; i++) {
                points[i] = toView(corners[i].x, corners[i].y);
            }
            return ImageEnhancer.boundingRect(points[0], points[1], points[2], points[3]);
        }
    }

    /**
     * Cuts the page between the corners out of the full-size photo into an upright rectangle,
     * shaped like format when one is given, and writes it to croppedphoto.jpg. With keepSource the
     * page stays loaded as the source image of the enhance step. Progress goes to handler as
     * message 1 (arg1 of arg2).
     */
    public void performCrop(PaperFormat format, boolean keepSource, Handler handler) throws Exception {
        String path;
        int viewRotation;
        int previewWidth;
        Point[] points = new Point[4];
        // The state is copied under the lock, so the long decode and warp below run without
        // holding it, and a rotate or drag during them does not change this crop.
        synchronized (lock) {
            path = imagePath;
            viewRotation = rotation;
            previewWidth = bitmap.getWidth();
            for (int i = 0; i < 4; i++) {
                points[i] = new Point(corners[i]);
            }
        }
        // Four steps are reported as arg1 1 to 4 with arg2 4.
        handler.obtainMessage(1, 1, 4).sendToTarget();
        // Size 0 makes decode read the bounds itself, and maxSide 0 means no sampling. The same
        // rotation as the preview is used, so both images face the same way and the width ratio
        // maps one to the other.
        Bitmap image = decode(path, viewRotation, 0, 0);
        handler.obtainMessage(1, 2, 4).sendToTarget();
        // With a preview 1000 wide and a full image 4000 wide, scale is 4 and the corner (250,
        // 100) becomes (1000, 400).
        float scale = (float) image.getWidth() / previewWidth;
        for (Point point : points) {
            point.set(Math.round(point.x * scale), Math.round(point.y * scale));
        }
        Point size = ImageEnhancer.computeOutputSize(new Rect(0, 0, image.getWidth(), image.getHeight()), points, format, true);
        Bitmap page = AbxNativeCPPWrapper.warpPerspective(image, points, size.x, size.y);
        // The full-size photo is recycled as soon as the page is cut, which frees its memory
        // before the save.
        image.recycle();
        handler.obtainMessage(1, 3, 4).sendToTarget();
        AbxNativeCPPWrapper.setSrcMat(page);
        AbxNativeCPPWrapper.saveSrcMat2File(AppUtils.getOutputPath("croppedphoto.jpg", true), AppUtils.getSaveWidth(), AppUtils.getSaveHeight());
        // Without keepSource the native source image is cleared again after saving.
        if (!keepSource) {
            AbxNativeCPPWrapper.setSrcMat(null);
        }
        handler.obtainMessage(1, 4, 4).sendToTarget();
    }

    public void release() {
        synchronized (lock) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /** Drops a drag in progress. */
    public void pause() {
        dragIndex = -1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // A recycled bitmap can no longer be drawn, so that case is skipped as well as a
            // missing one.
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            Point topLeft = toView(0, 0);
            Point bottomRight = toView(bitmap.getWidth(), bitmap.getHeight());
            // The bitmap is drawn into the rectangle toView gives for its own corners, the same
            // mapping used for the page corners.
            canvas.drawBitmap(bitmap, null, new Rect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y), bitmapPaint);
            float radius = AppUtils.dpToPx(getContext(), 12);
            for (int i = 0; i < 4; i++) {
                Point from = toView(corners[i].x, corners[i].y);
                // (i + 1) % 4 also joins the bottom-left corner back to the top-left, which closes
                // the outline.
                Point to = toView(corners[(i + 1) % 4].x, corners[(i + 1) % 4].y);
                canvas.drawLine(from.x, from.y, to.x, to.y, linePaint);
                canvas.drawCircle(from.x, from.y, radius, handlePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        synchronized (lock) {
            if (bitmap == null) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // the corner nearest to the finger, if it is within reach
                    double nearest = AppUtils.dpToPx(getContext(), 48);
                    dragIndex = -1;
                    for (int i = 0; i < 4; i++) {
                        Point corner = toView(corners[i].x, corners[i].y);
                        double distance = Math.hypot(corner.x - event.getX(), corner.y - event.getY());
                        if (distance < nearest) {
                            nearest = distance;
                            dragIndex = i;
                        }
                    }
                    return dragIndex >= 0;
                case MotionEvent.ACTION_MOVE:
                    if (dragIndex >= 0) {
                        float scale = getScale();
                        // This undoes toView. With scale 0.5 and left offset 40, a touch at x 240
                        // gives (240 - 40) / 0.5 = 400 bitmap pixels.
                        corners[dragIndex].set(Math.round((event.getX() - getLeftOffset(scale)) / scale), Math.round((event.getY() - getTopOffset(scale)) / scale));
                        // ImageEnhancer.clampCornerPoints gets the dragged index and the bitmap's
                        // bounds after each move.
                        ImageEnhancer.clampCornerPoints(dragIndex, corners, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                        invalidate();
                    }
                    return true;
                default:
                    // Up, cancel and pointer events all end the drag.
                    dragIndex = -1;
                    return true;
            }
        }
    }

    public float getScale() {
        // The fit-inside factor. For a 1080x1920 view and a 2000x1500 bitmap, min(0.54, 1.28)
        // gives 0.54.
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    public float getLeftOffset(float scale) {
        // The image is centred; the example above gives left 0 and top (1920 - 810) / 2 = 555.
        return (getWidth() - bitmap.getWidth() * scale) / 2;
    }

    public float getTopOffset(float scale) {
        return (getHeight() - bitmap.getHeight() * scale) / 2;
    }

    /** A point of the bitmap where the view shows it. */
    public Point toView(int x, int y) {
        float scale = getScale();
        return new Point(Math.round(getLeftOffset(scale) + x * scale), Math.round(getTopOffset(scale) + y * scale));
    }

    /**
     * The photo at path, sampled down by powers of two while its longer side stays above maxSide
     * (0: full size), turned by rotation. size is its longer side if known, else 0.
     */
    public static Bitmap decode(String path, int rotation, int size, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (size <= 0) {
            // Only the bounds are read here, without pixels, to learn the longer side.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            size = Math.max(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
        }
        options.inSampleSize = 1;
        // The sample size doubles while the halved side still reaches maxSide. With size 4000 and
        // maxSide 1080, 4000 / 2 = 2000 keeps going and 4000 / 4 = 1000 stops, so the sample is 2
        // and the longer side 2000.
        while (maxSide > 0 && size / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap image = BitmapFactory.decodeFile(path, options);
        // For 0 or a whole number of turns, the decoded image is returned without a copy.
        if (rotation % 360 == 0) {
            return image;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        Bitmap turned = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        // The unrotated decode is recycled once the turned copy exists.
        image.recycle();
        return turned;
    }
}
