/*
 * Lets the user supply a signature by drawing on screen, by photographing it through
 * DocumentSnapActivity, or by picking an image, then returns the choice to the caller. A mode
 * number (1 draw, 2 gallery, 3 camera) decides which bottom button is highlighted and whether undo
 * is offered. vfMain switches between the drawing view (child 0), the image preview (1) and a busy
 * page (2). Image work runs in BackgroundTask instances, and the image loader's result handler
 * leaves the busy page through showFlipperChild, which also clears the busy flag that blocks new
 * actions. Menu enable states are kept in fields and applied in onPrepareOptionsMenu after each
 * invalidateOptionsMenu.
 */
package com.evvonix.scanwritr;

import android.Manifest;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Screen where the user either draws a signature or takes one from a camera or gallery image. The
 * result goes back through setResult with "SIGNATURE_IS_IMAGE", plus "IMG_PATH" when the result is
 * an image. Drawn strokes live in the shared AppUtils.penMarker, and an accepted drawing is saved
 * to the signature data file.
 */
public class NewSignatureActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks
{
    public AbxViewFlipper vfMain;
    public AbxViewFlipper vfBottom;
    public AbxViewWithSimpleRectangleCrop signaturePreview;
    public Button snapButton;
    public Button galleryButton;
    public Button signButton;
    public AbxDrawableView drawView;

    public ActivityResultLauncher<Intent> cameraLauncher;
    public ActivityResultLauncher<Intent> galleryLauncher;

    /**
     * Set by showBusyState and cleared by showFlipperChild. While it is true, takePhoto,
     * openFromGallery and acceptSignature return at once, so a second action can't start during a
     * background task.
     */
    public boolean busy=false;

    /**
     * Becomes true once an image load finishes, even a failed one, and false again in
     * signManually. It picks the export path in acceptSignature and hides the drawing baseline.
     */
    public boolean signatureReady=false;

    /**
     * Paint for the faint baseline under the drawing. It is configured in bindViews.
     */
    public Paint strokePaint =new Paint();

    public int offsetX=0;

    public int offsetY=0;

    /**
     * 1 means drawing, 2 an image from the gallery and 3 a camera photo. It is set by
     * signManually, onImagePicked and onPhotoTaken and read by updateModeButtons.
     */
    public int currentMode = 1;

    /**
     * Applied to the menu in onPrepareOptionsMenu. Change these only through setUndoMenuEnabled
     * and setAcceptMenuEnabled, which also invalidate the menu.
     */
    public boolean undoEnabled = false;

    public boolean acceptEnabled = false;

    /**
     * The drawView size that centerDrawing last acted on. Both start at 0, so a layout that still
     * reports 0 by 0 is skipped.
     */
    public int lastWidth = 0;
    public int lastHeight = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            // The theme is applied before setContentView so that the inflated layout and toolbar
            // pick it up.
            setTheme(R.style.scanWritrMainCompat);
            setContentView(R.layout.activity_new_signature);

            Toolbar toolbarTop = findViewById(R.id.toolbar_top);
            setSupportActionBar(toolbarTop);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.signature_or_image);

            // bindViews also installs a new shared pen marker and the touch and draw listeners, so
            // it must run before any touch reaches drawView.
            bindViews();

            // Both launchers are registered in onCreate because the Activity Result API requires
            // registration before the activity is started. Their results go to onPhotoTaken and
            // onImagePicked.
            cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
                onPhotoTaken(result);
            });

            galleryLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
                onImagePicked(result);
            });

        }
        catch (Exception e)
        {
            AppUtils.logException(getApplication(), getApplicationContext(), e);
        }
        // This is logged outside the try, so it fires even when setup failed.
        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P044");
    }

    @Override
    public void onStart()
    {
        try {
            super.onStart();
            // Reports activity start and stop to Google Analytics. A failure there is only logged,
            // so the lifecycle call still completes.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch (Throwable t){
            AppUtils.logException(t);
        }
    }

    @Override
    public void onStop()
    {
        try {
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch (Throwable t){
            AppUtils.logException(t);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward the results to the permission callbacks
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        // A denial leaves the screen unchanged and no camera screen opens.
        return;
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        // Code 100 is the camera request made in takePhoto. Once it is granted, takePhoto is
        // retried and now passes the permission check.
        switch (requestCode) {
            case 100:
                takePhoto(null);
                break;
        }
    }

    /**
     * Handles the accept action from the menu or a button. It is ignored while a background task
     * runs.
     */
    public void acceptSignature(View v){

        if(busy){
            return;
        }

        // A drawn result carries no data in the intent. The strokes go to the signature data file.
        if(this.signatureReady){
            exportSignatureImage();
        }else{
            finishWithDrawnSignature();
        }
    }

    /**
     * Saves the current strokes to the signature data file and returns RESULT_OK with
     * SIGNATURE_IS_IMAGE false. If saving throws, the screen closes with RESULT_CANCELED, so the
     * caller never gets an OK result without a saved file.
     */
    public final void finishWithDrawnSignature(){

        AppUtils.logAnalyticsEvent(this.getApplication(), this.getApplicationContext(), "P047");
        try {
            AppUtils.penMarker.save(AppUtils.getSignatureDataPath(true));
        } catch (Throwable t) {
            AppUtils.logException(t);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("SIGNATURE_IS_IMAGE", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Removes the newest stroke from the shared marker and redraws. When the removed stroke was
     * the last one (count 1), accept is disabled because nothing is left to save. With no strokes
     * it does nothing.
     */
    public void doUndo(View v){
        int count = AppUtils.penMarker.getStrokes().size();
        if(count > 0){
            AppUtils.penMarker.getStrokes().remove(count - 1);
            this.drawView.invalidate();
            if(count == 1){
                this.setAcceptMenuEnabled(false);
            }
        }
    }

    public void goBack(View v){
        AppUtils.logAnalyticsEvent(this.getApplication(), this.getApplicationContext(), "P048");
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.newsignature, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // The toolbar's up arrow cancels the same way goBack does.
        if(item.getItemId() == android.R.id.home){
            goBack(null);
            return true;
        }

        // After accept or undo acts, the method still returns the superclass result.
        if(item.getItemId() == R.id.menuAccept){
            acceptSignature(null);
        }else if(item.getItemId() == R.id.menuUndo){
            doUndo(null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the flag and invalidates the menu, so onPrepareOptionsMenu applies it again.
     */
    public final void setAcceptMenuEnabled(boolean newState){
        this.acceptEnabled = newState;
        this.invalidateOptionsMenu();
    }

    public final void setUndoMenuEnabled(boolean newState){
        this.undoEnabled = newState;
        this.invalidateOptionsMenu();
    }

    /**
     * Crops the preview image and returns its path. An empty file name on the preview means no
     * image is loaded, so the screen closes with RESULT_CANCELED and no task starts.
     */
    public final void exportSignatureImage()
    {
        if(this.signaturePreview.getBitmapFileName().equals("")){
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        showBusyState();

        new app.pdfexport.BackgroundTask(){

            @Override
            public Object doInBackground(Object... args)
            {
                // The value returned here is cast to String in onPostExecute, so loadCroppedBitmap
                // must keep returning a String. A failure is mapped to the empty string.
                return this.loadCroppedBitmap((Boolean[])args);
            }

            @Override
            public void onPostExecute(Object result)
            {
                this.handleSignatureResult((String)result);
            }

            public String loadCroppedBitmap(Boolean... args){

                try{
                    return  NewSignatureActivity.this.signaturePreview.getCroppedBitmap();
                } catch (Throwable t) {
                    AppUtils.logException(t);
                    return "";
                }
            }

            public void handleSignatureResult(String imgPath){

                // An empty path is the failure marker from loadCroppedBitmap. The error dialog is
                // shown and the screen closes as cancelled.
                if(imgPath.equals("")){
                    AppUtils.showMessageDialog(NewSignatureActivity.this,  R.string.signature, R.string.error_could_not_create_signature, false, null);
                    NewSignatureActivity.this.setResult(RESULT_CANCELED);
                    NewSignatureActivity.this.finish();
                    return;
                }

                // On success the caller receives the cropped file path under IMG_PATH.
                Intent intent = new Intent();
                intent.putExtra("SIGNATURE_IS_IMAGE", true);
                intent.putExtra("IMG_PATH", imgPath);
                NewSignatureActivity.this.setResult(RESULT_OK, intent);
                NewSignatureActivity.this.finish();
            }

        }.execute(new Boolean[0]);
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu)
    {
        // Runs after every invalidateOptionsMenu and copies the two flags onto the items inflated
        // from R.menu.newsignature.
        menu.findItem(R.id.menuAccept).setEnabled(acceptEnabled);
        menu.findItem(R.id.menuUndo).setEnabled(undoEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shifts the strokes so their bounding box sits in the middle of drawView. For example, with
     * width 1000 and bounds left 100, width 400: dx = -100 + (1000-400)/2 = 200, so the box spans
     * 300..700. dx is the x offset and dy is the y offset.
     */
    public final void centerDrawing(){

        //<editor-fold desc="Implementation">
        try{

            int width = this.drawView.getWidth();
            int height = this.drawView.getHeight();
            // bindViews calls this on every global layout pass. The size check limits recentring
            // to real size changes, so later layouts don't shift the strokes again.
            if(lastWidth == width && lastHeight ==height){
                return;
            }
            lastWidth = width;
            lastHeight = height;
            Rect boundingRect = AppUtils.penMarker.getBounds();

            // Float division followed by an int cast truncates toward zero. Width 1001 with a
            // bounds width of 400 gives 300.5, which becomes 300. Strokes wider than the view give
            // a negative half-gap, for example (300-400)/2 = -50, so they overhang both sides
            // equally.
            int dx = -boundingRect.left + (int)(((float)width-boundingRect.width())/2);
            int dy = -boundingRect.top + (int)(((float)height-boundingRect.height())/2);

            AppUtils.penMarker.setOffset(dx, dy);

            this.drawView.invalidate();
        }catch(Throwable t){
            AppUtils.logException(t);
        }
        //</editor-fold>
    }

    /**
     * Shows the given vfMain child, brings back the bottom toolbar and clears busy. The image
     * loader's result handler calls it on both success and failure.
     */
    public final void showFlipperChild(int newIndex){
        this.vfMain.setDisplayedChild(newIndex);
        this.setBottomToolbarVisible(true);
        busy = false;
    }

    public final void setBottomToolbarVisible(boolean visible){
        //<editor-fold desc="Implementation">
        try{
            // INVISIBLE rather than GONE keeps each child's space, so the toolbar layout doesn't
            // shift while the buttons are hidden.
            LinearLayout llToolbarBottom = findViewById(R.id.bottomToolbar);

            for(int i = 0; i < llToolbarBottom.getChildCount(); i++){
                llToolbarBottom.getChildAt(i).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

        }catch(Throwable t){
            AppUtils.logException(t);
        }
        //</editor-fold>
    }

    public void takePhoto(View sender){
        //<editor-fold desc="Implementation">
        try {

            if(busy){
                return;
            }

            // Without camera permission, a request with code 100 is made and this call ends.
            // onPermissionsGranted calls back into this method once the user allows it.
            if(!EasyPermissions.hasPermissions(NewSignatureActivity.this, Manifest.permission.CAMERA)){
                EasyPermissions.requestPermissions(NewSignatureActivity.this,
                        getString(R.string.request_camera_permission),
                        100,
                        Manifest.permission.CAMERA);
                return;
            }

            // The bottom flipper shows child 1 while the camera screen is open. onPhotoTaken sets
            // it back to 0 for any result, including a cancel.
            vfBottom.setDisplayedChild(1);
            Intent intentScanner = new Intent(NewSignatureActivity.this, DocumentSnapActivity.class);
            // Asks the camera screen for a single capture.
            intentScanner.putExtra("ALLOW_MULTISCAN", false);
            intentScanner.putExtra("ALLOW_ED", false);
            cameraLauncher.launch(intentScanner);
        } catch (Throwable t){
            AppUtils.logException(t);
        }
        //</editor-fold>
    }

    public void openFromGallery(View sender)
    {
        //<editor-fold desc="Implementation">
        try
        {
            if (busy)
            {
                return;
            }

            // Request code 1 is the only code that launchPickerIntent routes to galleryLauncher.
            launchPickerIntent(Intent.ACTION_GET_CONTENT, "image/*", getString(R.string.select_signature_source), 1);

        }
        catch (Throwable t)
        {
            AppUtils.logException(t);
        }
        //</editor-fold>
    }

    public void signManually(View sender)
    {
        //<editor-fold desc="Implementation">
        try
        {
            // Returns to drawing mode. Accept is offered only when the shared marker already holds
            // strokes, and strokes drawn before visiting an image source are still there.
            signatureReady = false;
            currentMode = 1;
            if(AppUtils.penMarker.getStrokes().size() > 0){
                this.setAcceptMenuEnabled(true);
            }else{
                this.setAcceptMenuEnabled(false);
            }
            // showFlipperChild also clears busy.
            this.showFlipperChild(0);
            this.updateModeButtons(currentMode);
        }
        catch (Throwable t)
        {
            AppUtils.logException(t);
        }
        //</editor-fold>
    }

    public final void setupTouchListener(){

        this.drawView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // <editor-fold desc="Implementation">
                int x = (int) (event.getX());
                int y = (int) (event.getY());

                // Masking with ACTION_MASK strips the pointer index, so multi-touch actions
                // compare equal to the plain constants below.
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                    // Each touch-down starts a new stroke and records its first point, so a single
                    // tap still leaves a one-point stroke.
                    case MotionEvent.ACTION_DOWN:

                        AppUtils.penMarker.startStroke();
                        AppUtils.penMarker.addPoint(x, y);
                        NewSignatureActivity.this.drawView.invalidate();
                        break;

                    // Extra fingers start no stroke. Moves keep using the getX and getY values of
                    // the first pointer.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:

                        AppUtils.penMarker.addPoint(x, y);
                        NewSignatureActivity.this.drawView.invalidate();
                        break;

                    // Lifting any finger or cancelling the gesture enables accept, because at
                    // least one stroke now exists.
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:

                        setAcceptMenuEnabled(true);
                        break;
                }

                // Returning true for ACTION_DOWN is what lets the view receive the MOVE and UP
                // events that follow.
                return true;
                // </editor-fold>
            }
        });
    }

    public final void setupDrawListener(){

        drawView.setDrawListener(new AbxDrawableView.DrawListener(){

            @Override
            public void draw(Canvas c)
            {
                //<editor-fold desc="Implementation">
                try{
                    // The guide line shows only while no image is loaded. It sits three quarters
                    // of the way down and is inset 10 dp on each side, so a 400 px tall canvas
                    // puts it at y = 300.
                    if(!signatureReady)
                    {
                        int y = (int)((c.getHeight()/(float)4)*(float)3);
                        int inset = AppUtils.dpToPx(drawView.getContext(), 10);
                        c.drawLine(inset, y, c.getWidth()-inset, y, strokePaint);
                    }
                    AppUtils.penMarker.draw(c, 0, 0, 1f, null, null, true );
                }catch(Throwable t){
                    AppUtils.logException(t);
                }
                //</editor-fold>
            }
        });
    }

    /**
     * Shows the busy page, hides the bottom toolbar buttons and sets busy. Callers start a
     * background task right after this.
     */
    public final void showBusyState(){
        this.vfMain.setDisplayedChild(2);
        this.setBottomToolbarVisible(false);
        busy = true;
    }

    public final void updateModeButtons(int mode)
    {
        //<editor-fold desc="Implementation">
        try{
            // Fully transparent white, used to clear all three buttons before one is highlighted.
            int clear = Color.argb(0, 255, 255,255);
            int tint = AppUtils.getThemeColor(this, R.color.generalTint);
            // The theme tint at alpha 153, which is 60 % opacity (153/255 = 0.6).
            int activeColor = Color.argb( 153 , Color.red(tint), Color.green(tint), Color.blue(tint));

            galleryButton.setBackgroundColor(clear);
            snapButton.setBackgroundColor(clear);
            signButton.setBackgroundColor(clear);

            // Undo is enabled only in drawing mode (1).
            switch (currentMode){
                case 1:
                    signButton.setBackgroundColor(activeColor);
                    this.setUndoMenuEnabled(true);
                    break;
                case 2:
                    galleryButton.setBackgroundColor(activeColor);
                    this.setUndoMenuEnabled(false);
                    break;
                case 3:
                    snapButton.setBackgroundColor(activeColor);
                    this.setUndoMenuEnabled(false);
                    break;
            }

        }catch(Throwable t){
            AppUtils.logException(t);
        }
        //</editor-fold>
    }

    public final void onPhotoTaken(ActivityResult activityResult)
    {
        //<editor-fold desc="Implementation">
        try
        {
            // Reset before the result is checked, so a cancelled camera screen also restores the
            // bottom flipper.
            vfBottom.setDisplayedChild(0);
            if (activityResult.getResultCode() != RESULT_OK)
            {
                return;
            }

            Intent data = activityResult.getData();

            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P045");

            // The camera screen returns the image path in IMG_PATH and its rotation in IMG_ROTATE.
            // An empty path shows an error and stays on the current page.
            Bundle extras = data.getExtras();
            String imgPath = extras.getString("IMG_PATH");
            if (imgPath.equals(""))
            {
                AppUtils.showMessageDialog(NewSignatureActivity.this, R.string.signature, R.string.error_unable_to_open_image, false, null);
                return;
            }
            int imgRotation = extras.getInt("IMG_ROTATE");
            // The mode is set before loading so that loadImageAsSignature highlights the camera
            // button.
            currentMode =3;
            loadImageAsSignature(imgPath, imgRotation, 2);
        }
        catch (Exception e)
        {
            AppUtils.logException(getApplication(), getApplicationContext(), e);
        }
        //</editor-fold>
    }

    public final void onImagePicked(ActivityResult activityResult)
    {
        //<editor-fold desc="Implementation">
        try{
            vfBottom.setDisplayedChild(0);
            if (activityResult.getResultCode() != RESULT_OK)
            {
                return;
            }

            Intent data = activityResult.getData();

            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P046");

            // Turns the picked content into a file path. An empty string means that failed, and
            // the user sees an error.
            String imgPath = AppUtils.getIntentFilePath(this, data);
            if(imgPath.equals("")){
                AppUtils.showMessageDialog(NewSignatureActivity.this, R.string.signature, R.string.error_unable_to_open_image, false, null);
                return;
            }

            // Rotation is read from the file itself, because a picked image has no rotation
            // extra.
            int imgRotation = AppUtils.readImageRotation(imgPath);
            currentMode =2;
            loadImageAsSignature(imgPath, imgRotation, 1);

        }catch (Exception e){
            AppUtils.logException(getApplication(), getApplicationContext(), e);
        }
        //</editor-fold>
    }

    /**
     * Converts the chosen image into a signature file while the busy page is shown, then displays
     * it in signaturePreview. Callers set currentMode first because updateModeButtons reads it
     * here.
     */
    public void loadImageAsSignature(String imagePath, int imageOrientation, int orderNo){
        //<editor-fold desc="Implementation">
        this.showBusyState();
        this.updateModeButtons(this.currentMode);

        new app.pdfexport.BackgroundTask(){

            @Override
            public Object doInBackground(Object... args)
            {
                return this.createImageSignature((String[])args);
            }

            @Override
            public void onPostExecute(Object result)
            {
                this.handleLoadedImage((String)result);
            }

            public String createImageSignature(String... args){

                try{

                    // SignatureImageLoader gets the path and rotation captured from this method's
                    // parameters. Its outputPath is the file shown in the preview, and any failure
                    // becomes the empty string that handleLoadedImage treats as failure.
                    SignatureImageLoader loader = new SignatureImageLoader(imagePath, imageOrientation, true);
                    return loader.outputPath;

                } catch (Throwable t) {
                    AppUtils.logException(t);
                    return "";
                }
            }

            public void handleLoadedImage(String resultFile){

                // signatureReady is set even on failure, so the baseline stays hidden and accept
                // now goes through exportSignatureImage. Accept is enabled only when a file was
                // produced. Both branches end on the preview page, which also clears busy.
                signatureReady = true;

                if(!resultFile.equals("")){

                    signaturePreview.setImageFile(resultFile);
                    setAcceptMenuEnabled(true);
                    showFlipperChild(1);
                }else{

                    setAcceptMenuEnabled(false);

                    AppUtils.showMessageDialog(NewSignatureActivity.this, getString(R.string.signature), getString(R.string.error_unable_to_open_image),false, null);
                    showFlipperChild(1);
                }

            }

        }.execute(new String[]{imagePath});

        //</editor-fold>
    }

    public final void bindViews(){
        //<editor-fold desc="Implementation">
        try{

            this.vfMain = findViewById(R.id.vfMain);
            this.vfBottom = findViewById(R.id.vfBottom);
            this.signaturePreview = findViewById(R.id.iv_signature_preview);
            this.snapButton = findViewById(R.id.btn_signature_snap);
            this.galleryButton = findViewById(R.id.btn_signature_gallery);
            this.signButton = findViewById(R.id.btn_signature_sign);
            this.drawView = findViewById(R.id.v_draw_signature);

            // This listener runs on every layout pass and is never removed. The size check in
            // centerDrawing keeps the repeated calls cheap.
            drawView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    centerDrawing();
                }
            });

            // Each creation of this screen replaces the shared marker with a new one that uses a 5
            // dp pen. The touch and draw listeners installed next read AppUtils.penMarker, so they
            // work with this instance.
            AppUtils.penMarker = new AbxEditPenMarker(false, AppUtils.dpToPx(this, 5), AbxEditPenMarker.DEFAULT_PEN_COLOR);

            this.setupTouchListener();
            this.setupDrawListener();

            // A faint translucent paint (alpha 50) for the baseline drawn by the draw listener.
            strokePaint.setColor(Color.argb(50,0,0,100));
            strokePaint.setStrokeWidth(AppUtils.dpToPx(this, 1));
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStyle(Paint.Style.STROKE);

            // Highlights the draw button for the starting mode 1.
            this.updateModeButtons(currentMode);
        }catch(Throwable t){
            AppUtils.logException(t);
        }
        //</editor-fold>
    }

    private void launchPickerIntent(String action, String dataType, String chooserTitle, int requestCode)
    {
        //<editor-fold desc="Implementation">
        Intent intent = new Intent(action);
        intent.setType(dataType);
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Only code 1 launches anything. For other codes the intent is built and dropped.
        switch(requestCode)
        {
            case 1:
                galleryLauncher.launch(intent);
                break;
        }
        //</editor-fold>
    }
}
