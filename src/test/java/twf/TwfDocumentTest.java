/*
 * Checks through Robolectric that a TwfDocument saved with an image path, one text box, one pen
 * marker, one signature and a date reads back after FileTextExtractor.copyPage has put the page in
 * another cache folder. After the copy, the image path points into that folder under the same file
 * name, and the text, its bold font and bounds, the strokes and the signature position match. A
 * second test expects load to throw TwfException both for a page file that holds other bytes and
 * for a path with no file.
 */
package twf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Point;
import android.graphics.Rect;

import com.evvonix.scanwritr.AbxEditPenMarker;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.SignatureItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.pdfexport.TextStyle;
import document.FileTextExtractor;

@RunWith(RobolectricTestRunner.class)
public class TwfDocumentTest {

    @Test
    public void pageSavedWithItsItemsReadsBackWithThemWhereverItsFolderGoes() throws Exception {
        File page = new File(AppUtils.createPagePath("page", true));
        File image = AppUtils.getImageFile(page, true, false);
        // An empty image file is enough here, since the test later checks only its path, expected
        // under the same name in the folder the page is copied to.
        new FileOutputStream(image).close();
        TextStyle text = new TextStyle();
        text.text = "Hello";
        text.setBold(true);
        text.bounds = new Rect(10, 20, 110, 60);
        AbxEditPenMarker pen = new AbxEditPenMarker(true, 12, 0x80ffff00);
        pen.addPoint(1, 2);
        pen.addPoint(30, 40);
        SignatureItem signature = new SignatureItem("/sdcard/signature.png", 1, false);
        signature.position = new Point(5, 6);

        TwfDocument twf = new TwfDocument(page.getPath());
        twf.setImagePath(image.getPath());
        twf.setTextList(Arrays.asList(text));
        twf.setPensMarkers(Arrays.asList(pen));
        twf.setSignatureList(Arrays.asList(signature));
        twf.setDate("2024-05-01");
        twf.save();

        File folder = new File(AppUtils.getCacheDirPath(true), "elsewhere");
        folder.mkdirs();
        // The page is read from its copy, not from where it was saved, so each assertion below
        // checks the page as it is found in the new folder.
        TwfDocument read = new TwfDocument(FileTextExtractor.copyPage(page, folder).getPath());
        read.load();
        assertEquals(new File(folder, image.getName()).getPath(), read.getImagePath());
        assertEquals(1, read.getPageCount());
        assertEquals("Hello", read.getTextList().get(0).text);
        assertTrue(read.getTextList().get(0).getFont().bold);
        assertEquals(new Rect(10, 20, 110, 60), read.getTextList().get(0).bounds);
        assertEquals(pen.getStrokes(), read.getPensMarkers().get(0).getStrokes());
        assertEquals(new Point(5, 6), read.getSignatureList().get(0).position);
    }

    @Test
    public void pageFileThatIsNotAPageCannotBeLoaded() throws Exception {
        File page = new File(AppUtils.createPagePath("broken", true));
        try (FileOutputStream out = new FileOutputStream(page)) {
            out.write("PK not a page".getBytes(StandardCharsets.UTF_8));
        }
        // Both files must fail: the first exists but holds other bytes, and the second was never
        // written; if load returns for either one, fail ends the test.
        for (File file : new File[]{page, new File(page.getParentFile(), "missing.twf")}) {
            try {
                new TwfDocument(file.getPath()).load();
                fail("loaded " + file);
            } catch (TwfException expected) {
            }
        }
    }
}
