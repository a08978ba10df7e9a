/*
 * Hosts the screen where a captured page is enhanced before it is accepted. It reads the image
 * path from the launching intent and hands it to DocumentEnhanceState.start. Each toolbar action
 * (paper type, paper colour, background removal, accept) follows the same pattern: under lock it
 * tests and sets the busy flag, then calls a DocumentEnhanceState method outside the lock.
 * onEnhancementComplete is the only caller of clearBusy, so controls stay disabled until it runs.
 * A final completion returns the image path to the caller, and the preview is painted by
 * delegating the view's draw callback to DocumentEnhanceState.
 */
package com.evvonix.scanwritr;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.analytics.GoogleAnalytics;

import app.pdfexport.DocumentEnhanceState;
import colorpicker.ColorPickerDialog;

public class DocumentEnhanceActivity extends Activity
{
    /**
     * Cached confirmation dialog built on the first goBack and shown again by later calls.
     */
    public AlertDialog dialog = null;

    public AbxViewFlipper viewFlipper;
    public AbxDrawableView drawableView;
    public ImageButton cancelButton;
    public ImageButton colorTypeButton;
    public ImageButton grayscaleTypeButton;
    public ImageButton textTypeButton;
    public ProgressBar progressBar;
    public View shadowView;
    public AbxVerticalSeekBar backRemovalSlider;
    public ImageButton paperColorButton;
    public LinearLayout backRemovalLayout;
    
    public String imagePath;
    /**
     * Set through setBusy and cleared only by clearBusy; every action handler reads and writes it
     * under lock, so two taps cannot both start an enhancement.
     */
    public boolean busy;
    
    /**
     * Paper type codes compared with DocumentEnhanceState.getPaperType(): 0 is text, 1 is
     * coloured, and the literal 2 used below is grayscale.
     */
    public final int modeText = 0;
    public final int modeColored = 1;

    /**
     * Monitor that makes each busy test and setBusy call one atomic step; the long enhancement
     * call itself runs after the lock is released.
     */
    public Object lock = new Object();

    /**
     * Sends the path back under the same IMG_PATH key that onCreate reads, then closes the screen
     * with RESULT_OK.
     */
    public void returnResult(String imagePath)
    {
        try
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("IMG_PATH", imagePath);
            
            setResult(RESULT_OK, resultIntent);
            finish();
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }
    
    /**
     * Switches to text paper type unless work is already running or text is already active, in
     * which case the tap is ignored without disabling anything.
     */
    public void optimizeTextDocument(View view)
    {
        try
        {
            synchronized (lock)
            {
                if (busy)
                {
                    return;
                }

                if (DocumentEnhanceState.getPaperType() == modeText)
                {
                    // Text mode already selected.
                    return;
                }

                setBusy();
            }

            // Called outside the lock; the controls stay disabled until onEnhancementComplete
            // clears the busy state.
            DocumentEnhanceState.enhanceWithPaperType(
                modeText,
                false,
                null);                
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }        
    }

    /**
     * Same flow as optimizeTextDocument, but for paper type 2, the grayscale mode.
     */
    public void optimizeGrayscaleDocument(View view)
    {
        try
        {
            synchronized (lock)
            {
                if (busy)
                {
                    return;
                }

                if (DocumentEnhanceState.getPaperType() == 2)
                {
                    // Grayscale mode already selected.
                    return;
                }

                setBusy();
            }

            DocumentEnhanceState.enhanceWithPaperType(
                2,
                false,
                null);                
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }        
    }
    
    /**
     * Same flow as optimizeTextDocument, but for the coloured paper type.
     */
    public void optimizeColoredDocument(View view)
    {
        try
        {
            synchronized (lock)
            {
                if (busy)
                {
                    return;
                }

                if (DocumentEnhanceState.getPaperType() == modeColored)
                {
                    // Color mode already selected.
                    return;
                }

                setBusy();
            }

            DocumentEnhanceState.enhanceWithPaperType(
                modeColored,
                false,
                null);
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }            
    }    

    /**
     * Only logs and keeps toolbar page 0 in view; it neither reads the progress array nor changes
     * the busy state.
     */
    public void onEnhancementProgress(boolean isFinal, int []progress)
    {
        try
        {
            Log.i("DocumentEnhanceDocument", "Enhancement is in progress...");
            
            showToolbarPage(
                0);
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }            
    }
      
    /**
     * Shows toolbar page 0 when work begins, the same page the progress callback keeps in view.
     */
    public void onEnhancementStarted(boolean isFinal, int [] progress)
    {
        try
        {
            Log.i("DocumentEnhanceDocument", "Enhancement started...");
            
            showToolbarPage(
                0);
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }            
    }
     
    /**
     * A final completion, which follows applyEnhancement, returns imagePath and finishes without
     * clearing busy. Any other completion repaints the preview, re-enables the controls,
     * highlights the current paper type and shows toolbar page 1.
     */
    public void onEnhancementComplete(boolean isFinal)
    {
        try
        {
            Log.i("DocumentEnhanceDocument", "Enhancement is complete.");
            
            if (isFinal)
            {
                returnResult(imagePath);
                
                return;
            }
            
            synchronized (lock)
            {
                // Requests a repaint so the preview shows the new result, which comes through
                // drawListener.
                drawableView.invalidate();

                clearBusy();
                // Read after clearBusy so the highlight follows the type DocumentEnhanceState now
                // holds, not the button that was tapped.
                int currentMode = DocumentEnhanceState.getPaperType();
            
                updatePaperTypeHighlight(
                    currentMode);

                showToolbarPage(
                    1);
            }            
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }
    
    /**
     * Unlike the paper-type handlers, this does not compare against the current mode. It passes
     * true as the final flag, so the matching completion takes the returnResult path.
     */
    public void applyEnhancement(View view)
    {
        try
        {
            synchronized (lock)
            {
                if (busy)
                {
                    return;
                }

                setBusy();
            }
                    
            DocumentEnhanceState.enhanceCurrent(
                true,
                imagePath);
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }
    
    /**
     * Leaves the flipper alone when the requested page is already displayed, because the start and
     * progress callbacks keep asking for page 0.
     */
    public final void showToolbarPage(final int page)
    {
        try
        {
            if (viewFlipper.getDisplayedChild() != page)
            {
                viewFlipper.setDisplayedChild(
                    page);
            }
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }
    
    /**
     * Every button is first reset to transparent, so at most one button is highlighted. An unknown
     * type leaves all three cleared and does not change the visibility of the background-removal
     * controls.
     */
    public final void updatePaperTypeHighlight(int paperType)
    {
        try
        {
            int transparent = Color.argb(0, 255, 255, 255);
            
            int tintColor = AppUtils.getThemeColor(
                this,
                R.attr.generalTint);
            
            int red = Color.red(tintColor);
            int green = Color.green(tintColor);
            int blue = Color.blue(tintColor);
            
            // An alpha of 153 out of 255 gives the theme tint at about 60 percent opacity; only
            // its RGB parts are kept from the theme colour.
            int highlightColor = Color.argb(153, red, green, blue);
            
            colorTypeButton.setBackgroundColor(
                transparent);
            
            grayscaleTypeButton.setBackgroundColor(
                transparent);
            
            textTypeButton.setBackgroundColor(
                transparent);
            
            switch (paperType)
            {
                case modeColored:
                {
                    colorTypeButton.setBackgroundColor(highlightColor);

                    // The background-removal slider is visible only in text mode, matching the
                    // text-mode check in seekBarListener.
                    backRemovalLayout.setVisibility(View.INVISIBLE);                    
                    
                    break;
                }
                
                case modeText:
                {
                    textTypeButton.setBackgroundColor(highlightColor);

                    backRemovalLayout.setVisibility(View.VISIBLE);                    
                    
                    break;
                }
                
                case 2:
                {
                    grayscaleTypeButton.setBackgroundColor(highlightColor);
                    
                    backRemovalLayout.setVisibility(View.INVISIBLE);

                    break;
                }
                
                default:
                {
                    break;
                }
            }
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }
    
    /**
     * The view argument is not used, which is why onBackPressed can pass a throwaway View. After
     * the first call the cached dialog is reshown as built, so its title and message keep whatever
     * AppState.getPendingImagePath() decided at that time.
     */
    public void goBack(View view)
    {
        try
        {
            if (dialog != null)
            {
                dialog.show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // With no pending image path the dialog offers to cancel the recrop; otherwise it
            // offers to discard the document.
            if (AppState.getPendingImagePath() == null)
            {
                builder.setTitle(R.string.cancel_recrop_title);
                builder.setMessage(R.string.cancel_recrop_message);
            }
            else
            {
                builder.setTitle(R.string.discard_document_title);
                builder.setMessage(R.string.discard_document_message);
            }

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Uses the activity's field, which builder.show() has assigned by the time a
                    // button can be clicked, rather than the callback's dialog parameter.
                    DocumentEnhanceActivity.this.dialog.dismiss();

                    // Cancelling sends no IMG_PATH extra back to the caller.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    DocumentEnhanceActivity.this.dialog.dismiss();
                }
            });

            dialog = builder.show();
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // goBack ignores its view, so a new unattached View is enough to reuse the cancel-button
        // flow.
        View source = new View(
            this);
        
        goBack(source);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {            
            super.onCreate(savedInstanceState);
            
            // The title feature must be requested before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);            
            
            setContentView(R.layout.activity_document_enhance);
            
            Bundle extras = getIntent().getExtras();
            
            // A launch without extras throws a NullPointerException here; the catch logs it and
            // the rest of setup, including DocumentEnhanceState.start, is skipped.
            imagePath = extras.getString("IMG_PATH");
            
            viewFlipper = (AbxViewFlipper)findViewById(
                R.id.toolbarFlipper);
            
            drawableView = (AbxDrawableView)findViewById(
                R.id.bitmapPreview);
            
            cancelButton = (ImageButton)findViewById(
                R.id.btn_cancel);
            
            colorTypeButton = (ImageButton)findViewById(
                R.id.btn_paper_type_color);
            
            grayscaleTypeButton = (ImageButton)findViewById(
                R.id.btn_paper_type_grayscale);
            
            textTypeButton = (ImageButton)findViewById(
                R.id.btn_paper_type_text);
                    
            progressBar = (ProgressBar)findViewById(
                R.id.pb_progress);
            
            shadowView = findViewById(
                R.id.view_shadow);
            
            backRemovalSlider = (AbxVerticalSeekBar)findViewById(
                R.id.back_removal_slider);
            
            paperColorButton = (ImageButton)findViewById(
                    R.id.btn_paper_color);
            
            backRemovalLayout = (LinearLayout)findViewById(
                    R.id.back_removal_layout);
                        
            drawableView.setDrawListener(
                drawListener);
            
            backRemovalSlider.setOnSeekBarChangeListener(
                seekBarListener);
            
            // Controls start disabled so nothing can be triggered before the first enhancement
            // pass completes and calls clearBusy.
            synchronized (lock)
            {
                setBusy();
            }
            
            // The activity is passed in together with the path, and setup finishes by wiring the
            // buttons.
            DocumentEnhanceState.start(
                this,
                imagePath);

            bindButtons();
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }
    
    /**
     * Each listener looks up its own button again instead of using the clicked view v. Only
     * changePaperColor reads the view, and only for its context.
     */
    public final void bindButtons()
    {
        try
        {
            findViewById(
                R.id.btn_cancel).setOnClickListener(
                    new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    goBack(
                        findViewById(
                            R.id.btn_cancel));
                }
            });

            findViewById(
                R.id.btn_paper_type_color).setOnClickListener(
                    new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    optimizeColoredDocument(
                        findViewById(
                            R.id.btn_paper_type_color));
                }
            });

            findViewById(
                R.id.btn_paper_type_grayscale).setOnClickListener(
                    new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    optimizeGrayscaleDocument(
                            findViewById(
                            R.id.btn_paper_type_grayscale));
                }
            });

            findViewById(
                R.id.btn_paper_type_text).setOnClickListener(
                    new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    optimizeTextDocument(
                        findViewById(
                            R.id.btn_paper_type_text));
                }
            });

            findViewById(
                R.id.btn_accept_enhancement).setOnClickListener(
                    new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    applyEnhancement(
                        findViewById(
                            R.id.btn_accept_enhancement));
                }
            });

            findViewById(
                R.id.btn_paper_color).setOnClickListener(
                    new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    changePaperColor(
                        findViewById(
                            R.id.btn_paper_color));
                }
            });            
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }
    
    /**
     * Opens the picker preset to the current paper colour. It is not blocked while busy; the
     * listener decides later whether the choice is used.
     */
    public void changePaperColor(View view)
    {
        Context context = view.getContext();

        colorPickerDialog = new ColorPickerDialog(context, DocumentEnhanceState.getPaperColor(), colorPickerListener);
        colorPickerDialog.show();
    }
    
    /**
     * Cancelling the picker does nothing.
     */
    public ColorPickerDialog.ColorPickerListener colorPickerListener = new ColorPickerDialog.ColorPickerListener()
    {
        @Override
        public void onCancel(ColorPickerDialog dialog)
        {
        }

        @Override
        public void onColorChanged(ColorPickerDialog dialog, int newColor)
        {
            synchronized (lock)
            {
                if (busy)
                {
                    return;
                }

                // A colour chosen while another paper type is active is dropped and the controls
                // stay enabled.
                if (DocumentEnhanceState.getPaperType() != modeText)
                {                    
                    // Paper color only applies to text mode.
                    return;
                }

                setBusy();
            }

            // The packed ARGB int is split into channels and alpha is dropped; for example
            // 0xFF336699 gives 51, 102 and 153.
            int[] rgb = new int[3];

            rgb[0] = Color.red(newColor);
            rgb[1] = Color.green(newColor);
            rgb[2] = Color.blue(newColor);

            DocumentEnhanceState.enhanceWithPaperColor(
                rgb[0], rgb[1], rgb[2],
                false,
                null);
        }
    };    
    
    /**
     * Only releasing the thumb starts work, so dragging does not queue an enhancement for every
     * intermediate value.
     */
    public SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            try
            {
                synchronized (lock)
                {
                    if (busy)
                    {
                        return;
                    }

                    if (DocumentEnhanceState.getPaperType() != modeText)
                    {
                        // Background removal only applies to text mode.
                        return;
                    }

                    setBusy();
                }

                // The raw progress value is passed on unchanged in the slider's own range.
                int progress = seekBar.getProgress();

                DocumentEnhanceState.enhanceWithBackgroundRemoval(progress, false, null);
            }
            catch (Throwable ex)
            {
                AppUtils.logException(ex);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
        }
    };    
    
    /**
     * Painting of the preview is delegated to DocumentEnhanceState, so the view shows whatever
     * image that state currently holds.
     */
    public AbxDrawableView.DrawListener drawListener = new AbxDrawableView.DrawListener()
    {
        @Override
        public void draw(Canvas canvas)
        {
            try
            {
                DocumentEnhanceState.drawPreview(
                    canvas);
            }
            catch (Throwable ex)
            {
                AppUtils.logException(ex);
            }
        }
    };    
    
    /**
     * The activity is always detached from DocumentEnhanceState. Bitmaps are released only when
     * the activity is really finishing, not when it is destroyed to be recreated after a
     * configuration change.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            
            DocumentEnhanceState.detach();
            
            if (isFinishing())
            {
                DocumentEnhanceState.releaseBitmaps();

                return;
            }            
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }
    
    /**
     * Open dialogs are dismissed so they do not outlive the window. The goBack dialog stays cached
     * and is shown again by the next goBack.
     */
    @Override
    public void onPause()
    {
        try
        {
            super.onPause();

            if (colorPickerDialog != null && colorPickerDialog.getDialog() != null
                    && colorPickerDialog.getDialog().isShowing())
            {
                colorPickerDialog.getDialog().dismiss();
            }
            
            if (dialog != null && dialog.isShowing())
            {
                dialog.dismiss();
            }
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }

    /**
     * Paired with onStop so analytics records when this screen is visible.
     */
    @Override
    public void onStart()
    {
        try
        {
            super.onStart();
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }

    @Override
    public void onStop()
    {
        try
        {
            super.onStop();
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }
            
    /**
     * Undoes setBusy field by field. It must run on the UI thread because it changes views, and
     * onEnhancementComplete calls it while holding lock.
     */
    public final void clearBusy()
    {
        try
        {
            busy = false;

            progressBar.setVisibility(View.INVISIBLE);

            shadowView.setVisibility(View.INVISIBLE);

            cancelButton.setEnabled(true);
            colorTypeButton.setEnabled(true);
            grayscaleTypeButton.setEnabled(true);
            textTypeButton.setEnabled(true);
            backRemovalSlider.setEnabled(true);
            paperColorButton.setEnabled(true);
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }        
    }
    
    /**
     * Callers hold lock when calling this, so the flag is set in the same step as the busy check.
     */
    public final void setBusy()
    {
        try
        {
            busy = true;
            
            progressBar.setVisibility(View.VISIBLE);
            
            shadowView.setVisibility(View.VISIBLE);
            
            cancelButton.setEnabled(false);
            colorTypeButton.setEnabled(false);
            grayscaleTypeButton.setEnabled(false);
            textTypeButton.setEnabled(false);
            backRemovalSlider.setEnabled(false);
            paperColorButton.setEnabled(false);
        }
        catch (Throwable ex)
        {
            AppUtils.logException(ex);
        }
    }
    
    /**
     * Stays null until changePaperColor first runs; onPause checks for that before dismissing it.
     */
    public ColorPickerDialog colorPickerDialog;
}
