/*
 * Turns a standard seek bar on its side by swapping width and height in measuring and sizing and
 * rotating the canvas before drawing. Touches are read along the view's height and turned into a
 * progress value directly. The superclass touch handling is never called, so the start and stop
 * calls to the listener are made here. That is why the listener is kept in a field as well as
 * passed on.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A seek bar standing upright: the bottom is 0 and the top is the maximum. The listener is told
 * when a drag starts and ends, as with the plain seek bar.
 */
public class AbxVerticalSeekBar extends AppCompatSeekBar {
    /**
     * Kept so onTouchEvent can call the start and stop callbacks itself.
     */
    public OnSeekBarChangeListener listener = null;

    public AbxVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are swapped, so the superclass lays out its track along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measures as if lying flat, and the measured sides are then swapped back.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The rotation turns the bar upright, and the shift by the height brings it back into
        // view, so the superclass's left end shows at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar or one not yet laid out takes no touches. The zero check also keeps the
        // division below from dividing by zero.
        if (!isEnabled() || getHeight() == 0)
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                // fall through: the press sets the value too
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Distance from the top, as a share of the height, counts down from the maximum.
                // With max 100, height 200 and y 50, progress is 100 - 25 = 75. Touches above or
                // below the bar are clamped to the range 0 to max.
                int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
                setProgress(Math.max(0, Math.min(getMax(), progress)));
                // The thumb is placed again for the new value.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null)
                    listener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }
}
