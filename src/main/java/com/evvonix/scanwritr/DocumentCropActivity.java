/*
 * Runs the screen where a user rotates and crops a document photo before it goes back to the
 * calling activity. onCreate either reads the image from the intent into the shared CropState or
 * reuses what CropState already holds after a recreation, then loads it into the crop preview.
 * Rotate taps add to a pending angle that background tasks apply. The crop button runs performCrop
 * on a worker thread, whose success and failure reach CropHandler as Message codes 3 and -1;
 * CropHandler also turns code 1 into progress. Views sit in static fields so the static handler
 * can reach them, and both long operations pin the screen orientation through numbered locks.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.evvonix.scanwritr.PaperSizes.PaperFormat;

import app.pdfexport.BackgroundTask;
import app.pdfexport.OptionItem;


import java.util.ArrayList;

/**
 * Document crop activity
 */
public class DocumentCropActivity extends Activity {

    /**
     * Filled from the intent extras on first launch, or copied back from CropState after a
     * successful load; these values are what previewView.loadImage receives.
     */
    public String imagePath = "";
    public static int imageRotation = 0;
    public static int imageWidth = 0;
    public static int imageHeight = 0;
    public static String twfFilePath = "";

    /**
     * Static so the static CropHandler can reach the views; set in onCreate and reset to null in
     * onDestroy, after which handleMessage drops messages because statusBar is null.
     */
    public static AbxViewFlipper toolbarFlipper = null;
    public static AbxViewFlipper mainFlipper = null;
    public static TextView statusText = null;
    /**
     * Counts onCreate passes of this instance for the log line.
     */
    public int loadCount = 0;
    /**
     * While true, dispatchTouchEvent consumes every touch; set when a crop starts and cleared when
     * the worker thread finishes or fails.
     */
    public boolean touchBlocked = false;
    public boolean cropEnabled = true;

    /**
     * Child indexes of toolbarFlipper: the normal toolbar and the one shown while a crop runs.
     */
    public final int toolbarIdleChild = 0;
    public final int toolbarBusyChild = 2;

    /**
     * Kept so onPause can dismiss the crop-too-small message.
     */
    public Dialog cropDialog = null;
    /**
     * Built once by goBack and reused on later back presses; both button listeners dismiss this
     * same instance.
     */
    private AlertDialog goBackDialog = null;

    // rotation
    private int rotationAngle;
    /**
     * Incremented for every rotate tap; a task whose index is below this value when it runs gives
     * way to the newer task.
     */
    private long rotationCounter;

    // bitmap preview
    public static AbxViewWithCrop previewView = null;
    /**
     * The view the crop worker operates on, copied from previewView when a crop starts; the
     * handler redraws it when the crop is done.
     */
    public static AbxViewWithCrop cropTarget = null;

    // progress bar
    public static View statusBar;
    /**
     * Crop progress is drawn by setting statusBar's width to a fraction of statusBarLayout's
     * width.
     */
    public static RelativeLayout statusBarLayout;

    /**
     * Ids of the operations pinning the orientation, 3 for rotation and 4 for crop;
     * lockOrientation adds an id only if it is not already there.
     */
    public ArrayList<Integer> orientationLocks = new ArrayList<Integer>();
    /**
     * Captured when the instance is constructed, before onCreate runs; unlockOrientation restores
     * it once the last lock is gone.
     */
    public final int originalOrientation = this.getRequestedOrientation();

    /**
     * Guards rotationAngle and rotationCounter, which the UI thread and the rotation tasks both
     * read and write.
     */
    private Object rotateLock = new Object();

    /**
     * Each rotation task holds this for its whole run, so rotation tasks rotate the preview one at
     * a time.
     */
    private Object cropLock = new Object();

    /**
     * Created lazily on the first crop from a button click, so its no-argument Handler constructor
     * binds it to the UI thread's Looper and messages are handled there.
     */
    private Handler cropHandler = null;
    /**
     * Posted to cropHandler from the worker thread so the toast is shown on the UI thread.
     */
    public Runnable cropErrorToast = new Runnable() {
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_cannot_crop), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Returning true marks the event as consumed, so no view sees touches while touchBlocked is
     * set.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // swallow all touches while cropping is running
        if (!touchBlocked)
            return super.dispatchTouchEvent(event);
        return touchBlocked;
    }

    /**
     * Receives the crop worker's messages on the UI thread: what 1 carries progress as arg1 out of
     * arg2, 3 means the crop finished and -1 means it failed.
     */
    public static class CropHandler extends Handler {
        public DocumentCropActivity activity = null;
        public String label = "";

        public CropHandler(DocumentCropActivity activity, String label) {
            super();
            this.activity = activity;
            this.label = label;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                // onDestroy clears these views, so messages that arrive after the activity is gone
                // are dropped here.
                if (statusBar == null || statusBarLayout == null)
                    return;
                switch (msg.what) {
                    case 1:
                        // arg1 and arg2 widen to double, so progress uses floating-point division
                        // rather than integer division, which would give 0 until the end.
                        setStatusBarProgress(msg.arg1, msg.arg2);
                        break;
                    case 3:
                        if (cropTarget != null) {
                            cropTarget.invalidate();
                        }
                        collapseStatusBar();
                        // The result path is built from the fixed name croppedphoto.jpg, not read
                        // from the message.
                        String imagePath = AppUtils.getOutputPath("croppedphoto.jpg", false);
                        if (this.activity != null) {
                            this.activity.returnCroppedImage(imagePath);
                        }
                        break;
                    case -1:
                        if (this.activity != null) {
                            // Failure finishes the activity through applyLoadResult(false) and
                            // releases the crop's orientation lock 4.
                            this.activity.applyLoadResult(false);
                            this.activity.unlockOrientation(4);
                        }
                        break;
                }
            } catch (Throwable e) {
                AppUtils.logException(e);
                if (this.activity != null) {
                    this.activity.applyLoadResult(false);
                }
            }
        }
    };

    /**
     * Zero width hides the progress bar once the crop is done.
     */
    private static void collapseStatusBar() {
        ViewGroup.LayoutParams params = statusBar.getLayoutParams();
        params.width = 0;
        statusBar.setLayoutParams(params);
    }

    /**
     * Example: arg1 30 and arg2 120 on a 400 px wide layout give portion 0.25 and a 100 px bar.
     * Double division means a total of 0 yields a non-finite portion instead of throwing.
     */
    private static void setStatusBarProgress(double current, double total) {
        double portion = (current / total);
        int barWidth = (int)(statusBarLayout.getWidth() * portion);
        ViewGroup.LayoutParams params = statusBar.getLayoutParams();
        params.width = barWidth;
        statusBar.setLayoutParams(params);
    }

    /**
     * Starts a crop of the current crop rectangle on a worker thread; the result or the failure
     * comes back through cropHandler.
     */
    public void doCrop(View sender) {
        try {
            // check if crop window is large enough
            Rect cropRect = previewView.getInnerCropRect();
            // Rectangles under 50 px in either direction are refused: a 40 x 200 rect shows the
            // too-small dialog, and no lock is taken and no thread started.
            if (cropRect.width() < 50 || cropRect.height() < 50) {
                this.cropDialog = AppUtils.showMessageDialog(this, getString(R.string.title_activity_document_crop), getString(R.string.error_crop_too_small), false, null);
                return;
            }

            // lock rotation
            lockOrientation(4);

            // A true cropStarted flag makes a recreated activity show the busy toolbar instead of
            // reloading the image (see onCreate).
            CropState.cropStarted = true;

            // start cropping in background
            if (cropHandler == null) {
                cropHandler = new CropHandler(this, getString(R.string.enhancing_image));
            }
            // Touches are blocked and the busy toolbar is shown before the worker starts, so
            // further taps do not reach the buttons while the crop runs.
            this.touchBlocked = true;
            this.toolbarFlipper.setDisplayedChild(toolbarBusyChild);

            // The worker reads cropTarget and returns at once if onDestroy has cleared it before
            // the thread runs.
            cropTarget = previewView;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        if (cropTarget == null)
                            return;

                        // performCrop receives the chosen paper format, null for Auto, together
                        // with cropHandler; message 3 is sent only after it returns without
                        // throwing.
                        cropTarget.performCrop(getPaperFormat(), true, cropHandler);
                        Message msg = new Message();
                        msg.what = 3;
                        cropHandler.sendMessage(msg);
                        touchBlocked = false;
                    } catch (Exception e) {
                        touchBlocked = false;
                        e.printStackTrace();
                        cropHandler.post(cropErrorToast);

                        Message errMsg = new Message();
                        errMsg.what = -1;
                        cropHandler.sendMessage(errMsg);

                        CropState.cropStarted = true;
                    }
                }
            };
            thread.start();
        } catch (Throwable e) {
            CropState.cropStarted = false;
            this.touchBlocked = false;
            this.toolbarFlipper.setDisplayedChild(toolbarIdleChild);
            AppUtils.logException(e);
            unlockOrientation(4);
        }
    }

    /**
     * Offers Auto, A4 and Letter; list index 0, 1 or 2 maps to null, A4Portrait or LetterPortrait
     * in updatePaperFormat, which stores the choice and changes the button icon.
     */
    public void doSwitchPaperFormat(View sender) {
        try {
            OptionItem[] pfList = new OptionItem[] {
                    new OptionItem(getString(R.string.import_force_auto), R.drawable.ic_paper_format, "Auto"),
                    new OptionItem(getString(R.string.import_force_a4), R.drawable.ic_paper_format_a4, "A4"),
                    new OptionItem(getString(R.string.import_force_letter), R.drawable.ic_paper_format_letter, "Letter")};
            DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        switch (which) {
                            case 0:
                                updatePaperFormat(null);
                                break;
                            case 1:
                                updatePaperFormat(PaperFormat.A4Portrait);
                                break;
                            case 2:
                                updatePaperFormat(PaperFormat.LetterPortrait);
                                break;
                        }
                    } catch (Throwable e) {
                        AppUtils.logException(e);
                    }
                }
            };
            // Kept in a field so onPause can dismiss it.
            paperFormatDialog = AppUtils.showOptionDialog(this, getString(R.string.import_choose_paper_format), pfList, this.getResources(), callback, null);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Asks for confirmation before leaving without a result.
     */
    public void goBack(View sender) {
        try {
            if (goBackDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The dialog text depends on whether AppState holds a pending image path when the
                // dialog is first built.
                if (AppState.getPendingImagePath() != null) {
                    builder.setTitle(R.string.discard_document_title);
                    builder.setMessage(R.string.discard_document_message);
                } else {
                    builder.setTitle(R.string.cancel_recrop_title);
                    builder.setMessage(R.string.cancel_recrop_message);
                }
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        goBackDialog.dismiss();
                        // The analytics event id depends on which mainFlipper child is showing
                        // when the user confirms.
                        if (mainFlipper.getDisplayedChild() == 0) {
                            AppUtils.logAnalyticsEvent(getApplication(), DocumentCropActivity.this.getApplicationContext(), "P013");
                        } else {
                            AppUtils.logAnalyticsEvent(getApplication(), DocumentCropActivity.this.getApplicationContext(), "P017");
                        }
                        // The caller receives RESULT_CANCELED and no result data.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        goBackDialog.dismiss();
                    }
                });
                // Later calls reuse this dialog, so the title and message chosen above stay fixed
                // for this activity instance.
                goBackDialog = builder.show();
            } else {
                goBackDialog.show();
            }
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Queues a rotation of -90 degrees; 270 is kept as the pending angle.
     */
    public void rotateLeft(View sender) {
        rotateImage(-90);
    }

    /**
     * Queues a rotation of +90 degrees.
     */
    public void rotateRight(View sender) {
        rotateImage(90);
    }

    /**
     * Hands the cropped file path back to the caller under IMG_PATH with RESULT_OK, then closes
     * the screen.
     */
    public void returnCroppedImage(String imagePath) {
        try {
            // return image path
            Intent intent = new Intent();
            intent.putExtra("IMG_PATH", imagePath);
            this.setResult(RESULT_OK, intent);
            finish(); // close activity
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the back key through the confirmation dialog instead of finishing at once; the new
        // View only fills goBack's sender argument.
        goBack(new View(this));
    }

    /**
     * Builds the screen and decides whether to load the image, reuse a finished load or wait for
     * one that is still running, based on CropState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            CropState.attach(this);
            AppState.resetSlots();

            // show view
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // setContentView comes after the window feature and flag calls because
            // requestWindowFeature throws once content has been added.
            setContentView(R.layout.activity_document_crop);

            // get views
            toolbarFlipper = (AbxViewFlipper) findViewById(R.id.toolbarFlipper);
            mainFlipper = (AbxViewFlipper) findViewById(R.id.mainFlipper);
            previewView = (AbxViewWithCrop) findViewById(R.id.bitmapPreview);

            statusBar = this.findViewById(R.id.statusBar);
            statusBarLayout = (RelativeLayout) findViewById(R.id.statusBarLayout);
            statusText = (TextView) findViewById(R.id.txtStatus);

            // Runs after setContentView because it changes the icon of the paper format button in
            // the layout.
            initPaperFormat();

            // load initial image to crop view
            Log.i("DocumentCropActivity", "Loading image..." + loadCount);
            loadCount++;
            // Child 0 is shown first; child 1 replaces it below once CropState is not
            // initializing.
            if (mainFlipper.getDisplayedChild() != 0) {
                mainFlipper.setDisplayedChild(0);
            }

            boolean doLoad = true;
            // First launch reads the intent and starts initialization; a recreation after
            // initialization reuses CropState's result; a recreation during initialization only
            // waits.
            if (CropState.needsInit()) {
                Log.i("ScanWritr", "---------------- Crop has not been initialized yet. Initializing...");
                CropState.cropStarted = false;
                // doLoad is the IMG_DO_LOAD extra, or false when the extras cannot be read.
                doLoad = loadIntentExtras();
                CropState.initialize(imagePath, imageRotation, imageWidth, imageHeight, doLoad, twfFilePath);

                Log.d("ERROR_ABX", "setBitmap2: " + imagePath);
                previewView.loadImage(imagePath, imageRotation, imageWidth, imageHeight, imageRotation);
            } else if (!CropState.isInitializing()) {
                Log.i("ScanWritr", "---------------- Crop already been initialized completly. No need for another initialization.");
                // cropStarted is set to true when a crop starts, so here it means a crop was started
                // before recreation.
                if (CropState.cropStarted) {
                    // Only the busy toolbar is restored; the image is not loaded again.
                    this.toolbarFlipper.setDisplayedChild(toolbarBusyChild);
                } else {
                    // Writes back the rotation CropState already holds, then applies the stored
                    // load result as if it had just arrived, finishing the activity if that load
                    // failed.
                    CropState.setRotation(CropState.getRotation());
                    applyLoadResult(CropState.isLoaded());
                }
            } else {
                Log.i("ScanWritr", "---------------- Crop has already started initializing. Waiting for initialization to complete...");
            }
            if (!CropState.isInitializing()) {
                if (mainFlipper.getDisplayedChild() != 1) {
                    mainFlipper.setDisplayedChild(1);
                }
            }

            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P009");

            // bind buttons
            bindButtons();
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Releases both crop views, then clears the static references so they no longer point at this
     * activity's views, and finally releases CropState.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (cropTarget != null) {
            cropTarget.release();
        }
        if (previewView != null) {
            previewView.release();
        }
        toolbarFlipper = mainFlipper = null;
        previewView = cropTarget = null;
        statusText = null;
        statusBar = null;
        statusBarLayout = null;
        CropState.release();
    }

    /**
     * Dismisses every dialog that is open so none stays attached to the activity's window, then
     * pauses the preview.
     */
    @Override
    public void onPause() {
        try {
            super.onPause();
            if (cropDialog != null && cropDialog.isShowing()) {
                cropDialog.dismiss();
            }
            if (paperFormatDialog != null && paperFormatDialog.isShowing()) {
                paperFormatDialog.dismiss();
            }
            if (goBackDialog != null && goBackDialog.isShowing()) {
                goBackDialog.dismiss();
            }
            if (previewView != null) {
                previewView.pause();
            }
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            // Reports the visible activity to Google Analytics; onStop reports the matching stop.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Copies path, rotation, size and TWF file path from the extras into the static fields and
     * returns IMG_DO_LOAD. Missing int extras read as 0; with no extras at all the exception is
     * logged and false comes back.
     */
    private boolean loadIntentExtras() {
        try {
            Bundle ext = getIntent().getExtras();
            imagePath = ext.getString("IMG_PATH");
            imageRotation = ext.getInt("IMG_ROTATE");
            imageWidth = ext.getInt("IMG_W");
            imageHeight = ext.getInt("IMG_H");
            twfFilePath = ext.getString("TWF_FILE");
            return ext.getBoolean("IMG_DO_LOAD");
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
        return false;
    }

    /**
     * On failure shows an error through AppState and finishes. On success copies path, rotation
     * and size from CropState and loads them into the preview, then shows mainFlipper child 1.
     */
    public void applyLoadResult(boolean success) {
        try {
            if (!success) {
                AppState.showMessageRes(R.string.error_unable_to_open_image);
                finish();
                return;
            }

            imagePath = CropState.getImagePath();
            imageRotation = CropState.getRotation();
            imageWidth = CropState.getWidth();
            imageHeight = CropState.getHeight();


            if (previewView != null) {
                Log.d("ERROR_ABX", "setBitmap3: " + imagePath);
                previewView.loadImage(imagePath, imageRotation, imageWidth, imageHeight, imageRotation);
            }

            if (mainFlipper != null) {
                mainFlipper.setDisplayedChild(1);
            }
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Adds angle to the pending rotation and starts a background task that applies whatever is
     * pending, keeping orientation lock 3 until the task ends.
     */
    private void rotateImage(final int angle) {
        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P011");

        try {
            // lock rotation
            lockOrientation(3);

            final long startRotateIndex;
            final int startRotateAngle;
            synchronized (rotateLock) {
                rotationCounter++;
                startRotateIndex = rotationCounter;
                // Example: pending 0 plus a left tap gives (0 - 90) % 360 = -90, which the next
                // step turns into 270.
                rotationAngle = (rotationAngle + angle) % 360;
                if (rotationAngle < 0) {
                    rotationAngle += 360;
                }
                // This captured value is the whole pending angle, not just this tap's 90 degrees.
                // The task reads it again when it runs, as an earlier task may still be applying
                // part of it.
                startRotateAngle = rotationAngle;
            }

            // The task gets the tap's index and angle, but rotates by the pending angle read when
            // it runs, so one task can apply several taps at once.
            new BackgroundTask() {
                @Override
                public Object doInBackground(Object... params) {
                    return rotate((Long[])params);
                }

                @Override
                public void onPostExecute(Object result) {
                    onRotationDone((Boolean)result);
                }

                public Boolean rotate(Long... params) {
                    try {
                        synchronized (cropLock) {
                            // Example: two quick right taps make index 1 with pending 90 and then
                            // index 2 with pending 180. If task 1 runs after the second tap, 1 is
                            // below counter 2 and it returns false; task 2 rotates by 180 and the
                            // pending angle returns to 0.
                            long rotationIndex = params[0];
                            int rotate;
                            synchronized (rotateLock) {
                                rotate = rotationAngle;
                            }
                            // a newer rotation request supersedes this one
                            if (rotationIndex < rotationCounter) {
                                Log.i("ScanWritr", "Another thread is already rotating the image. Quittig.");
                                return false;
                            }
                            // When the pending angle is 0, as after one left and one right tap,
                            // nothing is rotated and the task returns false.
                            if (rotate != 0) {
                                Log.i("ScanWritr", "Rotating by " + rotate + " degrees...");
                                previewView.rotate(rotate);
                                synchronized (rotateLock) {
                                    // Only the amount just applied is subtracted, so taps made
                                    // while the preview was rotating stay pending.
                                    rotationAngle = (rotationAngle - rotate) % 360;
                                }
                                Log.i("ScanWritr", "Rotating by " + rotate + " degrees done.");
                                return true;
                            }
                        }
                    } catch (Throwable e) {
                        AppUtils.logException(e);
                    }
                    return false;
                }

                // Runs after the background step; the preview is redrawn only when a rotation was
                // applied, but lock 3 is released in every case.
                public void onRotationDone(Boolean result) {
                    if (result) {
                        previewView.invalidate();
                    }
                    unlockOrientation(3);
                }
            }.execute(new Long[]{startRotateIndex, (long)startRotateAngle});
        } catch (Throwable e) {
            AppUtils.logException(e);
            // If the task cannot be started, the lock taken above is released here.
            unlockOrientation(3);
        }
    }

    /**
     * Pins the requested orientation to the one AppUtils reports for the current screen, so
     * turning the device does not recreate the activity while a rotation or crop runs.
     */
    public void lockOrientation(Integer orientationLock) {
        if (!orientationLocks.contains(orientationLock)) {
            orientationLocks.add(orientationLock);
        }
        setRequestedOrientation(AppUtils.getScreenOrientation(this));
    }

    public void unlockOrientation(Integer orientationLock) {
        // The parameter is an Integer, so this calls remove(Object) and removes the id, not the
        // entry at that index; unlocking 4 removes the id 4, not the fifth entry.
        orientationLocks.remove(orientationLock);
        // The original orientation comes back only when no id is left, so releasing 3 while 4 is
        // held keeps the screen pinned.
        if (orientationLocks.size() < 1) {
            setRequestedOrientation(originalOrientation);
        }
    }

    /**
     * Maps the stored preference to a format for performCrop: Auto gives null, any other value
     * must be an enum constant name. An unknown name or a null preference throws, is logged and
     * also gives null.
     */
    private PaperFormat getPaperFormat() {
        try {
            String paperFormat = AppUtils.getPaperFormatPref();
            if (paperFormat.equals("Auto")) {
                return null;
            }
            return PaperFormat.valueOf(paperFormat);
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
        return null;
    }

    /**
     * Applies the stored preference through updatePaperFormat, which logs it, writes it back and
     * sets the button icon.
     */
    private void initPaperFormat() {
        try {
            String paperFormat = AppUtils.getPaperFormatPref();
            if (paperFormat.equals("Auto")) {
                updatePaperFormat(null);
            } else {
                updatePaperFormat(PaperFormat.valueOf(paperFormat));
            }
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Holds the paper format chooser so onPause can dismiss it.
     */
    public AlertDialog paperFormatDialog = null;
    /**
     * Connects each toolbar button to its handler, passing the button itself as sender; both
     * cancel buttons lead to goBack.
     */
    private void bindButtons() {
        try {
            findViewById(R.id.btn_cancel1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack(findViewById(R.id.btn_cancel1));
                }
            });

            findViewById(R.id.btn_rotate_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotateLeft(findViewById(R.id.btn_rotate_left));
                }
            });

            findViewById(R.id.btn_rotate_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rotateRight(findViewById(R.id.btn_rotate_right));
                }
            });

            findViewById(R.id.btn_paper_format).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSwitchPaperFormat(findViewById(R.id.btn_paper_format));
                }
            });

            findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCrop(findViewById(R.id.btn_crop));
                }
            });

            findViewById(R.id.btn_cancel2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack(findViewById(R.id.btn_cancel2));
                }
            });
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Logs the choice, stores it under pref_paper_format_basic_last as Auto for null or the enum
     * name otherwise, then picks the button icon. A format that PaperSizes counts as neither A4
     * nor Letter gets the generic icon.
     */
    private void updatePaperFormat(PaperFormat format) {
        try {
            if (format == null) {
                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P012", "Auto");
            } else {
                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P012", format.toString());
            }
            if (format == null) {
                AppUtils.setStringPref("pref_paper_format_basic_last", "Auto");
            } else {
                AppUtils.setStringPref("pref_paper_format_basic_last", format.toString());
            }

            ImageButton paperFormatBtn = (ImageButton) this.findViewById(R.id.btn_paper_format);
            if (PaperSizes.isA4Format(format)) {
                paperFormatBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_paper_format_a4));
            } else if (PaperSizes.isLetterFormat(format)) {
                paperFormatBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_paper_format_letter));
            } else {
                paperFormatBtn.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_paper_format));
            }
            paperFormatBtn.invalidate();
        } catch (Throwable e) {
            AppUtils.logException(e);
        }
    }

}
