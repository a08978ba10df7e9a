/*
 * Static helpers shared by several test classes, keeping no state of their own: they change only
 * prefs and the app's static fields. newProcess resets that static state; start launches the
 * MakerService on a free port and points pref_server_host at it, and signIn then registers an
 * account there and stores it. printedWords, pdf and document build test files, document chaining
 * printedWords into TwfDocument pages that FileTextExtractor.createSwrdFile packs into a .swrd.
 * The rest find, click and read views in dialogs.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.robolectric.shadows.ShadowDialog;

import document.FileTextExtractor;
import ocr.Languages;
import ocr.OcrDatabase;
import stubs.webservice.MakerService;
import twf.TwfDocument;

/**
 * Setup shared by the fax, convert and OCR tests: the maker's-service stand-in on the loopback as
 * pref_server_host, an account on it stored the way the account screen stores a sign-in, and
 * documents whose pages are pictures of printed words.
 */
class MakerServiceFixture {

    /**
     * The app's per-process state as a new process has it (Robolectric keeps static fields from
     * test to test): no document open, the top folder shown, no grid adapter (it keeps the last
     * search), the text index, the OCR language lists, the start's indexing flag.
     */
    static void newProcess() {
        AppUtils.setCurrentDocumentPath(null);
        AppUtils.setCurrentRelativeFolder("");
        AppUtils.currentDocument = null;
        // In the first test no database was opened yet; an open one is closed before being dropped
        // so its file is released.
        if (OcrDatabase.instance != null) {
            OcrDatabase.instance.close();
        }
        OcrDatabase.instance = null;
        Languages.defaultLanguages = null;
        Languages.onlineLanguages = null;
        // A flag left set by an earlier test is cleared so the next test starts idle.
        ScanWritrMain.actionInProgress = false;
    }

    static MakerService start(File folder) throws Exception {
        // Port 0 lets the system choose a free port; getPort reports the one chosen, so runs
        // cannot clash over a fixed port.
        MakerService service = MakerService.start(folder, 0);
        AppUtils.setStringPref("pref_server_host", "localhost:" + service.getPort());
        return service;
    }

    /** Registers user on the stand-in and stores the account as a sign-in does. */
    static void signIn(String user, String password) {
        // Registering goes through the app's own login check, with the password also passed as
        // confirm; the assertion stops the test here if it does not return OK.
        assertEquals(AppUtils.LoginResult.OK, AppUtils.checkLogin("https://" + AppUtils.getServerHost()
                + "/api/vanauth/v2/register/?confirm=" + password, user, password, false, null));
        // Later requests read these prefs as they would after a real sign-in.
        AppUtils.setStringPref("evvonix_username", user);
        AppUtils.setStringPref("evvonix_password", password);
    }

    /** A JPEG of the words printed black on white. */
    static File printedWords(File jpeg, String words) throws IOException {
        BufferedImage image = new BufferedImage(1240, 1754, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // A new TYPE_INT_RGB image starts all black, so it is painted white before the words are
        // drawn.
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 72));
        // The words' baseline is at y 300, 100 pixels from the left edge, in 72-point sans serif.
        g.drawString(words, 100, 300);
        // ImageIO.write makes no folders, so the parent is created first.
        jpeg.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg;
    }

    /** A PDF of A4 pages, each printing its text. */
    static File pdf(File file, String... pageTexts) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (String text : pageTexts) {
                // Each text gets its own A4 page, drawn in 36-point Helvetica at 72, 700 measured
                // from the page's bottom-left corner.
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 36);
                    content.newLineAtOffset(72, 700);
                    content.showText(text);
                    content.endText();
                }
            }
            document.save(file);
        }
        return file;
    }

    /** A document in folder with one page for each text, its picture printing that text. */
    static File document(File folder, String name, String... pageTexts) throws Exception {
        // The pages are made beside folder, in its parent, so the library never lists them.
        File pages = new File(folder.getParentFile(), name + "-pages");
        File[] twf = new File[pageTexts.length];
        for (int i = 0; i < pageTexts.length; i++) {
            twf[i] = new File(pages, "page" + (i + 1) + ".twf");
            TwfDocument page = new TwfDocument(twf[i].getPath());
            // The picture's path comes from the page's .twf path, and the page size is set to the
            // picture's 1240 by 1754.
            page.setImagePath(printedWords(AppUtils.getImageFile(twf[i], true, false), pageTexts[i]).getPath());
            page.setSize(new Point(1240, 1754));
            page.save();
        }
        return FileTextExtractor.createSwrdFile(new File(folder, name + ".swrd"), twf, false);
    }

    /** The dialog shown last, and its message. */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog and runs what the click posts. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs what the click posts before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The first view of the type under view; null when there is none. */
    static <T extends View> T find(View view, Class<T> type) {
        // Same depth-first search as in LibraryJobsTest, restricted to View types.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the views under view that show text (buttons without an id). */
    static void click(View view, String text) {
        // Every matching TextView is clicked, not only the first, since the search goes on through
        // all groups.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
