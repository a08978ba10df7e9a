/*
 * Draws a horizontal page slider: a thumb showing the current page slides across the area left of
 * the thumb button, and touches are turned into events for an OnPageChangeListener. setPages
 * stores the count and page, then updateThumbPosition turns the page into a left margin through
 * pageBounds, and moveThumb applies it. During a drag, onTouchEvent feeds finger positions to
 * moveThumb, which maps them back to a page with pageForPosition and stores that in
 * currentPageView's tag. On release the tag becomes currentPage. That tag, the thumb's layout
 * params and the width from onSizeChanged are the state these methods share.
 */
package com.evvonix.scanwritr.pageslider;

import com.evvonix.scanwritr.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;

import com.evvonix.scanwritr.AbxImageButton;
import com.evvonix.scanwritr.AppUtils;


public class PageSlider extends RelativeLayout {
    public Context context = null;
    public TextView titleView = null;
    public TextView subtitleView = null;
    public TextView currentPageView = null;
    public TextView pageCountView = null;
    public AbxImageButton thumbButton = null;
    public LinearLayout thumbLayout = null;
    public int pageCount = 0;
    public int currentPage = 0;
    /**
     * width is set only in onSizeChanged; until then the sliding width is negative, the geometry
     * methods return their fallbacks and updateThumbPosition returns early.
     */
    public int width = 0;
    /**
     * dragging turns true only after a press moves beyond touchSlop; pressed marks that a down was
     * accepted.
     */
    public boolean dragging = false;
    public int touchSlop = 0;
    public int windowTouchSlop = 0;
    /**
     * Holds the action index of the pointer that went down, which up and move events compare
     * against; INVALID_POINTER_ID means no press is in progress.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    public float downX = 0;
    public boolean pressed = false;
    /**
     * downX is where the press began, and thumbOffset is the finger's offset inside the thumb,
     * subtracted on each move so the thumb keeps its place under the finger.
     */
    public int thumbOffset = 0;
    public boolean layoutPending = false;

    public interface OnPageChangeListener {
        void onPageTapped(View view, int page);
        void onPageButtonClicked(View view, int currentPage);
        void onPageDragEnded(View view, int newPage);
    }

    public OnPageChangeListener pageChangeListener = null;

    public void setOnPageChangeListener(OnPageChangeListener l) {
        pageChangeListener = l;
    }
    public class PageSpan
    {
        public int start;
        public int end;

        public PageSpan(int start, int end)
        {
            this.start = start;
            this.end = end;
        }

        public int length() {
            return end - start;
        }

        public int getStart()
        {
            return start;
        }
    }

    public PageSlider(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_page_slider, this, true);
        // Children are read by position, so view_page_slider must keep the order title, subtitle,
        // button, count, thumb, with the page text as the thumb's first child.
        titleView = (TextView)this.getChildAt(0);
        subtitleView = (TextView)this.getChildAt(1);
        thumbButton = (AbxImageButton)this.getChildAt(2);
        pageCountView = (TextView)this.getChildAt(3);
        thumbLayout = (LinearLayout)this.getChildAt(4);
        currentPageView = (TextView)thumbLayout.getChildAt(0);

        thumbButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (pageChangeListener != null) {
                        // The page sent is the one in currentPageView's tag. Until setPages or
                        // moveThumb sets that tag, the cast unboxes null, and the resulting
                        // exception is logged instead of reaching the listener.
                        pageChangeListener.onPageButtonClicked(PageSlider.this, (Integer)currentPageView.getTag());
                    }
                } catch (Throwable x) {
                    AppUtils.logException(x);
                }
            }
        });

        subtitleView.setText("1");

        ViewConfiguration vc = ViewConfiguration.get(context);
        // touchSlop decides when a press becomes a drag, and windowTouchSlop widens the thumb's
        // hit range in getThumbOffset.
        touchSlop = vc.getScaledTouchSlop();
        windowTouchSlop = vc.getScaledWindowTouchSlop();
    }

    private int getSlidingAreaWidth()
    {
        // With width 500 and a 60 px button, the thumb travels over 440 px.
        return width - thumbButton.getWidth();
    }

    /**
     * Maps an x position to a 1-based page. With a sliding width of 440 and offsets of 20 each,
     * 400 px remain; 10 pages make each page 40 px, so position 120 gives offset 100 and
     * floor(2.5)+1 = 3. At the far right the formula gives pageCount+1, which is clamped back to
     * pageCount.
     */
    public final int pageForPosition(int position, int thumbLeftOffset, int thumbRightOffset)
    {
        float areaWidth = getSlidingAreaWidth() - thumbLeftOffset - thumbRightOffset;
        if (areaWidth <= 0 || pageCount <= 0)
            return 1;

        float pageSize = areaWidth / (float)(pageCount);
        if (pageSize <= 0)
            return 1;

        int offset = position - thumbLeftOffset;
        int page = ((int)Math.floor(offset / pageSize)) + 1;
        if (page < 0)
            page = 0;
        if (page > pageCount)
            page = pageCount;
        return page;
    }

    /**
     * With the same numbers, page 3 spans from 20 + 2*40 = 100 to 140, which is the inverse of
     * pageForPosition.
     */
    public final PageSpan pageBounds(int page, int thumbLeftOffset, int thumbRightOffset)
    {
        float areaWidth = getSlidingAreaWidth() - thumbLeftOffset - thumbRightOffset;
        if (areaWidth <= 0 || pageCount <= 0)
            return new PageSpan(0, 0);

        float pageSize = areaWidth / pageCount;

        int start = (int)(thumbLeftOffset + (page - 1) * pageSize);
        int end = (int)(start + pageSize);
        return new PageSpan(start, end);
    }

    /**
     * Returns the X offset relative to the left edge of the thumb view (thumbLayout)
     * if X lies on the thumb, widened by customOffset on each side, or Integer.MIN_VALUE if not.
     */
    public final int getThumbOffset(float x, float y, int customOffset)
    {
        // Returns Integer.MIN_VALUE until the thumb has been laid out. Only x is compared.
        if (thumbLayout == null || thumbLayout.getWidth() == 0)
            return Integer.MIN_VALUE;
        // With leftMargin 100, thumb width 40 and customOffset 8, the hit range is 92 to 148. x 95
        // returns -5, because the result is measured from the real left edge and not the widened
        // one.
        RelativeLayout.LayoutParams layoutParams = (LayoutParams)thumbLayout.getLayoutParams();
        float startX = layoutParams.leftMargin - customOffset;
        float endX = startX + customOffset + thumbLayout.getWidth() + customOffset;
        float startY = getHeight() - thumbLayout.getHeight() - getHeight();
        if (x < startX || x > endX)
            return Integer.MIN_VALUE;
        return (int)(x - (startX + customOffset));
    }

    public final int thumbOffsetOrCenter(float x, float y, int customOffset)
    {
        int offsetX = getThumbOffset(x, y, customOffset);
        if (offsetX == Integer.MIN_VALUE) {
            // Because of this fallback the method never returns Integer.MIN_VALUE: a miss gives
            // half the thumb width, so a later drag centres the thumb under the finger.
            offsetX = (int) (thumbLayout.getWidth() / 2.0F);
        }
        return offsetX;
    }

    public final void wrapThumbHeight() {
        try {
            if (thumbLayout == null || currentPageView == null)
                return;
            if (thumbLayout.getLayoutParams().height == RelativeLayout.LayoutParams.WRAP_CONTENT)
                return;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)thumbLayout.getLayoutParams();
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.topMargin = 0;
            thumbLayout.setLayoutParams(params);
        } catch (Throwable x) {
            AppUtils.logException(x);
        }
    }

    public final void expandThumb() {
        try {
            if (thumbLayout == null || currentPageView == null)
                return;
            // Paired with wrapThumbHeight: a down on the thumb or the start of a drag switches to
            // full height with a 3 dp top margin, and release restores wrap height with no margin.
            // The early returns avoid a setLayoutParams call that would request another layout.
            if (thumbLayout.getLayoutParams().height == RelativeLayout.LayoutParams.MATCH_PARENT)
                return;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)thumbLayout.getLayoutParams();
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.topMargin = AppUtils.dpToPx(context, 3);
            thumbLayout.setLayoutParams(params);

        } catch (Throwable x) {
            AppUtils.logException(x);
        }
    }

    public void setPages(int pageCount, int currentPage)
    {
        this.pageCount = pageCount;
        this.currentPage = currentPage;
        // Text and tag are set before updateThumbPosition, so the label still shows the new page
        // even when that method returns early.
        pageCountView.setText("" + pageCount);
        currentPageView.setText("" + currentPage);
        currentPageView.setTag(currentPage);
        updateThumbPosition();
    }

    public final void updateThumbPosition()
    {
        // While dragging the finger controls the thumb, so setPages does not move it.
        if (width <= 0 || thumbLayout == null || dragging)
            return;
        int thumbWidth = thumbLayout.getWidth();
        if (thumbWidth <= 0)
            return;
        int thumbHalfWidth = (int)(thumbWidth / 2.0f);
        int thumbLeft = 0;

        // The first and last pages are pinned to the two ends rather than placed through
        // pageBounds, so the thumb reaches both edges exactly.
        if (currentPage == 1)
            thumbLeft = 0;
        else if (currentPage == pageCount)
            thumbLeft = getSlidingAreaWidth() - thumbWidth;
        else {
            PageSpan pageBounds = pageBounds(currentPage, thumbHalfWidth, thumbHalfWidth);
            // slop centres the thumb in its page slot: a 60 px slot and a 40 px thumb give
            // (60-40)/2 = 10. A slot narrower than the thumb makes it negative and shifts the
            // thumb left.
            int slop = (pageBounds.length() - thumbWidth) / 2;
            thumbLeft = pageBounds.getStart() + slop;
        }

        moveThumb(thumbLeft, currentPage);
    }

    public final void moveThumb(int leftMargin, int page)
    {
        int halfWidth = (int)(thumbLayout.getWidth() / 2.0f);
        if (leftMargin < 0)
            leftMargin = 0;
        // Keeps the margin between 0 and the sliding width minus the thumb width; a 440 px area
        // with a 40 px thumb caps it at 400.
        if (thumbLayout.getWidth() + leftMargin > getSlidingAreaWidth())
            leftMargin = getSlidingAreaWidth() - thumbLayout.getWidth();
        RelativeLayout.LayoutParams layoutParams = (LayoutParams)thumbLayout.getLayoutParams();
        layoutParams.setMargins(leftMargin,
                layoutParams.topMargin,
                layoutParams.rightMargin,
                layoutParams.bottomMargin);

        int calculatedPage = 0;
        // -1 marks a drag, so the page comes from the thumb centre. Since leftMargin is at least
        // 0, the offset passed on is at least 0, and the page is never below 1.
        if (page != -1) {
            currentPageView.setText("" + page);
            currentPageView.setTag(page);
        } else {
            calculatedPage = pageForPosition(leftMargin + halfWidth, halfWidth, halfWidth);
            currentPageView.setText("" + calculatedPage);
            currentPageView.setTag(calculatedPage);
        }

        // The margin was changed on the existing params object, so a layout is requested
        // explicitly; layoutPending lets the next onLayout run its visibility setup.
        post(new Runnable() {
            @Override
            public void run() {
                layoutPending = true;
                requestLayout();
            }
        });
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Once the thumb is VISIBLE this block is skipped for good. With one page the thumb stays
        // INVISIBLE, so the block runs once after each thumb move (its setText asks for a layout).
        if (!layoutPending || thumbLayout.getVisibility() == VISIBLE)
            return;
        layoutPending = false;

        if (pageCount > 1) {
            subtitleView.setText("1");
            subtitleView.setVisibility(VISIBLE);
            thumbLayout.setVisibility(VISIBLE);
            pageCountView.setVisibility(VISIBLE);
        } else {
            // With one page or none, the subtitle shows pages_subtitle with both placeholders set
            // to 1, and the thumb and the count are hidden.
            subtitleView.setText(this.getResources().getString(R.string.pages_subtitle)
                    .replace("#PAGENO#", "1")
                    .replace("#PAGECOUNT#", "1"));
            subtitleView.setVisibility(VISIBLE);
            thumbLayout.setVisibility(INVISIBLE);
            pageCountView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = w;
        // Posted: the children are laid out only after this, and the thumb's width is needed.
        post(new Runnable() {
            @Override
            public void run() {
                updateThumbPosition();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With fewer than two pages there is nothing to drag, so touches go to RelativeLayout.
        if (pageCount < 2)
            return super.onTouchEvent(ev);

        int action = MotionEventCompat.getActionMasked(ev);
        int actionIndex = MotionEventCompat.getActionIndex(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                    activePointerId = actionIndex;
                    // Only a press on the widened thumb expands it; the press itself is accepted
                    // anywhere through thumbOffsetOrCenter.
                    int offset = getThumbOffset(ev.getX(), ev.getY(), windowTouchSlop);
                    if (offset != Integer.MIN_VALUE)
                        expandThumb();
                    offset = thumbOffsetOrCenter(ev.getX(), ev.getY(), windowTouchSlop);
                    if (offset != Integer.MIN_VALUE) {
                        pressed = true;
                        downX = ev.getX();
                        thumbOffset = offset;
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (actionIndex == activePointerId) {
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    pressed = false;
                    wrapThumbHeight();
                    // dragging is cleared before updateThumbPosition, which returns at once while
                    // it is true; the thumb then snaps from the finger's position to the slot of
                    // the page held in the tag.
                    if (dragging) {
                        dragging = false;
                        currentPage = (Integer)currentPageView.getTag();
                        updateThumbPosition();
                        if (pageChangeListener != null) {
                            pageChangeListener.onPageDragEnded(this, (Integer) currentPageView.getTag());
                        }
                    } else {
                        if (pageChangeListener != null) {
                            // A press without a drag reports the stored currentPage, not the page
                            // under the finger.
                            pageChangeListener.onPageTapped(this, currentPage);
                        }
                    }
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                // With touchSlop 8 and downX 100, a move to 105 does nothing; a move to 110
                // expands the thumb and starts the drag. Only later moves shift the thumb, to x
                // minus the offset captured at the down.
                if (dragging && actionIndex == activePointerId) {
                    moveThumb((int)(ev.getX() - thumbOffset), -1);
                } else if (pressed && Math.abs(ev.getX() - downX) > touchSlop) {
                    expandThumb();
                    dragging = true;
                }
                return true;
        }

        return true; // handled
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
