/*
 * Runs the crop screen under Robolectric on a camera photo written into a temporary folder.
 * cropScreen builds the launch intent the way the main screen would and waits until the screen's
 * static flipper has left its first child. crop presses the crop button, waits for the activity to
 * finish and decodes the file named in its result. drag sends one down, move and up gesture to the
 * crop view. The tests cover dragging corners and refusing a crop that is too small, the rotate
 * buttons (including a second tap while a turn is still running), and a paper format that shapes
 * the output and is kept for the next launch.
 */
package com.evvonix.scanwritr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import app.pdfexport.BackgroundTask;

/** The crop screen on the run's photo, started as ScanWritrMain.startCropActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class DocumentCropActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The camera's photo (doLoad false: its size comes along) or a picture to load, turned by rotation. */
    DocumentCropActivity cropScreen(int rotation, boolean doLoad) throws Exception {
        // A new photo is written on every call, so a test that launches the screen twice starts
        // each launch from an untouched file.
        File photo = ScanPhotos.write(folder.getRoot(), "snapphoto.jpg", ScanPhotos.cameraJpeg());
        Point size = AppUtils.getImageSize(photo);
        LaunchHelper.beforeLaunch();
        // With doLoad true the width and height extras are 0, so the screen must measure the
        // picture itself. With doLoad false the size read just above is passed along, as it would
        // come with a camera photo.
        Intent intent = new Intent(AppUtils.context, DocumentCropActivity.class)
                .putExtra("IMG_PATH", photo.getAbsolutePath()).putExtra("IMG_ROTATE", rotation)
                .putExtra("IMG_W", doLoad ? 0 : size.x).putExtra("IMG_H", doLoad ? 0 : size.y)
                .putExtra("IMG_DO_LOAD", doLoad).putExtra("TWF_FILE", "");
        DocumentCropActivity crop = Robolectric.buildActivity(DocumentCropActivity.class, intent).setup().get();
        // mainFlipper is static, so it is read through the class. Polling ends once child 1 is
        // shown, and only then are the view's corners and bitmap ready to read.
        ScanPhotos.waitFor(() -> DocumentCropActivity.mainFlipper.getDisplayedChild() == 1);
        return crop;
    }

    /** The cropped page, once the screen has returned it. */
    static Bitmap crop(DocumentCropActivity crop) throws Exception {
        crop.findViewById(R.id.btn_crop).performClick();
        // The crop result is produced in the background, so the result code is only read once the
        // activity reports that it is finishing.
        ScanPhotos.waitFor(crop::isFinishing);
        assertEquals(DocumentCropActivity.RESULT_OK, shadowOf(crop).getResultCode());
        return ScanPhotos.read(shadowOf(crop).getResultIntent().getStringExtra("IMG_PATH"));
    }

    /**
     * All three events share the same down time, so the view sees them as one gesture. The move
     * and the up both land at from plus (dx, dy), 50 ms and 100 ms after the down.
     */
    static void drag(AbxViewWithCrop view, Point from, int dx, int dy) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, from.x + dx, from.y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, from.x + dx, from.y + dy, 0));
    }

    @Test
    public void cornersAreDraggedAndACropUnder50x50IsRefused() throws Exception {
        DocumentCropActivity crop = cropScreen(90, false);
        AbxViewWithCrop view = crop.findViewById(R.id.bitmapPreview);
        Point topLeft = new Point(view.corners[0]);
        // scale converts screen pixels to image pixels. For example, at a scale of 0.5 a 40-pixel
        // drag moves the corner 80 image pixels, which is the 40 / scale checked below, with 2
        // pixels allowed for rounding.
        float scale = view.getScale();

        drag(view, view.toView(topLeft.x, topLeft.y), 40, 30);
        assertTrue(view.corners[0] + " from " + topLeft, Math.abs(view.corners[0].x - topLeft.x - 40 / scale) < 2
                && Math.abs(view.corners[0].y - topLeft.y - 30 / scale) < 2);

        // the bottom right corner brought next to the top left one
        Point bottomRight = view.toView(view.corners[2].x, view.corners[2].y);
        // The drag delta is target + 30 - bottomRight, so the bottom right corner lands 30 screen
        // pixels right of and below the top left one. That leaves an inner crop narrower than 50
        // pixels.
        Point target = view.toView(view.corners[0].x, view.corners[0].y);
        drag(view, bottomRight, target.x + 30 - bottomRight.x, target.y + 30 - bottomRight.y);
        assertTrue(view.getInnerCropRect().width() < 50);
        crop.findViewById(R.id.btn_crop).performClick();

        // The refusal is checked three ways: the dialog shows the too-small message, the activity
        // stays open, and no croppedphoto.jpg is written to the output folder.
        AlertDialog refusal = (AlertDialog) crop.cropDialog;
        assertTrue(refusal.isShowing());
        assertEquals(crop.getString(R.string.error_crop_too_small), ((TextView) refusal.findViewById(android.R.id.message)).getText().toString());
        assertFalse(crop.isFinishing());
        assertFalse(new File(AppUtils.getOutputPath("croppedphoto.jpg", false)).exists());
    }

    @Test
    public void rotateLeftAndRightTurnThePhotoAndItsCornersUpright() throws Exception {
        // a picture loaded as it was written: the page lies on its side
        DocumentCropActivity crop = cropScreen(0, true);
        AbxViewWithCrop view = crop.findViewById(R.id.bitmapPreview);
        // With rotation 0 and the picture loaded as stored, the bitmap is wider than it is tall.
        assertTrue(view.bitmap.getWidth() > view.bitmap.getHeight());

        crop.findViewById(R.id.btn_rotate_left).performClick();
        // A left turn from 0 gives 270. Two right turns then give 270 + 90 + 90 = 450, which wraps
        // to 90. CropState holds the same value.
        ScanPhotos.waitFor(() -> view.rotation == 270);
        assertEquals(270, view.rotation);
        crop.findViewById(R.id.btn_rotate_right).performClick();
        crop.findViewById(R.id.btn_rotate_right).performClick();
        ScanPhotos.waitFor(() -> view.rotation == 90);
        assertEquals(90, view.rotation);
        assertEquals(90, CropState.getRotation());

        // a turn tapped while the one before is still being applied
        ShadowLog.clear();
        // The first turn is seen to start (its log line appears) while the test still holds
        // view.lock, and the left tap arrives before the lock is released. Once every
        // BackgroundTask has ended, the right and left turns cancel out and the rotation is still
        // 90.
        synchronized (view.lock) {
            crop.findViewById(R.id.btn_rotate_right).performClick();
            ScanPhotos.waitFor(() -> ShadowLog.getLogsForTag("ScanWritr").stream().anyMatch(l -> l.msg.startsWith("Rotating")));
            crop.findViewById(R.id.btn_rotate_left).performClick();
        }
        ScanPhotos.waitFor(BackgroundTask.runningTasks::isEmpty);
        assertEquals(90, view.rotation);

        // Cropping at 90 degrees must hand back a page that stands upright.
        ScanPhotos.assertUprightPage(crop(crop));
    }

    @Test
    public void paperFormatChosenShapesTheCropAndIsKeptForTheNext() throws Exception {
        DocumentCropActivity crop = cropScreen(90, false);
        crop.findViewById(R.id.btn_paper_format).performClick();
        // Item 2 of the paper format list is stored in preferences as "LetterPortrait".
        shadowOf(crop.paperFormatDialog.getListView()).performItemClick(2);
        assertEquals("LetterPortrait", AppUtils.getPaperFormatPref());
        Bitmap page = crop(crop);
        // The page must be 11 / 8.5, about 1.294, times as tall as it is wide, within 0.01.
        assertEquals(11 / 8.5, (double) page.getHeight() / page.getWidth(), 0.01);

        // A fresh launch reads the stored preference, so its crop has the same letter shape
        // without choosing again.
        page = crop(cropScreen(90, false));
        assertEquals(11 / 8.5, (double) page.getHeight() / page.getWidth(), 0.01);
    }
}
