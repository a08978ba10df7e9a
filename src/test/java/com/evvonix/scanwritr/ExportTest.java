/*
 * Tests export, share and print from the library: each test writes a document of solid-colour JPEG
 * pages named Report, opens the main screen with it checked and registers an app that resolves
 * every intent the export sends. A test then taps a popup or share-sheet entry, runs any template
 * screen or dialog it leads to, and checks the started intent, the exported files or the PDF,
 * whose page colours are sampled after rendering with PDFBox. ShadowPrintManager records print
 * jobs, and print drives a job's adapter as the spooler would. The shadow's static lists and
 * FileProvider's static cache outlive a test, so newProcess resets them, and finishBackgroundWork
 * drains queued tasks after each test.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import app.pdfexport.BackgroundTask;
import document.FileTextExtractor;

/**
 * Export, share and print (issue 8) from the library: a document made for the run is selected, and
 * an app on the device takes every kind of file the export hands on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportTest.ShadowPrintManager.class)
public class ExportTest {
    /**
     * Each test's folder holds its document, which is also the library's root, and the print
     * output.
     */
    @Rule
    public TemporaryFolder scanFolder = new TemporaryFolder();

    /**
     * Kept so template and edited can pause and stop the library while another screen runs, and
     * resume it afterwards.
     */
    ActivityController<ScanWritrMain> controller;
    ScanWritrMain main;

    /** Records the print jobs handed to Android's PrintManager. */
    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * Static so the shadow instance Robolectric makes and the tests share the recordings;
         * newProcess clears them before each test.
         */
        static final List<String> titles = new ArrayList<>();
        static final List<PrintDocumentAdapter> adapters = new ArrayList<>();

        @Implementation
        protected android.print.PrintJob print(String title, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            titles.add(title);
            adapters.add(adapter);
            // The tests read only the recorded title and adapter.
            return null;
        }
    }

    /** The main screen's background work ends with the test (a task left queued would hold up the next tests' tasks). */
    @After
    public void finishBackgroundWork() throws Exception {
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
    }

    /** The library's place and the file provider's folders as a new process starts (the tests share one). */
    @Before
    public void newProcess() throws Exception {
        // FileProvider keeps its path roots in a static cache, so without clearing it a later
        // test's content URIs would resolve against roots built for an earlier test's folders.
        newFileProvider();
        // Clears where the library was, so every test opens it at the root folder with no current
        // document.
        AppUtils.setCurrentDocumentPath(null);
        AppUtils.setCurrentRelativeFolder("");
        ShadowPrintManager.titles.clear();
        ShadowPrintManager.adapters.clear();
    }

    /** The file provider's folders as a new process finds them (its cache outlives a test). */
    static void newFileProvider() throws Exception {
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** A document of portrait JPEG pages in the given colours. */
    File document(String name, Color... colors) throws Exception {
        File[] pages = new File[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // Each page gets its own page file, numbered from 1, naming its image pageN.jpg in the
            // JSON written below.
            pages[i] = new File(AppUtils.createPagePath("page" + (i + 1), true));
            try (FileOutputStream out = new FileOutputStream(pages[i])) {
                out.write(("{\"pages\":[{\"image\":\"page" + (i + 1) + ".jpg\"}]}").getBytes(StandardCharsets.UTF_8));
            }
            // 600 by 800 is portrait, and the solid fill makes any sampled pixel the page's colour
            // apart from JPEG loss.
            BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, 600, 800);
            g.dispose();
            // The same picture goes to the page's image file and its thumbnail file, at the places
            // AppUtils gives for that page.
            ImageIO.write(image, "jpg", AppUtils.getImageFile(pages[i], true, false));
            ImageIO.write(image, "jpg", AppUtils.getThumbnailFile(pages[i], true));
        }
        File document = new File(scanFolder.getRoot(), name + ".swrd");
        // With no colours the document is a zip holding only the index entry with its name, the
        // pageless document documentWithNoPagesExportsNoPdf uses.
        if (pages.length == 0) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(document))) {
                zip.putNextEntry(new ZipEntry(FileTextExtractor.INDEX_NAME));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
            return document;
        }
        return FileTextExtractor.createSwrdFile(document, pages, false);
    }

    /** The library on a document of these pages, the document selected (its check mark tapped). */
    void open(Color... colors) throws Exception {
        open(null, colors);
    }

    /** The same, the library started on this intent. */
    void open(Intent intent, Color... colors) throws Exception {
        // The document is always named Report, so exports come out as Report.pdf or Report_1.jpg,
        // Report_2.jpg and so on.
        document("Report", colors);
        AppUtils.setStringPref("pref_documents_dir", scanFolder.getRoot().getAbsolutePath());
        // Turning off the introduction and what's-new screens leaves the library in front for the
        // taps below.
        AppUtils.setStringPref("show_introduction", "no");
        AppUtils.setStringPref("show_whatsnew", "no");
        controller = Robolectric.buildActivity(ScanWritrMain.class, intent).setup();
        main = controller.get();
        ScanWritrMainTest.settle();
        // Registered once the activity exists, since it needs the activity's package manager, and
        // before any export resolves its target app.
        installShareApp(main);
        // Tapping the check mark selects the document instead of opening it.
        item().checkView.performClick();
        ScanWritrMainTest.settle();
    }

    /** An app on the device that takes every kind of file the export hands on. */
    static void installShareApp(ScanWritrMain main) throws Exception {
        ComponentName app = new ComponentName("com.example.share", "com.example.share.Main");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        // A mailto filter for ACTION_SENDTO makes the app count as an email app.
        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, mail);
        // Three actions times two types give six filters, covering single and multiple sends and
        // viewing of PDFs and JPEGs.
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE, Intent.ACTION_VIEW}) {
            for (String type : new String[]{"application/pdf", "image/jpeg"}) {
                shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, new IntentFilter(action, type));
            }
        }
    }

    GalleryItemView item() {
        // The library holds only the Report document, so the first child is its item.
        return (GalleryItemView) ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0);
    }

    void menu(int id) throws Exception {
        menu(main, id);
    }

    /** Taps the entry of the popup menu. */
    static void menu(ScanWritrMain main, int id) throws Exception {
        main.findViewById(R.id.menu_overflow_button).performClick();
        main.popupWindow.getContentView().findViewById(id).performClick();
        ScanWritrMainTest.settle();
    }

    void share(int id) throws Exception {
        share(main, id);
    }

    /** Taps the entry of the share sheet (the popup's Share). */
    static void share(ScanWritrMain main, int id) throws Exception {
        menu(main, R.id.menu_share);
        // The latest dialog is the share sheet the Share entry just opened.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        ScanWritrMainTest.settle();
        // Waiting for the background tasks means the exported files exist before the test reads
        // them.
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
    }

    /** Picks the row of the list dialog on the screen. */
    static void pick(int row) throws Exception {
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // No row view is passed; the row number serves as both position and id.
        list.performItemClick(null, row, row);
        ScanWritrMainTest.settle();
    }

    Intent started() throws Exception {
        return started(main);
    }

    /** The next activity the library starts, waited for while background work runs (10 s at most). */
    static Intent started(ScanWritrMain main) throws Exception {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Polls up to 200 times, sleeping 50 ms and advancing the main looper by 100 ms each time,
        // so about 10 s of wall time at most; null is returned if nothing started.
        for (int i = 0; i < 200 && intent == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            intent = shadowOf(main).getNextStartedActivity();
        }
        return intent;
    }

    static byte[] read(Uri uri) throws Exception {
        // Reading through the content resolver lets FileProvider URIs resolve to their files.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** The colour at the middle of each page of the PDF. */
    static List<Color> pageColors(byte[] pdf) throws Exception {
        List<Color> colors = new ArrayList<>();
        try (PDDocument document = Loader.loadPDF(pdf)) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                BufferedImage page = renderer.renderImage(i);
                // The centre pixel of each rendered page stands for the whole page, which is one
                // solid colour.
                colors.add(new Color(page.getRGB(page.getWidth() / 2, page.getHeight() / 2)));
            }
        }
        return colors;
    }

    static boolean near(Color expected, Color actual) {
        // Each channel must differ by less than 40, allowing for JPEG loss: red (255,0,0) matches
        // (230,20,10) but not (200,0,0), whose red differs by 55.
        return Math.abs(expected.getRed() - actual.getRed()) < 40 && Math.abs(expected.getGreen() - actual.getGreen()) < 40
                && Math.abs(expected.getBlue() - actual.getBlue()) < 40;
    }

    static void assertPages(byte[] pdf, Color... expected) throws Exception {
        List<Color> colors = pageColors(pdf);
        // The page count is checked first, so a missing or extra page fails even when the colours
        // present match.
        assertEquals(expected.length, colors.size());
        for (int i = 0; i < expected.length; i++) {
            // The message names the page index and the colour found.
            assertTrue(i + ": " + colors.get(i), near(expected[i], colors.get(i)));
        }
    }

    /** Runs the template screen the intent starts, taps the template, and hands its result back. */
    Intent template(Intent intent, String template) throws Exception {
        // The library is paused and stopped as if the template screen covered it.
        controller.pause().stop();
        TemplateExportActivity screen = Robolectric.buildActivity(TemplateExportActivity.class, intent).setup().get();
        // The template is a public method taking a View, as an onClick handler would, called by
        // name with a null view.
        screen.getClass().getMethod(template, android.view.View.class).invoke(screen, (Object) null);
        // Settles up to 20 times until the template screen finishes.
        for (int i = 0; i < 20 && !screen.isFinishing(); i++) {
            ScanWritrMainTest.settle();
        }
        // Hands the template screen's result to the library as the system would on return.
        shadowOf(main).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        controller.start().resume();
        ScanWritrMainTest.settle();
        // The result intent is returned so a test can read its PDF_PATH.
        return shadowOf(screen).getResultIntent();
    }

    @Test
    public void emailSendsTheTemplatesPdfWithBothPages() throws Exception {
        open(Color.RED, Color.BLUE);
        // Email goes through the template screen, which the started intent marks with SEND_EMAIL
        // true.
        menu(R.id.menu_email);
        Intent templates = started();
        assertEquals(TemplateExportActivity.class.getName(), templates.getComponent().getClassName());
        assertTrue(templates.getBooleanExtra("SEND_EMAIL", false));

        template(templates, "exportSinglePagePortrait");
        // The template's PDF comes back to the library, which then shows a list dialog; its first
        // row is picked.
        pick(0);

        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("application/pdf", mail.getType());
        assertEquals("com.example.share", mail.getPackage());
        assertEquals("Report.pdf", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        assertPages(read(mail.getParcelableExtra(Intent.EXTRA_STREAM)), Color.RED, Color.BLUE);
    }

    @Test
    public void galleryGetsEachPageAsJpegWithTheWatermarkForAnUnpaidUserOnly() throws Exception {
        open(Color.RED, Color.BLUE);
        share(R.id.shareGallery);
        List<File> unpaid = exported(".jpg");
        // Each exported page is one insert into the content resolver, so two pages make two
        // inserts here and four after the second export.
        assertEquals(2, shadowOf(main.getContentResolver()).getInsertStatements().size());
        assertEquals(2, unpaid.size());
        assertEquals(Arrays.asList("Report_1.jpg", "Report_2.jpg"), Arrays.asList(unpaid.get(0).getName(), unpaid.get(1).getName()));
        assertTrue(watermarked(unpaid.get(0), Color.RED));
        assertTrue(watermarked(unpaid.get(1), Color.BLUE));

        // Deleting the first export's files makes the listing after the purchase show only the
        // second export's files.
        for (File file : unpaid) {
            file.delete();
        }
        buy();
        share(R.id.shareGallery);
        List<File> paid = exported(".jpg");
        assertEquals(4, shadowOf(main.getContentResolver()).getInsertStatements().size());
        assertFalse(watermarked(paid.get(0), Color.RED) || watermarked(paid.get(1), Color.BLUE));
    }

    @Test
    public void shareHandsOnThePdfOrThePagesInTheSettingsFormatOrAsksFirst() throws Exception {
        open(Color.RED, Color.BLUE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Share format 1 sends a template's PDF, 2 sends the pages as JPEGs, and 0 asks first, as
        // the three parts of this test show.
        SettingsActivityTest.choose(settings, "pref_export_share_format", "1");
        share(R.id.shareSend);
        Intent templates = started();
        assertFalse(templates.getBooleanExtra("SEND_EMAIL", true));
        template(templates, "exportTwoPagesLandscape");
        pick(0);
        Intent pdf = started();
        assertEquals(Intent.ACTION_SEND, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("Report.pdf", ((Uri) pdf.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
        try (PDDocument sheets = Loader.loadPDF(read(pdf.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            assertEquals(1, sheets.getNumberOfPages());
            BufferedImage sheet = new PDFRenderer(sheets).renderImage(0);
            // With the two-pages-landscape template both pages share one sheet, red in its left
            // half and blue in its right, sampled at a quarter and three quarters of the width.
            assertTrue(near(Color.RED, new Color(sheet.getRGB(sheet.getWidth() / 4, sheet.getHeight() / 2))));
            assertTrue(near(Color.BLUE, new Color(sheet.getRGB(sheet.getWidth() * 3 / 4, sheet.getHeight() / 2))));
        }

        SettingsActivityTest.choose(settings, "pref_export_share_format", "2");
        share(R.id.shareSend);
        pick(0);
        Intent jpegs = started();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, jpegs.getAction());
        assertEquals("image/jpeg", jpegs.getType());
        List<Uri> pictures = jpegs.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, pictures.size());
        assertEquals(Arrays.asList("Report_1.jpg", "Report_2.jpg"), Arrays.asList(pictures.get(0).getLastPathSegment(), pictures.get(1).getLastPathSegment()));
        assertTrue(near(Color.RED, middle(ImageIO.read(new ByteArrayInputStream(read(pictures.get(0)))))));
        assertTrue(near(Color.BLUE, middle(ImageIO.read(new ByteArrayInputStream(read(pictures.get(1)))))));

        // Asked, PDF chosen, with no template: the pages' PDF itself.
        SettingsActivityTest.choose(settings, "pref_export_share_format", "0");
        // Clicking the preference toggles it, so the asked PDF is made without a template step.
        settings.settingsFragment.findPreference("pref_export_use_template").performClick();
        share(R.id.shareSend);
        // Asking offers two rows.
        assertEquals(2, ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount());
        pick(0);
        // The first pick chooses PDF in the asking dialog, the second picks the first row of the
        // list that follows.
        pick(0);
        pdf = started();
        assertEquals("application/pdf", pdf.getType());
        assertPages(read(pdf.getParcelableExtra(Intent.EXTRA_STREAM)), Color.RED, Color.BLUE);
    }

    @Test
    public void printHandsPrintManagerAJobWritingBothPagesUnlessCancelled() throws Exception {
        open(Color.RED, Color.BLUE);
        menu(R.id.menu_print);
        // The print job is titled with the app's name followed by " Document".
        assertEquals(Arrays.asList(main.getString(R.string.app_name) + " Document"), ShadowPrintManager.titles);

        PrintDocumentAdapter job = ShadowPrintManager.adapters.get(0);
        // Printing on A4 without cancelling writes both pages.
        assertPages(print(job, PrintAttributes.MediaSize.ISO_A4, false), Color.RED, Color.BLUE);
        // The preview turned to letter paper: a new layout, written to the new destination.
        assertPages(print(job, PrintAttributes.MediaSize.NA_LETTER, false), Color.RED, Color.BLUE);
        // The callback reports changed for the new paper size.
        assertTrue(layoutChanged);
        // A cancelled job writes nothing, so the file truncated before the write stays empty.
        assertEquals(0, print(job, PrintAttributes.MediaSize.ISO_A4, true).length);
    }

    @Test
    public void openPdfViewsOnePdfOfBothPages() throws Exception {
        open(Color.RED, Color.BLUE);
        share(R.id.shareOpen);
        pick(0);

        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewing app is granted read access to the PDF's URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertPages(read(view.getData()), Color.RED, Color.BLUE);
    }

    @Test
    public void anotherAppPicksTheCheckedDocumentAsOnePdfOrCancels() throws Exception {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("application/pdf").addCategory(Intent.CATEGORY_OPENABLE);
        // The app itself resolves a request to get a PDF, which is how another app reaches the
        // library for this.
        assertEquals(ScanWritrMain.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        open(pick, Color.RED, Color.BLUE);
        // Started for a pick, the library shows the select-file toolbar.
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_select_file).getVisibility());
        main.findViewById(R.id.btnSelectFileOK).performClick();
        // OK hands the checked document back as a PDF and finishes the library.
        ScanPhotos.waitFor(() -> main.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        Uri pdf = shadowOf(main).getResultIntent().getData();
        assertEquals("Report.pdf", pdf.getLastPathSegment());
        assertPages(read(pdf), Color.RED, Color.BLUE);

        main = Robolectric.buildActivity(ScanWritrMain.class, pick).setup().get();
        // A second start on the same request is cancelled from the toolbar, finishing with
        // RESULT_CANCELED.
        MakerServiceFixture.click(main.findViewById(R.id.toolbar_select_file), main.getString(R.string.cancel));
        assertTrue(main.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }

    @Test
    public void faxHandsThePdfToTheFaxScreen() throws Exception {
        open(Color.RED, Color.BLUE);
        share(R.id.shareFax);

        Intent fax = started();
        assertEquals(DocumentFaxItActivity.class.getName(), fax.getComponent().getClassName());
        // PAGENO counts the document's pages.
        assertEquals(2, fax.getIntExtra("PAGENO", 0));
        assertPages(Files.readAllBytes(new File(fax.getStringExtra("FILENAME")).toPath()), Color.RED, Color.BLUE);
    }

    @Test
    public void editorsActionsRunInTheLibrary() throws Exception {
        open(Color.RED, Color.BLUE);
        // Each action is handed back from the editor and checked for what the library then did.
        edited("PRINT", () -> assertEquals(1, ShadowPrintManager.adapters.size()));
        edited("MAIL", () -> assertEquals(TemplateExportActivity.class.getName(), started().getComponent().getClassName()));
        edited("FAX", () -> assertEquals(DocumentFaxItActivity.class.getName(), started().getComponent().getClassName()));
        edited("SHARE", () -> assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.shareGallery).isShown()));
    }

    @Test
    public void templateCancelHandsOnNothingAndTheNextExportRuns() throws Exception {
        open(Color.RED, Color.BLUE);
        menu(R.id.menu_email);
        // goBack cancels, so no activity starts within the 10 s that started waits.
        template(started(), "goBack");
        assertNull(started());

        menu(R.id.menu_email);
        Intent result = template(started(), "exportSinglePagePortrait");
        // The next export still runs and writes both pages to the file named by PDF_PATH.
        assertPages(Files.readAllBytes(new File(result.getStringExtra("PDF_PATH")).toPath()), Color.RED, Color.BLUE);
    }

    @Test
    public void documentWithNoPagesExportsNoPdf() throws Exception {
        open();
        menu(R.id.menu_email);
        Intent templates = started();
        ActivityController<TemplateExportActivity> controller = Robolectric.buildActivity(TemplateExportActivity.class, templates).setup();
        // The export is called directly, as its button would, on the pageless document.
        controller.get().exportSinglePagePortrait(null);
        ScanWritrMainTest.settle();

        assertFalse(controller.get().isFinishing());
        // The flipper stays on its first child and the screen stays open with the preparing error.
        assertEquals(0, controller.get().viewFlipper.getDisplayedChild());
        assertEquals(main.getString(R.string.template_preparing_error), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void unpaidUserOverThePageLimitIsRefusedWithTheOffer() throws Exception {
        // Six pages put the unpaid user over the page limit, so print and open are both refused.
        open(Color.RED, Color.BLUE, Color.RED, Color.BLUE, Color.RED, Color.BLUE);
        menu(R.id.menu_print);
        share(R.id.shareOpen);
        // Neither a print job nor an activity was started.
        assertEquals(0, ShadowPrintManager.adapters.size());
        assertNull(started());
        // The offer can't reach the store here (no billing service), which it says.
        assertEquals(main.getString(R.string.export_pay_offline_body), message(ShadowDialog.getLatestDialog()));

        buy();
        menu(R.id.menu_print);
        // After the purchase the same print goes through.
        assertEquals(1, ShadowPrintManager.adapters.size());
    }

    @Test
    public void printDialogOpensItsPrintPage() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintDialogActivity.class);
        PrintDialogActivity screen = Robolectric.buildActivity(PrintDialogActivity.class, intent).setup().get();
        assertEquals("https://www.google.com/cloudprint/dialog.html", shadowOf(screen.webView).getLastLoadedUrl());
    }

    /**
     * Unlike Runnable, run may throw checked exceptions, so edited's checks can call started.
     */
    interface Check {
        void run() throws Exception;
    }

    /**
     * The document's first page opened in the editor (the document tapped in the library, later its
     * first page opened again as the library opens it), which hands it back with the action as
     * DocumentEditActivity does; the check runs on what the library did then.
     */
    void edited(String action, Check check) throws Exception {
        // On the first call no document is current, so the selection open made is cleared and the
        // item tapped to open the editor; later calls open the current document's first page
        // directly, as the library does.
        if (AppUtils.currentDocumentPath == null) {
            menu(R.id.menu_clear_selection);
            item().performClick();
        } else {
            main.openDocumentEdit(item().getTag().toString());
        }
        ScanWritrMainTest.settle();
        Intent editor = started();
        controller.pause().stop();
        // The result carries the editor intent's TWF_PATH as IMG_PATH together with the action, as
        // DocumentEditActivity hands it back.
        Intent data = new Intent().putExtra("IMG_PATH", editor.getStringExtra("TWF_PATH")).putExtra("ACTION", action);
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, data);
        controller.start().resume();
        ScanWritrMainTest.settle();
        check.run();
    }

    /** A purchase of the large pack, as the store reports one. */
    void buy() {
        InAppPurchaseManager store = AppUtils.purchaseManager;
        // Reports a finished purchase of the large pack, which makes the user count as paid for
        // the rest of the test.
        store.onPurchaseFinished(main, store.largeSku, store.largeSku, false, 0);
    }

    /** The files of the export folder with this extension, by name. */
    static List<File> exported(String extension) {
        List<File> files = new ArrayList<>();
        for (File file : new File(AppUtils.getExportDir()).listFiles()) {
            // Only files with the given extension are kept, so other files in the export folder
            // don't count.
            if (file.getName().endsWith(extension)) {
                files.add(file);
            }
        }
        // A null comparator sorts by the files' natural path order, so Report_1.jpg comes before
        // Report_2.jpg.
        files.sort(null);
        return files;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static Color middle(BufferedImage image) {
        return new Color(image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
    }

    /** Whether the lower right corner of the picture holds more than its page's colour. */
    static boolean watermarked(File picture, Color page) throws Exception {
        BufferedImage image = ImageIO.read(picture);
        int marks = 0;
        // Scans the bottom tenth and right half: for a 600 by 800 page that is rows 720 to 799 and
        // columns 300 to 599, 24,000 pixels, of which more than 50 off the page colour count as a
        // watermark.
        for (int y = image.getHeight() * 9 / 10; y < image.getHeight(); y++) {
            for (int x = image.getWidth() / 2; x < image.getWidth(); x++) {
                marks += near(page, new Color(image.getRGB(x, y))) ? 0 : 1;
            }
        }
        return marks > 50;
    }

    /**
     * Set by the layout callback in print, so it holds the last layout's answer.
     */
    boolean layoutChanged;

    /** Lays the print job out on that paper and writes it, as the print spooler does; the PDF written. */
    byte[] print(PrintDocumentAdapter adapter, PrintAttributes.MediaSize paper, boolean cancel) throws Exception {
        // No margins and colour mode keep the written pages covering the sheet in their own
        // colours.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(paper)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        android.os.CancellationSignal signal = new android.os.CancellationSignal();
        adapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(android.print.PrintDocumentInfo info, boolean changed) {
                layoutChanged = changed;
            }
        }, null);
        // The signal is cancelled after the layout and before the write, so only the write sees
        // the cancellation.
        if (cancel) {
            signal.cancel();
        }
        File out = new File(scanFolder.getRoot(), "print.pdf");
        // Create and truncate clear the previous print's bytes, so an empty result means this
        // write wrote nothing.
        try (android.os.ParcelFileDescriptor file = android.os.ParcelFileDescriptor.open(out,
                android.os.ParcelFileDescriptor.MODE_CREATE | android.os.ParcelFileDescriptor.MODE_TRUNCATE | android.os.ParcelFileDescriptor.MODE_READ_WRITE)) {
            // All pages are asked for; the callback does nothing and the test checks only the
            // written file.
            adapter.onWrite(new android.print.PageRange[]{android.print.PageRange.ALL_PAGES}, file, signal,
                    new PrintDocumentAdapter.WriteResultCallback() {});
        }
        // onFinish ends the job as the spooler does after a write.
        adapter.onFinish();
        return Files.readAllBytes(out.toPath());
    }
}
