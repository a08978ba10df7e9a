/*
 * Edits bold, italic, color, size and font for a piece of text, starting from the TEXT_PROPERTY
 * extras of the launching intent and returning the edited values from finish. After
 * loadTextProperties fills the widgets, the widgets themselves hold the state: the color as an
 * Integer tag on colorButton, the font name as fontButton's text, and the size as the edit box
 * text. The color and font pickers write back into those buttons through the two listener fields,
 * and finish reads all of them to build the result intent. onCreate has to find the views before
 * loading and load before binding, because the color click reads the tag that loading sets.
 */
package com.evvonix.scanwritr;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import colorpicker.ColorPickerDialog;
import app.pdfexport.TraceLogger;

import com.google.android.gms.analytics.GoogleAnalytics;

public class TextPropertiesActivity extends AppCompatActivity {

    public CheckBox boldCheckBox;
    public CheckBox italicCheckBox;
    public Button fontButton;
    public Button colorButton;
    public EditText sizeEditText;
    public ColorPickerDialog colorPicker;
    public FontPickerDialog fontPicker = null;

    /**
     * Each change updates both the tag, which the next picker and finish read, and the visible
     * background.
     */
    public ColorPickerDialog.ColorPickerListener colorPickerListener = new ColorPickerDialog.ColorPickerListener() {

        @Override
        public void onShow(ColorPickerDialog colorPicker) {
        }

        @Override
        public void onColorChanged(ColorPickerDialog colorPicker, int colorValue) {
            colorButton.setTag(colorValue);
            colorButton.setBackgroundColor(colorValue);
        }
    };

    public FontPickerDialog.FontPickerListener fontPickerListener = new FontPickerDialog.FontPickerListener() {

        @Override
        public void onFontSelected(FontPickerDialog fontPickerDialog, String fontName) {
            // Shows the chosen name in its own typeface so the button previews the font.
            // invalidate forces a redraw.
            fontButton.setText(fontName);
            fontButton.setTypeface(AppUtils.getTypeface(
                    getApplicationContext(), fontName, false, false));
            fontButton.invalidate();
        }

        @Override
        public void onFontPickerDismissed(FontPickerDialog fontPickerDialog) {
        }
    };

    public TraceLogger logger = new TraceLogger();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Unlike the export screen, this one sets its theme before super.onCreate.
        setTheme(R.style.scanWritrMainCompat);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.text_properties_layout);

        Toolbar toolbar = this.findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.text_properties);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        boldCheckBox = findViewById(R.id.rb_text_properties_bold);
        italicCheckBox = findViewById(R.id.rb_text_properties_italic);
        fontButton = findViewById(R.id.tv_text_properties_selected_font);
        colorButton = findViewById(R.id.ib_text_properties_color);
        sizeEditText = findViewById(R.id.et_text_properties_size);

        // Must run after the views above are found, since it writes into them.
        loadTextProperties(getIntent());
        bindListeners();

        AppUtils.logAnalyticsEvent(getApplication(), getApplicationContext(), "P039");
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            // Reports start and stop to Google Analytics. Any failure is logged, not thrown.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public final void loadTextProperties(Intent intent) {
        // Any nonzero flag ticks its box, and a zero leaves the box as the layout set it. When the
        // extras are missing, color defaults to black and size to 12.
        int boldFlag = intent.getIntExtra("TEXT_PROPERTY_BOLD", 0);
        int italicFlag = intent.getIntExtra("TEXT_PROPERTY_ITALIC", 0);
        int colorValue = intent.getIntExtra("TEXT_PROPERTY_COLOR", Color.BLACK);
        int sizeValue = intent.getIntExtra("TEXT_PROPERTY_SIZE", 12);
        String fontName = intent.getStringExtra("TEXT_PROPERTY_FONT");

        if (boldFlag != 0) {
            boldCheckBox.setChecked(true);
        }

        if (italicFlag != 0) {
            italicCheckBox.setChecked(true);
        }

        // Keeps the color in the tag so that clicks and finish can read it back as an Integer. The
        // size is shown as decimal text.
        colorButton.setTag(colorValue);
        colorButton.setBackgroundColor(colorValue);
        sizeEditText.setText(Integer.toString(sizeValue));
        fontButton.setText(fontName);

        // Uses the same typeface lookup as the font listener, so the button starts out drawn in
        // the loaded font.
        Typeface tf = AppUtils.getTypeface(getApplicationContext(), fontName, false, false);
        fontButton.setTypeface(tf);
        fontButton.invalidate();
    }

    public final void bindListeners() {

        // Bold, italic and size are read straight from their widgets when finish runs.
        boldCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        italicCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        sizeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        colorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logger.logMessage("Starting color picker dialog.");

                // Unboxes the tag to int, so loadTextProperties must have set it first. A new
                // dialog is made on each click and replaces the field.
                colorPicker = new ColorPickerDialog(v.getContext(),
                        (Integer) colorButton.getTag(), colorPickerListener);
                colorPicker.show();
            }
        });

        fontButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // Passes the current button text, cast to String, as the starting font.
                fontPicker = new FontPickerDialog(v.getContext(),
                        (String) fontButton.getText(), fontPickerListener);
                fontPicker.showPicker();
            }
        });
    }

    /**
     * Every exit, including back and home, passes through here, so the result is RESULT_OK with
     * the current values, unless the size box holds no number: then no result is set and the
     * editor keeps the text as it was (RESULT_CANCELED).
     */
    @Override
    public void finish() {
        int size;
        try {
            // Example: "14" gives 14, and "-3" is accepted as -3. " 14" with a leading space, or
            // "12.5", throws and skips the result.
            size = Integer.parseInt(sizeEditText.getText().toString());
        } catch (NumberFormatException e) {
            super.finish();
            return;
        }
        Intent returnIntent = new Intent();
        // A ticked box is sent as 0xFFFFFFFF, which is -1 as an int. loadTextProperties treats any
        // nonzero value as set, so the flag survives a round trip.
        returnIntent.putExtra("TEXT_PROPERTY_BOLD", (boldCheckBox.isChecked() ? 0xFFFFFFFF : 0));
        returnIntent.putExtra("TEXT_PROPERTY_ITALIC", (italicCheckBox.isChecked() ? 0xFFFFFFFF : 0));
        returnIntent.putExtra("TEXT_PROPERTY_SIZE", size);
        // Size and color go back as int extras, and the font goes back as the button's
        // CharSequence text.
        returnIntent.putExtra("TEXT_PROPERTY_COLOR", (int) colorButton.getTag());
        returnIntent.putExtra("TEXT_PROPERTY_FONT", fontButton.getText());

        setResult(RESULT_OK, returnIntent);

        super.finish();
    }
}
