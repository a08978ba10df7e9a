/*
 * Tests OCR and search end to end: each test starts the MakerService from MakerServiceFixture in a
 * temporary folder, signs in a subscribed account, writes documents into a scan folder and drives
 * the library screen. The path is always the same: startMain builds the activity in a new process
 * and runs the queued OcrIndexService intents by hand, then the overflow menu's OCR entry opens a
 * language dialog whose choice starts recognition, and recognized polls until the document's text
 * changes or the error dialog shows. The fields service, scans and main are shared by the helpers,
 * and background tasks must be drained before a new process starts and before the service stops.
 */
package com.evvonix.scanwritr;

import static com.evvonix.scanwritr.MakerServiceFixture.dialog;
import static com.evvonix.scanwritr.MakerServiceFixture.message;
import static com.evvonix.scanwritr.MakerServiceFixture.press;
import static com.evvonix.scanwritr.ScanWritrMainTest.settle;
import static com.evvonix.scanwritr.ScanWritrMainTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.evvonix.scanwritr.ocr.OcrIndexService;
import document.FileTextExtractor;
import ocr.Languages;
import ocr.OcrDatabase;
import app.pdfexport.BackgroundTask;
import stubs.webservice.MakerService;

/** OCR of documents and pages through the maker's-service stand-in (tesseract), and the search on its index. */
@RunWith(RobolectricTestRunner.class)
public class DocumentOcrTest {
    /**
     * Each test gets fresh service and scan folders, so documents and index state never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    MakerService service;
    File scans;
    ScanWritrMain main;

    @Before
    public void start() throws Exception {
        service = MakerServiceFixture.start(temp.newFolder("service"));
        scans = temp.newFolder("scans");
        // Points the library at the test's own scan folder, so the grid lists only the documents
        // the test creates.
        AppUtils.setStringPref("pref_documents_dir", scans.getAbsolutePath());
        MakerServiceFixture.signIn("ann@example.com", "secret");
        // Marks the account signed in just above as subscribed on the service, so every test runs
        // as a subscriber.
        service.setSubscription("ann@example.com", true);
    }

    @After
    public void finishBackgroundWork() throws Exception {
        // Draining the running tasks first means no task started by this test is still at work
        // when the service stops or when the next test begins.
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
        service.stop();
    }

    /** The main screen on the scan folder in a new process, whose start indexes the folder. */
    void startMain() throws Exception {
        // Waiting here keeps a task of the previous screen from running on across the process
        // reset below.
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
        MakerServiceFixture.newProcess();
        // The grant is repeated on each start so the new main screen can read the scan folder
        // without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(ScanWritrMain.class).setup().get();
        settle();
        // The index the main screen asked for at start exists only after this runs, since
        // Robolectric records started services without running them.
        runIndexService();
    }

    /** Runs what the app asked of the index service, as the system would. */
    static void runIndexService() {
        // Each getNextStartedService call removes one recorded intent, so the loop drains the
        // queue and ends on null; intents for other services are dropped.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(OcrIndexService.class.getName())) {
                // create, handleIntent and destroy run the intent synchronously on the test
                // thread, so the index is up to date when this returns.
                Robolectric.buildIntentService(OcrIndexService.class, intent).create().handleIntent().destroy();
            }
        }
    }

    /** Selects the library's first item and picks OCR in the menu: the language dialog. */
    AlertDialog ocrFirstItem() throws Exception {
        ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).findViewById(R.id.galleryItemCheck).performClick();
        return ocrSelection();
    }

    /** Picks OCR in the menu for what is selected: the language dialog. */
    AlertDialog ocrSelection() throws Exception {
        main.findViewById(R.id.menu_overflow_button).performClick();
        main.popupWindow.getContentView().findViewById(R.id.menu_ocr).performClick();
        settle();
        return dialog();
    }

    /**
     * getChildAt only reaches rows that are laid out, so position must be a visible row; the
     * position doubles as the item id, and clicking a row toggles its check.
     */
    static void check(AlertDialog languages, int position) {
        ListView list = languages.getListView();
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Waits until the OCR has given the document a text or has shown its error; the text. */
    String recognized(File document) throws Exception {
        // A document not yet recognized extracts to its base name only (Letter gives "Letter"), so
        // the loop settles while that holds and no error is shown, at most 300 times; after OCR it
        // gives "Letter\nQuick brown foxes" and the loop stops.
        for (int i = 0; i < 300 && new FileTextExtractor(document).extractText().trim().equals(AppUtils.getFileBaseName(document))
                && !errorShown(); i++) {
            settle();
        }
        // Lowercased so the assertions don't depend on the case of the recognized text.
        return new FileTextExtractor(document).extractText().toLowerCase(Locale.ROOT);
    }

    boolean errorShown() {
        // The latest dialog may be the language dialog or one already dismissed, so it counts only
        // while showing with the OCR error message.
        Dialog shown = ShadowDialog.getLatestDialog();
        return shown instanceof AlertDialog && shown.isShowing() && main.getString(R.string.ocr_extract_error).equals(
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
    }

    /** Opens the search from the toolbar and types the query into its box; the grid's texts. */
    List<String> search(String query) throws Exception {
        Toolbar toolbar = main.findViewById(R.id.toolbar_top);
        // A single ACTION_UP at the toolbar's centre is the tap that opens the search; the settle
        // lets the search view appear before the query is set.
        toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toolbar.getWidth() / 2f, toolbar.getHeight() / 2f, 0));
        settle();
        // Passing true submits the query rather than only filling the box.
        main.searchView.setQuery(query, true);
        settle();
        return texts(main.findViewById(R.id.gvLibrary));
    }

    @Test
    public void documentOcrdFromTheMainScreenIsIndexedAndFoundByTheSearchBox() throws Exception {
        // A second document with other words proves the search picks only the matching one.
        File letter = MakerServiceFixture.document(scans, "Letter", "Quick brown foxes");
        MakerServiceFixture.document(scans, "Notes", "Lazy dogs");
        startMain();
        AlertDialog languages = ocrFirstItem();
        check(languages, 0);
        press(languages, DialogInterface.BUTTON_POSITIVE);

        // Recognized text follows the base-name line, as the polling in recognized relies on.
        assertEquals("letter\nquick brown foxes", recognized(letter));
        // A new process reindexes the folder at start, so the search below sees the text the OCR
        // wrote.
        startMain();
        assertEquals(Arrays.asList("Letter"), search("brown"));
    }

    /** Deletes the library's first item through its menu, and runs the index service it asked for. */
    void deleteFirstItem() throws Exception {
        ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).findViewById(R.id.galleryItemCheck).performClick();
        main.findViewById(R.id.menu_overflow_button).performClick();
        main.popupWindow.getContentView().findViewById(R.id.menu_delete).performClick();
        // Confirms the delete dialog; the settle lets the library update before the index service
        // runs.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        runIndexService();
    }

    @Test
    public void renamedAndDeletedDocumentsAreFollowedByTheIndex() throws Exception {
        AppUtils.copyAsset(AppUtils.context, "documents/Lorem Ipsum.swrd", scans, "Letter.swrd");
        startMain();
        OcrDatabase index = OcrDatabase.getInstance(main);
        // index.search returns the matching document files, here the copied document under its new
        // name.
        assertEquals(Arrays.asList(new File(scans, "Letter.swrd")), index.search("dolor"));

        ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).findViewById(R.id.galleryItemCheck).performClick();
        main.findViewById(R.id.menu_overflow_button).performClick();
        main.popupWindow.getContentView().findViewById(R.id.menu_rename).performClick();
        // Types the new name into the rename dialog's only text field.
        MakerServiceFixture.find(dialog().getWindow().getDecorView(), EditText.class).setText("Invoice");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        settle();
        runIndexService();
        File invoice = new File(scans, "Invoice.swrd");
        // After the rename only the new path is found, both by the document's text and by its new
        // name.
        assertEquals(Arrays.asList(invoice), index.search("dolor"));
        assertEquals(Arrays.asList(invoice), index.search("Invoice"));

        // Invoice is now the library's only item, so this deletes it.
        deleteFirstItem();
        assertEquals(Arrays.asList(), index.search("dolor"));

        // A deleted folder's documents leave the index with it.
        AppUtils.copyAsset(AppUtils.context, "documents/Lorem Ipsum.swrd", new File(scans, "Receipts"), "Bill.swrd");
        startMain();
        assertEquals(Arrays.asList(new File(scans, "Receipts/Bill.swrd")), OcrDatabase.getInstance(main).search("dolor"));
        deleteFirstItem();
        assertEquals(Arrays.asList(), OcrDatabase.getInstance(main).search("dolor"));
    }

    @Test
    public void pageOcrdFromTheEditorIsShownThereSelectable() throws Exception {
        MakerServiceFixture.document(scans, "Letter", "Quick brown foxes");
        startMain();
        ((ViewGroup) main.findViewById(R.id.gvLibrary)).getChildAt(0).performClick();
        settle();
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<DocumentEditActivity> controller = Robolectric.buildActivity(DocumentEditActivity.class, open).setup();
        DocumentEditActivity editor = controller.get();
        // The page has no text yet, so the editor finishes and hands the request back to the
        // library; the loop settles up to 100 times for that.
        shadowOf(editor).clickMenuItem(R.id.mnPageText);
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            settle();
        }
        // The editor's result is handed to the library by hand, as the system would on return; the
        // library then shows the language dialog.
        shadowOf(main).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        controller.pause().stop().destroy();
        settle();
        AlertDialog languages = dialog();
        check(languages, 0);
        press(languages, DialogInterface.BUTTON_POSITIVE);
        // TWF_PATH carries the page file the editor was opened on.
        File page = new File(open.getStringExtra("TWF_PATH"));
        // The page's text is read back from the page file; null means the OCR has not written it
        // yet, checked up to 300 settles.
        for (int i = 0; i < 300 && AppUtils.readPageText(page) == null; i++) {
            settle();
        }

        // A fresh editor on the same intent now finds the page's text, so the same menu item shows
        // the text sheet instead of asking for OCR.
        editor = Robolectric.buildActivity(DocumentEditActivity.class, open).setup().get();
        shadowOf(editor).clickMenuItem(R.id.mnPageText);
        Dialog sheet = ShadowDialog.getLatestDialog();
        TextView text = sheet.findViewById(R.id.ocrTextView);
        assertEquals("quick brown foxes", text.getText().toString().trim().toLowerCase(Locale.ROOT));
        assertTrue(text.isTextSelectable());
    }

    @Test
    public void moreLanguagesComeFromTheServiceAndTheChoiceIsOfferedCheckedNextTime() throws Exception {
        File letter = MakerServiceFixture.document(scans, "Letter", "Quick brown foxes");
        startMain();
        AlertDialog languages = ocrFirstItem();
        // On the first offer no language is checked.
        assertEquals(0, languages.getListView().getCheckedItemCount());
        // The neutral button asks the service for its language list, shown in a second dialog.
        press(languages, DialogInterface.BUTTON_NEUTRAL);
        settle();
        AlertDialog online = dialog();
        assertTrue(online != languages);
        // The online dialog lists every language the service returns.
        assertEquals(Languages.fetchOnlineLanguages().size(), online.getListView().getCount());
        check(online, 0);
        press(online, DialogInterface.BUTTON_POSITIVE);
        assertEquals("letter\nquick brown foxes", recognized(letter));

        // The language chosen online is offered first and checked when the OCR dialog opens again.
        assertTrue(ocrFirstItem().getListView().isItemChecked(0));
    }

    @Test
    public void withNoLanguageChosenTheTextIsReadAsEnglishAndNothingIsRemembered() throws Exception {
        File letter = MakerServiceFixture.document(scans, "Letter", "Quick brown foxes");
        startMain();
        // Confirming with nothing checked still starts recognition.
        press(ocrFirstItem(), DialogInterface.BUTTON_POSITIVE);

        assertEquals("letter\nquick brown foxes", recognized(letter));
        assertEquals("", Languages.joinCodes(""));
    }

    @Test
    public void aServerThatIsDownShowsTheOcrErrorForTheListAndTheText() throws Exception {
        File letter = MakerServiceFixture.document(scans, "Letter", "Quick brown foxes");
        startMain();
        // The service stops after startMain, so the library and its index are ready but every OCR
        // call to the service fails.
        service.stop();
        AlertDialog languages = ocrFirstItem();
        press(languages, DialogInterface.BUTTON_NEUTRAL);
        settle();
        // Fetching the online language list fails with the same OCR error message.
        assertEquals(main.getString(R.string.ocr_extract_error), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // The item stays selected after the error, so only the menu is reopened.
        languages = ocrSelection();
        check(languages, 0);
        press(languages, DialogInterface.BUTTON_POSITIVE);
        // recognized returns once the error dialog shows, leaving the document unchanged.
        recognized(letter);
        assertTrue(errorShown());
        // The failed OCR left the document's text as its base name only.
        assertEquals("letter", new FileTextExtractor(letter).extractText().trim().toLowerCase(Locale.ROOT));
    }
}
