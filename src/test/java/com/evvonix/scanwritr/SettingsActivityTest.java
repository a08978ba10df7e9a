/*
 * Opens the settings screen through the library drawer, then checks that the keys other screens
 * read are present, that a choice shows in its summary, and that other screens act on what was
 * chosen. Those screens are the crop and enhance screens, the PDF converter with OCR, the cleanup
 * at start and the analytics opt-out. The before-method turns the intro and what's-new screens
 * off, so the only activity the drawer tap starts is the settings screen. choose() picks a value
 * through the list preference's own dialog, so the value is stored the way a user's tap would
 * store it. The after-method waits for background tasks, so that none run on into the next test.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.navigation.NavigationView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.pdfexport.BackgroundTask;
import document.FileTextExtractor;
import stubs.webservice.MakerService;

/**
 * The settings screen (issue 15) opened from the library's drawer: each preference family chosen
 * there, and what reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    SettingsActivity settings;

    @Before
    public void openFromTheDrawer() throws Exception {
        // Clears a document path that an earlier test in the same JVM may have left.
        AppUtils.setCurrentDocumentPath(null);
        AppUtils.setStringPref("pref_documents_dir", folder.newFolder("scans").getAbsolutePath());
        // With both screens off, the next started activity can only come from the drawer tap.
        AppUtils.setStringPref("show_introduction", "no");
        AppUtils.setStringPref("show_whatsnew", "no");
        ScanWritrMain main = Robolectric.buildActivity(ScanWritrMain.class).setup().get();
        ScanWritrMainTest.settle();
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Runs the drawer item's handler as a tap on it would, without opening the drawer.
        drawer.getMenu().performIdentifierAction(R.id.drawer_preferences, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @After
    public void finishBackgroundWork() throws Exception {
        // BackgroundTask.runningTasks is shared across tests, so a task still running could touch
        // the next test's files.
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
    }

    Preference preference(String key) {
        // Returns null for a key the screen lacks, which the key check relies on.
        return settings.settingsFragment.findPreference(key);
    }

    void choose(String key, String value) {
        choose(settings, key, value);
    }

    /** Taps the list preference of the settings screen and picks the entry of this value in its dialog. */
    static void choose(SettingsActivity settings, String key, String value) {
        ListPreference list = settings.settingsFragment.findPreference(key);
        list.performClick();
        // Lets the dialog that the tap opened be shown before its list is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row is looked up by the same index as the entry, which holds while the list's first
        // shown row is entry 0.
        int index = list.findIndexOfValue(value);
        entries.performItemClick(entries.getChildAt(index), index, index);
        // Runs the dismissal and the store of the value that the click set off.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsHoldTheKeysTheAppReadsAndAChoiceShowsInItsSummary() {
        for (String key : Arrays.asList("pref_paper_format_basic", "pref_snap_grid_style", "pref_def_document_enhance_type",
                "pref_def_bind", "pref_export_default_quality", "pref_export_share_format", "pref_export_use_template",
                "pref_def_doc_name", "pref_def_doc_name_ask", "pref_fav_email_1", "pref_fav_email_2", "pref_fav_email_3",
                "pref_ocr", "pref_ocr_language", "pref_cloud_mobile_data", "pref_sync_mode", "pref_show_gdrive_folder",
                "pref_show_dropbox_folder", "pref_def_auto_del_old_source_files", "pref_send_ana")) {
            // The key is the failure message, so a missing preference is named.
            assertNotNull(key, preference(key));
        }
        // Before any choice, the OCR preference summarises its never value.
        assertEquals(settings.getString(R.string.preferences_ocr_never_summary), preference("pref_ocr").getSummary());

        choose("pref_ocr", "docfiles");
        assertEquals(settings.getString(R.string.preferences_ocr_docfiles_summary), preference("pref_ocr").getSummary());
    }

    @Test
    public void paperFormatAndPaperTypeChosenAreTheCropsAndTheEnhances() throws Exception {
        // Both choices are stored before the crop starts, so the crop and the enhance read them
        // when they open.
        choose("pref_paper_format_basic", "LetterPortrait");
        choose("pref_def_document_enhance_type", "2");

        File photo = ScanPhotos.write(folder.getRoot(), "snapphoto.jpg", ScanPhotos.cameraJpeg());
        Point size = AppUtils.getImageSize(photo);
        // Sets up what the launcher sets up before starting an activity.
        LaunchHelper.beforeLaunch();
        Intent intent = new Intent(AppUtils.context, DocumentCropActivity.class)
                .putExtra("IMG_PATH", photo.getAbsolutePath()).putExtra("IMG_ROTATE", 90)
                .putExtra("IMG_W", size.x).putExtra("IMG_H", size.y).putExtra("IMG_DO_LOAD", false).putExtra("TWF_FILE", "");
        DocumentCropActivity crop = Robolectric.buildActivity(DocumentCropActivity.class, intent).setup().get();
        // The crop shows its second child once the photo is loaded, and only then can the frame be
        // cropped.
        ScanPhotos.waitFor(() -> DocumentCropActivity.mainFlipper.getDisplayedChild() == 1);
        Bitmap page = DocumentCropActivityTest.crop(crop);
        // Letter portrait is 8.5 × 11 inches, so height divided by width must be about 1.294; the
        // 0.01 tolerance absorbs pixel rounding.
        assertEquals(11 / 8.5, (double) page.getHeight() / page.getWidth(), 0.01);

        // greyscale, not the text paper the enhance starts on by default
        assertTrue(DocumentEnhanceActivityTest.highlighted(DocumentEnhanceActivityTest.enhanceScreen(), R.id.btn_paper_type_grayscale));
    }

    @Test
    public void ocrChosenForImportsGivesAnImportedPdfsPagesTheirText() throws Exception {
        choose("pref_ocr", "always");

        // Port 0 lets the system choose a free port, which getPort() then reports.
        MakerService service = MakerService.start(folder.newFolder("service"), 0);
        try {
            AppUtils.setStringPref("pref_server_host", "localhost:" + service.getPort());
            // Registers the account on the service; the check must answer OK before the stored
            // credentials can be used.
            assertEquals(AppUtils.LoginResult.OK, AppUtils.checkLogin("https://" + AppUtils.getServerHost()
                    + "/api/vanauth/v2/register/?confirm=secret", "eve@example.com", "secret", false, null));
            // The stored credentials match the registered account, and the account is given a
            // subscription on the service before the import.
            AppUtils.setStringPref("evvonix_username", "eve@example.com");
            AppUtils.setStringPref("evvonix_password", "secret");
            service.setSubscription("eve@example.com", true);
            File pdf = folder.newFile("Memo.pdf");
            // Builds a one-page A4 PDF (595 × 842 points) with the text drawn 72 points from the
            // left and 700 up, near the top.
            try (PDDocument document = new PDDocument()) {
                PDPage sheet = new PDPage(PDRectangle.A4);
                document.addPage(sheet);
                try (PDPageContentStream content = new PDPageContentStream(document, sheet)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 36);
                    content.newLineAtOffset(72, 700);
                    content.showText("Quick brown foxes");
                    content.endText();
                }
                document.save(pdf);
            }

            // as the library starts the converter for a picked PDF (convertDocumentFile)
            Intent intent = new Intent(AppUtils.context, DocumentConvertActivity.class)
                    .putExtra("URL", "").putExtra("FILENAME", pdf.getAbsolutePath()).putExtra("FILETYPE", "pdf");
            DocumentConvertActivity converter = Robolectric.buildActivity(DocumentConvertActivity.class, intent).setup().get();
            // Waits up to 1200 × 50 ms, a full minute of real time, for the converter to finish,
            // idling the looper so its posted steps run.
            for (int i = 0; i < 1200 && !converter.isFinishing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            // returnPath names the document the converter made, and its pages are read back from
            // that file.
            List<File> pages = new FileTextExtractor(new File(converter.returnPath)).getExtractedFiles();
            // Trimmed and lowercased, since the recognised text may differ from the drawn text in
            // case and spacing.
            assertEquals("quick brown foxes", AppUtils.readPageText(pages.get(0)).trim().toLowerCase(Locale.ROOT));
        } finally {
            service.stop();
        }
    }

    @Test
    public void oldSourceFilesGoAsTheAppStartsAfterTheDaysChosenAndDeleteCachedFilesTakesThemAll() throws Exception {
        // Both files sit in the temp folder with the temp extension, which is where source files
        // are looked for.
        File old = new File(AppUtils.getTempDirPath(true), "photo1" + AppUtils.getTempExtension());
        File recent = new File(AppUtils.getTempDirPath(true), "photo2" + AppUtils.getTempExtension());
        Files.write(old.toPath(), new byte[]{1});
        Files.write(recent.toPath(), new byte[]{2});
        // Dated 40 days back, so with 30 days chosen only this file is past the limit; the recent
        // one is one day old at most.
        old.setLastModified(System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000);
        choose("pref_def_auto_del_old_source_files", "30");

        // A new start of the launcher is what runs the cleanup by age.
        Robolectric.buildActivity(ScanWritrMain.class).setup();
        ScanWritrMainTest.settle();
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // Deleting cached files asks for confirmation, and once confirmed it removes the remaining
        // file whatever its age.
        preference("pref_delete_cached_files").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanPhotos.waitFor(() -> !recent.exists());
        assertFalse(recent.exists());
    }

    @Test
    public void analyticsTurnedOffOptsTheAppOut() {
        // One tap turns the preference off, and that choice sets the opt-out on the analytics
        // instance.
        preference("pref_send_ana").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(GoogleAnalytics.getInstance(settings).appOptOut);
    }
}
