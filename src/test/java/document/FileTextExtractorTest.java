/*
 * Checks that pages made in the working folder and packed into a document come back out with their
 * image, thumbnail and text, and that reordered or added pages are saved into it. newPage() lays
 * out one page as a scan would; newDocument() packs two such pages into Notes.swrd. Opening a
 * document extracts it into an output folder, whose pages then back a DocumentPages list. A
 * document that is not a zip opens nothing, and a zip without an index still lists its pages.
 */
package document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvonix.scanwritr.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileTextExtractorTest {

    /** A page as a scan leaves it in the working folder: .twf, image, thumbnail and text. */
    static File newPage(String name, String text) throws IOException {
        // A page in the working folder, named after the scan; its image and thumbnail files are
        // derived from this path.
        File page = new File(AppUtils.createPagePath(name, true));
        // The smallest page file: one page whose image is the scan's JPEG.
        write(page, "{\"pages\":[{\"image\":\"" + name + ".jpg\"}]}");
        write(AppUtils.getImageFile(page, true, false), "image of " + name);
        write(AppUtils.getThumbnailFile(page, true), "thumbnail of " + name);
        AppUtils.writeOcrText(page, text);
        return page;
    }

    static void write(File file, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    static File newDocument() throws IOException {
        // The second text holds a tab, a line break and a backslash, so that the write and read
        // round trip of special characters is checked.
        File[] pages = {newPage("scan1", "first page"), newPage("scan2", "second\tpage\nline two \\ end")};
        // Packs both pages into Notes.swrd in the documents folder, in the order given.
        return FileTextExtractor.createSwrdFile(new File(AppUtils.getDocumentsDir(), "Notes.swrd"), pages, false);
    }

    @Test
    public void pagesWrittenIntoADocumentReadBackWithTheirText() throws Exception {
        File swrd = newDocument();

        FileTextExtractor document = new FileTextExtractor(swrd);
        // The folder the document was extracted into; page files, images and the index lie there.
        File folder = document.getOutputDir();
        List<File> pages = document.getExtractedFiles();
        assertEquals(Arrays.asList("scan1.twf", "scan2.twf"), names(pages));
        assertEquals("image of scan1", new String(FileTextExtractor.readBytes(AppUtils.getImageFile(pages.get(0), false, false)), StandardCharsets.UTF_8));
        assertEquals("second\tpage\nline two \\ end", AppUtils.readPageText(pages.get(1)));
        // The document name is stored in swrd_index.txt inside the archive, not taken from the
        // file name.
        assertEquals("Notes", FileTextExtractor.readDocumentName(new File(folder, "swrd_index.txt")));
        // The text is the name followed by each page's text, one per line, in page order.
        assertEquals("Notes\nfirst page\nsecond\tpage\nline two \\ end", new FileTextExtractor(swrd).extractText());
    }

    @Test
    public void pagesAddedAndMovedInAnOpenDocumentAreSavedIntoIt() throws Exception {
        File swrd = newDocument();
        FileTextExtractor document = new FileTextExtractor(swrd);
        // With the working path on the opened document, the next scan lands among its pages.
        AppUtils.setWorkingPath(document.getOutputDir().getAbsolutePath());
        File scanned = newPage("scan3", "third page");

        DocumentPages pages = new DocumentPages(document);
        // The new scan is found in the folder and appended as the third page.
        assertEquals(Arrays.asList("scan1.twf", "scan2.twf", "scan3.twf"), names(pages.getPages()));
        // Moves the page at index 2 to position 0, giving scan3, scan1, scan2.
        assertTrue(pages.moveItems(new ArrayList<>(Arrays.asList(2)), 0));
        pages.save();
        // With the extracted folder gone, the reread comes from the archive alone.
        AppUtils.deleteRecursively(document.getOutputDir());

        assertEquals(Arrays.asList("scan3.twf", "scan1.twf", "scan2.twf"), names(new FileTextExtractor(swrd).getExtractedFiles()));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(swrd))) {
            ZipEntry first = zip.getNextEntry();
            assertEquals(AppUtils.getThumbnailFile(scanned, false).getName(), first.getName());
            // The new first page's thumbnail is the archive's first entry, and it is stored
            // without compression.
            assertEquals(ZipEntry.STORED, first.getMethod());
        }
    }

    @Test
    public void demoDocumentOpensWithItsPageAndText() throws Exception {
        File documents = new File(AppUtils.getDocumentsDir());
        // The demo document bundled with the app is copied in as it would be on first start.
        AppUtils.copyAsset(AppUtils.context, "documents/Lorem Ipsum.swrd", documents, "Lorem Ipsum.swrd");

        FileTextExtractor document = new FileTextExtractor(new File(documents, "Lorem Ipsum.swrd"));
        List<File> pages = document.getExtractedFiles();
        assertEquals(Arrays.asList("page1.twf"), names(pages));
        assertTrue(AppUtils.getImageFile(pages.get(0), false, false).exists());
        assertTrue(document.extractText().startsWith("Lorem Ipsum\nLorem ipsum dolor sit amet"));
    }

    @Test
    public void unreadableDocumentOpensNothingAndOneWithoutIndexListsItsPages() throws Exception {
        File broken = new File(AppUtils.getDocumentsDir(), "Broken.swrd");
        // A file that is not a zip archive: nothing is extracted, and the getter answers null.
        write(broken, "not a zip archive");
        FileTextExtractor document = new FileTextExtractor(broken);
        assertNull(document.getOutputDir());
        // The field still holds a path, but no folder is left behind for it.
        assertFalse(document.outputDir.exists());

        File old = new File(AppUtils.getDocumentsDir(), "Old.swrd");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(old))) {
            // An archive with no index entry, written with its pages out of order, plus one image.
            for (String name : new String[]{"b.twf", "a.twf", "a.jpg"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Without an index there is neither a name nor page text to extract, so the result is
        // empty.
        assertEquals("", new FileTextExtractor(old).extractText());
        DocumentPages pages = new DocumentPages(new FileTextExtractor(old));
        // The name falls back to the file name without its .swrd ending.
        assertEquals("Old", pages.name);
        // Pages are the .twf entries sorted by name; the image is not a page.
        assertEquals(Arrays.asList("a.twf", "b.twf"), names(pages.getPages()));
    }
}
