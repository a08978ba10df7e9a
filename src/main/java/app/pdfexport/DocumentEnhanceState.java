/*
 * Keeps the shared static state for enhancing one page image: the attached activity, the decoded
 * source bitmap with an editable copy, and the last five filter settings. start attaches an
 * activity and then either reports a run in progress or decodes the image on a background task; a
 * successful decode starts a default enhancement. startEnhance claims the running flag, stores the
 * settings, runs the enhancer in the background under bitmapLock, optionally saves the output,
 * then reports completion and releases the flag. activityLock guards the activity, runLock the
 * running flag and bitmapLock the bitmaps; where the first two are held together, activityLock is
 * taken first.
 */
package app.pdfexport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import com.evvonix.crop.AbxNativeCPPWrapper;
import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.DocumentEnhanceActivity;
import com.evvonix.scanwritr.ImageEnhancer;

public abstract class DocumentEnhanceState {

    public static Object activityLock = new Object();
    public static Object runLock = new Object();
    public static Object bitmapLock = new Object();

    public static DocumentEnhanceActivity activity;
    /**
     * Set by startEnhance when it accepts a run and cleared in that run's onPostExecute, or in
     * startEnhance's tail if starting failed; while it is true, every further startEnhance returns
     * false.
     */
    public static boolean running;

    /**
     * True until loadBitmap decodes an image, and true again after recycleBitmaps; isNoBitmap
     * reads it under bitmapLock.
     */
    public static boolean empty = true;
    public static String targetFolder;
    public static String outputPath;
    public static boolean autoEnhance;
    public static boolean saveSource;

    /**
     * Path of the image now loaded; loadBitmap refuses to reload when a bitmap is present and this
     * path matches.
     */
    public static String imagePath;
    public static Bitmap sourceBitmap;
    public static Bitmap workingBitmap;
    /**
     * Slots 0 to 4 hold brightness, contrast, saturation, vibrance and emphasis as stored by
     * startEnhance; getPaperColor reads slots 0 to 2 as red, green and blue, and getPaperType
     * reads slot 4.
     */
    public static int[] params = new int[5];
    /**
     * drawPreview paints only while this is true; a finished run sets it and recycleBitmaps clears
     * it.
     */
    public static boolean showPreview;

    public static void start(
            DocumentEnhanceActivity activity,
            String imagePath) {

        try {

            // Attaching happens first and under its own lock, so even a load that fails reports
            // back to this activity.
            synchronized (activityLock) {
                DocumentEnhanceState.activity = activity;
            }

            // If running, notify enhancement is running
            synchronized (runLock) {

                // When a run is already going, the new activity gets the current settings instead
                // of a second load being started.
                if (running) {

                    DocumentEnhanceState.activity.onEnhancementProgress(saveSource, params);

                } else {
                    // clear is true here, so the background task really decodes the image.
                    loadImageAsync(imagePath, true);
                }

            }

        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }

    }

    /**
     * Only the activity is dropped; the bitmaps and any running task stay, and the completion
     * callbacks check for null before calling it.
     */
    public static void detach() {
        synchronized(activityLock){
            DocumentEnhanceState.activity=null;
        }
    }

    public static void drawPreview(Canvas canvas){
        try {

            synchronized (bitmapLock){
                // Draws nothing unless a finished run has enabled the preview and workingBitmap is
                // present and not recycled.
                if(showPreview) {
                    if (workingBitmap==null){
                        return;
                    }else{

                        if(workingBitmap.isRecycled()){
                            return;
                        }

                    }


                    double wBitmap=workingBitmap.getWidth();
                    double hBitmap=workingBitmap.getHeight();
                    double wView=canvas.getWidth();
                    double hView=canvas.getHeight();
                    double r=1;
                    double wScreen=0;
                    double hScreen=0;
                    double left=0;
                    double top=0;

                    // Fits the bitmap to the canvas width first and switches to fitting the height
                    // only when that is too tall, keeping the aspect ratio. Example: a 1000x2000
                    // bitmap on a 500x800 canvas gets r = 0.5, giving 500x1000, which is taller
                    // than 800, so r becomes 0.4 and the result is 400x800.
                    r=wView/wBitmap;

                    wScreen=wBitmap*r;
                    hScreen=hBitmap*r;

                    if (hScreen>hView){
                        r=hView/hBitmap;
                        wScreen=wBitmap*r;
                        hScreen=hBitmap*r;
                    }

                    // Centres the scaled image; in the example above left = (500 - 400) / 2 = 50
                    // and top = 0.
                    left=(wView-wScreen)/2;
                    top=(hView-hScreen)/2;

                    // The whole bitmap is the source rectangle; the destination edges are
                    // truncated to whole pixels.
                    canvas.drawBitmap(workingBitmap, new Rect(0,0,(int)wBitmap, (int)hBitmap), new Rect((int)left,(int)top,(int)(left+wScreen),(int)(top+hScreen)), null);
                }
            }

        }catch (Throwable ex) {
            AppUtils.logException(ex);
        }

    }

    /**
     * Decodes on a background thread while holding bitmapLock, then on completion either calls
     * onEnhancementComplete(false) on the activity or starts an enhancement with default settings.
     * With clear false nothing is decoded, and the result is reported as a failure.
     */
    public static void loadImageAsync(String imagePath, boolean clear) {

        try {

            new BackgroundTask<Object, Object, Boolean>() {
                public void onPostExecute(Boolean result) {
                    handleLoadResult(result);
                }

                public Boolean doInBackground(Object... params) {
                    Boolean result = false;

                    try {

                        synchronized (bitmapLock) {

                            // Load only when requested
                            result = (Boolean) params[1] && loadBitmap((String) params[0]);

                        }

                    } catch (Throwable ex) {
                        AppUtils.logException(ex);
                        result = Boolean.FALSE;
                    }

                    return result;
                }

                public void handleLoadResult(Boolean success) {

                    try {

                        // A false result also covers the case where the same image is already
                        // loaded, so loading one path twice reports completion with false instead
                        // of running the filters again.
                        if (!success) {

                            synchronized (activityLock) {
                                if (activity != null) {
                                    activity.onEnhancementComplete(false);
                                }
                            }

                        } else {
                            // Default run: slots 0 to 2 become 255, which getPaperColor reads as
                            // white; vibrance is 100 and auto-enhance is on; saveSource is false,
                            // so nothing is written.
                            startEnhance(255, 255, 255, 100, AppUtils.getDefaultFilterLevel(), true, false, null);
                        }

                    } catch (Throwable ex) {
                        AppUtils.logException(ex);
                    }

                }

            }.execute(new Object[]{imagePath, clear});

        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }

    }

    /**
     * Runs inside loadImageAsync's bitmapLock and takes activityLock only to read the screen size.
     * Returns false when no activity is attached, when a screen side is under one pixel, when a
     * bitmap from the same path is already loaded, or on any exception.
     */
    public static boolean loadBitmap(String imagePath) {

        boolean result = false;

        try {

            Point sSize;

            synchronized (activityLock) {
                if (activity == null) {
                    return false;
                }

                sSize = AppUtils.getScreenSize(activity);
                if (sSize.x < 1 || sSize.y < 1) {
                    return false;
                }

            }

            // isNoBitmap is tested first, so imagePath is compared only after a completed load has
            // set it; the bitmapLock it takes is already held here, and Java monitors are
            // reentrant.
            if (isNoBitmap() || !DocumentEnhanceState.imagePath.equals(imagePath)) {
                DocumentEnhanceState.imagePath = imagePath;
            } else {
                return false;
            }

            // The previous image is freed before decoding, so from here on empty is true and the
            // preview is off until this load succeeds.
            recycleBitmaps();

            // Get Image Size
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only pass fills outWidth and outHeight without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, opts);

            // Calculate inSampleSize
            float fScale_P = AppUtils.computeScale(sSize.x, sSize.y, opts.outWidth, opts.outHeight);
            float fScale_L = AppUtils.computeScale(sSize.x, sSize.y, opts.outHeight, opts.outWidth);

            // Take biggest scale
            float fScale = Math.max(fScale_P, fScale_L);
            // fScale is the larger of computeScale's results for the image size given in both
            // orders, upright and sideways. The width then cancels out, leaving 1 / fScale
            // truncated: a scale of 0.3 gives 3.33, truncated to 3, which the decoder rounds down
            // to a power of two. A scale of 1 or more gives 1 or 0, and BitmapFactory treats
            // values below 1 as 1.
            opts.inSampleSize = (int) ((float) opts.outWidth / (fScale * (float) opts.outWidth));

            // Now do a full scale
            opts.inJustDecodeBounds = false;

            // Decode Source
            sourceBitmap = BitmapFactory.decodeFile(imagePath, opts);

            // copy with true gives a mutable bitmap, so sourceBitmap and workingBitmap are
            // separate pixel buffers. If decoding returned null, this line throws, the catch logs
            // it, and the method returns false with empty still true.
            workingBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
            empty = false;

            result = true;

        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }

        return result;
    }

    /**
     * Builds an opaque colour from slots 0 to 2; after the default run from loadImageAsync these
     * are 255, 255, 255, giving white.
     */
    public static int getPaperColor() {
        try {

            return Color.argb(255, params[0], params[1], params[2]);

        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }

        return Color.argb(255, 255, 255, 255);
    }

    /**
     * Reads slot 4, the emphasis value; enhanceWithPaperColor and enhanceWithBackgroundRemoval set
     * it to 0.
     */
    public static int getPaperType() {
        try {

            return params[4];

        } catch (Throwable ex) {
            AppUtils.logException(ex);
        }

        return 0;
    }

    public static boolean startEnhance(
            int brightness,
            int contrast,
            int saturation,
            int vibrance,
            int emphasis,
            boolean autoEnhance,
            final boolean saveSource,
            String outputPath) {

        boolean result = false;

        try {

            // With both locks held, a call is refused when no activity is attached or a run is
            // going. Otherwise running is claimed, the settings are stored and the activity is
            // told before the task starts.
            synchronized (activityLock) {

                // Set Running Locked
                synchronized (runLock){

                    if (activity==null){
                        return false;
                    }else{
                        if(running) {
                            return false;
                        }else{
                            running=true;
                        }
                    }

                    // From here the claim belongs to the task, whose onPostExecute releases it;
                    // the tail below releases it only when this result is turned back to false.
                    result=true;
                    DocumentEnhanceState.params[0] = brightness;
                    DocumentEnhanceState.params[1] = contrast;
                    DocumentEnhanceState.params[2] = saturation;
                    DocumentEnhanceState.params[3] = vibrance;
                    DocumentEnhanceState.params[4] = emphasis;
                    DocumentEnhanceState.autoEnhance = autoEnhance;
                    DocumentEnhanceState.saveSource = saveSource;
                    DocumentEnhanceState.outputPath= outputPath;

                    activity.onEnhancementStarted(saveSource, params);

                }

            }

            // The task reads the settings back from the static fields rather than from its
            // arguments, and it holds bitmapLock throughout. So it waits for any decode in
            // progress, and releaseBitmaps waits for it.
            new BackgroundTask<Object, Object, Object>() {

                public Object doInBackground(Object... args) {

                    try {

                        synchronized (getBitmapLock()){

                            applyEnhance(
                                    getParams()[0],
                                    getParams()[1],
                                    getParams()[2],
                                    getParams()[3],
                                    getParams()[4],
                                    DocumentEnhanceState.isAutoEnhance(),
                                    DocumentEnhanceState.isSaveSource());

                            // Only runs that asked to save write the native result to outputPath,
                            // at the width and height AppUtils reports for saving.
                            if (isSaveSource()) {
                                AbxNativeCPPWrapper.saveSrcMat2File(
                                        getOutputPath(),
                                        AppUtils.getSaveWidth(),
                                        AppUtils.getSaveHeight());
                            }
                        }
                        return Boolean.TRUE;

                    }catch (Throwable ex) {
                        AppUtils.logException(ex);
                    }

                    // A run that threw reports no saved file.
                    return null;
                }

                public void onPostExecute(Object result) {

                    try {

                        synchronized (getActivityLock()) {

                            // The preview is turned on even when the task threw, so drawPreview
                            // shows whatever workingBitmap holds.
                            setShowPreview(true);

                            if (getActivity() != null) {
                                // Completion goes to the activity attached now, which may differ
                                // from the one told at start; with none attached, the result is
                                // dropped.
                                getActivity().onEnhancementComplete(isSaveSource() && result != null);
                            }

                        }


                    }catch (Throwable ex) {
                        AppUtils.logException(ex);
                    }

                    // Reset Running Locked AFTER UI refresh/commands
                    synchronized (getRunLock()){
                        setRunning(false);
                    }

                }

            }.execute();

        } catch (Throwable ex) {
            // Any exception after running was claimed, including one from execute, turns the
            // result to false so that the tail releases the claim.
            result = false;
            AppUtils.logException(ex);
        }

        // Reset Out of Lock
        if (!result) {
            // The early refusals return directly, so this is reached with false only through the
            // catch above.
            try {
                synchronized (runLock) {
                    running = false;
                }
            } catch (Throwable ex) {
                // If even the locked clear fails, the flag is cleared without the lock so that
                // later calls are not blocked.
                running = false;
                AppUtils.logException(ex);
            }
        }

        return result;
    }

    public static void runEnhance(
            int brightness,
            int contrast,
            int saturation,
            int vibrance,
            int emphasis,
            boolean autoEnhance,
            boolean saveSource) {

        try {

            // Without saving, both bitmaps must be live or nothing happens; a saving run goes
            // ahead even when they are missing or recycled.
            if (!saveSource) {
                if (sourceBitmap == null  || sourceBitmap.isRecycled()) {
                    return;
                }
                if (workingBitmap == null || workingBitmap.isRecycled()) {
                    return;
                }
            }

            // retVals starts as two -1 values and is handed to the enhancer together with the
            // image path and both bitmaps.
            int[] retVals=new int[]{-1,-1};

            // Apply Enhancement
            ImageEnhancer.applyEnhancement(autoEnhance, imagePath, emphasis, true, saveSource, sourceBitmap, workingBitmap, retVals,brightness, contrast, saturation, vibrance);

        }catch (Throwable ex) {
            // Thrown on to the enhancement task, which logs it and reports the run as failed.
            throw ex;
        }
    }

    /**
     * Replaces the first three settings, keeps vibrance, resets emphasis to 0 and turns
     * auto-enhance off; returns false whenever startEnhance refuses, for example while a run is
     * going.
     */
    public static boolean enhanceWithPaperColor(
            int brightness,
            int contrast,
            int saturation,
            boolean saveSource,
            String outputPath){

        try {

            return startEnhance(
                    brightness,
                    contrast,
                    saturation,
                    params[3],
                    0,
                    false,
                    saveSource,
                    outputPath);

        }catch (Throwable ex) {
            AppUtils.logException(ex);
        }

        return false;
    }

    /**
     * Replaces only vibrance among the stored settings; emphasis is reset to 0 and auto-enhance is
     * off.
     */
    public static boolean enhanceWithBackgroundRemoval(
            int vibrance,
            boolean saveSource,
            String outputPath){

        try {

            return startEnhance(
                    params[0],
                    params[1],
                    params[2],
                    vibrance,
                    0,
                    false,
                    saveSource,
                    outputPath);

        }catch (Throwable ex) {
            AppUtils.logException(ex);
        }

        return false;
    }

    /**
     * Runs the stored settings again unchanged, apart from auto-enhance, which is off; with
     * saveSource true this also writes to outputPath.
     */
    public static boolean enhanceCurrent(
            boolean saveSource,
            String outputPath){

        try {

            return startEnhance(
                    params[0],
                    params[1],
                    params[2],
                    params[3],
                    params[4],
                    false,
                    saveSource,
                    outputPath);

        }catch (Throwable ex) {
            AppUtils.logException(ex);
        }

        return false;
    }

    /**
     * Replaces only emphasis, which getPaperType returns afterwards.
     */
    public static boolean enhanceWithPaperType(
            int emphasis,
            boolean saveSource,
            String outputPath){

        try {

            return startEnhance(
                    params[0],
                    params[1],
                    params[2],
                    params[3],
                    emphasis,
                    false,
                    saveSource,
                    outputPath);

        }catch (Throwable ex) {
            AppUtils.logException(ex);
        }

        return false;
    }

    public static boolean isNoBitmap(){
        // Reentrant when loadBitmap calls it with bitmapLock already held.
        synchronized (bitmapLock) {
            return empty;
        }
    }

    /**
     * Takes no lock of its own, so callers hold bitmapLock: releaseBitmaps does, and loadBitmap
     * runs inside loadImageAsync's lock. imagePath is kept, but empty becomes true, so the next
     * loadBitmap decodes even the same path again.
     */
    public static void recycleBitmaps(){
        try {

            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }

            if (workingBitmap != null) {
                workingBitmap.recycle();
            }

            sourceBitmap = null;
            workingBitmap = null;
            empty = true;
            showPreview=false;

        }catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Waits for a running decode or enhancement, since both hold bitmapLock, before freeing the
     * bitmaps.
     */
    public static void releaseBitmaps(){
        try {
            synchronized (bitmapLock){
                recycleBitmaps();
            }
        }catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    public static void setTargetFolder(String folder){
        targetFolder=folder;
    }

    /**
     * startEnhance's background callbacks reach the three locks through these getters.
     */
    public static Object getActivityLock(){
        return activityLock;
    }

    public static Object getBitmapLock(){
        return bitmapLock;
    }

    public static Object getRunLock(){
        return runLock;
    }

    public static DocumentEnhanceActivity getActivity(){
        return activity;
    }

    public static boolean isAutoEnhance() {
        return autoEnhance;
    }

    public static boolean isSaveSource() {
        return saveSource;
    }

    /**
     * Returns the shared array itself, so writes through it change the stored settings.
     */
    public static int[] getParams() {
        return params;
    }

    public static String getOutputPath() {
        return outputPath;
    }

    public static void setShowPreview(boolean value) {
        showPreview = value;
    }

    public static void setRunning(boolean value) {
        running = value;
    }

    /**
     * Forwards to runEnhance with the same arguments.
     */
    public static void applyEnhance(
            int brightness,
            int contrast,
            int saturation,
            int vibrance,
            int emphasis,
            boolean autoEnhance,
            boolean saveSource) {

        runEnhance(brightness, contrast, saturation, vibrance, emphasis, autoEnhance, saveSource);
    }

    public static String getTargetFolder() {
        return targetFolder;
    }
}
