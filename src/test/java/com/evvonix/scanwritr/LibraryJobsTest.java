/*
 * Drives the main screen's library under Robolectric: each test fills a temporary scan folder,
 * starts the activity on it, then acts as a user would by tapping grid items and check marks,
 * picking overflow-popup entries, answering dialogs and dragging on the drag layer. The helpers
 * share the controller, main and grid fields that start() fills, so start() must run before item,
 * select, menu, listing or drag. Every action ends with ScanWritrMainTest.settle(), so posted work
 * has run before the assertions read the grid through listing() or the files on disk. reset()
 * clears static state kept between tests, and finishBackgroundWork keeps a running task from
 * outliving its test.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.evvonix.scanwritr.dragndrop.AbxDragView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import app.pdfexport.BackgroundTask;
import document.DocumentPages;
import document.FileTextExtractor;

/** The library's jobs on the main screen (issue 5), on a scan folder made for the run. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {
    /**
     * The library's documents folder, made pref_documents_dir by start(); the rule deletes it
     * after each test.
     */
    @Rule
    public TemporaryFolder scanFolder = new TemporaryFolder();
    /**
     * Holds the page pictures and .twf files that document(name, pageNames) builds, kept outside
     * scanFolder so the grid never lists them.
     */
    @Rule
    public TemporaryFolder work = new TemporaryFolder();

    /**
     * Filled by start(); null in a test until it has been called.
     */
    ActivityController<ScanWritrMain> controller;
    ScanWritrMain main;
    ViewGroup grid;

    /** What a new process starts with: no library adapter, the top folder, no document open, an empty clipboard. */
    @Before
    public void reset() {
        // Robolectric keeps static fields from test to test, so the open document, folder, index
        // and language lists are reset as a new process would have them.
        MakerServiceFixture.newProcess();
        // The static selection would otherwise carry the previous test's picks into this one's
        // menus.
        ScanWritrMain.selectedFiles.clear();
    }

    @After
    public void finishBackgroundWork() throws Exception {
        // Runs inside the rules, before the temporary folders are deleted, so no background task
        // still writes into them.
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
    }

    ScanWritrMain start() throws Exception {
        // The prefs are written before the activity is built because it reads them while it sets
        // up; skipping the introduction, what's new and the demo document leaves only what the
        // test made in the grid.
        AppUtils.setStringPref("pref_documents_dir", scanFolder.getRoot().getAbsolutePath());
        AppUtils.setStringPref("show_introduction", "no");
        AppUtils.setStringPref("show_whatsnew", "no");
        AppUtils.setStringPref("add_demo_document", "no");
        // setup() takes the activity through create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(ScanWritrMain.class).setup();
        main = controller.get();
        ScanWritrMainTest.settle();
        grid = main.findViewById(R.id.gvLibrary);
        return main;
    }

    File document(String name) throws Exception {
        // Every such document is a copy of the same bundled asset, so only its file name differs.
        AppUtils.copyAsset(AppUtils.context, "documents/Lorem Ipsum.swrd", scanFolder.getRoot(), name + ".swrd");
        return new File(scanFolder.getRoot(), name + ".swrd");
    }

    /**
     * Linear search by shown title; every grid child is cast to GalleryItemView.
     */
    GalleryItemView item(String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            GalleryItemView view = (GalleryItemView) grid.getChildAt(i);
            if (view.titleView.getText().toString().equals(title)) {
                return view;
            }
        }
        // Failing with the grid's titles shows what was listed instead of the title sought.
        throw new AssertionError(title + " not in " + ScanWritrMainTest.texts(grid));
    }

    /** Taps the check marks of these items. */
    void select(String... titles) throws Exception {
        for (String title : titles) {
            // A tap on the check mark changes the item's selection without opening it; the rename
            // test taps Invoice again after each refused rename so the next pass starts from a
            // fresh selection.
            item(title).checkView.performClick();
        }
        ScanWritrMainTest.settle();
    }

    /** Opens the popup menu from the toolbar's button and taps its entry id. */
    void menu(int id) throws Exception {
        // The popup is built when the button is clicked, so its content view can only be searched
        // after this line.
        main.findViewById(R.id.menu_overflow_button).performClick();
        View entry = main.popupWindow.getContentView().findViewById(id);
        // Makes a test fail at the menu step when the entry is hidden or disabled, rather than
        // clicking an entry that does nothing.
        assertTrue(entry.isShown() && entry.isEnabled());
        entry.performClick();
        ScanWritrMainTest.settle();
    }

    AlertDialog dialog() {
        // Robolectric's most recently shown dialog, which is the one the last action opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void enter(String text) throws Exception {
        AlertDialog dialog = dialog();
        // The dialog's first EditText in depth-first order receives the name.
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanWritrMainTest.settle();
    }

    /**
     * Depth-first, pre-order: a group is tested before its children, and the first match found
     * wins; null when none matches.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The titles the grid shows. */
    List<String> listing() {
        return ScanWritrMainTest.texts(grid);
    }

    /**
     * File.list() has no set order, so names are sorted in place first; the order is
     * case-sensitive and by character, so "Invoice (2).swrd" comes before "Invoice.swrd" because a
     * space sorts before a dot.
     */
    static List<String> sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    String snackbarText() {
        // Reads the text view inside the Material snackbar by the library's own id.
        return ((TextView) main.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void aDocumentOpensInTheEditorAndLeavingItListsItsFolderAgain() throws Exception {
        File invoice = document("Invoice");
        start();

        item("Invoice").performClick();
        ScanWritrMainTest.settle();
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The folder a document is unpacked into while it is open; it is compared before and after
        // editing.
        File workFolder = new FileTextExtractor(invoice).getOutputDir();
        assertEquals(DocumentEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(new File(workFolder, "page1.twf").getAbsolutePath(), edit.getStringExtra("TWF_PATH"));
        // Pausing and stopping the main screen puts it where it would be behind the editor, so the
        // restart below is a true return.
        controller.pause().stop();
        // Building the editor from the started intent checks that it loads page 1's picture as the
        // current bitmap.
        Robolectric.buildActivity(DocumentEditActivity.class, edit).setup();
        assertEquals(new File(workFolder, "page1.jpg").getAbsolutePath(), AppUtils.getCurrentBitmapPath());

        // A cancelled, unchanged edit is returned; afterwards the unpacked folder must be gone and
        // document mode left.
        shadowOf(main).receiveResult(edit, Activity.RESULT_CANCELED, new Intent().putExtra("SWRD_DIRTY", false));
        controller.restart().start().resume();
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Invoice"), listing());
        assertFalse(main.documentMode);
        assertFalse(workFolder.exists());
    }

    @Test
    public void newFolderIsMadeAndOpenedUnlessItsNameExistsOrIsEmpty() throws Exception {
        scanFolder.newFolder("Receipts");
        start();

        // A new folder is opened at once, shown by the toolbar title; pressing back returns to the
        // top folder.
        menu(R.id.menu_add_new_folder);
        enter("Taxes");
        assertTrue(new File(scanFolder.getRoot(), "Taxes").isDirectory());
        assertEquals("Taxes", main.getSupportActionBar().getTitle());
        main.getOnBackPressedDispatcher().onBackPressed();
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Receipts", "Taxes"), listing());

        menu(R.id.menu_add_new_folder);
        enter("Receipts");
        // A name already used by a folder is refused with a toast and nothing is made.
        assertEquals(main.getString(R.string.folder_exists), ShadowToast.getTextOfLatestToast());
        menu(R.id.menu_add_new_folder);
        // A blank name makes nothing either; both the disk and the grid still hold only the two
        // folders.
        enter(" ");
        assertEquals(Arrays.asList("Receipts", "Taxes"), sorted(scanFolder.getRoot().list()));
        assertEquals(Arrays.asList("Receipts", "Taxes"), listing());
    }

    @Test
    public void renameRenamesADocumentOrFolderUnlessTheNameExistsOrIsEmpty() throws Exception {
        document("Invoice");
        document("Letter");
        scanFolder.newFolder("Receipts");
        start();

        // One rename each for a document and a folder; the document keeps its .swrd extension on
        // disk while the grid drops it.
        select("Letter");
        menu(R.id.menu_rename);
        enter("Note");
        select("Receipts");
        menu(R.id.menu_rename);
        enter("Bills");
        assertEquals(Arrays.asList("Bills", "Invoice.swrd", "Note.swrd"), sorted(scanFolder.getRoot().list()));
        assertEquals(Arrays.asList("Bills", "Invoice", "Note"), listing());

        // "note" differs from the existing Note only in case and "" is empty; both are refused
        // with the same file_exists snackbar.
        for (String name : new String[]{"note", ""}) {
            select("Invoice");
            menu(R.id.menu_rename);
            enter(name);
            assertEquals(main.getString(R.string.file_exists), snackbarText());
            select("Invoice");
        }
        assertEquals(Arrays.asList("Bills", "Invoice.swrd", "Note.swrd"), sorted(scanFolder.getRoot().list()));
    }

    @Test
    public void deleteAsksAndDeletesTheSelection() throws Exception {
        document("Invoice");
        document("Letter");
        scanFolder.newFolder("Receipts");
        start();

        select("Invoice", "Receipts");
        menu(R.id.menu_delete);
        // Cancelling removes nothing, and the selection stays, so the second delete below acts on
        // the same two items without selecting again.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Invoice.swrd", "Letter.swrd", "Receipts"), sorted(scanFolder.getRoot().list()));

        menu(R.id.menu_delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Letter.swrd"), sorted(scanFolder.getRoot().list()));
        assertEquals(Arrays.asList("Letter"), listing());
    }

    @Test
    public void duplicateCopiesTheSelectionUnderANewName() throws Exception {
        document("Invoice");
        scanFolder.newFolder("Receipts");
        start();

        select("Invoice", "Receipts");
        menu(R.id.menu_duplicate);
        // Each copy gets " (2)" after its name; the grid lists folders before documents, each
        // group in name order.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Invoice (2).swrd", "Invoice.swrd", "Receipts", "Receipts (2)"), sorted(scanFolder.getRoot().list()));
        assertEquals(Arrays.asList("Receipts", "Receipts (2)", "Invoice", "Invoice (2)"), listing());
    }

    @Test
    public void copyOrCutIsPastedIntoTheFolderShown() throws Exception {
        document("Invoice");
        document("Letter");
        File receipts = scanFolder.newFolder("Receipts");
        start();

        select("Invoice");
        menu(R.id.menu_copy);
        // Clearing the selection before opening Receipts shows that the copied items are held
        // apart from the selection.
        menu(R.id.menu_clear_selection);
        item("Receipts").performClick();
        ScanWritrMainTest.settle();
        menu(R.id.menu_paste);
        assertEquals(Arrays.asList("Invoice"), listing());

        // Back returns to the top folder; the cut Letter then leaves the top, while the copied
        // Invoice stays there too.
        main.getOnBackPressedDispatcher().onBackPressed();
        ScanWritrMainTest.settle();
        select("Letter");
        menu(R.id.menu_cut);
        menu(R.id.menu_clear_selection);
        item("Receipts").performClick();
        ScanWritrMainTest.settle();
        menu(R.id.menu_paste);
        assertEquals(Arrays.asList("Invoice", "Letter"), listing());
        assertEquals(Arrays.asList("Invoice.swrd", "Letter.swrd"), sorted(receipts.list()));
        assertEquals(Arrays.asList("Invoice.swrd", "Receipts"), sorted(scanFolder.getRoot().list()));
    }

    @Test
    public void theClipboardHoldsTheLastCopyAndFollowsARenamedFolderButNotItsNamesake() throws Exception {
        document("Invoice");
        document("Receipts 2024");
        scanFolder.newFolder("Receipts");
        start();

        // Two copies in turn: only the second may be pasted later.
        for (String copied : new String[]{"Invoice", "Receipts 2024"}) {
            select(copied);
            menu(R.id.menu_copy);
            menu(R.id.menu_clear_selection);
        }
        // The second copied document's name begins with this folder's name, yet renaming the
        // folder must leave that clipboard entry in place.
        select("Receipts");
        menu(R.id.menu_rename);
        enter("Bills");
        item("Bills").performClick();
        ScanWritrMainTest.settle();
        menu(R.id.menu_paste);
        assertEquals(Arrays.asList("Receipts 2024"), listing());
    }

    @Test
    public void pastingOverAnExistingNameAsksToCancelOrKeepBothAndAMoveOntoItselfKeepsIt() throws Exception {
        document("Invoice");
        start();

        select("Invoice");
        menu(R.id.menu_cut);
        // Cutting and pasting into the same folder leaves the document where it is, with no
        // conflict asked.
        menu(R.id.menu_paste);
        assertEquals(Arrays.asList("Invoice.swrd"), Arrays.asList(scanFolder.getRoot().list()));

        // The selection survived the paste, so copy works on Invoice again without selecting it.
        menu(R.id.menu_copy);
        menu(R.id.menu_paste);
        AlertDialog conflict = dialog();
        assertEquals(Arrays.asList(main.getString(R.string.cancel), main.getString(R.string.keep_both)), ScanWritrMainTest.texts(conflict.getListView()));
        // Entry 0 is Cancel and leaves one file; entry 1 below is Keep both and writes "Invoice
        // (2)".
        shadowOf(conflict.getListView()).performItemClick(0);
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Invoice.swrd"), Arrays.asList(scanFolder.getRoot().list()));

        menu(R.id.menu_copy);
        menu(R.id.menu_paste);
        shadowOf(dialog().getListView()).performItemClick(1);
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Invoice (2).swrd", "Invoice.swrd"), sorted(scanFolder.getRoot().list()));
        assertEquals(Arrays.asList("Invoice", "Invoice (2)"), listing());
    }

    @Test
    public void severalAreSelectedByTheirCheckMarksOrAllAtOnceAndCleared() throws Exception {
        document("Invoice");
        document("Letter");
        scanFolder.newFolder("Receipts");
        start();

        select("Invoice", "Receipts");
        assertTrue(item("Invoice").checkView.isSelected() && item("Receipts").checkView.isSelected());
        assertFalse(item("Letter").checkView.isSelected());
        main.findViewById(R.id.menu_overflow_button).performClick();
        View popup = main.popupWindow.getContentView();
        // With two items selected rename is disabled, as it renames one item, while copy stays
        // enabled.
        assertFalse(popup.findViewById(R.id.menu_rename).isEnabled());
        assertTrue(popup.findViewById(R.id.menu_copy).isEnabled());
        popup.findViewById(R.id.menu_clear_selection).performClick();
        assertEquals(0, AppUtils.currentDocument.getSelectedFiles().size());

        menu(R.id.menu_select_all);
        // Select all takes both documents and the folder, three items.
        assertEquals(3, AppUtils.currentDocument.getSelectedFiles().size());
        assertTrue(item("Letter").checkView.isSelected());
    }

    @Test
    public void theSortDialogOrdersTheLibrary() throws Exception {
        // Times are in milliseconds, so Invoice is newest at 3000000, Agenda next at 2000000 and
        // Letter oldest at 1000000.
        document("Invoice").setLastModified(3000_000);
        document("Letter").setLastModified(1000_000);
        document("Agenda").setLastModified(2000_000);
        scanFolder.newFolder("Receipts");
        start();

        menu(R.id.menu_sort_by);
        AlertDialog sort = dialog();
        assertEquals(Arrays.asList(main.getString(R.string.sort_name_az), main.getString(R.string.sort_name_za), main.getString(R.string.sort_new_old),
                main.getString(R.string.sort_old_new), main.getString(R.string.sort_custom)), ScanWritrMainTest.texts(sort.getListView()));
        // Entry 1 is name Z to A: Letter, Invoice, Agenda; the folder stays first.
        shadowOf(sort.getListView()).performItemClick(1);
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Receipts", "Letter", "Invoice", "Agenda"), listing());

        menu(R.id.menu_sort_by);
        // Entry 2 is newest first: Invoice, Agenda, Letter, again after the folder.
        shadowOf(dialog().getListView()).performItemClick(2);
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Receipts", "Invoice", "Agenda", "Letter"), listing());
    }

    @Test
    public void theAboutDialogShowsTheVersion() throws Exception {
        start();
        // The drawer entry is fired through the navigation menu rather than by opening the drawer.
        main.navigationView.getMenu().performIdentifierAction(R.id.drawer_about, 0);
        ScanWritrMainTest.settle();
        List<String> texts = ScanWritrMainTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.about_title)));
    }

    @Test
    public void theSearchBoxFindsTheFoldersDocumentsByNameAndTextIndexedAtStartWithNoPermissionGranted() throws Exception {
        document("Invoice");
        File trip = document("Trip 2025");
        // The page's text, as the OCR leaves it, saved into the document.
        FileTextExtractor tripPages = new FileTextExtractor(trip);
        // The page's text is written into the unpacked page, saved back into the .swrd and the
        // unpacked folder deleted, so the library sees a closed document whose text differs from
        // the asset's.
        AppUtils.writeOcrText(new File(tripPages.getOutputDir(), "page1.twf"), "Hotel booking in Paris");
        new DocumentPages(tripPages).save();
        AppUtils.deleteRecursively(tripPages.getOutputDir());
        start();
        // Runs the indexing the start queues, so the search has text to match.
        DocumentOcrTest.runIndexService();

        Toolbar toolbar = main.findViewById(R.id.toolbar_top);
        // A single up event at the toolbar's centre opens the search box.
        toolbar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toolbar.getWidth() / 2f, toolbar.getHeight() / 2f, 0));
        ScanWritrMainTest.settle();
        // Queries match both names and page text, without regard to case: the page text finds
        // Trip, its name finds it too, and "dolor" finds only Invoice since Trip's text was
        // replaced.
        main.searchView.setQuery("paris", true);
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Trip 2025"), listing());
        main.searchView.setQuery("trip", true);
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Trip 2025"), listing());
        main.searchView.setQuery("invoice", true);
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Invoice"), listing());
        main.searchView.setQuery("dolor", true);
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Invoice"), listing());
    }

    /**
     * Long-presses the item titled from on the drag layer, moves it over the item titled to (at
     * where of its width: 0.5 on it, 0.1 into the gap before it) and lifts it.
     */
    void drag(String from, String to, float where) throws Exception {
        // gridOffset gives the grid's position inside the drag layer; it is subtracted because the
        // items' bounds are relative to the grid while touches go to the layer.
        AbxDragView layer = main.dragView;
        int[] offset = layer.gridOffset();
        View source = item(from), target = item(to);
        float x = source.getLeft() + source.getWidth() / 2f - offset[0], y = source.getTop() + source.getHeight() / 2f - offset[1];
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling past the long-press timeout lets the long press fire, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // For example a target with left 200 and width 100 at where 0.1 gives x = 210 before the
        // offset: the gap before the item rather than the item.
        x = target.getLeft() + target.getWidth() * where - offset[0];
        y = target.getTop() + target.getHeight() / 2f - offset[1];
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x, y, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x, y, 0));
        ScanWritrMainTest.settle();
    }

    /** A document of one-page pages with these names, made as the app makes one from scanned pages. */
    File document(String name, String... pageNames) throws Exception {
        File[] pages = new File[pageNames.length];
        for (int i = 0; i < pages.length; i++) {
            // Each page is a blank 62 by 88 picture written as JPEG into the work folder.
            Bitmap bitmap = Bitmap.createBitmap(62, 88, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(new File(work.getRoot(), pageNames[i] + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            pages[i] = new File(work.getRoot(), pageNames[i] + ".twf");
            // The page file names its picture relative to itself and gives the same 62 by 88 size,
            // with no texts, pens or signatures.
            Files.write(pages[i].toPath(), ("{\"date\":\"2024-01-01\",\"pages\":[{\"image\":\"" + pageNames[i]
                    + ".jpg\",\"width\":62,\"height\":88,\"texts\":[],\"pens\":[],\"signatures\":[]}]}").getBytes(StandardCharsets.UTF_8));
        }
        // The pages are packed into a .swrd in the scan folder, in the order their names were
        // given.
        return FileTextExtractor.createSwrdFile(new File(scanFolder.getRoot(), name + ".swrd"), pages, false);
    }

    /** The pages a document's text index lists, in their order. */
    static List<String> pagesOf(File document) throws Exception {
        List<String> pages = new ArrayList<>();
        try (ZipFile zip = new ZipFile(document)) {
            // The index is read as UTF-8 and split into lines.
            List<String> lines = new ArrayList<>(Arrays.asList(new String(zip.getInputStream(zip.getEntry(FileTextExtractor.INDEX_NAME)).readAllBytes(),
                    StandardCharsets.UTF_8).split("\n")));
            // The first line is skipped; the page name is each later line's first tab-separated
            // field.
            for (String line : lines.subList(1, lines.size())) {
                pages.add(line.split("\t")[0]);
            }
        }
        return pages;
    }

    @Test
    public void aDocumentDraggedOntoAFolderMovesIntoItAskingOnAConflictAndOntoADocumentAddsItsPages() throws Exception {
        File invoice = document("Invoice", "i1");
        File letter = document("Letter", "l1", "l2");
        File receipts = scanFolder.newFolder("Receipts");
        File agenda = document("Agenda", "a1");
        // The same Agenda also sits inside Receipts, so dropping it there meets a name conflict.
        Files.copy(agenda.toPath(), new File(receipts, "Agenda.swrd").toPath());
        start();

        drag("Agenda", "Receipts", 0.5f);
        AlertDialog conflict = dialog();
        assertEquals(Arrays.asList(main.getString(R.string.cancel_move), main.getString(R.string.keep_both)), ScanWritrMainTest.texts(conflict.getListView()));
        // Entry 0 cancels the move and leaves Agenda at the top; entry 1 after the second drag
        // keeps both, naming the moved one "Agenda (2)".
        shadowOf(conflict.getListView()).performItemClick(0);
        ScanWritrMainTest.settle();
        assertTrue(agenda.exists());
        drag("Agenda", "Receipts", 0.5f);
        shadowOf(dialog().getListView()).performItemClick(1);
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("Agenda (2).swrd", "Agenda.swrd"), sorted(receipts.list()));
        assertEquals(Arrays.asList("Receipts", "Invoice", "Letter"), listing());

        // A document dropped onto a document is merged into it: Letter's file is gone and its
        // pages follow Invoice's own.
        drag("Letter", "Invoice", 0.5f);
        assertFalse(letter.exists());
        assertEquals(Arrays.asList("i1.twf", "l1.twf", "l2.twf"), pagesOf(invoice));
        assertEquals(Arrays.asList("Receipts", "Invoice"), listing());
    }

    @Test
    public void aPageDraggedBeforeAnotherReordersTheDocument() throws Exception {
        File trip = document("Trip", "a", "b", "c");
        start();
        item("Trip").performClick();
        ScanWritrMainTest.settle();
        Intent edit = shadowOf(main).getNextStartedActivity();
        // The editor's "organize pages": the document's pages on the main screen.
        shadowOf(main).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("IMG_PATH", edit.getStringExtra("TWF_PATH"))
                .putExtra("ACTION", "ORGANIZE").putExtra("SWRD_DIRTY", false));
        // The main screen now lists the document's pages, titled by number.
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("1", "2", "3"), listing());

        // At 0.1 of page 1's width page 3 lands in the gap before it, giving c, a, b.
        drag("3", "1", 0.1f);
        main.getOnBackPressedDispatcher().onBackPressed();
        // Leaving the organized pages asks whether to save; the positive button writes the new
        // order into the document.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanWritrMainTest.settle();
        assertEquals(Arrays.asList("c.twf", "a.twf", "b.twf"), pagesOf(trip));
        assertEquals(Arrays.asList("Trip"), listing());
    }
}
