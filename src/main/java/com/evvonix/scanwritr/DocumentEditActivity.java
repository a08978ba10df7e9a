/*
 * Drives the page editor screen: it loads one .twf page of a document into an AbxEditView laid
 * over a zoomable background view, switches a bottom toolbar flipper between editing modes, and
 * writes edits back before moving pages or leaving. Which background view class is used is fixed
 * in onCreate by AppUtils.isBugFixRendererEnabled(), and every later access casts backgroundView
 * to that same class. Edits call markDirty, which sets pageDirty (rewrite the .twf) and
 * documentDirty (prompt on Back, rebuild the .swrd). saveThenOpenPage saves and stays in the
 * editor, while runSaveTask saves and then finishes with an action string for the caller. Activity
 * result launchers bring back signatures, text styles and gallery images, and each handler places
 * or restyles the result on the page.
 */
package com.evvonix.scanwritr;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.evvonix.crop.AbxNativeCPPWrapper;
import com.evvonix.scanwritr.pageslider.PageSlider;

import app.pdfexport.BackgroundTask;
import app.pdfexport.SelectableArrayAdapter;
import app.pdfexport.StrokeRenderer;
import model.TextFont;
import app.pdfexport.TraceLogger;
import app.pdfexport.ZoomRenderThrottle;
import document.FileTextExtractor;
import index.FolderIndex;
import twf.TwfDocument;
import twf.TwfException;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class DocumentEditActivity extends AppCompatActivity {
    
    /* ===== Constants ===== */
    private static final String TAG = "EDIT";
    /**
     * Action string for page organizing; runSaveTask passes it to finishWithResult, which returns
     * it to the caller in the ACTION extra after saving.
     */
    private static final String ORGANIZE_ACTION = "ORGANIZE";

    /**
     * Toolbar page indices passed to setToolbarPage. Each value is a child index of
     * toolbarFlipper, named for what that page shows.
     */
    public final int toolbarDefault = 0;
    public final int toolbarNewText = 1;
    public final int toolbarEditText = 2;
    public final int toolbarSignature = 3;
    public final int toolbarPenMarker = 4;
    public final int toolbarSelectedPen = 5;
    public final int toolbarSelectedText = 6;
    public final int toolbarEraser = 7;
    public final int toolbarSave = 8;
    public final int modeFont = 1;
    public final int modeSelect = 2;
    public final int modeCrop = 3;
    public final int modeShare = 4;

    /* ===== Document metadata ===== */
    public String documentPath;
    /**
     * Path of the page's background bitmap; loadDocument replaces it with the path stored in the
     * .twf, and saveTwfFile writes it back and erases strokes into that file.
     */
    public String imagePath;
    /**
     * Set from the SWRD_NAME extra; a non-empty name turns on hasNamedDocument in onCreate, and
     * saveSwrdFile uses it as the .swrd file name.
     */
    public String documentName = "";
    /**
     * Gates the .swrd container: doSave saves in place and saveSwrdFile writes the container only
     * when this is true, and the organize menu item is disabled otherwise.
     */
    public boolean hasNamedDocument = false;
    /**
     * Starts from the SWRD_DIRTY extra, is set by markDirty and cleared only after saveSwrdFile
     * writes the container; goBack prompts to save while it is true, and both finish paths report
     * it to the caller.
     */
    public boolean documentDirty = false;
    /**
     * Recognized text for the page, read beside the .twf by loadDocument; when non-empty, the
     * page-text menu item shows it instead of starting OCR.
     */
    public String pageText;

    /* ===== Core views ===== */
    public AbxEditView editView;
    /**
     * Holds either an AbxZoomableImageViewWithBugFix or an AbxZoomableImageViewNormal, chosen once
     * in onCreate; every use casts it after checking AppUtils.isBugFixRendererEnabled(), so that
     * flag must not change while the activity lives.
     */
    public Object backgroundView;

    /* ===== State ===== */
    public int viewState = -1;
    public Object stateLock = new Object();

    /* ===== Toolbar (bottom) ===== */
    public AbxViewFlipper toolbarFlipper;

    /* ===== Color panels ===== */
    public ImageButton penColorButton1 = null;
    public ImageButton penColorButton2 = null;
    public ImageButton markerColorButton1 = null;
    public ImageButton markerColorButton2 = null;
    /**
     * Container of the pen and marker color rows; its visibility decides whether Back closes the
     * panel or leaves the page.
     */
    public View colorPanel;
    public View markerColorPanel;
    public View penColorPanel;

    /* ===== Logging & helpers ===== */
    public TraceLogger traceLogger;
    /**
     * Last go-to-page dialog; goToPage dismisses it after a page move, which is how the keyboard's
     * Done key, which leaves the dialog open, still ends up closing it.
     */
    public Dialog currentDialog = null;
    public ProgressBar progressBar = null;

    /* ===== Navigation animation ===== */
    public View prevPageButton = null;
    public View nextPageButton = null;
    /**
     * True when the page's .twf no longer matches the editor; cleared by loadDocument, saveTwfFile
     * and a successful saveThenOpenPage, and read by openPage to decide whether to save first.
     */
    public boolean pageDirty;
    public boolean navigating = false;

    /**
     * Paths of the neighbouring pages from updatePagePaths; an empty string means there is no page
     * on that side, and the navigation button on that side fades to zero.
     */
    public String prevPagePath = "";
    public String nextPagePath = "";
    /**
     * Target alpha of the last fade, read and written under the matching lock so a repeat call
     * with the same value does nothing.
     */
    public float prevPageAlpha = 0;
    public Object prevPageLock = new Object();
    public float nextPageAlpha = 0;
    public Object nextPageLock = new Object();
    /**
     * The running fade, kept so the next fade can detach its listener and cancel it first.
     */
    public Animation prevPageAnimation = null;
    public Animation nextPageAnimation = null;

    /* ===== Page slider ===== */
    public PageSlider pageSlider;
    /**
     * Built in onCreate from the background and edit views; frame counter, last matrix and frame
     * waits fall back to 0, null or an immediate return while it is null.
     */
    public ZoomRenderThrottle renderThrottle =null;

    /* ===== Activity result launchers ===== */
    public ActivityResultLauncher<Intent> signatureLauncher;
    public ActivityResultLauncher<Intent> signatureImageLauncher;
    public ActivityResultLauncher<Intent> textPropertiesLauncher;
    public ActivityResultLauncher<Intent> imageLauncher;

    private void startFilePicker(String action, String mimeType, String text, int flag) {
        Intent intent = new Intent(action);
        intent.setType(mimeType);

        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra("com.evvonix.scanwritr.package.name", App.getAppContext().getPackageName());

        if (flag == 4) {
            imageLauncher.launch(intent);
        }
    }

    /**
     * Callbacks from the page slider in the action bar: a tap opens the go-to-page dialog, the
     * page button saves and leaves with the organize action, and the end of a drag moves to the
     * dragged-to page through goToPage, which clamps it to the document's range. Each handler logs
     * its own errors so a failure does not reach the slider.
     */
    public PageSlider.OnPageChangeListener pageChangeListener = new PageSlider.OnPageChangeListener() {
        @Override
        public void onPageTapped(View view, int pageNr) {
            try{showGoToPageDialog();}catch(Throwable ex){AppUtils.logException(ex);}
        }

        @Override
        public void onPageButtonClicked(View view, int pageNr) {
            try{runSaveTask(ORGANIZE_ACTION);}catch(Throwable ex){AppUtils.logException(ex);}
        }

        @Override
        public void onPageDragEnded(View view, int pageNr) {
            try{goToPage(pageNr);}catch(Throwable ex){AppUtils.logException(ex);}
        }
    };

    /**
     * Hides the soft keyboard through the window token of the view holding focus; with no focused
     * view it does nothing. The go-to-page dialog buttons call it before acting.
     */
    private void hideKeyboard(){
        try{
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }catch(Throwable ex){AppUtils.logException(ex);}
    }

    /**
     * Result of NewSignatureActivity when adding a new signature. SIGNATURE_IS_IMAGE defaults to
     * true, so an intent without it takes the image branch; an empty IMG_PATH there ends the call
     * without placing anything.
     */
    private void onSignatureResult(ActivityResult result) {
        try {
            if (result.getResultCode() != RESULT_OK)
                return;

            Intent data = result.getData();

            if (data.getBooleanExtra("SIGNATURE_IS_IMAGE", true)) {
                String path = data.getStringExtra("IMG_PATH");
                if (path.equals(""))
                    return;
                // The image is placed from the returned file, then copied to the stored signature
                // image path; insertSignature later finds that file and reuses it without opening
                // the signature screen again.
                placeImageOnPage(path);
                AppUtils.getSignatureDataPath(true);
                AppUtils.copyFile(path, AppUtils.getSignatureImagePath(true));
            } else {
                // A drawn signature has no file of its own here: placeImageOnPage(null) builds the
                // item from AppUtils.defaultImagePath, and the edit view then reloads the drawing
                // from the signature data path.
                placeImageOnPage(null);
                AppUtils.getSignatureImagePath(true);
                String signaturePath = AppUtils.getSignatureDataPath(true);
                editView.loadLastSignatureDrawing(signaturePath);
            }

            // refreshEditView also marks the document and page dirty, so the new signature is
            // written on the next save.
            refreshEditView();
        }
        catch (Throwable ex) {
            AppUtils.showMessageDialog(
                    this,
                    R.string.signature,
                    R.string.error_could_not_create_signature,
                    false,
                    null
            );
            // Any failure, including a missing result intent, shows the signature error dialog
            // before this log.
            AppUtils.logException(ex);
        }
    }

    /**
     * Same result handling as onSignatureResult. The difference is that it replaces the signature
     * currently selected instead of adding a new one, and it applies the view matrix afterwards.
     */
    private void onSignatureImageResult(ActivityResult result) {
        try {
            if (result.getResultCode() != RESULT_OK)
                return;

            Intent data = result.getData();

            if (data.getBooleanExtra("SIGNATURE_IS_IMAGE", true)) {
                String path = data.getStringExtra("IMG_PATH");
                if (path.equals(""))
                    return;
                // Replaces the signature currently selected instead of adding an item; the image
                // is then stored as the reusable signature image, as in onSignatureResult.
                editView.replaceSelectedSignature(path);
                AppUtils.getSignatureDataPath(true);
                AppUtils.copyFile(path, AppUtils.getSignatureImagePath(true));
            } else {
                // The selected signature is loaded from the signature data file
                // (AppUtils.defaultImagePath) that NewSignatureActivity wrote.
                editView.replaceSelectedSignature(null);
                AppUtils.getSignatureImagePath(true);
            }

            // Reapplied after the replacement, as cancelSelection and deleteSelected also do after
            // they change the selection.
            applyViewMatrix();
            refreshEditView();
        }
        catch (Throwable ex) {
            AppUtils.showMessageDialog(
                    this,
                    R.string.signature,
                    R.string.error_could_not_create_signature,
                    false,
                    null
            );
            AppUtils.logException(ex);
        }
    }

    /**
     * Copies the style chosen in TextPropertiesActivity into the edit view's current font. Bold
     * and italic come back as ints where any nonzero value means on; showFontSettings sends -1 for
     * on and 0 for off. Missing extras fall back to size 0, bold and italic off, and opaque black.
     */
    private void onTextPropertiesResult(ActivityResult result) {
        try {
            if (result.getResultCode() != RESULT_OK)
                return;

            Intent data = result.getData();

            int bold = data.getIntExtra("TEXT_PROPERTY_BOLD", 0);
            int italic = data.getIntExtra("TEXT_PROPERTY_ITALIC", 0);
            int size = data.getIntExtra("TEXT_PROPERTY_SIZE", 0);
            int color = data.getIntExtra("TEXT_PROPERTY_COLOR", Color.rgb(0, 0, 0));
            String fontName = data.getStringExtra("TEXT_PROPERTY_FONT");

            // The font object is read, changed field by field and handed back with setCurrentFont,
            // so setCurrentFont is the step that applies the new style.
            TextFont currentFontSettings = editView.getCurrentFont();
            currentFontSettings.color = color;
            currentFontSettings.size = size;
            currentFontSettings.name = fontName;
            currentFontSettings.bold = bold != 0;
            currentFontSettings.italic = italic != 0;
            editView.setCurrentFont(currentFontSettings);

            // A second redraw follows one second later on the UI thread through DelayedUpdateTask,
            // in addition to the immediate refresh below.
            new Thread(new DelayedUpdateTask()).start();

            refreshEditView();
        }
        catch (Throwable ex) {
            AppUtils.showMessageDialog(
                    this,
                    R.string.text_properties,
                    R.string.error_text_properties,
                    false,
                    null
            );
            AppUtils.logException(ex);
        }
    }

    /**
     * Handles a file picked from the gallery: resolves its path, converts non-PNG images to PNG,
     * copies the result into the document beside the page and places it centered on screen. A
     * cancelled pick does nothing; an unresolved path, a non-image extension or a failed
     * conversion shows a dialog and places nothing.
     */
    private void onImageInserted(ActivityResult result) {
        try {
            if (result.getResultCode() == RESULT_OK) {

                Intent imageReturnedIntent = result.getData();
                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P046");

                // An empty string here means the returned intent could not be resolved to a file
                // path.
                String selectedImagePath = AppUtils.getIntentFilePath(this, imageReturnedIntent);
                if (selectedImagePath.equals("")) {
                    AppUtils.showMessageDialog(
                            this,
                            R.string.loading_image,
                            R.string.error_unable_to_open_image,
                            false,
                            null
                    );

                    return;
                }

                // check if image is png, if not, save as png
                String fileExtension = AppUtils.getExtension(selectedImagePath);
                // A file with no extension skips conversion and is copied as it is.
                if (!fileExtension.equals("")) {
                    if (!fileExtension.toLowerCase().equals("png")) {
                        try {
                            if (AppUtils.isImageFile(fileExtension)) {
                                // Four-digit zero-padded random suffix: nextInt(10000) returning 7
                                // gives "0007". It makes a clash with an earlier conversion of the
                                // same source file unlikely.
                                String outputFileName = String.format("%04d", new Random().nextInt(10000));
                                // Drops the last four characters, the dot and a three-letter
                                // extension: "/pics/photo.jpg" with suffix "0427" becomes
                                // "/pics/photo0427.png".
                                String outputPath = selectedImagePath.substring(0, selectedImagePath.length() - 4) + outputFileName + ".png";
                                // The copy is made first so the bounds read and the decode below
                                // read the copy, and the PNG then overwrites that copy, leaving
                                // the picked file untouched.
                                AppUtils.copyFile(selectedImagePath, outputPath);
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // First pass fills only outWidth and outHeight without allocating
                                // pixels.
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(outputPath, options);
                                int sourceWidth = options.outWidth;
                                int sourceHeight = options.outHeight;

                                Point screenSize = AppUtils.getScreenSize(this);
                                float widthScale = AppUtils.computeScale(screenSize.x, screenSize.y, sourceWidth, sourceHeight);
                                float heightScale = AppUtils.computeScale(screenSize.x, screenSize.y, sourceHeight, sourceWidth);
                                float resizeScale = Math.max(widthScale, heightScale);

                                // Reduces to 1 / resizeScale, truncated: a scale of 0.3 gives
                                // 3.33, so 3. BitmapFactory rounds the sample size down to a power
                                // of two, so 3 decodes at half size, and a value of 1 or 0 (scale
                                // of 1 or more) decodes at full size.
                                options.inSampleSize = (int)((float)sourceWidth / (sourceWidth * resizeScale));
                                options.inJustDecodeBounds = false;
                                Bitmap bitmap = BitmapFactory.decodeFile(outputPath, options);
                                // The stream is opened on the copy, so the PNG bytes replace the
                                // copied original; the finally closes it even when compress
                                // throws.
                                FileOutputStream fos = new FileOutputStream(outputPath);
                                try {
                                    // PNG is lossless, so the quality value of 100 does not change
                                    // the output.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100 , fos);
                                } finally {
                                    fos.close();
                                }
                                selectedImagePath = outputPath;
                            }
                            else {
                                AppUtils.showMessageDialog(
                                        this,
                                        R.string.insert_image,
                                        R.string.only_images_allowed,
                                        false,
                                        null
                                );
                                return;
                            }
                        }
                        catch (Exception ee) {
                            AppUtils.showMessageDialog(
                                    this,
                                    R.string.loading_image,
                                    R.string.error_unable_to_open_image,
                                    false,
                                    null
                            );
                            return;
                        }
                    }
                }

                // The picture is kept beside the page's .twf, in the document, so that it comes
                // back wherever the document is opened.
                File kept = AppUtils.pageFile(new File(documentPath), "-" + new File(selectedImagePath).getName(), false);
                AppUtils.copyFile(selectedImagePath, kept.getAbsolutePath(), true);
                // The item is placed from the kept copy, not the picked file, so it refers to the
                // file stored in the document.
                placeImageOnPage(kept.getAbsolutePath());
                refreshEditView();
            }
        }
        catch (Throwable ex) {

            AppUtils.showMessageDialog(
                    this,
                    R.string.insert_image,
                    R.string.error_unable_to_open_image,
                    false,
                    null
            );
            AppUtils.logException(ex);
        }
    }


    /**
     * Guards toolbarLocked; while it is true, setToolbarPage returns without switching, so a
     * caller can pin the current toolbar page.
     */
    public Object toolbarLock = new Object();

    public boolean toolbarLocked = false;

    public void setToolbarLocked(boolean value) {
        try {
            synchronized (toolbarLock) {
                toolbarLocked = value;
            }
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Disabled items are drawn at alpha 255 / 5 * 2, which in integer arithmetic is 51 * 2 = 102,
     * about 40 percent opacity; enabled items get 255. An item without an icon throws on the alpha
     * call, which is logged after the enabled state is already set.
     */
    public final void setMenuItemEnabled(MenuItem menuItem, boolean enabled) {
        try {
            menuItem.setEnabled(enabled);
            Drawable drawable = menuItem.getIcon();
            drawable.setAlpha(enabled ? 255 : (255 / 5 * 2));
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Wires the bottom-toolbar buttons to their handlers; each listener looks its button up again
     * by id and passes it as the view argument. Several handlers are reached from two ids, such as
     * the _2 thickness and color buttons and both cancel-new-text buttons. It must run after
     * setContentView; an id that does not resolve throws, and the buttons after it stay unwired.
     */
    public final void setupClickListeners() {
        try {
            findViewById(R.id.btn_toolbar_add_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertText(findViewById(R.id.btn_toolbar_add_text));
                }
            });

            findViewById(R.id.btn_toolbar_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertSignaturePenMarker(findViewById(R.id.btn_toolbar_signature));
                }
            });

            findViewById(R.id.btn_toolbar_erasebg).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startErasing(findViewById(R.id.btn_toolbar_erasebg));
                }
            });

            findViewById(R.id.btn_toolbar_output).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doSave(findViewById(R.id.btn_toolbar_output));
                }
            });

            findViewById(R.id.btn_cancel_new_text_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelNewText(findViewById(R.id.btn_cancel_new_text_2));
                }
            });

            findViewById(R.id.btn_cancel_new_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelNewText(findViewById(R.id.btn_cancel_new_text));
                }
            });

            findViewById(R.id.pasteFromClipboard).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pasteFromClipboard(findViewById(R.id.pasteFromClipboard));
                }
            });

            findViewById(R.id.btn_increase_font).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    increaseFont(findViewById(R.id.btn_increase_font));
                }
            });

            findViewById(R.id.btn_decrease_font).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decreaseFont(findViewById(R.id.btn_decrease_font));
                }
            });

            findViewById(R.id.btn_show_font_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFontSettings(findViewById(R.id.btn_show_font_settings));
                }
            });

            findViewById(R.id.btn_accept_new_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptNewText(findViewById(R.id.btn_accept_new_text));
                }
            });

            findViewById(R.id.btn_selected_toolbar_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSelection(findViewById(R.id.btn_selected_toolbar_back));
                }
            });

            findViewById(R.id.btn_selected_toolbar_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSelected(findViewById(R.id.btn_selected_toolbar_delete));
                }
            });

            findViewById(R.id.btn_cancel_pen_marker).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelNewPenMarker(findViewById(R.id.btn_cancel_pen_marker));
                }
            });

            findViewById(R.id.btn_increase_pen_thickness).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    increasePenThickness(findViewById(R.id.btn_increase_pen_thickness));
                }
            });

            findViewById(R.id.btn_decrease_pen_thickness).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decreasePenThickness(findViewById(R.id.btn_decrease_pen_thickness));
                }
            });

            findViewById(R.id.btnPenColor1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePenColors(findViewById(R.id.btnPenColor1));
                }
            });

            findViewById(R.id.btnMarkerColor1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMarkerColors(findViewById(R.id.btnMarkerColor1));
                }
            });

            findViewById(R.id.btn_accept_new_pen_marker).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptNewPenMarker(findViewById(R.id.btn_accept_new_pen_marker));
                }
            });

            findViewById(R.id.btn_cancel_selection).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSelection(findViewById(R.id.btn_cancel_selection));
                }
            });

            findViewById(R.id.btn_increase_pen_thickness_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    increasePenThickness(findViewById(R.id.btn_increase_pen_thickness_2));
                }
            });

            findViewById(R.id.btn_decrease_pen_thickness_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decreasePenThickness(findViewById(R.id.btn_decrease_pen_thickness_2));
                }
            });

            findViewById(R.id.btnPenColor2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePenColors(findViewById(R.id.btnPenColor2));
                }
            });

            findViewById(R.id.btnMarkerColor2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMarkerColors(findViewById(R.id.btnMarkerColor2));
                }
            });

            findViewById(R.id.btn_delete_selected).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSelected(findViewById(R.id.btn_delete_selected));
                }
            });

            findViewById(R.id.btn_cancel_edit_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelSelection(findViewById(R.id.btn_cancel_edit_signature));
                }
            });
            findViewById(R.id.btn_increase_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    increaseSignature(findViewById(R.id.btn_increase_signature));
                }
            });
            findViewById(R.id.btn_decrease_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    decreaseSignature(findViewById(R.id.btn_decrease_signature));
                }
            });
            findViewById(R.id.btn_show_signature_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSignatureSettings(findViewById(R.id.btn_show_signature_settings));
                }
            });
            findViewById(R.id.btn_delete_signature).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteSelected(findViewById(R.id.btn_delete_signature));
                }
            });
            findViewById(R.id.btn_cancel_new_eraser).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelNewEraser(findViewById(R.id.btn_cancel_new_eraser));
                }
            });
            findViewById(R.id.btn_accept_new_eraser).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    acceptNewEraser(findViewById(R.id.btn_accept_new_eraser));
                }
            });
            findViewById(R.id.btn_yellow_marker).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setYellowMarker(findViewById(R.id.btn_yellow_marker));
                }
            });
            findViewById(R.id.btn_pink_marker).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPinkMarker(findViewById(R.id.btn_pink_marker));
                }
            });
            findViewById(R.id.btn_green_marker).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setGreenMarker(findViewById(R.id.btn_green_marker));
                }
            });
            findViewById(R.id.btn_black_pen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBlackPen(findViewById(R.id.btn_black_pen));
                }
            });
            findViewById(R.id.btn_blue_pen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setBluePen(findViewById(R.id.btn_blue_pen));
                }
            });
            findViewById(R.id.btn_red_pen).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRedPen(findViewById(R.id.btn_red_pen));
                }
            });

            findViewById(R.id.btn_insert_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertImageFromGallery(findViewById(R.id.btn_insert_image));
                }
            });
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Packs the four 0-255 channels into one ARGB int with Color.argb and passes it with the
     * marker flag; does nothing before editView is set.
     */
    public final void setPenColor(int a, int r, int g, int b, boolean marker) {
        try {
            if (editView != null)
                editView.setPenColor(Color.argb(a, r,g,b), marker);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Back first closes an open color panel and only leaves the page when the panel is already
     * hidden; both the system Back callback and the home button come here.
     */
    public void handleBack() {
        try{
            if (colorPanel.getVisibility() == View.VISIBLE)
                hideColorPanel();
            else
                goBack(null);
        }
        catch (Throwable ex){AppUtils.logException(ex);}
    }

    /**
     * Returns at once while navigating is set. With unsaved document changes it asks whether to
     * save: Save runs saveDocument, which saves and finishes with the SAVE action; No finishes and
     * releases the document without saving; Cancel closes the dialog and stays. The dialog cannot
     * be dismissed from outside, so one of the three buttons decides.
     */
    public void goBack(View view) {
        if (navigating)
            return;
        try {
            if (documentDirty) {
                AlertDialog.Builder saveDialog = new AlertDialog.Builder(this);
                saveDialog.setTitle(R.string.save_document_title);
                saveDialog.setMessage(R.string.save_document_message);
                saveDialog.setCancelable(false);
                saveDialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveDocument();
                    }
                });
                saveDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishActivity(true);
                    }
                });
                saveDialog.setNeutralButton(R.string.cancel, null);
                saveDialog.show();
                return;
            }
            finishActivity(true);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Marker colors use alpha 128, about half opacity, so the page shows through a mark; the pen
     * colors below use 255. Yellow is full red plus full green, pink full red plus full blue.
     */
    public void setYellowMarker(View view) {
        setPenColor(128, 255, 255, 0, true);
    }
    public void setPinkMarker(View view) { setPenColor(128, 255, 0, 255, true); }
    public void setGreenMarker(View view) {
        setPenColor(128, 0, 255, 0,true);
    }
    public void setBlackPen(View view) {
        setPenColor(255, 0, 0, 0, false);
    }
    public void setBluePen(View view) {
        setPenColor(255, 0, 0, 255, false);
    }
    public void setRedPen(View view) { setPenColor(255, 255, 0, 0, false); }

    public void showDefaultToolbar(){
        setToolbarPage(toolbarDefault);
    }
    /**
     * Compares the edit view's mode with toolbarDefault, so mode 0 counts as default; with no edit
     * view yet it reports default.
     */
    public boolean isInDefaultMode(){
        if(editView==null) return true;
        int mode = editView.getMode();
        return mode == toolbarDefault;
    }
    public void showSelectedTextToolbar(){
        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P041");
        setToolbarPage(toolbarSelectedText);
    }

    /**
     * Sets the selected state of the pen and marker color buttons
     * @param selected Whether the buttons should be selected
     */

    public final void setColorButtonsSelected(boolean selected) {
        try{
            if (selected) {
                markerColorButton1.setSelected(true);
                markerColorButton2.setSelected(true);
                penColorButton1.setSelected(true);
                penColorButton2.setSelected(true);
            } else {
                markerColorButton1.setSelected(false);
                markerColorButton2.setSelected(false);
                penColorButton1.setSelected(false);
                penColorButton2.setSelected(false);
            }
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }
    /**
     * Parses the box's digits as a 1-based page number and hands it to goToPage, which clamps it.
     * An empty box makes parseInt throw NumberFormatException; both dialog callers catch and log
     * it, and nothing moves.
     */
    public final void goToPageFromText(EditText editText) {
        String text = editText.getText().toString();
        int destinationPageNr = Integer.parseInt(text);
        goToPage(destinationPageNr);
    }

    /**
     * Only the lock check runs under toolbarLock; the page flip happens after the lock is
     * released. Any page other than the pen/marker page and the selected-pen page closes the color
     * panel, so the panel only stays open across those two pages.
     */
    public void setToolbarPage(int page) {
        try {
            synchronized (toolbarLock) {
                if (toolbarLocked)
                    return;
            }

            int currentPage = toolbarFlipper.getDisplayedChild();
            if (currentPage != page)
                toolbarFlipper.setDisplayedChild(page);
            if (page != toolbarPenMarker && page != toolbarSelectedPen)
                hideColorPanel();
            // On the new-text page the paste button shows only for a plain-text clip; no clip, or
            // a clip of another MIME type, hides it, so pasteFromClipboard is only offered for
            // text.
            if(page==toolbarNewText){
                View v = findViewById(R.id.pasteFromClipboard);
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if(!clipboard.hasPrimaryClip()){
                    v.setVisibility(View.GONE);
                } else if (!(clipboard.getPrimaryClipDescription().hasMimeType(android.content.ClipDescription.MIMETYPE_TEXT_PLAIN))) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }
    /**
     * Fades the next-page button from its last target alpha to the new one over 500 ms. An equal
     * alpha, by AppUtils.floatsEqual, does nothing, so repeated calls do not restart the
     * animation.
     */
    public final void fadeNextPage(float alpha) {

        synchronized (nextPageLock) {
            if (!AppUtils.floatsEqual(nextPageAlpha, alpha)) {

                // The old animation's listener is removed before cancelling, so a pending
                // HideAfterAnimation from a fade-out cannot hide the button after a new fade-in
                // has started.
                if (nextPageAnimation != null) {
                    nextPageAnimation.setAnimationListener(null);
                    nextPageAnimation.cancel();
                }

                // A fade-in makes the button visible first, because a fade-out leaves it GONE and
                // a gone view draws nothing while animating.
                if (alpha > 0)
                    nextPageButton.setVisibility(View.VISIBLE);

                AlphaAnimation animation = AppUtils.startAlphaAnimation(nextPageButton, nextPageAlpha, alpha, 500, false);
                nextPageAnimation = animation;

                // A fade to zero hides the button once the animation ends, so it stops taking
                // taps; when startAlphaAnimation returns null, no hide is scheduled.
                if (alpha == 0 && animation != null)
                    new HideAfterAnimation(nextPageButton, animation);

                // Records the target, not the current animated value, so the next call compares
                // against where this fade is headed.
                nextPageAlpha = alpha;
            }
        }
    }

    /**
     * OCR does not run here: the page is saved and the activity finishes with the OCR action for
     * the caller to handle.
     */
    public final void runOcr(){
        runSaveTask("OCR");
    }

    /**
     * Mirror of fadeNextPage for the previous-page button, with its own lock, alpha and animation
     * fields.
     */
    public final void fadePrevPage(float alpha) {

        synchronized (prevPageLock) {
            if (!AppUtils.floatsEqual(prevPageAlpha, alpha)) {

                if (prevPageAnimation != null) {
                    prevPageAnimation.setAnimationListener(null);
                    prevPageAnimation.cancel();
                }

                if (alpha > 0)
                    prevPageButton.setVisibility(View.VISIBLE);

                AlphaAnimation animation = AppUtils.startAlphaAnimation(prevPageButton, prevPageAlpha, alpha, 500, false);
                prevPageAnimation = animation;

                if (alpha == 0 && animation != null)
                    new HideAfterAnimation(prevPageButton, animation);

                prevPageAlpha = alpha;
            }
        }
    }

    /**
     * Leaves with RESULT_CANCELED but still reports SWRD_DIRTY, so the caller learns whether the
     * document changed. With resetTwfFile true, AppUtils.releaseDocument runs before finishing.
     */
    public final void finishActivity(boolean resetTwfFile){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SWRD_DIRTY",documentDirty);
        setResult(RESULT_CANCELED, returnIntent);
        if(resetTwfFile)
            AppUtils.releaseDocument();
        finish();
    }

    public final void setNavigationAlpha(float alpha) {

        // Adjust alpha for the next and previous links if there is no page for them
        float nextAlpha = nextPagePath.equals("") ? 0 : alpha;
        float prevAlpha = prevPagePath.equals("") ? 0 : alpha;

        fadePrevPage(prevAlpha);
        fadeNextPage(nextAlpha);
    }

    /**
     * Hides a view once the given animation has ended.
     */

    public class HideAfterAnimation {
        public final View animatedView;
        /**
         * Only installs a listener, so the new instance needs no reference kept; setting it
         * replaces any earlier listener on that animation.
         */
        public HideAfterAnimation(final View animatedView, Animation animation) {
            this.animatedView = animatedView;

            /* Set a listener to wait for the animation to finish */

            Animation.AnimationListener listener = new Animation.AnimationListener() {
                // GONE rather than INVISIBLE, so the button neither draws nor takes touches until
                // a later fade-in sets it visible.
                public void onAnimationEnd(Animation animation) {
                    try{if (animatedView != null)
                        animatedView.setVisibility(View.GONE);
                    }catch(Throwable ex){AppUtils.logException(ex);}
                }
                public void onAnimationRepeat(Animation animation) { }
                public void onAnimationStart(Animation animation) { }
            };

            animation.setAnimationListener(listener);
        }
    }
    /**
     * Returns RESULT_OK with the page path as IMG_PATH, the action string and the dirty flag, plus
     * SWRD_NAME for a named document. With no document path the result carries no extras.
     */
    public void finishWithResult(String action){
        try{
            Intent returnIntent = new Intent();
            if(documentPath!=null) {
                returnIntent.putExtra("IMG_PATH", documentPath);
                returnIntent.putExtra("ACTION", action);
                returnIntent.putExtra("SWRD_DIRTY",documentDirty);
                if(documentName!=null && !documentName.isEmpty()) {
                    returnIntent.putExtra("SWRD_NAME", this.documentName);
                }
            }
            setResult(RESULT_OK, returnIntent);
            finish();
        }catch(Throwable ex){AppUtils.logException(ex);}
    }
    public void showDefaultToolbarAgain(){
        setToolbarPage(toolbarDefault);
    }

    /**
     * Hides the progress and shows the image
     */

    public void hideProgress() {
        try{
            if (progressBar.getVisibility() != View.GONE) {
                progressBar.setVisibility(View.GONE);

                if (AppUtils.isBugFixRendererEnabled())
                    ((AbxZoomableImageViewWithBugFix)backgroundView).refresh();
                else
                    ((AbxZoomableImageViewNormal)backgroundView).refresh();
            }
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    public void showSignatureToolbar(){
        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P035");
        setToolbarPage(toolbarSignature);
    }

    /**
     * Applies the erased paths to the background bitmap.
     */
    public final void eraseBackgroundPaths(String inputPath, ArrayList<StrokeRenderer> erasedPaths) {
        Log.i("eraseBackground", "Erasing background...");
        // Open the bitmap first.
        AbxNativeCPPWrapper.abxOpenBitmap(inputPath);

        // Each stroke draws its segments with no bitmap argument, acting on the bitmap opened
        // above, so all strokes must run between the open and the close.
        for (int i = 0; i < erasedPaths.size(); i++) {
            StrokeRenderer stroke = erasedPaths.get(i);
            stroke.drawSegments();
        }

        Log.i("eraseBackground", "Saving background with erased background...");

        // The close is the step the log messages call saving; it takes the same inputPath that was
        // opened.
        AbxNativeCPPWrapper.abxCloseBitmap(inputPath);

        Log.i("eraseBackground", "Background erased.");
    }

    /**
     * An open panel closes whatever kind it shows; a closed panel opens with marker or pen colors
     * per the argument. Tapping the other kind's button while the panel is open therefore closes
     * it rather than switching.
     */
    public final void toggleColorPanel(boolean switchToMarker) {
        try{
            if (colorPanel.getVisibility() == View.VISIBLE) {
                hideColorPanel();
            } else {
                setColorPanelVisible(switchToMarker);
            }
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }
    /**
     * Frame counter and waits delegate to the render throttle; before it exists the count is 0 and
     * waitForFrame returns immediately.
     */
    public long getFrameCount() {
        return (renderThrottle != null) ? renderThrottle.getFrameCounter(): 0;
    }
    /**
     * Refreshes the background and edit views and then marks dirty, so every caller counts as a
     * document edit that the next save writes.
     */
    public final void refreshEditView(){
        if (AppUtils.isBugFixRendererEnabled()) {
            ((AbxZoomableImageViewWithBugFix)backgroundView).refresh();
        }
        else
            ((AbxZoomableImageViewNormal)backgroundView).refresh();
        editView.requestRedraw();
        markDirty();
    }

    /**
     * Last matrix the throttle received, or null without a throttle.
     */
    public Matrix getRenderMatrix() {
        return (renderThrottle != null) ? renderThrottle.lastMatrix: null;
    }

    public final void hideColorPanel() {
        try{
            colorPanel.setVisibility(View.GONE);
            setColorButtonsSelected(false);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Asks AppUtils for the pages one before and one after the current page; empty strings at the
     * ends become hidden buttons in updateAnimations and setNavigationAlpha.
     */
    public final void updatePagePaths() {
        prevPagePath = AppUtils.getPagePath(getDocumentPath(), -1);
        nextPagePath = AppUtils.getPagePath(getDocumentPath(), 1);
    }

    /**
     * Positions are 1-based: index 2 of a 5-page document shows as page 3 of 5 on the slider. The
     * go-to-page dialog's Cancel uses it to set the slider back to the current page.
     */
    public void updatePageIndicator() {
        int pageNumber = AppUtils.getCurrentDocument().indexOf(this.documentPath) + 1;
        int pageCount = AppUtils.getCurrentDocument().getCount();
        pageSlider.setPages(pageCount, pageNumber);
    }

    public String getDocumentPath() {
        return this.documentPath;
    }

    public void waitForFrame(long count) throws InterruptedException {
        if (renderThrottle != null)
            renderThrottle.waitForFrame(count);
    }

    /**
     * Converts a 1-based page number into a relative move for openPage. Out-of-range numbers are
     * clamped first: with 5 pages, 0 becomes 1 and 9 becomes 5. From index 2 (page 3), destination
     * 5 gives (5 - 1) - 2 = 2. A distance of 0 neither moves nor closes the dialog.
     */
    public final void goToPage(int destinationPageNr) {
        int pageIndex = AppUtils.getCurrentDocument().indexOf(documentPath);
        int pageCount = AppUtils.getCurrentDocument().getCount();

        if (destinationPageNr < 1)
            destinationPageNr = 1;

        if (destinationPageNr > pageCount)
            destinationPageNr = pageCount;

        // Determine page distance
        int distance = (destinationPageNr - 1) - pageIndex;

        if (distance != 0) {
            openPage(distance);
            if (currentDialog != null && currentDialog.isShowing())
                currentDialog.dismiss();
        }
    }

    /**
     * Shows exactly one of the marker and pen rows inside the panel, then the panel itself, and
     * marks all four color buttons selected.
     */
    public final void setColorPanelVisible(boolean switchToMarker) {
        try{
            markerColorPanel.setVisibility(switchToMarker ? View.VISIBLE : View.GONE);
            penColorPanel.setVisibility(switchToMarker ? View.GONE : View.VISIBLE);
            colorPanel.setVisibility(View.VISIBLE);
            setColorButtonsSelected(true);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Swaps the toolbar color buttons to the marker pair; an already open panel is shown again
     * with marker colors so its rows match the buttons.
     */
    public final void showMarkerControls() {
        try{
            markerColorButton1.setVisibility(View.VISIBLE);
            markerColorButton2.setVisibility(View.VISIBLE);
            penColorButton1.setVisibility(View.GONE);
            penColorButton2.setVisibility(View.GONE);
            if (colorPanel.getVisibility() == View.VISIBLE) {
                setColorPanelVisible(true);
            }
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Pen counterpart of showMarkerControls: pen buttons visible, marker buttons gone, and an open
     * panel switched to pen colors.
     */
    public final void showPenControls() {
        try{
            markerColorButton1.setVisibility(View.GONE);
            markerColorButton2.setVisibility(View.GONE);
            penColorButton1.setVisibility(View.VISIBLE);
            penColorButton2.setVisibility(View.VISIBLE);
            if (colorPanel.getVisibility() == View.VISIBLE) {
                setColorPanelVisible(false);
            }
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Only hiding is handled; passing true does nothing. When both buttons already sit at zero
     * alpha, updateAnimations runs instead, which sets each button from whether a page exists on
     * its side.
     */
    public void setNavigationVisible(boolean visible){
        if(!visible) {
            try {
                if (prevPageAlpha == 0 && nextPageAlpha == 0) {
                    updateAnimations();
                    return;
                }
                setNavigationAlpha(0);
            } catch (Throwable ex) {
                AppUtils.logException(ex);
            }
        }
    }

    /**
     * Background erasing reaches the bitmap file only during saveTwfFile, from the background
     * view's erased paths.
     */
    public void acceptNewEraser(View v){
        try{
            AppUtils.trackEvent("edit", "add", "eraser", null);
            setToolbarPage(toolbarDefault);
            editView.finishErase();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    public void acceptNewPenMarker(View v){
        try{
            setToolbarPage(toolbarDefault);
            editView.finishPen();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * finishTextEdit must run before hideKeyboard.
     */
    public void acceptNewText(View v){
        try{
            setToolbarPage(toolbarDefault);
            editView.finishTextEdit();
            editView.hideKeyboard();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * The cancel handlers return to the default toolbar before calling the edit view, so the
     * toolbar is reset even when that call throws and is logged.
     */
    public void cancelNewEraser(View v){
        try{
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P058");
            setToolbarPage(toolbarDefault);
            editView.undoErase();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    public void cancelNewPenMarker(View v){
        try{
            setToolbarPage(toolbarDefault);
            editView.cancelPenStroke();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    public void cancelNewText(View v){
        try{
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P040");
            setToolbarPage(toolbarDefault);
            editView.finishEditing();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Clears the selection and reapplies the view matrix; the toolbar page is not switched here.
     */
    public void cancelSelection(View v){
        try{
            editView.clearSelection();
            applyViewMatrix();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Both font-size buttons log the same analytics event; only the edit view call differs.
     */
    public void decreaseFont(View v){
        try{
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P038");
            editView.decreaseSize();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Mirror of increasePenThickness with both steps negated, -5 and -2 against 5 and 2; the edit
     * view decides what each step adjusts and any limits.
     */
    public void decreasePenThickness(View v){
        try{
            editView.adjustWidth(-5, -2);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Resizes the selected signature by -0.05, the negative of increaseSignature's step.
     */
    public void decreaseSignature(View view) {
        try{
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P043");
            editView.resizeSelectedSignature(-0.05f);

        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    public void deleteSelected(View v){
        try{
            editView.deleteSelected();
            applyViewMatrix();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * A named document is saved in place, page and .swrd, and the editor stays open with a saved
     * toast. Without a name it goes through saveDocument, which saves the page and finishes with
     * the SAVE action. Errors raised before the background task starts show a save-error toast.
     */
    public void doSave(View v){
        try{
            if(hasNamedDocument){
                saveThenOpenPage(0, true);
            } else {
                saveDocument();
            }
        }catch(Throwable ex){
            AppUtils.logException(ex);
            Toast.makeText(v.getContext(), getString(R.string.error_save_file), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports false when the progress bar is missing as well as when it is hidden or gone.
     */
    public boolean isProgressVisible(){
        try{
            return (progressBar.getVisibility() == View.VISIBLE);
        }
        catch (Throwable ex) {
            AppUtils.logException(ex);
            return false;
        }
    }

    public void increaseFont(View v){
        try{
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P038");
            editView.increaseSize();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    public void increasePenThickness(View v){
        try{
            editView.adjustWidth(5, 2);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    public void increaseSignature(View view) {
        try{
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P043");
            editView.resizeSelectedSignature(0.05f);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Opens a picker for any MIME type; onImageInserted later rejects files whose extension is not
     * an image type.
     */
    public void insertImageFromGallery(View view){
        try{
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P005");
            AppUtils.trackEvent("gallery", "insert image from gallery", null, null);
            startFilePicker(Intent.ACTION_GET_CONTENT, "*/*", getString(R.string.select_source), 4);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Order: marker buttons shown, toolbar switched to the pen/marker page, then the edit view
     * started in marker mode; setToolbarPage leaves the color panel open on this page.
     */
    public void insertMarker(View v){
        try{
            AppUtils.trackEvent("edit", "add", "marker", null);
            showMarkerControls();
            setToolbarPage(toolbarPenMarker);
            editView.startMarker();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    public void insertPen(View v){
        try{
            AppUtils.trackEvent("edit", "add", "pen", null);
            showPenControls();
            setToolbarPage(toolbarPenMarker);
            editView.startPen();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Places the image that's just created on the page
     */
    public final void placeImageOnPage(String imagePath) {
        SignatureItem imageRegion;

        if (imagePath == null)
            imageRegion = new SignatureItem(AppUtils.defaultImagePath);
        else
            imageRegion = new SignatureItem(imagePath, 0, false);

        Rect imageBounds = imageRegion.getBounds();
        int halfWidth, halfHeight;

        // Scale the image if it's too large
        int backgroundHeight = AppUtils.isBugFixRendererEnabled() ?
                ((AbxZoomableImageViewWithBugFix)backgroundView).getHeight():
                ((AbxZoomableImageViewNormal)backgroundView).getHeight();
        int backgroundWidth = AppUtils.isBugFixRendererEnabled() ?
                ((AbxZoomableImageViewWithBugFix)backgroundView).getWidth():
                ((AbxZoomableImageViewNormal)backgroundView).getWidth();
        float currentZoom = AppUtils.isBugFixRendererEnabled() ?
                ((AbxZoomableImageViewWithBugFix)backgroundView).zoom:
                ((AbxZoomableImageViewNormal)backgroundView).zoom;
        int maxHeight = backgroundHeight;
        int maxWidth = backgroundWidth;
        // On-screen height is the item's bounds times the current zoom, compared with a third of
        // the view height, integer-divided.
        float imageHeight = imageBounds.height() * currentZoom;

        if (imageHeight > (maxHeight / 3)) {
            // Example: view height 1200, zoom 2, item 400 high gives 800 on screen, above 1200 / 3
            // = 400, so scale = 1200 / 800 / 3 = 0.5 and the item shows 400 pixels high. Bounds
            // are read again so the width check sees the scaled size.
            float scale = maxHeight / imageHeight / 3;
            imageRegion.scaleX = imageRegion.scaleY = scale;
            imageBounds = imageRegion.getBounds();
        }

        float imageWidth = imageBounds.width() * currentZoom;

        if (imageWidth > (maxWidth / 3)) {
            // Same third-of-view rule for width, computed from the bounds as they stand after the
            // height step.
            float scale = maxWidth / imageWidth / 3;
            imageRegion.scaleX = imageRegion.scaleY = scale;
            imageBounds = imageRegion.getBounds();
        }

        // The view's center in screen pixels is converted to document coordinates, so the item
        // lands in the middle of what is visible at any zoom or pan.
        Point viewPoint = editView.toDocumentPoint(new Point(maxWidth / 2, maxHeight / 2));

        halfWidth = imageBounds.width() / 2;
        halfHeight = imageBounds.height() / 2;

        // Position is the top-left corner, so half the scaled size is subtracted to center the
        // item on that point.
        imageRegion.position = new Point(viewPoint.x - halfWidth, viewPoint.y - halfHeight);

        editView.addSignature(imageRegion);
        editView.clearSelection();
        editView.selectLastSignature();
        markDirty();
    }

    /**
     * Tries three sources in order, each in its own try so a failure falls through to the next: a
     * stored signature image, a stored drawn signature, and finally NewSignatureActivity to create
     * one.
     */
    public void insertSignature(View v){
        try{
            try {
                File file = new File(AppUtils.getSignatureImagePath(false));
                if(file.exists()){
                    // Each placement gets its own copy named with elapsedRealtime, for example
                    // signature-845213.png, so every placed signature refers to its own file
                    // rather than the stored image.
                    String imgPath = AppUtils.createSignatureFilePath("signature-" + SystemClock.elapsedRealtime() + ".png", true);
                    AppUtils.copyFile(file.getAbsolutePath(), imgPath);
                    placeImageOnPage(imgPath);
                    applyViewMatrix();
                    return;
                }
            } catch(Throwable ex){
                AppUtils.logException(ex);
            }

            // let's see if there is image signature in use
            try{
                File file = new File(AppUtils.getSignatureDataPath(false));
                if(file.exists()){
                    SignatureItem.forgetImage(file.getAbsolutePath());
                    placeImageOnPage(null);
                    applyViewMatrix();
                    return;
                }
            } catch(Throwable ex){
                AppUtils.logException(ex);
            }

            try {
                AppUtils.trackEvent("edit", "add", "signature", null);
            } catch(Throwable ex) {
                AppUtils.logException(ex);
            }

            // Reached only when neither stored file exists or both checks failed; the result
            // arrives in onSignatureResult.
            Intent i = new Intent(v.getContext(), NewSignatureActivity.class);
            signatureLauncher.launch(i);
        }
        catch (Throwable ex) {
            AppUtils.showMessageDialog(
                    this,
                    R.string.signature,
                    R.string.error_could_not_add_signature,
                    false,
                    null
            );
            AppUtils.logException(ex);
        }
    }

    /**
     * Offers Pen and Marker, plus Signature first when AppUtils.isSignatureUnavailable() is false,
     * so index meanings shift: unavailable maps 0 to pen and 1 to marker, available maps 0 to
     * signature, 1 to pen and 2 to marker. The click handler runs the same check again to pick the
     * matching mapping.
     */
    public void insertSignaturePenMarker(final View view){
        try{
            AppUtils.showChoiceDialog(DocumentEditActivity.this,
                    getString(R.string.add_signature_pen_marker),
                    (AppUtils.isSignatureUnavailable()) ? new String[]{
                            getString(R.string.pen), getString(R.string.marker)
                    } : new String[]{
                            getString(R.string.signature), getString(R.string.pen), getString(R.string.marker)
                    }
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                if(AppUtils.isSignatureUnavailable()){
                                    if(which==0){
                                        insertPen(view);
                                    }
                                    if(which==1) insertMarker(view);
                                } else {
                                    if (which == 0) {
                                        insertSignature(view);
                                    }
                                    if(which==1) insertPen(view);
                                    if(which==2) insertMarker(view);
                                }
                            }catch(Throwable ex){
                                AppUtils.logException(ex);
                            }
                        }
                    });
        }catch(Throwable ex){AppUtils.logException(ex);}
    }

    /**
     * Switches to the new-text page, which also decides whether the paste button shows, then puts
     * the edit view into tap-to-write.
     */
    public void insertText(View v){
        try{
            AppUtils.trackEvent("edit", "add", "text", null);
            setToolbarPage(toolbarNewText);
            editView.startTapToWrite();
        }
        catch(Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Shows the page navigation buttons when the first value does not exceed the second one, hides them otherwise.
     */
    public void updateNavigationFade(float currentIndex, float lastIndex, float distance) {
        try{
            // Equality goes through AppUtils.floatsEqual: 3.0 against 3.0 shows the buttons, 4.0
            // against 3.0 hides them.
            if (currentIndex < lastIndex || AppUtils.floatsEqual(currentIndex, lastIndex))
                setNavigationAlpha(1);
            else
                setNavigationAlpha(0);
        }
        catch (Throwable ex){AppUtils.logException(ex);}
    }

    /**
     * Loads the page without the document type dialog.
     */
    public void openDocument(String twfFilePath){
        loadDocument(twfFilePath, false);
    }

    /**
     * Loads settings and bitmaps
     */
    public void loadDocument(final String twfFilePath, final boolean showTypeDialog) {
        try{
            // AppUtils.releaseDocument runs before the new page is opened, as it does in
            // finishActivity and after runSaveTask.
            AppUtils.releaseDocument();
            TwfDocument twfDocument = new TwfDocument(twfFilePath);
            // Set before load, so a failing load still leaves documentPath on the new file while
            // the activity finishes.
            documentPath = twfFilePath;
            twfDocument.load();
            imagePath = twfDocument.getImagePath();

            // Text, pens and markers, and signatures replace the edit view's lists and the erase
            // state is reset, so nothing from the previous page carries over.
            editView.setTextList(twfDocument.getTextList());
            editView.setPensMarkers(twfDocument.getPensMarkers());
            editView.setSignatureList(twfDocument.getSignatureList());
            editView.resetErased();
            pageText = AppUtils.readPageText(new File(twfFilePath));
            // Published for loadBackgroundImage and startErasing, which read it back through
            // AppUtils.getCurrentBitmapPath.
            AppUtils.setCurrentBitmapPath(imagePath);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ActionBar actionBar = getSupportActionBar();
                    if (actionBar != null) {
                        File indexFile = new File(AppUtils.getWorkingPath(), "swrd_index.txt");
                        // With the working folder's swrd_index.txt present, the page is shown as
                        // part of a document: its name as title and its position as subtitle,
                        // where page 2 of 5 turns #PAGENO# into 2 and #PAGECOUNT# into 5. Without
                        // it, only the page's display name is shown.
                        if (indexFile.exists()) {
                            int pageIndex = AppUtils.getCurrentDocument().indexOf(twfFilePath) + 1;
                            int pageCount = AppUtils.getCurrentDocument().getCount();
                            actionBar.setTitle(documentName);
                            actionBar.setSubtitle(getString(R.string.pages_subtitle).replace("#PAGENO#", "" + pageIndex).replace("#PAGECOUNT#", "" + pageCount));
                            pageSlider.setTitle(documentName);
                            pageSlider.setPages(pageCount, pageIndex);
                        } else {
                            actionBar.setTitle(AppUtils.getDisplayName(new File(twfFilePath)));
                        }
                    }
                    // Makes onPrepareOptionsMenu run again, so the page-text item's title matches
                    // this page's pageText.
                    actionBar.invalidateOptionsMenu();
                    updatePagePaths();
                    updateAnimations();
                    if(showTypeDialog) showDocumentTypeDialog();
                    } catch (Throwable ex){
                        AppUtils.logException(ex);
                    }
                }
            });

            // A freshly loaded page has no unsaved edits, so moving on without editing skips the
            // .twf rewrite in openPage.
            pageDirty = false;

        }
        catch(Exception ex) {
            android.widget.Toast.makeText(this, getString(R.string.error_open_file), android.widget.Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
            finish();
        }
    }

    public void openNextPage(View v){
        openPage(1);
    }
    public void openPrevPage(View v){
        openPage(-1);
    }
    /**
     * direction is a relative page distance: -1 is the previous page and 1 the next. An empty path
     * means there is no such page, and the call does nothing. The edit in progress is finished
     * first, so it counts toward pageDirty.
     */
    public void openPage(int direction){
        try{
            // A local that shadows the nextPagePath field; it holds the page at the given distance
            // in either direction.
            String nextPagePath = AppUtils.getPagePath(this.getDocumentPath(), direction);
            if(nextPagePath.equals("")) return;
            if(editView!=null){
                editView.exitMode();
            }

            // Unsaved edits are written to the .twf first. saveThenOpenPage calls openPage again
            // once the save has succeeded and pageDirty is cleared, so this branch runs at most
            // once per move.
            if (pageDirty) {
                showGrayOverlay(true);
                saveThenOpenPage(direction, false);
            }
            else {
                Log.d("EditActivity", "openPage: "+pageDirty);
                if (AppUtils.isBugFixRendererEnabled()) {
                    ((AbxZoomableImageViewWithBugFix)backgroundView).openPage(nextPagePath);
                }
                else
                    ((AbxZoomableImageViewNormal)backgroundView).openPage(nextPagePath);
            }
        } catch(Throwable ex){AppUtils.logException(ex);}
    }
    /**
     * Inserts the first clip item's text at the edit view's selection start. An empty clipboard or
     * an item without text throws, which is caught and logged; setToolbarPage only shows this
     * button for plain-text clips.
     */
    public void pasteFromClipboard(View view){
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String pasteData = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
            Editable editable = editView.getText();
            int position = editView.getSelectionStart();
            editable.insert(position, pasteData);
        } catch(Throwable ex){AppUtils.logException(ex);}
    }

    /**
     * Switches to the edit-text page and loads the selected item's style into the editor.
     */
    public void startEditing(View view){
        try{
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P037");
            setToolbarPage(toolbarEditText);
            editView.loadSelectedStyle();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }
    /**
     * Launches TextPropertiesActivity with the current font; bold and italic go out as -1 for on
     * and 0 for off, and onTextPropertiesResult reads any nonzero value as on. The background view
     * is restored and the keyboard hidden before launching.
     */
    public void showFontSettings(final View view){
        try {
            editView.getDefaultTypeface();

            if(AppUtils.isBugFixRendererEnabled())
                ((AbxZoomableImageViewWithBugFix)backgroundView).restoreBackground();
            else
                ((AbxZoomableImageViewNormal)backgroundView).restoreBackground();

            TextFont settings = editView.getCurrentFont();
            editView.hideKeyboard();
            Intent i = new Intent(view.getContext(), TextPropertiesActivity.class);
            i.putExtra("TEXT_PROPERTY_SIZE", settings.size);
            i.putExtra("TEXT_PROPERTY_COLOR", settings.color);
            i.putExtra("TEXT_PROPERTY_BOLD", (settings.bold) ? -1 : 0);
            i.putExtra("TEXT_PROPERTY_ITALIC", (settings.italic) ? -1 : 0);
            i.putExtra("TEXT_PROPERTY_FONT", settings.name);
            textPropertiesLauncher.launch(i);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Does nothing without a selected signature; otherwise opens NewSignatureActivity, whose
     * result onSignatureImageResult uses to replace the selected one.
     */
    public void showSignatureSettings(final View view) {
        try {
            if (!editView.hasSignatureSelected())
                return;

            Intent i = new Intent(view.getContext(), NewSignatureActivity.class);
            signatureImageLauncher.launch(i);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Hands the current background bitmap path to the edit view's eraser; the toolbar page is not
     * changed here.
     */
    public void startErasing(View v){
        try{
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P057");
            editView.startEraser(AppUtils.getCurrentBitmapPath());
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    public void startTypingNewText(View v){
        try{
            setToolbarPage(toolbarEditText);
        } catch (Throwable ex){AppUtils.logException(ex);}
    }

    public void resetToolbar(){
        setToolbarPage(toolbarDefault);
    }

    /**
     * Shows the selected-pen page with marker or pen color buttons; that page is one of the two
     * that keep the color panel open.
     */
    public void showPenMarkerToolbar(boolean marker){
        try{
            AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P050");
            if (marker) {
                showMarkerControls();
            } else {
                showPenControls();
            }
            setToolbarPage(toolbarSelectedPen);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Covers the page while openPage saves a dirty page before moving.
     */
    public void showGrayOverlay(boolean visible){
        try{
            findViewById(R.id.viewGrayOverlay).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Saves the page and, for the SAVE action, the .swrd container, then finishes the activity
     * with SAVE even if the save failed.
     */
    public void saveDocument(){
        runSaveTask("SAVE");
    }

    /**
     * Saves document changes and the .swrd file
     */
    public void saveFile() {
        saveThenOpenPage(0, true);
    }

    /**
     * Saves document changes, then opens the page at the given distance
     */
    public void saveThenOpenPage(final int pageDistance, final boolean saveSwrd) {
        // The save toolbar page shows and the editor stays disabled until onSaved re-enables it,
        // so no edit can land during the write.
        setToolbarPage(toolbarSave);
        editView.setEnabled(false);
        AppUtils.saving = true;
        new BackgroundTask() {
            @Override
            public Object doInBackground(Object[] params) {
                return saveInBackground((String[])params);
            }
            @Override
            public void onPostExecute(Object results) {
                onSaved((Boolean)results);
            }
            // Every Throwable becomes false, so onSaved always receives a non-null Boolean.
            public Boolean saveInBackground(String... values){
                try {
                    if(pageDirty) {
                        saveTwfFile();
                    }
                    if(saveSwrd){
                        saveSwrdFile();
                    }

                    return true;
                }
                catch (Throwable ex) {
                    AppUtils.logException(ex);
                    return false;
                }
            }

            public void onSaved(Boolean result) {
                if (!result) {
                    Toast.makeText(DocumentEditActivity.this, getString(R.string.error_save_file), Toast.LENGTH_SHORT).show();
                }
                else if(pageDistance==0){
                    Toast.makeText(DocumentEditActivity.this, R.string.file_saved, Toast.LENGTH_SHORT).show();
                }
                // Reached on failure as well, so the editor is always re-enabled; pageDirty
                // stays set after a failed write, so the next save writes the page again.
                setToolbarPage(toolbarDefault);
                if (result)
                    pageDirty = false;
                editView.setEnabled(true);
                // openPage runs again with pageDirty now false, so it goes straight to the
                // background view instead of saving again.
                if(pageDistance!=0 && result)
                    openPage(pageDistance);
            }
        }.execute(new String[0]);
    }

    public void toggleMarkerColors(View v){
        try {
            toggleColorPanel(true);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    public void togglePenColors(View v){
        try {
            toggleColorPanel(false);
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Builds a dialog with a number-only box, prefilled with 1 and selected on focus, inside a
     * layout padded 19 dp on each side. Done on the keyboard and OK both go through
     * goToPageFromText; Cancel hides the keyboard and calls updatePageIndicator to set the slider
     * back to the current page.
     */
    public void showGoToPageDialog() {
        try {
            int dialogMargin = AppUtils.dpToPx(this,19);
            AlertDialog.Builder goToPageDialog = new AlertDialog.Builder(DocumentEditActivity.this);
            goToPageDialog.setTitle(getResources().getString(R.string.go_to_page));

            final EditText pageTextBox = new EditText(DocumentEditActivity.this);
            pageTextBox.setInputType(InputType.TYPE_CLASS_NUMBER); // only numbers
            pageTextBox.setText("1");
            pageTextBox.setSelectAllOnFocus(true);
            pageTextBox.setFocusableInTouchMode(true);
            pageTextBox.setFocusable(true);
            pageTextBox.setLayoutParams(
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setPadding(dialogMargin, 0, dialogMargin, 0);
            linearLayout.addView(pageTextBox);
            linearLayout.setFocusableInTouchMode(false);
            linearLayout.setFocusable(false);
            goToPageDialog.setView(linearLayout);

            pageTextBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        try {
                            goToPageFromText(pageTextBox);
                        }
                        catch (Throwable ex) {
                            try{AppUtils.logException(ex);}catch(Throwable t){}
                        }
                    }
                    // Returning false keeps the editor's default Done handling; the dialog stays
                    // open until goToPage dismisses it after a move.
                    return false;
                }
            });

            goToPageDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try{
                        hideKeyboard();
                        goToPageFromText(pageTextBox);
                    }
                    catch (Throwable ex) {AppUtils.logException(ex);}
                }
            });

            goToPageDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try{
                        hideKeyboard();
                        updatePageIndicator();
                    }
                    catch (Throwable ex) {AppUtils.logException(ex);}
                }
            });

            currentDialog = goToPageDialog.create();
            // Clearing these two flags lets the dialog window take keyboard focus for the
            // EditText, and SOFT_INPUT_STATE_VISIBLE asks for the keyboard as soon as the dialog
            // shows.
            currentDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            currentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            currentDialog.show();
        }
        catch (Throwable ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Shows page text in a bottom sheet; Repeat closes the sheet and runs runOcr, which saves and
     * finishes the activity with the OCR action.
     */
    public final void showOcrTextDialog(String ocrText){
        View v = LayoutInflater.from(this).inflate(R.layout.ocr_text_dialog, null, false);
        TextView tv = v.findViewById(R.id.ocrTextView);
        Button repeat = v.findViewById(R.id.btnRepeat);
        tv.setText(ocrText);

        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        repeat.setOnClickListener((View va) -> {
            sheet.dismiss();
            runOcr();
        });
        sheet.setContentView(v);
        sheet.show();
    }

    /**
     * Must run while the activity is being created: registerForActivityResult throws once the
     * activity has reached STARTED, which is why onCreate calls it. Each launcher forwards its
     * result to one handler in this class.
     */
    public void registerActivityResults() {
        try {
            /* ActivityResultLauncher methods */

            signatureLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> onSignatureResult(result)
            );

            signatureImageLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> onSignatureImageResult(result)
            );

            textPropertiesLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> onTextPropertiesResult(result)
            );

            imageLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResult result) -> onImageInserted(result)
            );

        }
        catch (Exception ex) {
            AppUtils.logException(ex);
        }
    }

    /**
     * Hands the current display matrix of whichever background view is in use to the render
     * throttle, together with the force flag.
     */
    public void applyViewMatrix(boolean force) {
        if (renderThrottle != null && backgroundView != null) {
            if (AppUtils.isBugFixRendererEnabled())
                renderThrottle.applyMatrix(((AbxZoomableImageViewWithBugFix)backgroundView).viewMatrix, force);
            else
                renderThrottle.applyMatrix(((AbxZoomableImageViewNormal)backgroundView).viewMatrix, force);
        }
    }
    /**
     * Unforced form used after selection and signature changes; showProgressView and
     * showDocumentView pass true.
     */
    public void applyViewMatrix(){
        applyViewMatrix(false);
    }

    /**
     * Saves the .twf file without error handling.
     */
    public final void saveTwfFile() throws TwfException {
        Log.i("Save", "Saving erased background...");

        // Erase the background (if the user made any edits) before saving
        if (AppUtils.isBugFixRendererEnabled()) {
            // Erased strokes are written into the background bitmap file before the page data, so
            // the .twf keeps pointing at the same imagePath.
            if (((AbxZoomableImageViewWithBugFix)backgroundView).getErasedPathsCount() > 0)
                eraseBackgroundPaths(imagePath, ((AbxZoomableImageViewWithBugFix)backgroundView).getErasedPaths());
        }
        else
            if (((AbxZoomableImageViewNormal)backgroundView).getErasedPathsCount() > 0)
                eraseBackgroundPaths(imagePath, ((AbxZoomableImageViewNormal)backgroundView).getErasedPaths());

        // With no documentPath, a new temp path names the page file, its thumbnail, its preview
        // and the .twf that gets written.
        String tempPath = AppUtils.createTempPath("", false);
        Log.i("Save", "Saving thumbnail...");

        File pageFile = documentPath != null ?
                new File(documentPath):
                new File(tempPath);
        String thumbnailPath = AppUtils.getThumbnailFile(pageFile, true, false).getAbsolutePath();
        String previewPath = AppUtils.getPreviewFile(pageFile, true).getAbsolutePath();
        // Writes the thumbnail and preview images from the edit view over the current background
        // bitmap.
        editView.exportDocument(thumbnailPath, AppUtils.getCurrentBitmapPath(), true, previewPath, 200);

        Log.i("Save", "Saving thumbnail done.");
        Log.i("Save", "Saving TWF file...");

        /* Load the existing twf file first if it exists */

        TwfDocument twfDocument = documentPath!= null ?
                new TwfDocument(documentPath):
                new TwfDocument(tempPath);

        // An existing page is loaded first so data this method does not set is kept in the save; a
        // new page starts empty.
        if(documentPath!=null){
            twfDocument.load(); // load Pages object
        }

        /* Save file info */

        twfDocument.setThumbnailPath(previewPath);
        twfDocument.setImagePath(imagePath);
        twfDocument.setTextList(editView.getTextList());
        twfDocument.setPensMarkers(editView.getPensMarkers());
        twfDocument.setSignatureList(editView.getSignatureList());

        // Only a new page gets a creation date, written as year-month-day with Locale.US so the
        // digits stay ASCII.
        if(documentPath==null)
            twfDocument.setDate(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));

        twfDocument.save();
        Log.d(TAG, "saveTwfFile: saved "+documentPath);

        // Cleared here as well as in onSaved, so any caller sees the page as saved once this
        // returns.
        pageDirty = false;
    }
    /**
     * Saves the .swrd file without error handling.
     */
    public final void saveSwrdFile(){
        if(hasNamedDocument){
            File parentDir = new File(documentPath).getParentFile();
            File dir = parentDir.getParentFile();
            // The .swrd goes two levels above the page: for /work/pages/p1.twf and documentName
            // Report it is /work/Report.swrd.
            File outputSwrdFile = new File(dir, this.documentName+".swrd");
            AppUtils.getCurrentDocument().setDocumentFile(outputSwrdFile.getAbsolutePath());

            FileTextExtractor.cleanDirectory(parentDir);

            // The backup file is looked up before the old .swrd is deleted; the folder index later
            // renames its entry from that backup to the new file.
            File backupFile = AppUtils.getBackupFile(outputSwrdFile);
            AppUtils.deleteFile(outputSwrdFile);
            // The work folder is packed into the document anew.
            AppUtils.getCurrentDocument().save();

            // update the document index
            try {
                // The folder index lives beside the backup as .index.twd; a failure updating it is
                // logged and does not fail the save.
                File indexFile = new File(backupFile.getParent(), ".index.twd");
                if (indexFile.exists()) {
                    FolderIndex indexDoc = new FolderIndex(indexFile.getAbsolutePath());
                    indexDoc.read();
                    indexDoc.rename(backupFile, outputSwrdFile);
                    indexDoc.save();
                }
            }
            catch (Exception ex) {
                AppUtils.logException(ex);
            }
            // Only a completed container write clears documentDirty.
            documentDirty = false;
        }
    }

    /**
     * documentDirty controls the save prompt on Back. pageDirty controls whether the .twf file
     * is rewritten before a page change or a save.
     */
    public void markDirty(){
        documentDirty = true;
        pageDirty = true;
    }

    /**
     * Runs on its own thread: sleeps one second, then posts EditViewUpdateTask so the redraw
     * happens on the UI thread. An interrupt during the sleep is logged and skips the redraw.
     */
    public class DelayedUpdateTask implements Runnable {

        public void run() {
            try{
                Thread.sleep(1000);
                runOnUiThread(new EditViewUpdateTask());
            }
            catch(Exception ex){AppUtils.logException(ex);}
        }
    }

    public class EditViewUpdateTask implements Runnable {

        public void run() {
            editView.requestRedraw();
        }
    }

    /**
     * Saves the page if dirty and, only for the SAVE action, the .swrd, then finishes with
     * RESULT_OK and the action even after a failed save, which shows a toast first. Actions passed
     * in this class are SAVE, OCR, CROP, SHARE, FAX, PRINT, MAIL and ORGANIZE; the caller decides
     * what each means.
     */
    public final void runSaveTask(final String action){
        setToolbarPage(toolbarSave);
        editView.setEnabled(false);
        AppUtils.saving = true;
        new BackgroundTask() {
            @Override
            public Object doInBackground(Object[] params) {
                return saveInBackground((String[])params);
            }
            @Override
            public void onPostExecute(Object results) {
                onSaved((Boolean)results);
            }
            public Boolean saveInBackground(String... values){
                try {
                    if(pageDirty) {
                        saveTwfFile();
                    }
                    if(action.equals("SAVE")) {
                        saveSwrdFile();
                    }
                    return true;
                }
                catch (Throwable ex) {
                    AppUtils.logException(ex);
                    return false;
                }
            }
            public void onSaved(Boolean result) {
                if (!result) {
                    Toast.makeText(DocumentEditActivity.this, getString(R.string.error_save_file), Toast.LENGTH_SHORT).show();
                }
                finishWithResult(action);
                // The document is released after finishWithResult, as finishActivity(true) does on
                // the cancel path.
                AppUtils.releaseDocument();

            }
        }.execute(new String[0]);
    }

    /* UI actions */

    public void loadBackgroundImage() {
        // Must run after loadDocument, which sets AppUtils.setCurrentBitmapPath, because this reads
        // AppUtils.getCurrentBitmapPath(). An empty path sets the background but skips reading the
        // bitmap size.
        String bitmap = AppUtils.getCurrentBitmapPath();
        if (AppUtils.isBugFixRendererEnabled())
            ((AbxZoomableImageViewWithBugFix)backgroundView).setImageBitmap(bitmap);
        else
            ((AbxZoomableImageViewNormal)backgroundView).setImageBitmap(bitmap);

        Log.d("ERROR_ABX", "bitmapFileName: " + bitmap);

        if (!bitmap.equals("")) {
            BitmapFactory.Options options = AppUtils.readBitmapBounds(bitmap);
            // The edit view's page size becomes the bitmap's pixel width and height, taken from a
            // bounds-only read.
            editView.setPageSize(options.outWidth, options.outHeight);
        }
    }

    /**
     * Lists nine fixed category names plus a localized none entry at index 9, which starts
     * selected. Picking one of the nine adds it as auto-sized text and marks the page dirty;
     * picking none, index 9, returns without changes.
     */
    public final void showDocumentTypeDialog() {
        try{
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
            dlgAlert.setTitle(R.string.select_document_type);
            String[] typeNames = {"Kurs", "Møte", "Kontor rek.", "Data utstyr", "Forbruksmateriell",
                "Program/software", "Kontor/lokaler", "Diett (overtid)", "Diverse/annet"};
            SelectableArrayAdapter adapter = new SelectableArrayAdapter(this, R.layout.alert_dialog_legeregnskap_doc_categories);
            adapter.setSelectedPosition(9);
            for (int i = 0; i < 9; i++)
                adapter.add(typeNames[i]);
            adapter.add(getResources().getString(R.string.document_type_none));
            dlgAlert.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    try{
                        if (arg1>= typeNames.length)
                            return;
                        editView.addAutoSizedText(typeNames[arg1]);
                        markDirty();
                    }catch(Throwable ex){AppUtils.logException(ex);}
                }
            });
            dlgAlert.show();

        }catch(Throwable ex){AppUtils.logException(ex);}
    }
    /**
     * Pauses the background view after the framework pause; onResume resumes it.
     */
    @Override
    public void onPause() {
        try{
            super.onPause();

            if (AppUtils.isBugFixRendererEnabled())
                ((AbxZoomableImageViewWithBugFix)backgroundView).pause();
            else
                ((AbxZoomableImageViewNormal)backgroundView).pause();
        }
        catch (Throwable ex){AppUtils.logException(ex);}
    }
    /**
     * Stops the blink thread that onCreate started on the edit view.
     */
    @Override
    public void onDestroy() {
        try{
            super.onDestroy();
            editView.stopBlinkThread();
        }
        catch (Throwable ex){AppUtils.logException(ex);}
    }
    @Override
    public void onResume() {
        try{
            super.onResume();

            // prepareResume errors are swallowed without logging so that resume below still runs.
            try{
                if (AppUtils.isBugFixRendererEnabled())
                    ((AbxZoomableImageViewWithBugFix)backgroundView).prepareResume();
                else
                    ((AbxZoomableImageViewNormal)backgroundView).prepareResume();
            }catch(Throwable t){}

            if (AppUtils.isBugFixRendererEnabled())
                ((AbxZoomableImageViewWithBugFix)backgroundView).resume();
            else
                ((AbxZoomableImageViewNormal)backgroundView).resume();
        }
        catch (Throwable ex) {AppUtils.logException(ex);}
    }

    /**
     * Under stateLock, switches to progress once: shows the bar and the save toolbar and makes the
     * edit view INVISIBLE, keeping its layout. The matrix is forced out to the render throttle on
     * each switch.
     */
    public void showProgressView() {
        synchronized (stateLock) {
            if (viewState != 1) {
                viewState = 1;
                progressBar.setVisibility(View.VISIBLE);
                setToolbarPage(this.toolbarSave);
                editView.setVisibility(View.INVISIBLE);
                applyViewMatrix(true);
            }
        }
    }

    /**
     * Leaves the progress bar as it is; hideProgress hides it separately.
     */
    public void showDocumentView() {
        synchronized (stateLock) {
            if (viewState != 0) {
                viewState = 0;
                setToolbarPage(toolbarDefault);
                editView.setVisibility(View.VISIBLE);
                applyViewMatrix(true);
            }
        }
    }

    /**
     * Fades the page navigation buttons in or out depending on whether there is a page for them.
     */

    public final void updateAnimations() {
        if (prevPagePath.equals(""))
            fadePrevPage(0);
        else
            fadePrevPage(1);

        if (nextPagePath.equals(""))
            fadeNextPage(0);
        else
            fadeNextPage(1);
    }

    /**
     * Setup order matters: the background view is chosen before the render throttle is built from
     * it; loadDocument runs before loadBackgroundImage so the current bitmap path is set; the edit
     * view is linked and the background attached before the blink thread starts; launchers are
     * registered before the activity starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);

            // Called after super.onCreate and before setContentView, so the layout inflates with
            // this theme.
            setTheme(R.style.scanWritrMainCompat);

            setContentView(R.layout.activity_document_edit);
            Toolbar toolbar = findViewById(R.id.toolbar_top);
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            // The built-in title is turned off and replaced by a custom view holding the page
            // slider, which fills the action bar.
            actionBar.setDisplayShowTitleEnabled(false);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);
            View viewActionBar = LayoutInflater.from(this).inflate(R.layout.view_actionbar_with_page_slider, null);
            actionBar.setCustomView(viewActionBar, layout);
            pageSlider = viewActionBar.findViewById(R.id.pgMain);
            pageSlider.setOnPageChangeListener(pageChangeListener);

            // Only the chosen background view is made visible; the other keeps whatever visibility
            // the layout gives it.
            if (AppUtils.isBugFixRendererEnabled()) {
                AbxZoomableImageViewWithBugFix bugFixView = findViewById(R.id.iv_background_with_bug_fix);
                backgroundView = bugFixView;
                bugFixView.setVisibility(View.VISIBLE);
            }
            else {
                AbxZoomableImageViewNormal normalView = findViewById(R.id.iv_background_normal);
                backgroundView = normalView;
                normalView.setVisibility(View.VISIBLE);
            }

            editView = findViewById(R.id.editView);
            toolbarFlipper = findViewById(R.id.toolbarFlipper);
            progressBar = findViewById(R.id.progressBar);
            penColorButton1 = findViewById(R.id.btnPenColor1);
            penColorButton2 = findViewById(R.id.btnPenColor2);
            markerColorButton1 = findViewById(R.id.btnMarkerColor1);
            markerColorButton2 = findViewById(R.id.btnMarkerColor2);
            prevPageButton = findViewById(R.id.ibPrevPage);
            nextPageButton = findViewById(R.id.ibNextPage);
            colorPanel = findViewById(R.id.cpLinearLayout);
            markerColorPanel = findViewById(R.id.cpMarkerColors);
            penColorPanel = findViewById(R.id.cpPenColors);
            renderThrottle = new ZoomRenderThrottle(backgroundView, editView);
            traceLogger = new TraceLogger();
            // Intent extras: IMG_PATH the background image, TWF_PATH the page file, SWRD_NAME the
            // document name, SWRD_DIRTY the incoming dirty state, and SHOW_DOC_CATEGORY the type
            // dialog request.
            imagePath = getIntent().getStringExtra("IMG_PATH");
            documentPath = getIntent().getStringExtra("TWF_PATH");
            documentName = getIntent().getStringExtra("SWRD_NAME");
            documentDirty = getIntent().getBooleanExtra("SWRD_DIRTY", false);
            boolean showTypeDialog = false;
            // The type dialog needs both the category feature enabled and the extra present.
            if(AppUtils.isCategoryEnabled() && getIntent().hasExtra("SHOW_DOC_CATEGORY")){
                showTypeDialog = getIntent().getBooleanExtra("SHOW_DOC_CATEGORY", false);
            }
            if(documentName!=null && !documentName.isEmpty()){
                hasNamedDocument = true;
            } else {
                hasNamedDocument = false;
            }
            // With a page file the page is loaded; without one the page is new and marked dirty at
            // once, so leaving prompts to save and the first save writes a .twf.
            if(documentPath!=null){
                setTitle(AppUtils.getDisplayName(new File(documentPath)));
                loadDocument(documentPath, showTypeDialog);
                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P033", documentPath);
            } else {
                AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P033", "dirty "+imagePath);
                markDirty();
            }
            // In the branch without a page file, loadDocument did not run, so the bitmap path is
            // whatever AppUtils already holds.
            loadBackgroundImage();
            editView.setEditor(this);
            editView.setZoomView(backgroundView);

            if (AppUtils.isBugFixRendererEnabled())
                ((AbxZoomableImageViewWithBugFix)backgroundView).attach(editView, this);
            else
                ((AbxZoomableImageViewNormal)backgroundView).attach(editView, this);

            editView.startBlinkThread();

            showDocumentView();
            setupClickListeners();

            registerActivityResults();

            // Back goes through handleBack, so an open color panel closes before the page is left.
            OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBack();
                }
            };

            getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
        }
        catch (Throwable ex){
            // Any failure during setup is only logged; the activity stays open in whatever state
            // was reached.
            AppUtils.logException(ex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_document_edit, menu);

        // Asks the support menu to show icons beside its items.
        if (menu instanceof MenuBuilder)
            ((MenuBuilder)menu).setOptionalIconsVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();
            if (editView != null) {
                editView.exitMode();
            }
            if (id == android.R.id.home) {
                handleBack();
            } else if (id == R.id.mnSaveFile) {
                saveFile();
            } else if(id == R.id.mnCrop) {
                // Cropping again asks for confirmation when there are unsaved page edits or the
                // loaded .twf reports more than 2 pages; otherwise it saves and finishes with the
                // CROP action at once.
                boolean askForConfirmation = pageDirty;
                if(!askForConfirmation) {
                    TwfDocument twfDocument = new TwfDocument(this.documentPath);
                    twfDocument.load();
                    if (twfDocument.getPageCount() > 2)
                        askForConfirmation = true;
                }
                if(askForConfirmation){
                    AppUtils.showConfirmDialog(this,R.string.crop_and_enhance,R.string.prompt_crop_enhance_again, false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try{
                                runSaveTask("CROP");
                            }catch(Throwable ex){
                                AppUtils.logException(ex);
                            }
                        }
                    },null);
                } else {
                    runSaveTask("CROP");
                }
            } else if(id == R.id.mnShare){
                runSaveTask("SHARE");
            } else if(id == R.id.mnShareFax){
                runSaveTask("FAX");
            } else if(id == R.id.mnSharePrint){
                runSaveTask("PRINT");
            } else if(id == R.id.mnShareEmail){
                runSaveTask("MAIL");
            } else if(id == R.id.mnPageText){
                // Shows the stored page text when there is some; otherwise starts OCR, which saves
                // and leaves the activity.
                if(pageText!=null && pageText.length() > 0){
                    showOcrTextDialog(pageText);
                } else {
                    runOcr();
                }
            } else if(id == R.id.mnOrganizePages){
                runSaveTask(ORGANIZE_ACTION);
            } else {
                Toast.makeText(this, "This menu option does not exist", Toast.LENGTH_SHORT).show();
            }
            return true;
        } catch (Throwable ex){
            AppUtils.logException(ex);
            return true;
        }
    }

    @Override
    public void onStart(){
        try{
            super.onStart();
            // Start and stop are reported to Google Analytics in pairs, here and in onStop.
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        } catch(Throwable ex){ AppUtils.logException(ex); }
    }
    @Override
    public void onStop(){
        try{
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        } catch(Throwable ex){ AppUtils.logException(ex); }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Falls back to imagePath for a page without a .twf; the export file is only logged here.
        File documentFile = new File(documentPath != null ? documentPath : imagePath);
        File exportFile = AppUtils.getExportFile(documentFile, false);
        Log.d(TAG, "onPrepareOptionsMenu: "+documentFile.getAbsolutePath());
        Log.d(TAG, "onPrepareOptionsMenu: "+exportFile.getAbsolutePath());
        // organizing pages needs a named document
        MenuItem organiseMenu = menu.findItem(R.id.mnOrganizePages);
        setMenuItemEnabled(organiseMenu, hasNamedDocument);

        // hide the Save menu item
        MenuItem mnSaveFile = menu.findItem(R.id.mnSaveFile);
        mnSaveFile.setVisible(false);

        // replace Recognize (OCR) text menu item with Show page text if we have recognized text
        if(pageText==null || pageText.isEmpty()) {
            menu.findItem(R.id.mnPageText).setTitle(R.string.extract_text_page_content);
        } else {
            menu.findItem(R.id.mnPageText).setTitle(R.string.show_page_text_content);
        }

        // The same icon switch as onCreateOptionsMenu, matched by simple class name and called by
        // reflection; if the method is missing, the error is logged and the menu still prepares.
        if (menu.getClass().getSimpleName().equals("MenuBuilder")){
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            }
            catch (Throwable ex) {
                AppUtils.logException(ex);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
}
