/*
 * Holds one placed image or drawn signature of a page and works out where it lies and how it is
 * drawn. An item comes from one of the constructors or from the page's saved JSON, and toJson
 * writes the same fields back. getBounds gives the page area from the image size or the strokes'
 * bounds times the scale, getScreenBounds maps that area to the screen, and draw paints the item.
 * Images are decoded once into a static map shared by all items.
 */
package com.evvonix.scanwritr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A signature or picture placed on a page, at position (its top-left corner in page pixels) and
 * scaled by scaleX/scaleY. type 0 is a picture, 1 a signature image, both drawn from the image
 * file at path by the background view; type 2 is a drawn signature, its strokes read from the
 * signature data file at path into drawing, and drawn by the edit view. A page keeps its items as
 * JSON (toJson), a drawn signature with its strokes, as the data file is made anew for each new
 * signature.
 */
public class SignatureItem {
    /** The decoded images of type 0 and 1 items, by path. */
    public static Map<String, Bitmap> images = new HashMap<>();

    public String path;
    public int type;
    public Point position = new Point(0, 0);
    public float scaleX = 1, scaleY = 1;
    public AbxEditPenMarker drawing;
    public Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** The drawn signature of the signature data file at path. */
    public SignatureItem(String path) {
        // Field initializers run first, so the drawing gets scale 1 here. A load failure is only
        // logged.
        setDrawing(path);
    }

    /** An image of the given type; with reload a decoded image kept for path is read again. */
    public SignatureItem(String path, int type, boolean reload) {
        if (reload)
            forgetImage(path);
        this.path = path;
        this.type = type;
    }

    public SignatureItem(JSONObject item) throws JSONException {
        path = item.getString("path");
        type = item.getInt("type");
        position = new Point(item.getInt("x"), item.getInt("y"));
        scaleX = (float) item.getDouble("scaleX");
        scaleY = (float) item.getDouble("scaleY");
        // The drawing key is optional. toJson's put with a null drawing removes the key, so an
        // image is saved without one and read back with drawing null.
        if (item.has("drawing"))
            drawing = new AbxEditPenMarker(item.getJSONObject("drawing"));
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("path", path).put("type", type).put("x", position.x).put("y", position.y)
                .put("scaleX", scaleX).put("scaleY", scaleY).put("drawing", drawing == null ? null : drawing.toJson());
    }

    /**
     * Removes path's bitmap from the shared map, so every item with that path decodes the file
     * again at its next getBitmap.
     */
    public static void forgetImage(String path) {
        images.remove(path);
    }

    public void setDrawing(String path) {
        try {
            loadDrawing(path);
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /** The signature image at path. */
    public void setSignatureImage(String path) {
        this.path = path;
        type = 1;
        drawing = null;
    }

    /** The drawn signature of the signature data file at path. */
    public void loadDrawing(String path) throws Exception {
        this.path = path;
        drawing = AbxEditPenMarker.load(path);
        drawing.setOffset(0, 0);
        // The drawing is scaled by scaleX alone, and its offset is reset so that position alone
        // places it.
        drawing.setScale(scaleX);
        type = 2;
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = images.get(path);
        if (bitmap == null) {
            // A file that cannot be decoded gives null and is not kept, so each call tries again.
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null)
                images.put(path, bitmap);
        }
        return bitmap;
    }

    /** The strokes' area with half the stroke width around it, in the drawing's own units. */
    public final Rect drawingBounds() {
        Rect r = drawing.getBounds();
        // A negative inset grows the rectangle: strokes at (10, 10, 50, 30) with width 4 give (8,
        // 8, 52, 32).
        r.inset(-drawing.getWidth() / 2, -drawing.getWidth() / 2);
        return r;
    }

    /** The area on the page, in page pixels. */
    public Rect getBounds() {
        int w = 0, h = 0;
        if (type == 2) {
            Rect r = drawingBounds();
            w = r.width();
            h = r.height();
        } else {
            Bitmap bitmap = getBitmap();
            if (bitmap != null) {
                w = bitmap.getWidth();
                h = bitmap.getHeight();
            }
        }
        // Sizes are scaled and cut to whole pixels: a 200 × 100 image at (30, 40) with scale 0.5
        // gives (30, 40, 130, 90). An image that cannot be read gives an empty rectangle at
        // position.
        return new Rect(position.x, position.y, position.x + (int) (w * scaleX), position.y + (int) (h * scaleY));
    }

    public Rect getScreenBounds(int tx, int ty, float z) {
        Rect r = getBounds();
        // Page coordinates are scaled, then shifted: left 30 with z 2 and tx 10 gives 70.
        return new Rect((int) (r.left * z + tx), (int) (r.top * z + ty), (int) (r.right * z + tx), (int) (r.bottom * z + ty));
    }

    /**
     * Draws the item moved by (x, y) and scaled by zoom on a canvas in page pixels; a drawn
     * signature's canvas is scaled by its drawing's scale as well.
     */
    public void draw(Canvas canvas, int x, int y, int zoom, boolean printing) {
        if (type == 2) {
            Rect r = drawingBounds();
            // Dividing position by the drawing's scale undoes the scaling the drawing applies.
            // Taking off r.left and r.top puts the padded corner of the strokes on position.
            drawing.draw(canvas, (int) (x + position.x / drawing.scale) - r.left, (int) (y + position.y / drawing.scale) - r.top,
                    zoom, null, null, printing);
            return;
        }
        Bitmap bitmap = getBitmap();
        if (bitmap == null)
            return;
        Rect r = getBounds();
        // The bitmap is stretched into its bounds moved by (x, y), and then every edge is
        // multiplied by zoom. An unreadable image draws nothing.
        canvas.drawBitmap(bitmap, null, new RectF((r.left + x) * zoom, (r.top + y) * zoom, (r.right + x) * zoom, (r.bottom + y) * zoom), paint);
    }
}
