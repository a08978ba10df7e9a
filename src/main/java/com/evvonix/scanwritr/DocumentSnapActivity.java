/*
 * Runs the camera preview from onResume to onPause and takes one photo per tap, guarded by busy.
 * The photo is saved to a file and checked for a usable size. In single mode it is returned at
 * once with the turn needed to set it upright. In multi-scan mode it is turned upright, added to
 * ScanSession as a page, and the preview restarts for the next shot. The camera and preview exist
 * only between onResume and onPause, and every action checks for them.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evvonix.crop.AbxNativeCPPWrapper;

import java.io.File;
import java.io.FileOutputStream;

import app.pdfexport.CameraPreview;
import app.pdfexport.OverlayView;

/**
 * Takes the page's photo with the camera. The result is RESULT_OK with IMG_PATH (the photo as the
 * camera wrote it), IMG_ROTATE (the clockwise turn that sets it upright), IMG_W and IMG_H. With
 * ALLOW_MULTISCAN the user may switch to a multi-scan: each photo is then kept upright as a page
 * (.twf) in the ScanSession and Done returns IMG_PATH "" with IMG_BATCH listing the pages,
 * separated by ';'.
 * ALLOW_ED shows the page frames over the preview.
 */
public class DocumentSnapActivity extends Activity {

    /**
     * Opened in onResume and null after onPause or a failed open.
     */
    public Camera camera;
    public CameraPreview preview;
    public boolean allowMultiScan;
    public boolean allowEd;
    public boolean multiScan = false;
    /**
     * Blocks a second shot until savePicture has finished with the first.
     */
    public boolean busy = false;
    /** The clockwise turn that sets the camera's pictures upright on this screen. */
    public int pictureRotation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_document_snap);
        allowMultiScan = getIntent().getBooleanExtra("ALLOW_MULTISCAN", false);
        allowEd = getIntent().getBooleanExtra("ALLOW_ED", false);
        findViewById(R.id.btn_snap_multi).setVisibility(allowMultiScan ? View.VISIBLE : View.GONE);
        updateBatchButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(0, info);
            // The sensor's mounting angle minus the display's turn (Surface rotation constants
            // 0–3, times 90). For example, orientation 90 with display rotation 1 gives (90 - 90 +
            // 360) % 360 = 0, and with rotation 0 it gives 90. The +360 keeps the result
            // non-negative.
            pictureRotation = (info.orientation - getWindowManager().getDefaultDisplay().getRotation() * 90 + 360) % 360;
            camera.setDisplayOrientation(pictureRotation);

            RelativeLayout container = (RelativeLayout) findViewById(R.id.cameraPreview);
            preview = new CameraPreview(this, camera);
            // The preview goes in at index 0 and the overlay at index 1, so the frames draw above
            // the camera image.
            container.addView(preview, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // the preview sizes its frames to the picture once the surface is there
            preview.overlay = new OverlayView(this);
            preview.overlay.setShowRectangles(allowEd);
            container.addView(preview.overlay, 1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } catch (Throwable e) {
            // Any failure to open or lay out the camera ends the screen as cancelled.
            AppUtils.logException(e);
            Toast.makeText(getApplicationContext(), R.string.error_camera_unavailable, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (preview != null) {
            // stops the preview and releases the camera
            preview.surfaceDestroyed(preview.getHolder());
            RelativeLayout container = (RelativeLayout) findViewById(R.id.cameraPreview);
            container.removeView(preview.overlay);
            container.removeView(preview);
            preview = null;
        }
        // Dropped here because the preview teardown has released it, and onResume opens a fresh
        // one.
        camera = null;
    }

    public void takePicture(View sender) {
        // Taps during a save, or with no camera, are ignored.
        if (busy || camera == null) {
            return;
        }
        busy = true;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                savePicture(data);
            }
        });
    }

    public void savePicture(byte[] data) {
        try {
            // A single photo always overwrites the same file. Multi-scan pages get time-stamped
            // names so earlier pages are not overwritten.
            String path = AppUtils.getOutputPath(multiScan ? "scanpage_" + System.currentTimeMillis() + ".jpg" : "snapphoto.jpg", true);
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(data);
            }
            Point size = AppUtils.getImageSize(new File(path));
            if (size.x <= 0 || size.y <= 0) {
                throw new IllegalArgumentException("The camera's picture is no image.");
            }
            // A single photo is returned unturned. The caller applies IMG_ROTATE.
            if (!multiScan) {
                Intent intent = new Intent();
                intent.putExtra("IMG_PATH", path);
                intent.putExtra("IMG_ROTATE", pictureRotation);
                intent.putExtra("IMG_W", size.x);
                intent.putExtra("IMG_H", size.y);
                setResult(RESULT_OK, intent);
                finish();
                // busy is left set on this path, so no further shot can start while the activity
                // finishes.
                return;
            }
            // a page of a batch goes into the document as it is, so it is turned upright here
            Bitmap page = AbxViewWithCrop.decode(path, pictureRotation, Math.max(size.x, size.y), 0);
            // The upright image is written over the camera's file before it becomes a page.
            AbxNativeCPPWrapper.writeImage(page, path, 90);
            page.recycle();
            ScanSession.addPage(AppUtils.createPage(new File(path)).getAbsolutePath());
            updateBatchButtons();
            // The camera stops its preview after takePicture, so it is restarted for the next
            // page. The same applies in the failure path below.
            camera.startPreview();
        } catch (Throwable e) {
            AppUtils.logException(e);
            Toast.makeText(getApplicationContext(), R.string.error_unable_to_open_image, Toast.LENGTH_LONG).show();
            if (camera != null) {
                camera.startPreview();
            }
        }
        busy = false;
    }

    /** Switches between single photos and a multi-scan. */
    public void switchMultiScan(View sender) {
        // Switching back to single mode does not clear ScanSession, so pages already taken stay
        // counted.
        multiScan = !multiScan;
        updateBatchButtons();
    }

    /** Ends a multi-scan, returning its pages. */
    public void finishBatch(View sender) {
        Intent intent = new Intent();
        // An empty IMG_PATH is how the caller tells a batch result from a single photo.
        intent.putExtra("IMG_PATH", "");
        intent.putExtra("IMG_BATCH", ScanSession.getBatch());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void goBack(View sender) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, so batch pages already taken are not returned.
        goBack(null);
    }

    public void updateBatchButtons() {
        ((Button) findViewById(R.id.btn_snap_multi)).setText(multiScan ? R.string.snap_single : R.string.snap_multi);
        Button done = (Button) findViewById(R.id.btn_snap_done);
        done.setVisibility(multiScan ? View.VISIBLE : View.GONE);
        // The #PAGES# placeholder in the label is filled with the current page count.
        done.setText(getString(R.string.snap_done).replace("#PAGES#", "" + ScanSession.getPageCount()));
    }
}
