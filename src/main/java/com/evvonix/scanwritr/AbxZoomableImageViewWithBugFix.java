/*
 * Draws the page in page pixels through viewMatrix. A sampled-down bitmap is stretched back to the
 * page's full size, then signature items and erased strokes are drawn on top. Pinch and pan change
 * viewMatrix directly, and matrixChanged reads the zoom back out and passes the change on to the
 * editor, or redraws only this view when no editor is attached. pause drops the bitmap and
 * prepareResume reloads it from imagePath, so the path must stay set between them. Erased strokes
 * are added with startErase and continueErase, and count-based restoreErased trims them.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import app.pdfexport.StrokeRenderer;

/**
 * The page under the edit view: the page image, the pictures and signature images placed on it
 * and the erased strokes, zoomed and panned by viewMatrix (page pixels to view pixels). Touches
 * the edit view does not use are handed here: one finger pans, two zoom. Each change of the
 * matrix goes through the editor, whose render throttle redraws this view and the edit view.
 */
public class AbxZoomableImageViewWithBugFix extends View {
    /**
     * Both are set by attach; until then refreshes go to this view alone.
     */
    public AbxEditView editView;
    public DocumentEditActivity editor;
    public Matrix viewMatrix = new Matrix();
    /**
     * Kept equal to the matrix's x scale by matrixChanged.
     */
    public float zoom = 1;
    public String imagePath = "";
    /** The page image, sampled down to at most MAX_SIZE pixels a side. */
    public Bitmap bitmap;
    /**
     * Full page size read from the file's bounds; bitmap may be smaller, and onDraw stretches it
     * to this size.
     */
    public int imageWidth, imageHeight;
    /**
     * In page pixels, since they are drawn after viewMatrix is applied.
     */
    public ArrayList<StrokeRenderer> erasedPaths = new ArrayList<>();
    public Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ScaleGestureDetector scaleDetector;
    public float lastX, lastY;
    public boolean panning = false;
    public static final int MAX_SIZE = 2048;

    public AbxZoomableImageViewWithBugFix(Context context, AttributeSet attrs) {
        super(context, attrs);
        erasePaint.setColor(Color.WHITE);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float f = detector.getScaleFactor();
                // Scaling about the focus point keeps the spot between the fingers in place. A
                // factor of 1.1 enlarges everything by 10% around it.
                viewMatrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
                matrixChanged(false);
                return true;
            }
        });
    }

    public void attach(AbxEditView editView, DocumentEditActivity editor) {
        this.editView = editView;
        this.editor = editor;
    }

    public void setImageBitmap(String path) {
        imagePath = path;
        loadBitmap();
        fitToView();
    }

    public final void loadBitmap() {
        // Cleared first, so an empty path leaves no image behind.
        bitmap = null;
        if (imagePath == null || imagePath.equals(""))
            return;
        BitmapFactory.Options bounds = AppUtils.readBitmapBounds(imagePath);
        imageWidth = bounds.outWidth;
        imageHeight = bounds.outHeight;
        bitmap = AppUtils.loadScaledBitmap(imagePath, MAX_SIZE);
    }

    public boolean isImageLoaded() {
        return bitmap != null;
    }

    /** The whole page, centred in the view. */
    public final void fitToView() {
        // Before layout, or without a known page size, nothing happens; onSizeChanged calls this
        // again once the view has a size.
        if (getWidth() == 0 || getHeight() == 0 || imageWidth <= 0 || imageHeight <= 0)
            return;
        // For a 1080x1920 view and a 2480x3508 page, z = min(0.435, 0.547) = 0.435, which leaves
        // about (1920 - 1527) / 2 = 196 pixels above and below.
        float z = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        viewMatrix.setScale(z, z);
        viewMatrix.postTranslate((getWidth() - imageWidth * z) / 2, (getHeight() - imageHeight * z) / 2);
        matrixChanged(true);
    }

    public void restoreBackground() {
        fitToView();
    }

    /** With force the editor redraws now, else at most every few milliseconds. */
    public final void matrixChanged(boolean force) {
        float[] values = new float[9];
        viewMatrix.getValues(values);
        // Reading the zoom from MSCALE_X works because this class only applies uniform scales and
        // translations, never a rotation or skew.
        zoom = values[Matrix.MSCALE_X];
        if (editor != null)
            editor.applyViewMatrix(force);
        else
            refresh();
    }

    public void setTranslation(float x, float y) {
        // The scale stays and only the pan is replaced.
        float[] values = new float[9];
        viewMatrix.getValues(values);
        values[Matrix.MTRANS_X] = x;
        values[Matrix.MTRANS_Y] = y;
        viewMatrix.setValues(values);
        matrixChanged(true);
    }

    public void refresh() {
        invalidate();
    }

    /** Opens another page of the document in the editor. */
    public void openPage(String twfPath) {
        // The document is opened before its background image is loaded.
        editor.openDocument(twfPath);
        editor.loadBackgroundImage();
    }

    public void pause() {
        // Only the reference is dropped; imagePath stays, so prepareResume can load it again.
        bitmap = null;
    }

    public void prepareResume() {
        if (bitmap == null)
            loadBitmap();
    }

    public void resume() {
        refresh();
    }

    public void removeSignatureBitmap(String path) {
        SignatureItem.forgetImage(path);
        refresh();
    }

    /** Starts an erased stroke at (x, y) in page pixels, width pixels wide. */
    public void startErase(int x, int y, int width) {
        // White strokes paint over the page in onDraw, which makes them look erased.
        StrokeRenderer stroke = new StrokeRenderer(width);
        stroke.setColor(Color.WHITE);
        stroke.addPoint(x, y);
        erasedPaths.add(stroke);
    }

    public void continueErase(int x, int y) {
        // A point given before any startErase is ignored.
        if (!erasedPaths.isEmpty())
            erasedPaths.get(erasedPaths.size() - 1).addPoint(x, y);
    }

    public int getErasedPathsCount() {
        return erasedPaths.size();
    }

    public ArrayList<StrokeRenderer> getErasedPaths() {
        return erasedPaths;
    }

    public void clearErased() {
        erasedPaths.clear();
        refresh();
    }

    /** Keeps the first count erased strokes. */
    public void restoreErased(int count) {
        // A count equal to or above the current size leaves the list unchanged. Unlike
        // clearErased, no redraw is requested here.
        while (erasedPaths.size() > count)
            erasedPaths.remove(erasedPaths.size() - 1);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmap == null)
            return;
        canvas.save();
        canvas.concat(viewMatrix);
        canvas.save();
        // Stretches the sampled bitmap back to full page size. A 4000x3000 page held as 2048x1536
        // is drawn at about 1.95 times, so everything after it uses full page pixels.
        canvas.scale((float) imageWidth / bitmap.getWidth(), (float) imageHeight / bitmap.getHeight());
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.restore();
        if (editView != null) {
            for (SignatureItem s : editView.getSignatureList()) {
                // Items are drawn at page position (0, 0) and scale 1, so viewMatrix alone places
                // them; items of type 2 are not drawn here.
                if (s.type != 2)
                    s.draw(canvas, 0, 0, 1, false);
            }
        }
        // Drawn after the images, so the white covers them as well as the page.
        for (StrokeRenderer stroke : erasedPaths)
            canvas.drawPath(strokePath(stroke), erasePaint);
        canvas.restore();
    }

    /** The triangles of an erased stroke as one path. */
    public final Path strokePath(StrokeRenderer stroke) {
        Path path = new Path();
        // The stroke's lock is held while its vertex buffer is read.
        synchronized (stroke.lock) {
            FloatBuffer vertices = stroke.vertexBuffer;
            // Each triangle takes 9 floats, with x and y at offsets 0 and 1, 3 and 4, and 6 and 7.
            // The bound compares vertexCount with float positions, and a partial triangle at the
            // end is skipped.
            for (int i = 0; vertices != null && i + 9 <= stroke.vertexCount; i += 9) {
                path.moveTo(vertices.get(i), vertices.get(i + 1));
                path.lineTo(vertices.get(i + 3), vertices.get(i + 4));
                path.lineTo(vertices.get(i + 6), vertices.get(i + 7));
                path.close();
            }
        }
        return path;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the scale detector first, so isInProgress is current for the pan
        // check below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                panning = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // After a second finger has lifted, panning starts again from the next move.
                if (panning && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // Moves by the change since the last event, so the page follows the finger
                    // without a jump.
                    viewMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    matrixChanged(false);
                }
                lastX = event.getX();
                lastY = event.getY();
                // Panning resumes only once a single finger remains, which keeps the jump from a
                // finger leaving out of the pan.
                panning = event.getPointerCount() == 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Pointer changes stop panning until the next single-finger move updates lastX and
                // lastY.
                panning = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                panning = false;
                // Lifting the last finger forces an immediate redraw after the throttled updates
                // made during the gesture.
                matrixChanged(true);
                break;
        }
        return true;
    }
}
