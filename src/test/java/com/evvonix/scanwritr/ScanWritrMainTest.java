/*
 * Starts the launcher activity in Robolectric on a temporary scan folder and checks what it shows:
 * the library grid, the intro and its return, the drawer, moving into and out of folders, and
 * conversion of old-format files at start. Each test first places its files, then calls start(),
 * which points pref_documents_dir at the folder before the activity is built and then runs
 * settle(). settle() pumps the main looper while background threads finish. texts() flattens the
 * visible texts of a view tree in layout order, which is what the assertions compare. newProcess()
 * resets the AppUtils statics that a JVM keeps from test to test.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evvonix.scanwritr.introanim.MainActivity;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import index.FolderIndex;

/** The launcher as the app starts it: App, then ScanWritrMain on the scan folder pref_documents_dir. */
@RunWith(RobolectricTestRunner.class)
public class ScanWritrMainTest {
    /**
     * Gives each test its own empty scan root, removed when the test ends.
     */
    @Rule
    public TemporaryFolder scanFolder = new TemporaryFolder();

    /**
     * Set by start(); the intro test pauses and resumes it around the delivery of the intro's
     * result.
     */
    ActivityController<ScanWritrMain> controller;

    /** What a new process starts with (statics outlive a test in one JVM): the top folder, no document, no library list. */
    @Before
    public void newProcess() {
        // Without this reset, a folder entered by an earlier test would be where the library
        // opens.
        AppUtils.setCurrentRelativeFolder("");
        AppUtils.setCurrentDocumentPath(null);
        AppUtils.currentDocument = null;
    }

    ScanWritrMain start() throws Exception {
        // Stored before setup() so that the very first listing already reads this folder.
        AppUtils.setStringPref("pref_documents_dir", scanFolder.getRoot().getAbsolutePath());
        // setup() drives the activity through create, start, resume and visible, as a launch
        // would.
        controller = Robolectric.buildActivity(ScanWritrMain.class).setup();
        // The first listing arrives from background work, so it is not there until the looper has
        // been pumped.
        settle();
        return controller.get();
    }

    /** Runs the start's delayed steps and hands on its background tasks' results. */
    static void settle() throws InterruptedException {
        // Forty rounds of 20 ms real sleep plus 100 ms of looper time, about 0.8 s of wall time
        // and 4 s of simulated time. The sleep lets background threads finish and post their
        // results, and idleFor runs those posts and any delayed messages due within the 100 ms.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The visible texts under view, in their order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // isShown() is true only when the view and all its ancestors are visible, so a hidden
        // group is skipped with everything under it; subclasses of TextView such as buttons count
        // as texts.
        if (view.isShown() && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first recursion over the children in index order keeps the list in layout
                // order.
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    void document(String name) throws Exception {
        // Each call copies the bundled demo document under a new file name, so the library shows
        // it under that name.
        AppUtils.copyAsset(AppUtils.context, "documents/Lorem Ipsum.swrd", scanFolder.getRoot(), name + ".swrd");
    }

    @Test
    public void libraryListsTheDocumentsAndFoldersOfTheScanFolder() throws Exception {
        document("Invoice");
        document("Letter");
        scanFolder.newFolder("Receipts");

        ScanWritrMain main = start();

        // Folders come before documents: "Receipts" is listed ahead of "Invoice" and "Letter"
        // although it sorts after them by name. At the top folder the toolbar shows the app name.
        assertEquals(Arrays.asList("Receipts", "Invoice", "Letter"), texts(main.findViewById(R.id.gvLibrary)));
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
    }

    @Test
    public void firstStartShowsTheIntroWhoseNextAndDoneLeadToTheLibrary() throws Exception {
        // With the intro preference never set, the start opens the intro.
        ScanWritrMain main = start();
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intro.getComponent().getClassName());

        // Built from the very intent the launcher started, so the intro gets the same extras.
        ActivityController<MainActivity> introController = Robolectric.buildActivity(MainActivity.class, intro).setup();
        MainActivity introScreen = introController.get();
        // Turned on its first page (the third page's fragment not made yet), the intro stays.
        introController.recreate();
        assertFalse(introScreen.isFinishing());
        // recreate() swaps in a new activity instance, so the reference taken before it is stale.
        introScreen = introController.get();
        // Two Next taps move from the first to the third page, where Next is hidden and Done takes
        // its place.
        introScreen.nextButton.performClick();
        settle();
        introScreen.nextButton.performClick();
        settle();
        assertEquals(View.GONE, introScreen.nextButton.getVisibility());
        introScreen.doneButton.performClick();
        assertTrue(introScreen.isFinishing());

        // The pause and resume around receiveResult mirror the return from the intro; even a
        // cancelled result starts no further screen.
        controller.pause();
        shadowOf(main).receiveResult(intro, MainActivity.RESULT_CANCELED, null);
        controller.resume();
        settle();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The scan folder was empty at the start, yet after the intro the library lists the demo
        // document.
        assertEquals(Arrays.asList("Lorem Ipsum"), texts(main.findViewById(R.id.gvLibrary)));
    }

    @Test
    public void drawerOpensWithItsItems() throws Exception {
        ScanWritrMain main = start();
        Toolbar toolbar = main.findViewById(R.id.toolbar_top);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Finds the navigation button by matching the toolbar's navigation content
            // description, then taps it as a user would tap the menu icon.
            if (toolbar.getNavigationContentDescription().equals(toolbar.getChildAt(i).getContentDescription())) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer slides in as it is drawn.
        View window = main.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Twenty rounds of 50 ms of looper time, each followed by a draw, give the slide animation
        // one second to end.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            window.draw(new Canvas(frame));
        }

        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        List<String> items = texts(main.findViewById(R.id.nav_view));
        // The message lists all items found if the check fails; other drawer entries may be
        // present too.
        assertTrue(items.toString(), items.containsAll(Arrays.asList(main.getString(R.string.label_local_folder),
                main.getString(R.string.label_preferences), main.getString(R.string.about_title))));
    }

    @Test
    public void emptyFolderShowsThePlaceholderAndBackLeadsToItsParent() throws Exception {
        document("Invoice");
        // Receipts holds only the empty subfolder 2024, so two taps on the first grid cell reach
        // it.
        new File(scanFolder.newFolder("Receipts"), "2024").mkdir();
        ScanWritrMain main = start();
        ViewGroup grid = main.findViewById(R.id.gvLibrary);

        // The first cell is the folder Receipts, because folders are listed before documents;
        // after settling, the first cell is 2024.
        grid.getChildAt(0).performClick();
        settle();
        grid.getChildAt(0).performClick();
        settle();

        TextView placeholder = main.findViewById(R.id.txtNoDocuments);
        assertEquals(0, grid.getChildCount());
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(main.getString(R.string.empty_folder, "2024"), placeholder.getText().toString());
        // The progress bar must be hidden once the empty listing has arrived.
        assertEquals(View.GONE, main.findViewById(R.id.pb_progress).getVisibility());

        // Back leaves 2024 for its parent Receipts, whose only item is 2024.
        main.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(Arrays.asList("2024"), texts(grid));

        // A back press on an open drawer only closes it.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The back press reaches the open drawer first, so the grid stays on Receipts.
        main.getOnBackPressedDispatcher().onBackPressed();
        settle();
        assertEquals(Arrays.asList("2024"), texts(grid));
    }

    @Test
    public void oldFilesAreConvertedAtStartKeepingAFolderTitleInAnyScript() throws Exception {
        // The old folder is filled before start(), because the start is what converts it.
        File old = AppUtils.getOldTwfFolder();
        new File(old, "Trip.twfolder").mkdirs();
        // The top index lists the subfolder Trip.twfolder, followed by the empty name that ends a
        // list of names.
        Files.write(new File(old, "index.twd").toPath(), "Trip.twfolder\0\0".getBytes(StandardCharsets.UTF_8));
        // The subfolder's own index carries a Cyrillic title, which must survive conversion.
        Files.write(new File(old, "Trip.twfolder/index.twd").toPath(), "\0Поездка\0".getBytes(StandardCharsets.UTF_8));
        // Granting read access lets the start reach the old folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();

        // The converted listing is the hidden .index.twd in the same folder.
        FolderIndex index = new FolderIndex(new File(old, ".index.twd").getPath());
        index.read();
        // The old folder became a single document named by its title, not by the folder name Trip.
        assertEquals(Arrays.asList("Поездка.swrd"), index.getEntries());
    }
}
