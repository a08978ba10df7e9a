/*
 * Keeps in memory the page list that grid edits and document operations change, and writes it back
 * as the index. reload builds the list from the index first and then from the folder. moveItems
 * and writeIndex store the order, and save also packs the folder. Pages are identified by File, so
 * the list holds each path once and lookups compare paths.
 */
package document;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.ScanSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pages of an open document, in their order, kept in its work folder's text index
 * swrd_index.txt: the document's name on the first line, then one line per page, its .twf file's
 * name, a tab and the page's text with "\\", new lines and tabs escaped as "\\\\", "\\n" and
 * "\\t":
 * <pre>
 * Lorem Ipsum
 * page1.twf	Lorem ipsum dolor\nsit amet
 * </pre>
 * A folder whose index is missing lists its .twf files in name order under the document's name.
 */
public class DocumentPages {
    /**
     * Null for a bare folder, as when a document is built or converted; the folder's own name is
     * then the fallback name.
     */
    public FileTextExtractor document;
    public final File folder;
    public String name = "";
    /**
     * No File appears twice; every method that adds a page checks contains first.
     */
    public final ArrayList<File> pages = new ArrayList<>();

    public DocumentPages(FileTextExtractor document) {
        // getOutputDir gives the document's work folder and unpacks the document first when that
        // folder isn't there.
        this(document.getOutputDir(), document);
    }

    public DocumentPages(File folder, FileTextExtractor document) {
        this.folder = folder;
        this.document = document;
        reload();
    }

    public FileTextExtractor getDocument() {
        return document;
    }

    /**
     * Reads the index again, leaves out pages whose file is gone, and adds the .twf files the
     * folder holds and the index doesn't list (pages just scanned or moved in) at the end.
     */
    public void reload() {
        pages.clear();
        // The fallback name comes from the document's file or from the folder; the index's first
        // line replaces it when there is one.
        name = document != null ? AppUtils.getFileBaseName(document.getSourceFile()) : folder.getName();
        File index = new File(folder, FileTextExtractor.INDEX_NAME);
        if (index.exists()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(index), StandardCharsets.UTF_8))) {
                String first = reader.readLine();
                if (first != null) {
                    name = first;
                }
                for (String line; (line = reader.readLine()) != null; ) {
                    int tab = line.indexOf('\t');
                    // A line with no tab is taken whole as the file name; the text after a tab
                    // isn't read here.
                    File page = new File(folder, tab < 0 ? line : line.substring(0, tab));
                    // Lines for deleted files and repeated lines are dropped.
                    if (page.exists() && !pages.contains(page)) {
                        pages.add(page);
                    }
                }
            } catch (IOException e) {
                AppUtils.logException(e);
            }
        }
        File[] files = AppUtils.safeFiles(folder.listFiles());
        // File compares by path, so the unlisted files join in name order.
        Arrays.sort(files);
        for (File file : files) {
            // Only .twf files count as pages; images, thumbnails and the index itself are skipped.
            if (AppUtils.isTwfFile(file) && !pages.contains(file)) {
                pages.add(file);
            }
        }
    }

    public ArrayList<File> getPages() {
        return pages;
    }

    public int getCount() {
        return pages.size();
    }

    public boolean contains(File page) {
        return pages.contains(page);
    }

    /** The 0-based number of the page at path, -1 when it is none of these. */
    public int indexOf(String path) {
        // The path is compared as given, so a relative path or another spelling of the same file
        // gives -1.
        return pages.indexOf(new File(path));
    }

    public void addFile(File page) {
        if (!pages.contains(page)) {
            pages.add(page);
        }
    }

    public void addPages(ArrayList<File> files) {
        for (File page : files) {
            addFile(page);
        }
    }

    /** Adds the pages of the last multi-scan (ScanSession), copied into the folder, at the end. */
    public void appendScannedPages() {
        try {
            for (String path : ScanSession.pages) {
                // Each copied page is added once. A failing copy stops the loop, and the pages
                // copied before it stay.
                addFile(FileTextExtractor.copyPage(new File(path), folder));
            }
        } catch (IOException e) {
            AppUtils.logException(e);
        }
    }

    public void removePages(List files) {
        // The index isn't written here; writeIndex or save does that.
        pages.removeAll(files);
    }

    /**
     * Moves the pages at the given positions, in their order, to insertAt, a position counted
     * before the move (moving [0, 1] of a,b,c,d to 3 gives c,a,b,d), and writes the index.
     * Returns whether the order changed.
     */
    public boolean moveItems(ArrayList positions, int insertAt) {
        List<File> before = new ArrayList<>(pages);
        List<File> moved = new ArrayList<>();
        // Removing moved pages that sat before insertAt shifts the insert point left by one for
        // each of them.
        int target = insertAt;
        for (Object position : positions) {
            int i = (Integer) position;
            // Positions outside the list are ignored.
            if (i >= 0 && i < before.size()) {
                moved.add(before.get(i));
                // Example above: positions 0 and 1 are both below 3, so target falls to 1. After
                // removal the list is c,d, and inserting at 1 gives c,a,b,d.
                if (i < insertAt) target--;
            }
        }
        pages.removeAll(moved);
        // Clamped, so an insertAt beyond the end appends.
        pages.addAll(Math.max(0, Math.min(target, pages.size())), moved);
        // Nothing is written when the order is unchanged, as when a page is dropped on its own
        // place.
        if (pages.equals(before)) {
            return false;
        }
        try {
            writeIndex();
        } catch (IOException e) {
            AppUtils.logException(e);
        }
        return true;
    }

    /** The document is saved under path from now on (its name is that file's). */
    public void setDocumentFile(String path) {
        // Only the path and the name change; the work folder keeps the path it got from the old
        // file.
        document.sourceFile = new File(path);
        name = AppUtils.getFileBaseName(document.sourceFile);
    }

    /**
     * Writes the index with each page's text and packs the work folder into the document.
     */
    public void save() {
        try {
            writeIndex();
            document.save();
        } catch (IOException e) {
            AppUtils.logException(e);
        }
    }

    public void writeIndex() throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(folder, FileTextExtractor.INDEX_NAME)), StandardCharsets.UTF_8)) {
            out.write(name);
            for (File page : pages) {
                // Each page's text is read from its own files when the index is written, so the
                // index carries the current text; a page with none gets an empty text.
                String text = AppUtils.readPageText(page);
                // The name line has no newline before it, and each page then starts its own line.
                out.write("\n" + page.getName() + "\t" + escape(text == null ? "" : text));
            }
            out.write("\n");
        }
    }

    public static String escape(String text) {
        // Backslashes are doubled first so the ones added for n and t aren't doubled again.
        // Carriage returns are removed, so a "\r\n" break becomes "\\n".
        return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "").replace("\t", "\\t");
    }

    public static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash followed by any other character gives that character, so "\\\\" yields
            // one backslash; a lone backslash at the end is kept.
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                out.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
