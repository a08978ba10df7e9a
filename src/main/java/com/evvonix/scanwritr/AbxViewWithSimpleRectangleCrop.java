/*
 * Keeps the crop rectangle in image pixels and works out where the image sits in the view on each
 * draw, storing it in imageRect. The touch handler converts touches with imageRect, so the view
 * responds only after it has been drawn once. ACTION_DOWN picks which handle moves, ACTION_MOVE
 * changes crop within the image, and lastX and lastY carry the previous touch for whole-rectangle
 * moves. getCroppedBitmap rounds crop to whole pixels and saves that part.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

/**
 * Shows an image with a crop rectangle over it. A touch near a corner drags that corner, a touch
 * inside moves the rectangle. getCroppedBitmap writes the part inside the rectangle as a PNG
 * signature file.
 */
public class AbxViewWithSimpleRectangleCrop extends View {
    /**
     * Empty until setImageFile is called.
     */
    public String bitmapFileName = "";
    public Bitmap bitmap;
    /** The crop rectangle in image pixels. */
    public RectF crop = new RectF();
    /** Where the image is drawn in the view. */
    public RectF imageRect = new RectF();
    /**
     * -1 means nothing is held; 0 to 3 are the corners clockwise from top-left; 4 moves the whole
     * rectangle.
     */
    public int dragCorner = -1;
    /**
     * The previous touch in image pixels, used for the step of a whole-rectangle move.
     */
    public float lastX, lastY;
    public Paint shadePaint = new Paint();
    public Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbxViewWithSimpleRectangleCrop(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Half-transparent black darkens everything outside the frame.
        shadePaint.setColor(Color.argb(128, 0, 0, 0));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(AppUtils.dpToPx(context, 2));
    }

    public String getBitmapFileName() {
        return bitmapFileName;
    }

    public void setImageFile(String path) {
        bitmapFileName = path;
        bitmap = BitmapFactory.decodeFile(path);
        // decodeFile gives null when it fails. The crop is then left as it was and onDraw draws
        // nothing.
        if (bitmap != null)
            crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    /** The cropped image as a new signature file, its path. */
    public String getCroppedBitmap() throws Exception {
        Rect r = new Rect();
        crop.round(r);
        // At least one pixel each way, so createBitmap never gets a zero size.
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
        // The elapsed time in the name keeps each saved crop in its own file.
        String path = AppUtils.createSignatureFilePath("signature-" + SystemClock.elapsedRealtime() + ".png", true);
        try (FileOutputStream out = new FileOutputStream(path)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    public final float scale() {
        // Equals the s of the last onDraw, since imageRect is the bitmap's width times s.
        return imageRect.width() / bitmap.getWidth();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        // Fit inside and centre. For a 1000x800 view and a 500x500 bitmap, s is 1.6, left is (1000
        // - 800) / 2 = 100 and top is 0.
        float s = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * s) / 2, top = (getHeight() - bitmap.getHeight() * s) / 2;
        imageRect.set(left, top, left + bitmap.getWidth() * s, top + bitmap.getHeight() * s);
        canvas.drawBitmap(bitmap, null, imageRect, null);
        RectF frame = new RectF(left + crop.left * s, top + crop.top * s, left + crop.right * s, top + crop.bottom * s);
        // The bands above and below span the image's full width. The left and right bands only
        // fill between frame.top and frame.bottom, so no area is shaded twice.
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // imageRect stays empty until the first draw, so earlier touches are refused.
        if (bitmap == null || imageRect.isEmpty())
            return false;
        float s = scale();
        // The touch in image pixels.
        float x = (event.getX() - imageRect.left) / s, y = (event.getY() - imageRect.top) / s;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The reach is 24dp turned into image pixels. The loop keeps the last match, so
                // when the reaches overlap on a small rectangle the higher index wins. A touch
                // inside but near no corner moves the whole rectangle, and one outside leaves -1,
                // so moves then change nothing.
                float reach = AppUtils.dpToPx(getContext(), 24) / s;
                float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top}, {crop.right, crop.bottom}, {crop.left, crop.bottom}};
                dragCorner = -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.abs(corners[i][0] - x) < reach && Math.abs(corners[i][1] - y) < reach)
                        dragCorner = i;
                }
                if (dragCorner == -1 && crop.contains(x, y))
                    dragCorner = 4;
                break;
            case MotionEvent.ACTION_MOVE:
                // 16dp in image pixels, so edges stay that far apart and the rectangle cannot
                // collapse or turn inside out.
                float minSize = AppUtils.dpToPx(getContext(), 16) / s;
                // The touch is clamped to the image, so dragged edges stop at its border.
                x = Math.max(0, Math.min(bitmap.getWidth(), x));
                y = Math.max(0, Math.min(bitmap.getHeight(), y));
                if (dragCorner == 0 || dragCorner == 3)
                    crop.left = Math.min(x, crop.right - minSize);
                if (dragCorner == 1 || dragCorner == 2)
                    crop.right = Math.max(x, crop.left + minSize);
                if (dragCorner == 0 || dragCorner == 1)
                    crop.top = Math.min(y, crop.bottom - minSize);
                if (dragCorner == 2 || dragCorner == 3)
                    crop.bottom = Math.max(y, crop.top + minSize);
                if (dragCorner == 4) {
                    // The step is clamped so the rectangle stays inside the image. With crop.left
                    // 10 and a step of -30, dx is max(-10, -30) = -10, which stops it at the left
                    // edge.
                    float dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, x - lastX));
                    float dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, y - lastY));
                    crop.offset(dx, dy);
                }
                invalidate();
                break;
        }
        // Updated on every event, including ACTION_DOWN, so the first move measures from where the
        // finger went down.
        lastX = x;
        lastY = y;
        return true;
    }
}
