/*
 * Checks that the full-text index stays in step with the files as the index service is asked to
 * index a tree, update, remove, rename and clean up. Requests are queued as started services and
 * run in order by runService(), one intent service per request, as the system would run them.
 * Results are read with search(), which matches page text and also folder and document names. Each
 * test begins on a fresh index instance, so no entries carry over.
 */
package com.evvonix.scanwritr.ocr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.evvonix.scanwritr.AppUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import document.DocumentPages;
import document.FileTextExtractor;
import ocr.OcrDatabase;

/** The text index (SQLite FTS4 in ocr.OcrDatabase) as the app's callers have OcrIndexService keep it. */
@RunWith(RobolectricTestRunner.class)
public class OcrIndexServiceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    Context context = RuntimeEnvironment.getApplication();
    OcrDatabase index;

    @Before
    public void newIndex() {
        // one index per process; each test is a new process
        OcrDatabase.instance = null;
        // Creates the index anew, since the shared instance was just cleared.
        index = OcrDatabase.getInstance(context);
    }

    /** Runs what was asked of the service, as the system would. */
    static void runService() {
        // Each queued intent runs through create, handleIntent and destroy before the next is
        // taken, so requests are handled in the order they were made.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(OcrIndexService.class, intent).create().handleIntent().destroy();
        }
    }

    /** A copy of the app's demo document, whose page reads "Lorem ipsum dolor sit amet ...". */
    File document(File folder, String name) throws Exception {
        AppUtils.copyAsset(context, "documents/Lorem Ipsum.swrd", folder, name + ".swrd");
        return new File(folder, name + ".swrd");
    }

    @Test
    public void folderTreeIsIndexedByTextAndNameAndAChangedDocumentAgain() throws Exception {
        File root = temp.newFolder("scans");
        File receipts = new File(root, "Receipts");
        File trip = document(receipts, "Trip");
        // This document sits inside a folder whose name starts with a dot, and the later search
        // for "dolor" finds only Trip, so it stays out of the index.
        document(new File(root, ".swrd-dir.Work.swrd"), "Page");

        OcrIndexService.startIndexDir(context, root.getPath());
        runService();
        assertEquals(Arrays.asList(trip), index.search("dolor"));
        // Folders are indexed by their name as well, so "Receipts" finds the folder itself.
        assertEquals(Arrays.asList(receipts), index.search("Receipts"));

        FileTextExtractor pages = new FileTextExtractor(trip);
        // Rewrites the page text in the opened document and saves it back into the file.
        AppUtils.writeOcrText(new File(pages.getOutputDir(), "page1.twf"), "Hotel booking in Paris");
        new DocumentPages(pages).save();
        // Moves the modified time 2 s ahead, so the file no longer carries the time it had when
        // indexed.
        trip.setLastModified(trip.lastModified() + 2000);
        OcrIndexService.startUpdateFile(context, trip.getPath());
        runService();
        assertEquals(Arrays.asList(trip), index.search("paris"));
        // The update replaced the old text, so the first text no longer matches.
        assertEquals(Collections.emptyList(), index.search("dolor"));
    }

    @Test
    public void removedRenamedAndDeletedFilesLeaveTheIndex() throws Exception {
        File root = temp.newFolder("scans");
        File letter = document(root, "Letter");
        File invoice = document(root, "Invoice");
        File notes = document(new File(root, "Old"), "Notes");
        File memo = document(temp.newFolder("other"), "Memo");
        OcrIndexService.startIndexDir(context, root.getPath());
        // A file outside the root can be indexed on its own.
        OcrIndexService.startUpdateFile(context, memo.getPath());
        runService();

        OcrIndexService.startRemoveFile(context, letter.getPath());
        File bill = new File(root, "Bill.swrd");
        invoice.renameTo(bill);
        // The rename is asked for with a raw intent carrying the old and new paths, after the file
        // was moved on disk.
        context.startService(new Intent(context, OcrIndexService.class).setAction(OcrIndexService.ACTION_RENAME_FILE)
                .putExtra(OcrIndexService.PARAM_FILENAME, invoice.getPath()).putExtra(OcrIndexService.PARAM_NEW_FILENAME, bill.getPath()));
        AppUtils.deleteRecursively(notes.getParentFile());
        memo.delete();
        // The cleanup covers the given root, so Notes, deleted with its folder, leaves the index,
        // while Memo, outside the root, stays found although deleted.
        OcrIndexService.startCleanup(context, root.getPath());
        runService();

        // Letter was removed, Invoice survives as Bill, and Memo is still listed.
        assertEquals(Arrays.asList(bill, memo), index.search("dolor"));
        assertEquals(Arrays.asList(bill), index.search("Bill"));
    }
}
