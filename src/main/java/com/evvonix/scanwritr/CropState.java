/*
 * Holds the crop screen's image details and load progress in static fields shared across activity
 * instances. initialize records the image and, for a file that still has to be measured, reads its
 * size in the background. The outcome is left in loaded and initializing, and the attached
 * activity is told through applyLoadResult. A recreated activity calls attach and reads those
 * flags. release clears the flags only when the screen is really closing.
 */
package com.evvonix.scanwritr;

import android.graphics.Point;

import java.io.File;

import app.pdfexport.BackgroundTask;

/**
 * The crop screen's state, in static fields so it outlives the activity when the device turns.
 * initialize starts the image's load when it is asked for (an imported file) and reports its end
 * to the attached activity through applyLoadResult; a photo from the camera comes with its size
 * and counts as loaded at once.
 */
public class CropState {

    /** Set when a crop starts: a recreated activity then shows the busy toolbar. */
    public static boolean cropStarted = false;

    /**
     * Set by attach and cleared by release. When null, a finished load is only recorded in the
     * flags.
     */
    public static DocumentCropActivity activity;
    public static boolean initialized = false;
    public static boolean initializing = false;
    public static boolean loaded = false;

    public static String imagePath;
    public static int rotation;
    public static int width;
    public static int height;
    public static String twfFile;

    public static void attach(DocumentCropActivity activity) {
        CropState.activity = activity;
    }

    public static boolean needsInit() {
        return !initialized;
    }

    public static void initialize(String path, int rotation, int width, int height, boolean doLoad, String twfFile) {
        imagePath = path;
        setRotation(rotation);
        CropState.width = width;
        CropState.height = height;
        CropState.twfFile = twfFile;
        initialized = true;
        // Without a load, the given width and height are taken as final and the image counts as
        // loaded at once.
        loaded = !doLoad;
        if (!doLoad) {
            return;
        }
        // Stays true until onPostExecute, so an activity attaching meanwhile can wait instead of
        // starting a second load.
        initializing = true;
        new BackgroundTask<String, Void, Boolean>() {
            @Override
            public Boolean doInBackground(String... params) {
                Point size = AppUtils.getImageSize(new File(params[0]));
                // The fields are overwritten even on failure, so a failed load leaves a
                // non-positive width or height.
                CropState.width = size.x;
                CropState.height = size.y;
                // A size counts as valid only when both sides are positive.
                return size.x > 0 && size.y > 0;
            }

            @Override
            public void onPostExecute(Boolean success) {
                loaded = success;
                initializing = false;
                // If no activity is attached, the next one learns the outcome from isLoaded and
                // isInitializing.
                if (activity != null) {
                    activity.applyLoadResult(success);
                }
            }
        }.execute(path);
    }

    public static boolean isInitializing() {
        return initializing;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /** The rotation the image is shown and cropped at, in degrees clockwise. */
    public static void setRotation(int rotation) {
        // Normalises any turn into 0–359: -90 becomes (-90 + 360) % 360 = 270, and 450 becomes 90.
        CropState.rotation = (rotation % 360 + 360) % 360;
    }

    public static int getRotation() {
        return rotation;
    }

    public static String getImagePath() {
        return imagePath;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /**
     * Called when the activity is destroyed. The state stays for the activity that replaces it
     * when the device turns, and is cleared when the screen is closed for good.
     */
    public static void release() {
        // The image path, size and rotation are left as they are. Clearing initialized is enough
        // to make needsInit true for the next screen.
        if (activity != null && activity.isFinishing()) {
            initialized = false;
            initializing = false;
            loaded = false;
            cropStarted = false;
        }
        activity = null;
    }
}
