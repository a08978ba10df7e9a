/*
 * Builds an alert dialog holding a colour swatch and three 0-255 sliders for red, green and blue,
 * seeded from the given colour with its alpha dropped. Each slider move recomputes the color field
 * from all three sliders and repaints the swatch, so the field always matches the swatch. OK
 * passes that field to the listener, Cancel reaches onCancel through the dialog's cancel path, and
 * onShow fires when the dialog appears. Nothing is displayed until show is called.
 */
package colorpicker;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.evvonix.scanwritr.AppUtils;

/**
 * Picks a colour with a red, a green and a blue slider over a swatch of the colour. OK hands the
 * colour to the listener; the listener also hears when the dialog shows and when it is cancelled.
 */
public class ColorPickerDialog implements SeekBar.OnSeekBarChangeListener {
    public interface ColorPickerListener {
        default void onShow(ColorPickerDialog dialog) {
        }

        default void onCancel(ColorPickerDialog dialog) {
        }

        void onColorChanged(ColorPickerDialog dialog, int color);
    }

    public int color;
    public ColorPickerListener listener;
    public AlertDialog dialog;
    public View swatch;
    public SeekBar[] channels = new SeekBar[3];

    public ColorPickerDialog(Context context, int color, ColorPickerListener listener) {
        // Rebuilding from the three channels drops the alpha, so a translucent input becomes
        // opaque; e.g. 0x80FF0000 becomes 0xFFFF0000.
        this.color = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
        this.listener = listener;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = AppUtils.dpToPx(context, 16);
        layout.setPadding(padding, padding, padding, padding);
        swatch = new View(context);
        swatch.setBackgroundColor(this.color);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 48)));
        // The sliders start from the argument's channels, which equal those of the stored colour
        // because only alpha was removed.
        int[] values = {Color.red(color), Color.green(color), Color.blue(color)};
        int[] tints = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            channels[i] = new SeekBar(context);
            channels[i].setMax(255);
            channels[i].setProgress(values[i]);
            channels[i].setProgressTintList(ColorStateList.valueOf(tints[i]));
            channels[i].setThumbTintList(ColorStateList.valueOf(tints[i]));
            // The dialog is the listener for all three sliders; setProgress runs above before this
            // is set, so the starting values do not trigger onProgressChanged.
            channels[i].setOnSeekBarChangeListener(this);
            layout.addView(channels[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onColorChanged(this, this.color))
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .setOnCancelListener(d -> listener.onCancel(this))
                .create();
        dialog.setOnShowListener(d -> listener.onShow(this));
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // All three sliders are read, not just the one that moved, and fromUser is ignored so
        // programmatic changes update too; e.g. progress 255, 128, 0 gives 0xFFFF8000.
        color = Color.rgb(channels[0].getProgress(), channels[1].getProgress(), channels[2].getProgress());
        swatch.setBackgroundColor(color);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
