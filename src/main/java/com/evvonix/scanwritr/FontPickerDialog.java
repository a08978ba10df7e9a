/*
 * Shows a single-choice dialog of the .ttf fonts in the app's fonts asset folder, named without
 * the extension and sorted by file name. The caller builds it with the current font and a
 * listener, then calls showPicker. A pick stores the new name in font, reports it and closes the
 * dialog. Every close, picked or cancelled, ends in onFontPickerDismissed.
 */
package com.evvonix.scanwritr;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the fonts the app carries (assets/fonts/&lt;name&gt;.ttf, loaded by AppUtils.getTypeface)
 * with the current one checked. Picking one hands its name to the listener; the listener hears
 * when the list closes, picked or not.
 */
public class FontPickerDialog {
    public interface FontPickerListener {
        void onFontSelected(FontPickerDialog fontPickerDialog, String fontName);

        void onFontPickerDismissed(FontPickerDialog fontPickerDialog);
    }

    public Context context;
    public String font;
    public FontPickerListener listener;

    public FontPickerDialog(Context context, String font, FontPickerListener listener) {
        this.context = context;
        this.font = font;
        this.listener = listener;
    }

    public void showPicker() {
        List<String> names = new ArrayList<>();
        try {
            String[] files = context.getAssets().list("fonts");
            Arrays.sort(files);
            for (String file : files) {
                // Only .ttf files count, and cutting the last four characters turns "Serif.ttf"
                // into "Serif".
                if (file.endsWith(".ttf"))
                    names.add(file.substring(0, file.length() - 4));
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
        final String[] fonts = names.toArray(new String[0]);
        new AlertDialog.Builder(context)
                .setTitle(R.string.font)
                .setSingleChoiceItems(fonts, names.indexOf(font), (dialog, which) -> {
                    font = fonts[which];
                    listener.onFontSelected(this, font);
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> listener.onFontPickerDismissed(this))
                .show();
    }
}
