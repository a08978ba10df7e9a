/*
 * A view that paints nothing itself: each onDraw passes its canvas to a listener set by the owner,
 * which then paints the content without subclassing the view.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view whose content its owner draws: onDraw hands the canvas to the draw listener.
 */
public class AbxDrawableView extends View {
    public interface DrawListener {
        void draw(Canvas canvas);
    }

    public DrawListener drawListener = null;

    public AbxDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawListener(DrawListener listener) {
        drawListener = listener;
        // Forces a redraw so the new listener paints at once; with a null listener the view is
        // left blank.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (drawListener != null)
            drawListener.draw(canvas);
    }
}
