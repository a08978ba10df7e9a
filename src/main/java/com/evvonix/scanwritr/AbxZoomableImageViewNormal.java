/*
 * Subclass adding only the XML-inflation constructor, so all drawing, zooming and touch handling
 * come from its superclass.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page background used when AppUtils.isBugFixRendererEnabled() is off; it draws and zooms the
 * page as AbxZoomableImageViewWithBugFix does.
 */
public class AbxZoomableImageViewNormal extends AbxZoomableImageViewWithBugFix {
    public AbxZoomableImageViewNormal(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
