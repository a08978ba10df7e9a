/*
 * Runs whole scan flows with Robolectric. Each screen the main screen starts is built from the
 * intent it recorded, and its result is fed back by hand. next takes the next started intent and
 * builds that activity. back waits for the screen to finish, tears it down and delivers its result
 * code and intent to main, then settles so main can react. PhotoCamera supplies the camera's shot
 * from ScanPhotos, and ScanPhotos then checks the shape and brightness of what ends up in
 * documents. The current document, preferences and the task list are static, so start resets the
 * document and finishBackgroundWork drains the tasks.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.evvonix.crop.AbxNativeCPPWrapper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import app.pdfexport.BackgroundTask;
import document.FileTextExtractor;
import twf.TwfDocument;

/**
 * A page scanned from the running main screen: the camera's photo or a picked picture, cropped,
 * enhanced, and in the library as a new document or a new page of the open one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoCamera.class)
public class ScanTest {
    /**
     * Each test's root is its documents folder, so the library starts empty unless a test copies a
     * document in.
     */
    @Rule
    public TemporaryFolder scanFolder = new TemporaryFolder();

    ScanWritrMain main;

    void start(Intent intent) throws Exception {
        // a fresh start: no document open from before
        AppUtils.setCurrentDocumentPath(null);
        // The preferences must be set before the activity is built, because setup runs its
        // creation at once.
        AppUtils.setStringPref("pref_documents_dir", scanFolder.getRoot().getAbsolutePath());
        AppUtils.setStringPref("show_introduction", "no");
        AppUtils.setStringPref("show_whatsnew", "no");
        // A null intent is a plain launch. A share or view intent makes main open with that
        // picture.
        main = Robolectric.buildActivity(ScanWritrMain.class, intent).setup().get();
        ScanWritrMainTest.settle();
    }

    /** The main screen's background work ends with the test (a task left queued would hold up the next tests' tasks). */
    @After
    public void finishBackgroundWork() throws Exception {
        ScanPhotos.waitFor(() -> BackgroundTask.runningTasks.isEmpty());
    }

    /** The screen the main screen started next, started from its intent. */
    <T extends Activity> ActivityController<T> next(Class<T> type) throws Exception {
        Intent intent = started();
        // Fails if main started a different screen, which catches a step taken out of order.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the new screen through create, start and resume, with the recorded intent
        // as its own.
        return Robolectric.buildActivity(type, intent).setup();
    }

    Intent started() throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep what it found. getNextStartedActivity removes
        // the intent from the queue, so each started screen is seen only once and a later null
        // means nothing more was started.
        ScanPhotos.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }

    /** The screen ends; its result goes back to the main screen. */
    void back(ActivityController<? extends Activity> screen) throws Exception {
        Activity activity = screen.get();
        // A screen may finish only after its own background work, so finishing is awaited instead
        // of assumed.
        ScanPhotos.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        // The screen is torn down before main gets the result, in the same order as when a real
        // screen closes.
        screen.pause().stop().destroy();
        // receiveResult matches the screen's launch intent with main's request, so
        // onActivityResult gets the right request code.
        shadowOf(main).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        ScanWritrMainTest.settle();
    }

    /** The add button's camera choice, the camera mounted a quarter turn off, with the run's photo. */
    ActivityController<DocumentSnapActivity> openCamera() throws Exception {
        // Permission is granted, and one camera of orientation 90 is registered. The snap screen
        // must then turn the sideways JPEG upright.
        shadowOf(main.getApplication()).grantPermissions("android.permission.CAMERA");
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The picture must be set before the shot, because PhotoCamera passes on whatever the
        // static field holds.
        PhotoCamera.picture = ScanPhotos.cameraJpeg();
        main.findViewById(R.id.floatingActionButton).performClick();
        // The add button opens a dialog whose camera button starts the snap screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNewFromCamera).performClick();
        return next(DocumentSnapActivity.class);
    }

    /** The crop screen, once the photo is shown. */
    ActivityController<DocumentCropActivity> cropScreen() throws Exception {
        ActivityController<DocumentCropActivity> crop = next(DocumentCropActivity.class);
        // mainFlipper is static, so it follows the newest crop screen. It shows child 1 once the
        // photo has loaded.
        ScanPhotos.waitFor(() -> DocumentCropActivity.mainFlipper.getDisplayedChild() == 1);
        return crop;
    }

    /** The enhance screen, once its first enhancement is shown. */
    ActivityController<DocumentEnhanceActivity> enhanceScreen() throws Exception {
        ActivityController<DocumentEnhanceActivity> enhance = next(DocumentEnhanceActivity.class);
        // busy clears when the first enhancement has been made and shown.
        ScanPhotos.waitFor(() -> !enhance.get().busy);
        return enhance;
    }

    static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A page's image: the text page on white paper, the text dark. */
    static void assertEnhancedPage(File page) throws Exception {
        TwfDocument twf = new TwfDocument(page.getAbsolutePath());
        // Loading the page file gives the path of the image it holds.
        twf.load();
        Bitmap image = ScanPhotos.read(twf.getImagePath());
        ScanPhotos.assertUprightPage(image);
        // The three samples lie on paper between the lines. Above 245 is stricter than the 150 of
        // assertUprightPage, so the enhancement must have whitened the paper.
        for (float[] p : new float[][]{{0.5f, 0.2f}, {0.9f, 0.5f}, {0.1f, 0.95f}}) {
            assertTrue("paper at " + p[0] + "," + p[1], ScanPhotos.lum(image, p[0], p[1]) > 245);
        }
    }

    @Test
    public void cameraScanGoesThroughCropAndEnhanceToANewDocument() throws Exception {
        start(null);
        ActivityController<DocumentSnapActivity> snap = openCamera();
        snap.get().findViewById(R.id.btn_snap).performClick();
        // The shot ends the snap screen, and its result makes main start the crop screen.
        back(snap);

        ActivityController<DocumentCropActivity> crop = cropScreen();
        // the page's corners are found where the photo shows them
        AbxViewWithCrop preview = crop.get().findViewById(R.id.bitmapPreview);
        Matrix placement = ScanPhotos.placement();
        // The preview is a scaled copy of the 600-wide scene, so the same factor goes on both
        // axes. With a 300-wide preview the factor is 0.5, and the corner at page (0, 0) is
        // expected near (87, 67).
        placement.postScale(preview.bitmap.getWidth() / 600f, preview.bitmap.getWidth() / 600f);
        // The page's corners in the order top left, top right, bottom right, bottom left. Each is
        // compared with preview.corners at the same index and must lie within 8 preview pixels.
        float[] real = {0, 0, ScanPhotos.PAGE_W, 0, ScanPhotos.PAGE_W, ScanPhotos.PAGE_H, 0, ScanPhotos.PAGE_H};
        placement.mapPoints(real);
        for (int i = 0; i < 4; i++) {
            Point found = preview.corners[i];
            assertTrue("corner " + i + " at " + found, Math.hypot(found.x - real[i * 2], found.y - real[i * 2 + 1]) < 8);
        }
        crop.get().findViewById(R.id.btn_crop).performClick();
        ScanPhotos.waitFor(crop.get()::isFinishing);
        // The crop's result carries the fixed croppedphoto.jpg in the output folder, and the new
        // document below takes its name from it.
        String cropped = shadowOf(crop.get()).getResultIntent().getStringExtra("IMG_PATH");
        assertEquals(AppUtils.getOutputPath("croppedphoto.jpg", false), cropped);
        ScanPhotos.assertUprightPage(ScanPhotos.read(cropped));
        back(crop);

        ActivityController<DocumentEnhanceActivity> enhance = enhanceScreen();
        // Accepting ends the enhance screen, and its result makes main save the page.
        enhance.get().findViewById(R.id.btn_accept_enhancement).performClick();
        back(enhance);

        // a new document of the one page, open in the library and its page in the editor
        File document = new File(scanFolder.getRoot(), "croppedphoto.swrd");
        assertTrue(document.exists());
        // The new document has become the current one.
        List<File> pages = AppUtils.getCurrentDocument().getPages();
        assertEquals(1, pages.size());
        assertEquals(1, main.<android.view.ViewGroup>findViewById(R.id.gvLibrary).getChildCount());
        assertEnhancedPage(pages.get(0));
        // After the page is saved, main opens it in the editor.
        Intent editor = started();
        assertEquals(DocumentEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(pages.get(0).getAbsolutePath(), editor.getStringExtra("TWF_PATH"));
    }

    @Test
    public void multiScanBringsItsUprightPagesAsANewDocument() throws Exception {
        start(null);
        List<String> library = ScanWritrMainTest.texts(main.findViewById(R.id.gvLibrary));
        ActivityController<DocumentSnapActivity> camera = openCamera();
        DocumentSnapActivity snap = camera.get();
        // Multi mode keeps the snap screen open after each shot. The settle between the two shots
        // lets the first picture's handling run.
        snap.findViewById(R.id.btn_snap_multi).performClick();
        snap.findViewById(R.id.btn_snap).performClick();
        ScanWritrMainTest.settle();
        snap.findViewById(R.id.btn_snap).performClick();
        Button done = snap.findViewById(R.id.btn_snap_done);
        // The done button's label counts the shots, with #PAGES# replaced by 2.
        assertEquals(snap.getString(R.string.snap_done).replace("#PAGES#", "2"), done.getText().toString());
        done.performClick();
        back(camera);

        List<String> now = ScanWritrMainTest.texts(main.findViewById(R.id.gvLibrary));
        assertEquals(library.size() + 1, now.size());
        // Taking out the names that were there before leaves only the new document's name.
        now.removeAll(library);
        // The pages are read out of the new .swrd archive.
        List<File> pages = new FileTextExtractor(new File(scanFolder.getRoot(), now.get(0) + ".swrd")).getExtractedFiles();
        assertEquals(2, pages.size());
        for (File page : pages) {
            // the photo as it is, turned upright: the page's heading where the scene has it
            TwfDocument twf = new TwfDocument(page.getAbsolutePath());
            twf.load();
            Bitmap image = ScanPhotos.read(twf.getImagePath());
            float[] heading = {90, 41, 250, 41};
            // The pages keep the whole scene turned upright, without a crop, so placement maps
            // page points straight to pixels. The heading's (90, 41) lands near pixel (255, 190).
            ScanPhotos.placement().mapPoints(heading);
            assertTrue(AbxNativeCPPWrapper.luminance(image.getPixel((int) heading[0], (int) heading[1])) < 100);
            assertTrue(AbxNativeCPPWrapper.luminance(image.getPixel((int) heading[2], (int) heading[3])) > 150);
        }
    }

    @Test
    public void pickedPictureBecomesANewPageOfTheOpenDocument() throws Exception {
        // Copies a bundled document in as Invoice.swrd, so the library opens with one document.
        AppUtils.copyAsset(AppUtils.context, "documents/Lorem Ipsum.swrd", scanFolder.getRoot(), "Invoice.swrd");
        start(null);
        // Tapping the library item opens the document, makes it current and starts the editor.
        main.<android.view.ViewGroup>findViewById(R.id.gvLibrary).getChildAt(0).performClick();
        ScanWritrMainTest.settle();
        // opening the document shows its first page in the editor, whose Organize leads to its pages
        ActivityController<DocumentEditActivity> editor = next(DocumentEditActivity.class);
        // Organize ends the editor, and back hands its result to main.
        shadowOf(editor.get()).clickMenuItem(R.id.mnOrganizePages);
        back(editor);

        main.findViewById(R.id.floatingActionButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNewFromGallery).performClick();
        Intent chooser = started();
        // The picture sits under the app's files folder so that it can be shared through the app's
        // FileProvider, whose configured paths must cover it.
        File picture = ScanPhotos.write(new File(main.getFilesDir(), "Pictures"), "receipt.jpg", ScanPhotos.jpeg(ScanPhotos.scene()));
        Uri uri = FileProvider.getUriForFile(main, main.getPackageName() + ".provider", picture);
        // The chooser's result is delivered as a pick would deliver it: RESULT_OK with the content
        // URI as data.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        ScanWritrMainTest.settle();

        ActivityController<DocumentCropActivity> crop = cropScreen();
        crop.get().findViewById(R.id.btn_crop).performClick();
        back(crop);
        ActivityController<DocumentEnhanceActivity> enhance = enhanceScreen();
        enhance.get().findViewById(R.id.btn_accept_enhancement).performClick();
        back(enhance);

        List<File> pages = AppUtils.getCurrentDocument().getPages();
        assertEquals(2, pages.size());
        // The existing page keeps first place, and the new page goes after it.
        assertEquals("page1.twf", pages.get(0).getName());
        assertEnhancedPage(pages.get(1));
        assertEquals(2, main.<android.view.ViewGroup>findViewById(R.id.gvLibrary).getChildCount());
        // The saved archive must already hold the new page's file, so the page is not only in the
        // open copy.
        try (ZipFile saved = new ZipFile(new File(scanFolder.getRoot(), "Invoice.swrd"))) {
            assertNotNull(saved.getEntry(pages.get(1).getName()));
        }
        // The editor opens on the new page.
        assertEquals(pages.get(1).getAbsolutePath(), started().getStringExtra("TWF_PATH"));
    }

    @Test
    public void pictureSharedToOrOpenedWithTheAppGoesToTheCrop() throws Exception {
        File picture = ScanPhotos.write(scanFolder.newFolder("Download"), "photo.jpg", ScanPhotos.jpeg(ScanPhotos.scene()));
        // The same picture arrives by both actions. start builds a fresh main screen on each pass.
        for (String action : Arrays.asList(Intent.ACTION_SEND, Intent.ACTION_VIEW)) {
            Intent intent = new Intent(action).setType("image/jpeg");
            if (action.equals(Intent.ACTION_SEND)) {
                // SEND carries the file in EXTRA_STREAM, while VIEW carries it as data with the
                // type.
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
            } else {
                intent.setDataAndType(Uri.fromFile(picture), "image/jpeg");
            }
            // the manifest's filters hand it to the main screen
            assertEquals(ScanWritrMain.class.getName(), AppUtils.context.getPackageManager()
                    .queryIntentActivities(intent, 0).get(0).activityInfo.name);
            start(intent);
            DocumentCropActivity crop = cropScreen().get();
            // With a file URI, the crop screen works on the picture's own path.
            assertEquals(picture.getAbsolutePath(), crop.imagePath);
            assertTrue(((AbxViewWithCrop) crop.findViewById(R.id.bitmapPreview)).bitmap.getWidth() > 0);
        }
    }

    @Test
    public void cancellingAnyStepLeavesTheLibraryAsItWas() throws Exception {
        start(null);
        // The folder's listing before any scan. The end of the test compares against it.
        List<String> library = Arrays.asList(scanFolder.getRoot().list());
        // the camera
        ActivityController<DocumentSnapActivity> snap = openCamera();
        snap.get().findViewById(R.id.btn_snap_cancel).performClick();
        back(snap);
        // After the camera is cancelled, main starts nothing else.
        assertNull(shadowOf(main).getNextStartedActivity());

        // the crop, after its question
        snap = openCamera();
        snap.get().findViewById(R.id.btn_snap).performClick();
        back(snap);
        ActivityController<DocumentCropActivity> crop = cropScreen();
        crop.get().findViewById(R.id.btn_cancel1).performClick();
        // Cancel only asks first. Confirming the positive button ends the crop with
        // RESULT_CANCELED.
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        back(crop);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop.get()).getResultCode());
        assertNull(shadowOf(main).getNextStartedActivity());

        // the enhance, after its question
        snap = openCamera();
        snap.get().findViewById(R.id.btn_snap).performClick();
        back(snap);
        crop = cropScreen();
        crop.get().findViewById(R.id.btn_crop).performClick();
        back(crop);
        ActivityController<DocumentEnhanceActivity> enhance = enhanceScreen();
        enhance.get().findViewById(R.id.btn_cancel).performClick();
        // As with the crop, the enhance screen's cancel ends the screen only once its question is
        // confirmed.
        confirm((AlertDialog) ShadowDialog.getLatestDialog());
        back(enhance);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(enhance.get()).getResultCode());
        assertNull(shadowOf(main).getNextStartedActivity());

        // None of the three cancels added, removed or renamed a file in the documents folder.
        assertEquals(library, Arrays.asList(scanFolder.getRoot().list()));
    }
}
