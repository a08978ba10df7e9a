/*
 * Keeps a folder's item order and title in memory and moves them to and from its index file. read
 * replaces both with what the file holds; rename and the move methods then change the list in
 * place, and save or write puts the whole index back, while create starts an empty one. Names are
 * UTF-8, each with one 0 byte after it.
 */
package index;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The index of a folder (".index.twd", "index.twd" in old folders): the names of its items in the
 * order the library shows them, then the folder's title. Each name is ended by a 0 byte and an
 * empty name ends the list, so "a\0b\0\0Title\0" lists a and b in a folder titled Title. The
 * title is optional: the old conversion writes the list alone ("a\0b\0\0").
 */
public class FolderIndex {
    public final File file;
    public final List<String> entries = new ArrayList<>();
    public String title = "";

    public FolderIndex(String path) {
        file = new File(path);
    }

    /**
     * Reads the file; a list that is not ended by its empty name is a format error.
     */
    public void read() throws IOException, IndexFormatException {
        entries.clear();
        title = "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        byte[] data = bytes.toByteArray();
        int start = 0;
        boolean listEnded = false;
        // Each 0 byte ends one name. For a\0b\0\0Title\0 the names are a and b, then the empty end
        // of the list at byte 4, then Title, after which reading stops and any later bytes are
        // ignored.
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) continue;
            String name = new String(data, start, i - start, StandardCharsets.UTF_8);
            start = i + 1;
            if (listEnded) {
                title = name;
                return;
            }
            if (name.isEmpty()) listEnded = true;
            else entries.add(name);
        }
        // A file that ends its list but has no 0 after the title keeps an empty title; an empty
        // file, or one whose list is never ended, lands here.
        if (!listEnded) {
            throw new IndexFormatException("Unterminated folder index " + file);
        }
    }

    public List<String> getEntries() {
        return entries;
    }

    public String getTitle() {
        return title;
    }

    public void setName(String name) {
        title = name;
    }

    /**
     * Starts an empty index and writes it, so the folder has one from now on.
     */
    public void create() throws IndexException {
        entries.clear();
        title = "";
        try {
            write();
        } catch (IOException e) {
            throw new IndexException("Cannot create folder index " + file + ": " + e.getMessage());
        }
    }

    /**
     * Writes the index; a failure is logged, the folder then keeps its previous order.
     */
    public void save() {
        try {
            write();
        } catch (IOException e) {
            Log.e("FolderIndex", "Cannot write " + file, e);
        }
    }

    /**
     * Writes the list, its empty end marker and then the title, so read gives back the same
     * entries and title; an empty list with an empty title is three 0 bytes.
     */
    public final void write() throws IOException {
        try (OutputStream out = openOutputStream()) {
            for (String name : entries) {
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.write(0);
            }
            out.write(0);
            out.write(title.getBytes(StandardCharsets.UTF_8));
            out.write(0);
        }
    }

    /**
     * FileOutputStream empties the file as it opens it, and write takes every output stream from
     * here.
     */
    public OutputStream openOutputStream() throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    /**
     * The item oldFile is now newFile: its entry takes the new name in the same place.
     */
    public void rename(File oldFile, File newFile) {
        // Only the first entry with the old name is renamed; a name that is not in the list leaves
        // the list unchanged.
        int i = entries.indexOf(oldFile.getName());
        if (i >= 0) entries.set(i, newFile.getName());
    }

    /**
     * Moves the entries at the given positions, in their order, to insertAt, a position counted
     * before the move: moving [0, 1] of a,b,c,d to 3 gives c,a,b,d.
     */
    public void moveItems(List positions, int insertAt) {
        List<String> moved = new ArrayList<>();
        int target = insertAt;
        for (Object position : positions) {
            // Positions out of range are skipped. target drops by one for each moved entry that
            // lies before insertAt, because removing that entry shifts the insertion point left by
            // one.
            int i = (Integer) position;
            if (i >= 0 && i < entries.size()) {
                moved.add(entries.get(i));
                if (i < insertAt) target--;
            }
        }
        entries.removeAll(moved);
        // The insertion point is clamped into the shortened list, so an insertAt past the end
        // appends.
        entries.addAll(Math.max(0, Math.min(target, entries.size())), moved);
    }

    public void moveItemsToEnd(List positions) {
        moveItems(positions, entries.size());
    }
}
