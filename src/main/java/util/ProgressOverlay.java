/*
 * Keeps the overlay view in one static field. show() builds a clickable full-screen layer with a
 * centred spinner and adds it on top of the activity's content view; dismiss() takes it away
 * again. Because the layer is clickable, it takes every touch, so nothing underneath can be
 * pressed.
 */
package util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.evvonix.scanwritr.AppState;
import com.evvonix.scanwritr.R;

/**
 * A busy overlay over the main screen (AppState.getActivity) while another screen works for it,
 * the document converter: it covers the screen and takes its touches until dismissed.
 */
public class ProgressOverlay {
    public static View overlay;

    public static void show() {
        Activity activity = AppState.getActivity();
        // Does nothing when there is no activity or an overlay is already attached, so repeated
        // calls add only one layer.
        if (activity == null || isShowing()) {
            return;
        }
        FrameLayout layer = new FrameLayout(activity);
        layer.setBackgroundColor(ContextCompat.getColor(activity, R.color.progressOverlay));
        layer.setClickable(true);
        ProgressBar progress = new ProgressBar(activity);
        layer.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(layer,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay = layer;
    }

    public static boolean isShowing() {
        // A layer detached together with its old screen counts as not showing, which lets show()
        // add a new one.
        return overlay != null && overlay.getParent() != null;
    }

    public static void dismiss() {
        if (isShowing()) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        // Cleared even when the view was already detached, so the next show() always builds a
        // fresh layer.
        overlay = null;
    }
}
