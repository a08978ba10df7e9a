/*
 * Turns touches on an overlay into either a drag or ordinary grid input. Each event is first moved
 * into the grid's coordinates through gridOffset and kept in lastX and lastY. The fields pressed,
 * started and info carry one gesture from ACTION_DOWN, through the delayed longPress runnable, to
 * ACTION_UP or ACTION_CANCEL. Until the runnable fires, events are copied to the delegate; after
 * it fires, the delegate gets a cancel and later moves go only to the listener. onDraw reads the
 * same fields and subtracts the offset again to paint the target frame and the picture under the
 * finger.
 */
package com.evvonix.scanwritr.dragndrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.R;

/**
 * The layer over the library grid. A long press on it starts a drag (onDragStart, which fills the
 * DragStartInfo); while it lasts the finger moves the dragged item's picture (onDragMove) and the
 * grid marks the item under it (updatePosition), and lifting it ends the drag (onDragEnd). Every
 * other touch goes on to the event delegate, the grid, so taps and scrolling work as without the
 * layer. Positions are given in the grid's coordinates.
 */
public class AbxDragView extends View {

    /**
     * Every callback gets grid coordinates. onDragStart may set blocked or the picture's size on
     * the info it is handed, and onDraw reads those values afterwards.
     */
    public interface OnDragListener {
        void onDragStart(float x, float y, DragStartInfo info);

        void onDragEnd(float x, float y);

        void onDragMove(float x, float y);
    }

    /** What a drag start reports back: blocked, or the dragged picture's size. */
    public static class DragStartInfo {
        /**
         * When true, moves are not reported and no picture is drawn, but the drag still runs until
         * the finger lifts.
         */
        public boolean blocked;
        /**
         * Width and height of the rectangle the bitmap is scaled into, centred on the finger.
         */
        public int width;
        public int height;
    }

    public AbxDraggableGridView gridView;
    public View eventDelegate;
    public OnDragListener dragListener;
    public Bitmap bitmap;
    public boolean drawBorder = true;
    /**
     * Held in grid coordinates; onDraw frames it only while targetPosition is 0 or more.
     */
    public final Rect target = new Rect();
    public int targetPosition = -1;
    /**
     * Created only by startDrag and cleared when the drag ends, so null means no drag has started.
     */
    public DragStartInfo info;
    /**
     * True from ACTION_DOWN until the finger lifts. startDrag checks it, so a runnable that fires
     * late starts nothing.
     */
    public boolean pressed;
    public boolean started;
    public float downX, downY, lastX, lastY;
    public final Paint paint = new Paint();
    /**
     * Posted on each ACTION_DOWN and removed when the finger lifts or moves beyond the touch slop.
     */
    public final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public AbxDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The target frame and the picture border share this paint; the stroke is 2 dp converted
        // to pixels.
        paint.setColor(AppUtils.getThemeColor(context, R.attr.generalTint));
        paint.setStrokeWidth(AppUtils.dpToPx(context, 2));
    }

    public void setGridView(AbxDraggableGridView grid) {
        gridView = grid;
    }

    public void setEventDelegate(AbxDraggableGridView delegate) {
        eventDelegate = delegate;
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setDrawBorder(boolean drawBorder) {
        this.drawBorder = drawBorder;
        invalidate();
    }

    /** The item dragged upon (in the grid's coordinates), marked; position -1 marks none. */
    public void updatePosition(int left, int top, int right, int bottom, int position) {
        target.set(left, top, right, bottom);
        targetPosition = position;
        invalidate();
    }

    /** How far the grid's corner is from this view's, on the screen. */
    public int[] gridOffset() {
        // grid stays {0, 0} when no grid view is set, so the offset is then this view's own screen
        // position.
        int[] mine = new int[2], grid = new int[2];
        getLocationOnScreen(mine);
        if (gridView != null) {
            gridView.getLocationOnScreen(grid);
        }
        // Example: this view at (0, 100) on screen and the grid at (0, 160) give (0, -60), so a
        // touch at y 200 here is y 140 in the grid.
        return new int[]{mine[0] - grid[0], mine[1] - grid[1]};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are converted before anything else, so downX, lastX and the listener all
        // work in one space.
        int[] offset = gridOffset();
        lastX = event.getX() + offset[0];
        lastY = event.getY() + offset[1];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                started = false;
                downX = lastX;
                downY = lastY;
                // startDrag runs after the system long-press timeout, unless the finger lifts or
                // moves too far first.
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                // Once a drag has started, moves are consumed here and never forwarded, so the
                // grid doesn't scroll under it.
                if (started) {
                    if (info != null && !info.blocked) {
                        dragListener.onDragMove(lastX, lastY);
                        invalidate();
                    }
                    return true;
                }
                // Moving farther than the touch slop from the down point makes the press a scroll,
                // so the long press is dropped; the move itself still goes on to the grid.
                if (Math.hypot(lastX - downX, lastY - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(longPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                pressed = false;
                // The drag state is cleared before onDragEnd, so the listener already sees the
                // view idle.
                if (started) {
                    started = false;
                    info = null;
                    bitmap = null;
                    dragListener.onDragEnd(lastX, lastY);
                    invalidate();
                    return true;
                }
                break;
        }
        // Every event not consumed by a drag reaches the grid, including the down that later
        // becomes a drag.
        forward(event, offset);
        return true;
    }

    /** The long press: the grid's own touch is cancelled and the drag asked to start. */
    public void startDrag() {
        // A press already lifted, or a missing listener, leaves the gesture as ordinary touches.
        if (!pressed || dragListener == null) {
            return;
        }
        // A cancel with zero times and position ends whatever the grid began with the press; its
        // coordinates don't matter, so no offset is added.
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        forward(cancel, new int[]{0, 0});
        cancel.recycle();
        started = true;
        info = new DragStartInfo();
        dragListener.onDragStart(lastX, lastY, info);
        invalidate();
    }

    public void forward(MotionEvent event, int[] offset) {
        if (eventDelegate == null) {
            return;
        }
        // Only a copy is offset, so the original event keeps its coordinates.
        MotionEvent copy = MotionEvent.obtain(event);
        copy.offsetLocation(offset[0], offset[1]);
        eventDelegate.dispatchTouchEvent(copy);
        copy.recycle();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] offset = gridOffset();
        // The frame is drawn whenever a position is set, even with no drag running.
        if (targetPosition >= 0) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(target.left - offset[0], target.top - offset[1], target.right - offset[0], target.bottom - offset[1], paint);
        }
        if (!started || info == null || info.blocked) {
            return;
        }
        float x = lastX - offset[0], y = lastY - offset[1];
        // Example: a 200×100 picture with the finger at (300, 400) in this view gives the
        // rectangle (200, 350, 400, 450).
        RectF picture = new RectF(x - info.width / 2f, y - info.height / 2f, x + info.width / 2f, y + info.height / 2f);
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, picture, null);
        }
        // Without a bitmap, the rectangle alone shows where the picture would be.
        if (drawBorder || bitmap == null) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(picture, paint);
        }
    }
}
