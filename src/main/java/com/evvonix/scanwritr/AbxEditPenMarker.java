/*
 * Holds one pen or highlighter item and turns its points into drawable paths. Points come in
 * through startStroke and addPoint, or from the JSON constructor. Bounds and pointCount grow with
 * each point and can be counted again from the stroke lists. Any change to the strokes sets
 * pathsDirty, and prepareDraw, called at the start of draw, rebuilds the cached paths only then.
 * toJson, save and load write and read one shared JSON form, so an item can be saved and rebuilt
 * with the same strokes, offset and scale.
 */
package com.evvonix.scanwritr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A pen or marker item: strokes of points drawn with one colour and width. Points are kept as
 * they were added less the offset at that time, and drawn at point + offset, so setOffset and
 * moveTo shift the whole item. The editor adds points in page coordinates; the signature screen
 * in view coordinates. A page keeps its pens as JSON (toJson); the drawn signature is saved to and
 * loaded from the signature data file in the same form.
 */
public class AbxEditPenMarker {
    public static final int DEFAULT_PEN_COLOR = Color.BLACK;
    /**
     * Yellow at alpha 128 of 255, so what lies under the highlight still shows through.
     */
    public static final int DEFAULT_MARKER_COLOR = Color.argb(128, 255, 255, 0);

    public boolean marker;
    public int width;
    public int color;
    /** Drawing scale: 1 for pens, a signature's scale for a drawn signature. */
    public float scale = 1;
    public int offsetX = 0, offsetY = 0;
    /**
     * Each inner list is one stroke. addPoint always appends to the last one.
     */
    public List<List<Point>> strokes = new ArrayList<>();
    /** Bounds of the points, without the offset; empty while there are none. */
    public Rect bounds = new Rect();
    /**
     * Lets addPoint and updateBounds tell the first point, which starts the rectangle with set,
     * from later ones, which are joined with union; the first point is not joined to the empty
     * (0,0,0,0) rectangle.
     */
    public int pointCount = 0;
    /**
     * Cache built by prepareDraw, one Path for each stroke that is not empty.
     */
    public List<Path> paths = new ArrayList<>();
    public boolean pathsDirty = true;
    public Paint paint = new Paint();

    public AbxEditPenMarker(boolean marker, int width, int color) {
        this.marker = marker;
        this.width = width;
        this.color = color;
    }

    /**
     * Reads the object toJson writes. scale, offsetX and offsetY may be absent and then default to
     * 1, 0 and 0. The j + 1 bound drops an odd trailing number, so [3, 4, 5] gives the single
     * point (3, 4).
     */
    public AbxEditPenMarker(JSONObject item) throws JSONException {
        this(item.getBoolean("marker"), item.getInt("width"), item.getInt("color"));
        scale = (float) item.optDouble("scale", 1);
        // The points read next were saved without the offset, so they are stored as they are and
        // not shifted by it.
        setOffset(item.optInt("offsetX"), item.optInt("offsetY"));
        JSONArray list = item.getJSONArray("strokes");
        for (int i = 0; i < list.length(); i++) {
            JSONArray points = list.getJSONArray(i);
            List<Point> stroke = new ArrayList<>();
            for (int j = 0; j + 1 < points.length(); j += 2)
                stroke.add(new Point(points.getInt(j), points.getInt(j + 1)));
            strokes.add(stroke);
        }
        // Fills in bounds and pointCount, which the loop above leaves untouched.
        updateBounds();
    }

    public void startStroke() {
        strokes.add(new ArrayList<Point>());
        pathsDirty = true;
    }

    public void addPoint(int x, int y) {
        // A point that comes before any startStroke opens a stroke first, so the call never fails
        // on an empty list.
        if (strokes.isEmpty())
            startStroke();
        // The current offset is taken off, and draw adds it back, so the point shows where it was
        // given. With offset (10, 5), adding (30, 40) stores (20, 35), which is drawn at (30, 40).
        Point p = new Point(x - offsetX, y - offsetY);
        if (pointCount++ == 0)
            bounds.set(p.x, p.y, p.x, p.y);
        else
            bounds.union(p.x, p.y);
        strokes.get(strokes.size() - 1).add(p);
        pathsDirty = true;
    }

    public List<List<Point>> getStrokes() {
        // The caller gets the live list and may change it, so the paths are marked stale in
        // advance.
        pathsDirty = true;
        return strokes;
    }

    /** Counted again each time, as strokes may have been taken off through getStrokes. */
    public Rect getBounds() {
        updateBounds();
        return new Rect(bounds);
    }

    public void updateBounds() {
        // Starts from zero and an empty rectangle, so with no points the bounds stay empty.
        pointCount = 0;
        bounds.setEmpty();
        for (List<Point> stroke : strokes) {
            for (Point p : stroke) {
                if (pointCount++ == 0)
                    bounds.set(p.x, p.y, p.x, p.y);
                else
                    bounds.union(p.x, p.y);
            }
        }
    }

    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /** The top-left corner of the drawn points. */
    public Point getPosition() {
        return new Point(bounds.left + offsetX, bounds.top + offsetY);
    }

    public void moveTo(Point p) {
        // The offset is chosen so that bounds.left + offsetX equals p.x. With bounds.left 20 and
        // p.x 100, offsetX becomes 80.
        setOffset(p.x - bounds.left, p.y - bounds.top);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** The drawn area with half the stroke width around it, on a screen at zoom z and pan (tx, ty). */
    public Rect getScreenBounds(int tx, int ty, float z) {
        // Only the point coordinates are multiplied by scale and z; half the width is added first
        // in item units. With scale 1, z 2, width 4, bounds.left 10, offsetX 5 and tx 100, the
        // left edge is (10 + 5 - 2) * 2 + 100 = 126.
        float f = scale * z;
        float half = width / 2f;
        return new Rect((int) ((bounds.left + offsetX - half) * f + tx), (int) ((bounds.top + offsetY - half) * f + ty),
                (int) ((bounds.right + offsetX + half) * f + tx), (int) ((bounds.bottom + offsetY + half) * f + ty));
    }

    public void prepareDraw() {
        // Paths are rebuilt only after a change, so repeated draws of an unchanged item reuse
        // them.
        if (!pathsDirty)
            return;
        paths.clear();
        for (List<Point> stroke : strokes) {
            // An empty stroke, for example one just begun with startStroke, makes no path.
            if (stroke.isEmpty())
                continue;
            Path path = new Path();
            path.moveTo(stroke.get(0).x, stroke.get(0).y);
            // A single point still draws a dot.
            path.lineTo(stroke.get(0).x + 0.1f, stroke.get(0).y);
            for (int i = 1; i < stroke.size(); i++)
                path.lineTo(stroke.get(i).x, stroke.get(i).y);
            paths.add(path);
        }
        pathsDirty = false;
    }

    /**
     * Draws the strokes moved by (x, y) and scaled by zoom. Markers have square ends so they read
     * as a highlight; pens have round ones.
     */
    public void draw(Canvas canvas, int x, int y, float zoom, Paint fill, Paint stroke, boolean printing) {
        prepareDraw();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(marker ? Paint.Cap.SQUARE : Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // The transforms are undone by restore, so the caller's canvas is left as it was.
        canvas.save();
        // The order matters. The move by (x, y) is in screen pixels, the zoom then scales
        // everything after it, and the offset and the stroke width are in item units and grow with
        // the zoom.
        canvas.translate(x, y);
        canvas.scale(zoom, zoom);
        canvas.translate(offsetX, offsetY);
        for (Path path : paths)
            canvas.drawPath(path, paint);
        canvas.restore();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isMarker() {
        return marker;
    }

    /** Strokes are lists of x, y, x, y ... without the offset. */
    public JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (List<Point> stroke : strokes) {
            JSONArray points = new JSONArray();
            for (Point p : stroke)
                points.put(p.x).put(p.y);
            list.put(points);
        }
        // scale and the offsets are written as well, so the JSON constructor rebuilds the item at
        // the same place.
        return new JSONObject().put("marker", marker).put("width", width).put("color", color).put("scale", scale)
                .put("offsetX", offsetX).put("offsetY", offsetY).put("strokes", list);
    }

    public void save(String path) throws IOException, JSONException {
        // The file is replaced with UTF-8 JSON. try-with-resources closes the stream even when the
        // write throws.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            out.write(toJson().toString());
        }
    }

    public static AbxEditPenMarker load(String path) throws IOException, JSONException {
        try (InputStream in = new FileInputStream(path)) {
            return new AbxEditPenMarker(new JSONObject(AppUtils.readStream(in)));
        }
    }
}
