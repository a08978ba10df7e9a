/*
 * Drives the document import flow end to end under Robolectric. The main screen's add menu returns
 * a picked file, the main screen starts DocumentConvertActivity, and the converter works with the
 * MakerService run by MakerServiceFixture. Its result is then handed back to the main screen.
 * Every test points the documents directory at a temporary scans folder, so created or leftover
 * documents can be checked by listing it. Conversion runs off the main thread, so the helpers
 * alternate short sleeps with idling the main looper until a condition holds or a poll limit runs
 * out. After each test the background tasks are drained before the service stops.
 */
package com.evvonix.scanwritr;

import static com.evvonix.scanwritr.MakerServiceFixture.click;
import static com.evvonix.scanwritr.MakerServiceFixture.message;
import static com.evvonix.scanwritr.MakerServiceFixture.press;
import static com.evvonix.scanwritr.ScanWritrMainTest.settle;
import static com.evvonix.scanwritr.ScanWritrMainTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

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

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.pdfexport.BackgroundTask;
import document.DocumentPages;
import document.FileTextExtractor;
import twf.TwfDocument;
import stubs.webservice.MakerService;

/** Importing a PDF converts it through DocumentConvertActivity and the maker's-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentConvertActivityTest {
    /**
     * TemporaryFolder gives every test fresh folders for the service, the scans and the input
     * files, and deletes them afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    MakerService service;
    File scans;
    ScanWritrMain main;

    @Before
    public void start() throws Exception {
        MakerServiceFixture.newProcess();
        service = MakerServiceFixture.start(temp.newFolder("service"));
        scans = temp.newFolder("scans");
        // All documents the app creates land in scans, which the tests list before and after.
        AppUtils.setStringPref("pref_documents_dir", scans.getAbsolutePath());
    }

    @After
    public void finishBackgroundWork() throws Exception {
        // Waiting until BackgroundTask.runningTasks is empty keeps a task from the finished test
        // from still running when the service stops.
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
        service.stop();
    }

    /**
     * Signs in and enables the subscription; the refusal test signs in without this step to get
     * NO_SUBSCRIPTION.
     */
    void subscribed(String user) throws Exception {
        MakerServiceFixture.signIn(user, "secret");
        service.setSubscription(user, true);
    }

    void startMain() throws Exception {
        main = Robolectric.buildActivity(ScanWritrMain.class).setup().get();
        settle();
        // Each getNextStartedActivity call removes one started intent, so the empty loop drains
        // them all and leaves importPdf to see only the picker it opens.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the intro and any other screen the start opened are left alone
        }
    }

    /** Picks the file with the add menu's "from gallery" and opens the converter this starts. */
    ActivityController<DocumentConvertActivity> importPdf(File pdf) throws Exception {
        main.findViewById(R.id.menu_overflow_button).performClick();
        main.popupWindow.getContentView().findViewById(R.id.menu_add_from_gallery).performClick();
        // Answers the picker's intent as if the user had chosen this file, which makes the main
        // screen start the converter.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        Intent convert = shadowOf(main).getNextStartedActivity();
        assertEquals(DocumentConvertActivity.class.getName(), convert.getComponent().getClassName());
        // setup() takes the converter through create, start and resume with the main screen's
        // intent.
        return Robolectric.buildActivity(DocumentConvertActivity.class, convert).setup();
    }

    /** Waits for the converter to end, hands its result to the main screen and closes it. */
    DocumentConvertActivity finish(ActivityController<DocumentConvertActivity> controller) throws Exception {
        DocumentConvertActivity converter = controller.get();
        // Polls up to 2400 times 50 ms, about 120 s, idling the main looper each pass so the
        // converter's posted callbacks run; the assertion after the loop fails on timeout.
        for (int i = 0; i < 2400 && !converter.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(converter.isFinishing());
        // Passing the converter's own starting intent lets the main screen match the result to the
        // request that launched it.
        shadowOf(main).receiveResult(converter.getIntent(), shadowOf(converter).getResultCode(), shadowOf(converter).getResultIntent());
        // The converter is torn down before settle() so the main screen handles the result with
        // the converter gone.
        controller.pause().stop().destroy();
        settle();
        return converter;
    }

    @Test
    public void pdfImportedIntoTheLibraryBecomesANewDocumentOfItsPages() throws Exception {
        subscribed("ann@example.com");
        startMain();
        DocumentConvertActivity converter = finish(importPdf(MakerServiceFixture.pdf(temp.newFile("Report.pdf"), "One", "Two")));

        assertEquals(Activity.RESULT_OK, shadowOf(converter).getResultCode());
        // returnPath names the document file the converter created, which must sit directly in
        // scans.
        File document = new File(converter.returnPath);
        assertEquals(scans, document.getParentFile());
        List<File> pages = new FileTextExtractor(document).getExtractedFiles();
        assertEquals(2, pages.size());
        // each page measured from its downloaded picture: A4 at the 200 dpi asked for
        for (File page : pages) {
            TwfDocument twf = new TwfDocument(page.getPath());
            twf.load();
            // Each page's recorded size must equal the pixel size of its image file.
            assertEquals(AppUtils.getImageSize(new File(twf.getImagePath())), new Point(twf.page.getInt("width"), twf.page.getInt("height")));
            // 200 dpi times 210 mm divided by 25.4 mm per inch gives about 1653.5 px, allowed to
            // differ by 2.
            assertEquals(200 * 210 / 25.4, twf.page.getInt("width"), 2);
        }
        // The new document must show up in the library grid under its display name.
        assertTrue(texts(main.findViewById(R.id.gvLibrary)).contains(AppUtils.getDisplayName(document)));
    }

    @Test
    public void pdfImportedIntoAnOpenDocumentAddsItsPagesWithTheirTextWhenTheOcrSettingAsks() throws Exception {
        subscribed("bob@example.com");
        // With pref_ocr set to "always", imported pages are expected to carry text.
        AppUtils.setStringPref("pref_ocr", "always");
        // Creates a one-page document in scans before the main screen starts, so it appears as the
        // library's first item.
        File letter = MakerServiceFixture.document(scans, "Letter", "First page");
        startMain();
        ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).performClick();
        settle();
        // Discards the screen that opening the document started, so importPdf finds the picker
        // next.
        shadowOf(main).getNextStartedActivity();

        finish(importPdf(MakerServiceFixture.pdf(temp.newFile("Report.pdf"), "Quick brown foxes", "Lazy dogs")));

        List<File> pages = new DocumentPages(new FileTextExtractor(letter)).getPages();
        // One original page plus the two imported ones; indices 1 and 2 are the imported pages in
        // PDF order.
        assertEquals(3, pages.size());
        assertEquals("quick brown foxes", AppUtils.readPageText(pages.get(1)).trim().toLowerCase(Locale.ROOT));
        assertEquals("lazy dogs", AppUtils.readPageText(pages.get(2)).trim().toLowerCase(Locale.ROOT));
        // Importing into an open document adds no file to scans, so only the letter remains, not
        // counting hidden files.
        assertEquals(Arrays.asList(letter), Arrays.asList(scans.listFiles(file -> !file.isHidden())));
    }

    @Test
    public void refusalsAndAServerThatIsDownAreShownAndLeaveNothing() throws Exception {
        // Signed in but without a subscription, so the service refuses the conversion.
        MakerServiceFixture.signIn("cat@example.com", "secret");
        startMain();
        List<String> before = Arrays.asList(scans.list());
        File pdf = MakerServiceFixture.pdf(temp.newFile("Report.pdf"), "One");
        ActivityController<DocumentConvertActivity> converter = importPdf(pdf);
        assertEquals(MakerService.NO_SUBSCRIPTION, message(errorShown(converter.get())));
        // Confirming the error dialog ends the converter with RESULT_CANCELED.
        press(converter.get().progressDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finish(converter)).getResultCode());

        service.setSubscription("cat@example.com", true);
        File notes = temp.newFile("Notes.docx");
        // A two-byte file with a .docx name is something the service cannot convert, giving its
        // docx error message.
        Files.write(notes.toPath(), "PK".getBytes(StandardCharsets.UTF_8));
        converter = importPdf(notes);
        assertEquals("The docx document could not be converted.", message(errorShown(converter.get())));
        press(converter.get().progressDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finish(converter)).getResultCode());

        // the server goes away while the pages of a new document download
        converter = importPdf(MakerServiceFixture.pdf(temp.newFile("Long.pdf"), "One", "Two"));
        // The service stops only once the status shows the page download, so the failure happens
        // while pages are being fetched.
        pagesDownload(converter);
        service.stop();
        assertEquals(main.getString(R.string.convert_error_download), message(errorShown(converter.get())));
        press(converter.get().progressDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finish(converter)).getResultCode());

        // The same PDF with the service already stopped gives the unavailable message instead of
        // the download error.
        converter = importPdf(pdf);
        assertEquals(main.getString(R.string.convert_ws_unavailable), message(errorShown(converter.get())));
        press(converter.get().progressDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(finish(converter)).getResultCode());
        // After all four failures the scans folder must hold exactly the names it held before.
        assertEquals(before, Arrays.asList(scans.list()));
    }

    void pagesDownload(ActivityController<DocumentConvertActivity> converter) throws Exception {
        String downloading = main.getString(R.string.downloading_pages);
        // Polls up to 2400 times 5 ms, about 12 s, until the status text starts with the
        // downloading-pages string.
        for (int i = 0; i < 2400 && !converter.get().statusView.getText().toString().startsWith(downloading); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    AlertDialog errorShown(DocumentConvertActivity converter) throws Exception {
        // A non-null progressDialog marks the error dialog as shown; after about 120 s it is
        // returned even if still null.
        for (int i = 0; i < 2400 && converter.progressDialog == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return converter.progressDialog;
    }

    @Test
    public void cancelWhilePagesDownloadLeavesNoDocument() throws Exception {
        subscribed("dan@example.com");
        startMain();
        List<String> before = Arrays.asList(scans.list());
        ActivityController<DocumentConvertActivity> converter = importPdf(MakerServiceFixture.pdf(temp.newFile("Report.pdf"), "One", "Two"));
        pagesDownload(converter);
        // Presses the converter's control labelled with the cancel string while pages are
        // downloading.
        click(converter.get().findViewById(android.R.id.content), main.getString(R.string.cancel));

        assertEquals(Activity.RESULT_CANCELED, shadowOf(finish(converter)).getResultCode());
        // Waits again so the cancelled task's cleanup has finished before scans is listed.
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
        assertEquals(before, Arrays.asList(scans.list()));
    }

    @Test
    public void documentLinkOrSharedDocumentReachesTheMainScreenAndTheLinkIsConverted() throws Exception {
        subscribed("eve@example.com");
        byte[] pdf = Files.readAllBytes(MakerServiceFixture.pdf(temp.newFile("Report.pdf"), "One", "Two").toPath());
        // A second loopback server that serves the PDF bytes for any path, so the link is
        // converted from the web.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            // the link's own query must reach the web server whole
            exchange.sendResponseHeaders("id=7&name=Report.pdf".equals(exchange.getRequestURI().getQuery()) ? 200 : 404, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        web.start();
        try {
            // A browsable VIEW link to a .pdf path that carries its own query string.
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + web.getAddress().getPort() + "/files/Report.pdf?id=7&name=Report.pdf"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            // A SEND share of a Word document passed as a file Uri stream.
            Intent shared = new Intent(Intent.ACTION_SEND).setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp.newFile("Notes.docx")));
            for (Intent intent : new Intent[]{open, shared}) {
                // Both intents must resolve to the main screen through the package manager's
                // intent filters.
                assertEquals(ScanWritrMain.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            }
            // a link to another page is left to the browser
            assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(new Intent(open).setData(Uri.parse("http://127.0.0.1/files/Report.html")), 0));
            main = Robolectric.buildActivity(ScanWritrMain.class, open).setup().get();
            settle();
            Intent convert;
            // Skips every other screen the main screen opened until the converter's intent comes
            // up.
            do {
                convert = shadowOf(main).getNextStartedActivity();
            } while (!convert.getComponent().getClassName().equals(DocumentConvertActivity.class.getName()));
            // The complete link, query included, reaches the converter in the "URL" extra.
            assertEquals(open.getDataString(), convert.getStringExtra("URL"));
            DocumentConvertActivity converter = finish(Robolectric.buildActivity(DocumentConvertActivity.class, convert).setup());

            File document = new File(converter.returnPath);
            // The linked two-page PDF becomes a new document with two pages.
            assertEquals(2, new FileTextExtractor(document).getExtractedFiles().size());
            assertTrue(texts(main.findViewById(R.id.gvLibrary)).contains(AppUtils.getDisplayName(document)));
        } finally {
            web.stop(0);
        }
    }
}
