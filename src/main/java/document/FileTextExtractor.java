/*
 * Owns a document's archive and its unpacked work folder, and moves data between them.
 * getOutputDir unpacks on first use, from a temporary copy when read-only. DocumentPages edits the
 * folder, and save calls pack to write it back. The static helpers build new archives the same way
 * in a temporary folder, copying pages with copyPage and writing the index before packing. pack
 * always writes to a temporary file and renames it, and extractText reads only the index entry
 * from the ZIP.
 */
package document;

import android.app.Activity;
import android.content.Context;

import com.evvonix.scanwritr.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A document: a .swrd file, a ZIP archive of its work folder. The folder holds the pages (.twf
 * files with their images, thumbnails and texts) and the text index swrd_index.txt (see
 * DocumentPages). While a document is open it lives unpacked in its work folder beside it,
 * ".swrd-dir.Name.swrd" (hidden from the library and its text index), and save() packs the
 * folder back.
 * The first entry of the archive is the first page's thumbnail, stored uncompressed, so the first
 * HEADER_SIZE bytes of a .swrd tell where its thumbnail lies (a cloud copy reads just those).
 */
public class FileTextExtractor {
    public static final int HEADER_SIZE = 1024;
    public static final String INDEX_NAME = "swrd_index.txt";

    /**
     * Not final: setDocumentFile points it at a new path while outputDir keeps the old one.
     */
    public File sourceFile;
    public final File outputDir;
    public boolean readOnly;
    /**
     * Set only by getOutputDir for a read-only document; null until then.
     */
    public File tempFile;

    public FileTextExtractor(File sourceFile) {
        this.sourceFile = sourceFile;
        // Example: /docs/Notes.swrd gets /docs/.swrd-dir.Notes.swrd. The absolute form gives a
        // parent even for a bare file name.
        outputDir = new File(sourceFile.getAbsoluteFile().getParentFile(), ".swrd-dir." + sourceFile.getName());
    }

    /**
     * A read-only document is unpacked from a temporary copy (getTempFile), which save() writes
     * instead of the document.
     */
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    public boolean hasTempFile() {
        return tempFile != null;
    }

    public File getTempFile() {
        return tempFile;
    }

    /**
     * The work folder, unpacked from the document when it is not there yet; null when the
     * document can't be read. A document not yet written gets the folder's path only.
     */
    public File getOutputDir() {
        // An existing folder is reused as it is, without being compared with the archive, so
        // changes not yet saved survive. A document file that doesn't exist yet means a new
        // document.
        if (outputDir.exists() || !sourceFile.exists()) {
            return outputDir;
        }
        try {
            File archive = sourceFile;
            if (readOnly) {
                // Every read-only unpack gets a fresh temporary path.
                tempFile = new File(AppUtils.createTempPath(sourceFile.getName(), true));
                AppUtils.copyFile(sourceFile, tempFile);
                archive = tempFile;
            }
            // unpack makes the folder, so later calls take the early return.
            unpack(archive, outputDir);
            return outputDir;
        } catch (IOException e) {
            AppUtils.logException(e);
            // A half-written folder is removed, so a later call unpacks again instead of reusing
            // it.
            AppUtils.deleteRecursively(outputDir);
            return null;
        }
    }

    /** The pages, in their order. */
    public List<File> getExtractedFiles() {
        // Each call builds a new DocumentPages, which unpacks when needed and reads the index, so
        // the list returned is new every time.
        return new DocumentPages(this).getPages();
    }

    /**
     * Packs the work folder into the document (into the temporary copy of a read-only one).
     */
    public void save() throws IOException {
        // For a read-only document whose temporary copy doesn't exist yet, the source file is the
        // target.
        pack(outputDir, readOnly && tempFile != null ? tempFile : sourceFile);
    }

    /**
     * The document's name and the texts of its pages, one per line, read from its text index
     * without unpacking it. Files that are not documents have no text.
     */
    public String extractText() throws IOException {
        // Only .swrd files are opened as ZIP.
        if (!AppUtils.isSwrdFile(sourceFile)) {
            return "";
        }
        try (ZipFile zip = new ZipFile(sourceFile)) {
            ZipEntry entry = zip.getEntry(INDEX_NAME);
            if (entry == null) {
                return "";
            }
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
                // The first line is the name; the page texts follow, each after a newline.
                text.append(reader.readLine());
                for (String line; (line = reader.readLine()) != null; ) {
                    int tab = line.indexOf('\t');
                    // Lines without a tab hold no text and are skipped.
                    if (tab >= 0) {
                        text.append('\n').append(DocumentPages.unescape(line.substring(tab + 1)));
                    }
                }
            }
            return text.toString();
        }
    }

    /** The document name a text index holds (its first line); "" when it holds none. */
    public static String readDocumentName(File indexFile) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), StandardCharsets.UTF_8))) {
            String name = reader.readLine();
            return name == null ? "" : name;
        } catch (IOException e) {
            AppUtils.logException(e);
            return "";
        }
    }

    /**
     * Deletes from a work folder the pages its text index no longer lists (pages taken out), with
     * their files, so they are not packed.
     */
    public static void cleanDirectory(File dir) {
        List<File> pages = new DocumentPages(dir, null).getPages();
        for (File file : AppUtils.safeFiles(dir.listFiles())) {
            if (AppUtils.isTwfFile(file) && !pages.contains(file)) {
                for (File pageFile : getPageFiles(file)) {
                    pageFile.delete();
                }
            }
        }
    }

    /**
     * Unpacks an archived document so files can go into it: the document itself, or null when it
     * can't be read.
     */
    public static File restoreArchive(Context context, File document) {
        // getOutputDir does the unpacking; the document file is returned, not its folder.
        return new FileTextExtractor(document).getOutputDir() != null ? document : null;
    }

    /**
     * A copy of the document beside it, "Name (2).swrd", which takes the changes so the document
     * itself stays as it is; null when it can't be copied.
     */
    public static File createSoftBackup(File document) {
        try {
            // getUniqueSibling chooses the free name beside the document.
            File backup = new File(AppUtils.getUniqueSibling(document));
            AppUtils.copyFile(document.getPath(), backup.getPath());
            return backup;
        } catch (IOException e) {
            AppUtils.logException(e);
            return null;
        }
    }

    /**
     * Writes the document target holding copies of the pages, in their order, with their images
     * and texts; unique keeps an existing target and writes "Name (2).swrd" beside it. Returns
     * the document written.
     */
    public static File createSwrdFile(File target, File[] pages, boolean unique) throws IOException {
        if (unique && target.exists()) {
            // The existing target is replaced by a free sibling name only when unique is set.
            target = new File(AppUtils.getUniqueSibling(target));
        }
        // Pages are gathered in a temporary folder so the source folders stay untouched; the
        // finally removes it whether packing worked or not.
        File folder = new File(AppUtils.createTempPath(".swrd-new.", true));
        try {
            DocumentPages index = new DocumentPages(folder, null);
            // The new document's name is the target's base name, which writeIndex puts on the
            // index's first line.
            index.name = AppUtils.getFileBaseName(target);
            for (File page : pages) {
                // The copies join the index in the given order, and a page given twice is listed
                // once.
                index.addFile(copyPage(page, folder));
            }
            index.writeIndex();
            pack(folder, target);
        } finally {
            AppUtils.deleteRecursively(folder);
        }
        return target;
    }

    /** Copies a page with its files (image, thumbnail, text ...) into folder: the copy of its .twf. */
    public static File copyPage(File page, File folder) throws IOException {
        for (File file : getPageFiles(page)) {
            AppUtils.copyFile(file.getPath(), new File(folder, file.getName()).getPath());
        }
        // The path where the .twf copy lies; when the page has no existing files nothing is
        // copied, but this path is still returned.
        return new File(folder, page.getName());
    }

    /**
     * A new document in the current folder, named after its first page, from the pages.
     */
    public static File create(File firstPage, List<File> pages) throws IOException {
        File target = new File(AppUtils.getUniqueFilePath(AppUtils.getFileBaseName(firstPage), "swrd", true));
        // false is passed, so the name chosen by getUniqueFilePath is used as it is.
        return createSwrdFile(target, pages.toArray(new File[0]), false);
    }

    /**
     * Imports a page of the old format (a .twf file on its own): into folder when one is given
     * (a document being converted), else as a new document named name or after the page, beside
     * it, or in the cache for readOnly (a look only). move deletes the old page afterwards.
     * Returns the page or the document made, null when it can't be imported. The listener and
     * the second and fourth flags change nothing in this format.
     */
    public static File importFile(Activity activity, String name, String folder, File page, Object listener,
                                  boolean move, boolean flag2, boolean readOnly, boolean flag4) {
        try {
            File result = new File(folder, page.getName());
            // An empty folder string means a new document is made instead.
            if (folder.isEmpty()) {
                String base = name.isEmpty() ? AppUtils.getFileBaseName(page) : name;
                // readOnly puts the new document in the cache instead of beside the page.
                File parent = readOnly ? new File(AppUtils.getCacheDirPath(true)) : page.getParentFile();
                result = createSwrdFile(new File(parent, base + ".swrd"), new File[]{page}, true);
            } else if (!result.equals(page)) {
                new File(folder).mkdirs();
                copyPage(page, new File(folder));
            }
            // The old page's files are deleted only when the result lies elsewhere, so a page
            // never deletes itself.
            if (move && !result.equals(page)) {
                for (File file : getPageFiles(page)) {
                    file.delete();
                }
            }
            return result;
        } catch (IOException e) {
            AppUtils.logException(e);
            return null;
        }
    }

    /**
     * A document of the old kind, a folder of .twf pages in name order or a lone page, as a
     * .swrd beside it; null when it can't be converted.
     */
    public static File convertToSwrd(File legacy) {
        try {
            // The target is the base name plus ".swrd" in the same parent; createSwrdFile's unique
            // flag keeps an existing file there.
            File target = new File(legacy.getParentFile(), AppUtils.getFileBaseName(legacy) + ".swrd");
            if (!legacy.isDirectory()) {
                return createSwrdFile(target, new File[]{legacy}, true);
            }
            // Without a document, DocumentPages reads the folder's index when there is one, then
            // its other .twf files in name order.
            return createSwrdFile(target, new DocumentPages(legacy, null).getPages().toArray(new File[0]), true);
        } catch (IOException e) {
            AppUtils.logException(e);
            return null;
        }
    }

    /** A page's files that exist: the .twf and those beside it (AppUtils.withPageFiles). */
    public static List<File> getPageFiles(File page) {
        List<File> files = new ArrayList<>();
        // Only files that exist are kept, so copying and deleting skip the ones a page lacks.
        for (File file : AppUtils.withPageFiles(page, true)) {
            if (file.exists()) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Writes every file under folder into the archive target, the first page's thumbnail first and
     * uncompressed, through a temporary file so a failure leaves target as it was.
     */
    public static void pack(File folder, File target) throws IOException {
        List<File> files = AppUtils.collectFiles(folder, true, false);
        List<File> pages = new DocumentPages(folder, null).getPages();
        if (!pages.isEmpty()) {
            // Only the first page's thumbnail moves to the front, and only when it is among the
            // collected files; otherwise collectFiles' order stands.
            File thumbnail = AppUtils.getThumbnailFile(pages.get(0), false);
            if (files.remove(thumbnail)) {
                files.add(0, thumbnail);
            }
        }
        // The temporary file lies beside the target, so the rename stays within one folder.
        File temp = new File(target.getParentFile(), target.getName() + AppUtils.getTempExtension());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp))) {
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                byte[] data = readBytes(file);
                // Entry names are paths relative to folder: /w/page1.twf in folder /w becomes
                // "page1.twf".
                ZipEntry entry = new ZipEntry(folder.toURI().relativize(file.toURI()).getPath());
                // A STORED entry needs its size and CRC before putNextEntry, because they are
                // written in its local header; the thumbnail's bytes then follow that header
                // unchanged.
                if (i == 0) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        // The target is replaced only after the whole archive has been written and closed.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Cannot write " + target);
        }
    }

    /** Unpacks an archive into folder, which it makes. */
    public static void unpack(File archive, File folder) throws IOException {
        folder.mkdirs();
        boolean empty = true;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                empty = false;
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are made here because a file entry may come before the entry of
                // its folder, or with no such entry at all.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    AppUtils.copyStream(zip, out);
                }
            }
        }
        // An archive with no entries, such as a file that isn't a ZIP, counts as not a document.
        if (empty) {
            throw new IOException("Not a document: " + archive);
        }
    }

    public static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The array is sized from the file's length, and the loop reads until it is full
            // because one read may return fewer bytes than asked.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            for (int n; read < data.length && (n = in.read(data, read, data.length - read)) > 0; ) {
                read += n;
            }
            return data;
        }
    }
}
