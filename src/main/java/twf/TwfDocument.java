/*
 * Holds the parsed JSON root, its first page object and three lists of what was placed on that
 * page. load() fills all of them from disk. save() writes the lists back into the page, puts the
 * page back as the first entry of pages and writes the whole root to the file. Paths pass through
 * relative() on the way into the page and through resolve() on the way out, so files beside the
 * .twf are stored by name and read back as absolute paths. Page keys this class never touches
 * survive a load and save as they were.
 */
package twf;

import android.graphics.Point;
import android.graphics.Rect;

import com.evvonix.scanwritr.AbxEditPenMarker;
import com.evvonix.scanwritr.SignatureItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.pdfexport.TextStyle;

/**
 * A page file (.twf), JSON: the date the page was made and its pages, of which the editor edits
 * the first. A page names its image and thumbnail (by file name when they lie beside the .twf, so
 * the page moves with its folder), its size, and what was put on it: texts, pen and marker
 * strokes, signatures (a picture placed on it lies beside it too, named as they are).
 * <pre>
 * {"date":"2024-05-01","pages":[{"image":"page1.jpg","thumbnail":"page1_preview.jpg",
 *   "width":1240,"height":1754,"texts":[...],"pens":[...],"signatures":[...]}]}
 * </pre>
 * Strokes and signatures are written by their own toJson() and read by their JSONObject
 * constructor.
 */
public class TwfDocument {
    public final File file;
    /**
     * Until load() runs, this stays an empty object, so save() writes a new file that holds only
     * the first page.
     */
    public JSONObject root = new JSONObject();
    /**
     * After load this is the very object held in pages, so changes to it also change root; save()
     * puts it back at index 0 either way.
     */
    public JSONObject page = new JSONObject();
    public List<TextStyle> texts = new ArrayList<>();
    public List<AbxEditPenMarker> pens = new ArrayList<>();
    public List<SignatureItem> signatures = new ArrayList<>();

    public TwfDocument(String path) {
        file = new File(path);
    }

    /** Reads the file; what was put on the first page comes with it. */
    public void load() throws TwfException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is sized to the file's length before reading. A file that grows in the
            // meantime is cut off at that length, and one that shrinks simply ends early; read
            // counts the bytes actually received.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // A single read() may return fewer bytes than asked for, so the loop keeps reading
            // until the buffer is full or the stream reports no more bytes.
            for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; ) {
                read += n;
            }
            root = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            JSONArray pages = root.getJSONArray("pages");
            // An empty pages array loads as a blank page. A file without a pages key throws
            // JSONException, which surfaces as TwfException.
            page = pages.length() > 0 ? pages.getJSONObject(0) : new JSONObject();
            texts = new ArrayList<>();
            JSONArray items = page.optJSONArray("texts");
            for (int i = 0; items != null && i < items.length(); i++) {
                texts.add(readText(items.getJSONObject(i)));
            }
            pens = new ArrayList<>();
            items = page.optJSONArray("pens");
            for (int i = 0; items != null && i < items.length(); i++) {
                pens.add(new AbxEditPenMarker(items.getJSONObject(i)));
            }
            signatures = new ArrayList<>();
            items = page.optJSONArray("signatures");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // The stored path is replaced, inside the JSON object itself, by its absolute form
                // before SignatureItem reads it; save() converts it back with relative().
                signatures.add(new SignatureItem(item.put("path", resolve(item.getString("path")))));
            }
        } catch (IOException | JSONException e) {
            throw new TwfException("Cannot read " + file, e);
        }
    }

    /** Writes the file, the first page with what was set on it. */
    public void save() throws TwfException {
        try {
            JSONArray items = new JSONArray();
            for (TextStyle text : texts) {
                items.put(writeText(text));
            }
            // Each list replaces its key completely, so an entry removed from a list disappears
            // from the file on the next save.
            page.put("texts", items);
            items = new JSONArray();
            for (AbxEditPenMarker pen : pens) {
                items.put(pen.toJson());
            }
            page.put("pens", items);
            items = new JSONArray();
            for (SignatureItem signature : signatures) {
                // The picture's path goes back through relative(), so a picture lying beside the
                // .twf is stored by its name only.
                items.put(signature.toJson().put("path", relative(signature.path)));
            }
            page.put("signatures", items);
            JSONArray pages = root.optJSONArray("pages");
            if (pages == null) {
                pages = new JSONArray();
                root.put("pages", pages);
            }
            // put(0, …) overwrites the first page, or adds it when the array is empty. Any later
            // pages are written back exactly as they were loaded.
            pages.put(0, page);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new TwfException("Cannot write " + file, e);
        }
    }

    public int getPageCount() {
        JSONArray pages = root.optJSONArray("pages");
        return pages == null ? 0 : pages.length();
    }

    public String getTitle() {
        String name = file.getName();
        // Cuts at the last dot, so "scan.v2.twf" gives "scan.v2"; a name with no dot is returned
        // whole.
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    public String getImagePath() {
        // When the page has no image key, optString yields an empty path, which resolve returns
        // without joining.
        return resolve(page.optString("image"));
    }

    public void setImagePath(String path) {
        putPath("image", path);
    }

    public void setThumbnailPath(String path) {
        putPath("thumbnail", path);
    }

    public void setSize(Point size) {
        try {
            // put declares the checked JSONException; here it is rethrown unchecked so callers
            // need no handler.
            page.put("width", size.x).put("height", size.y);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setDate(String date) {
        try {
            root.put("date", date);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public List<TextStyle> getTextList() {
        return texts;
    }

    public void setTextList(List<TextStyle> items) {
        // The setters copy the list, so later changes to the caller's list do not reach the
        // document. The getters, by contrast, hand out the live lists.
        texts = new ArrayList<>(items);
    }

    public List<AbxEditPenMarker> getPensMarkers() {
        return pens;
    }

    public void setPensMarkers(List<AbxEditPenMarker> items) {
        pens = new ArrayList<>(items);
    }

    public List<SignatureItem> getSignatureList() {
        return signatures;
    }

    public void setSignatureList(List<SignatureItem> items) {
        signatures = new ArrayList<>(items);
    }

    public final void putPath(String key, String path) {
        try {
            page.put(key, relative(path));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A file beside the .twf is named alone, any other by its whole path. */
    public final String relative(String path) {
        File target = new File(path);
        // Compares the absolute parent folders. For a .twf in /docs/a, /docs/a/p.jpg is stored as
        // p.jpg, while /docs/b/p.jpg keeps its full path.
        return file.getAbsoluteFile().getParentFile().equals(target.getAbsoluteFile().getParentFile()) ? target.getName() : path;
    }

    public final String resolve(String path) {
        // Absolute paths, which relative() keeps for files elsewhere, come back unchanged. A bare
        // name is joined to the .twf's folder, so p.jpg beside /docs/a/x.twf becomes
        // /docs/a/p.jpg.
        if (path.isEmpty() || new File(path).isAbsolute()) {
            return path;
        }
        return new File(file.getAbsoluteFile().getParentFile(), path).getAbsolutePath();
    }

    public static JSONObject writeText(TextStyle text) throws JSONException {
        // org.json drops a key whose value is put as null, so a null label or offset leaves no key
        // at all. readText reads both back as null because isNull and optJSONArray treat a missing
        // key as null.
        return new JSONObject().put("text", text.text).put("label", text.label)
                .put("font", text.getFont().name).put("color", text.getFont().color).put("size", text.getFont().size)
                .put("bold", text.getFont().bold).put("italic", text.getFont().italic)
                .put("bounds", writeRect(text.bounds)).put("padding", writeRect(text.padding))
                .put("offset", text.offset == null ? null : new JSONArray().put(text.offset.x).put(text.offset.y));
    }

    public static TextStyle readText(JSONObject item) throws JSONException {
        TextStyle text = new TextStyle();
        text.text = item.getString("text");
        text.label = item.isNull("label") ? null : item.getString("label");
        text.setFontName(item.getString("font"));
        text.setColor(item.getInt("color"));
        text.setSize(item.getInt("size"));
        text.setBold(item.getBoolean("bold"));
        text.setItalic(item.getBoolean("italic"));
        text.bounds = readRect(item.getJSONArray("bounds"));
        text.padding = readRect(item.getJSONArray("padding"));
        JSONArray offset = item.optJSONArray("offset");
        // The offset is stored as a two-element array [x, y].
        text.offset = offset == null ? null : new Point(offset.getInt(0), offset.getInt(1));
        return text;
    }

    public static JSONArray writeRect(Rect rect) {
        // Stored in left, top, right, bottom order, which readRect reads back the same way:
        // [10,20,110,70] is a 100×50 rectangle at (10,20).
        return new JSONArray().put(rect.left).put(rect.top).put(rect.right).put(rect.bottom);
    }

    public static Rect readRect(JSONArray values) throws JSONException {
        return new Rect(values.getInt(0), values.getInt(1), values.getInt(2), values.getInt(3));
    }
}
