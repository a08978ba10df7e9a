package app.pdfexport;

import android.graphics.drawable.Drawable;

/**
 * Immutable list entry pairing a label and a tag with either a drawable or a drawable resource id;
 * toString returns the label, so views that show items by toString display it.
 */
public class OptionItem {

    public final String label;
    public final Drawable icon;
    public final int iconRes;
    public final Object tag;

    public OptionItem(String label, Drawable icon, Object tag) {
        this.label = label;
        this.icon = icon;
        // With a drawable given, iconRes is 0; the other constructor leaves icon null instead.
        this.iconRes = 0;
        this.tag = tag;
    }

    public OptionItem(String label, int iconRes, Object tag) {
        this.label = label;
        this.icon = null;
        this.iconRes = iconRes;
        this.tag = tag;
    }

    @Override
    public String toString() {
        return label;
    }
}
