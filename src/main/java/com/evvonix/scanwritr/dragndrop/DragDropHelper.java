package com.evvonix.scanwritr.dragndrop;

import android.util.Log;
import android.view.View;

import com.evvonix.scanwritr.AppUtils;
import com.evvonix.scanwritr.ScanDocument;
import com.evvonix.scanwritr.GalleryItemView;
import com.evvonix.scanwritr.AppState;

import java.io.File;

/**
 * Static drag state shared by every grid. reset() clears all four fields together, so at most one
 * target is set at a time: an item (lastPosition), a gap (beforePosition/afterPosition) or the
 * append slot (appendPending).
 */
public abstract class DragDropHelper
{
    public static int lastPosition = -1;       // position of the item currently dragged upon (highlighted)
    public static int beforePosition = -1;     // item after the gap currently dragged into
    public static int afterPosition = -1;      // item before the gap currently dragged into
    public static boolean appendPending;       // set while dragging past the last item

    public static void doDrag(AbxDraggableGridView grid, float pt_x, float pt_y)
    {
        try
        {
            if (grid.getChildCount() < 1) return; // no child at all
            // Clamp the point into the grid so a finger outside it maps to the nearest edge. For
            // example, pt_y = -20 becomes 0, which lands in the upper scroll hit area.
            float min_x = Math.max(pt_x, 0), min_y = Math.max(pt_y, 0);
            pt_x = Math.min(min_x, grid.getWidth());
            pt_y = Math.min(min_y, grid.getHeight());

            // should we scroll the grid?
            int scrollable_height = grid.getScrollingHitAreaHeight();   // height where upper and lower hit area is located
            // The upper hit area calls scrollUp() and the lower one calls scrollDown().
            // Anywhere in between stops scrolling.
            if (pt_y <= scrollable_height)
                grid.scrollUp();
            else if (pt_y >= (grid.getHeight() - scrollable_height))
                grid.scrollDown();
            else
                grid.stopScrolling();

            boolean twocol = AppUtils.isTwoColumn();    // simply to reduce calls to the function within loop
            boolean custom = AppUtils.getLayoutMode().equals("Custom");
            // This is a child index, not an adapter position. Children are indexed from 0, while
            // pos is read from each view.
            int max_view = grid.getLastVisiblePosition() - grid.getFirstVisiblePosition();   // index of the last child currently shown on screen

            GalleryItemView view; // currently evaluated view
            int pos;           // position of currently evaluated view

            for (int i = 0; i <= max_view; i++)
            {
                view = (GalleryItemView) grid.getChildAt(i);
                if (view == null) continue;
                pos = view.getPosition();

                float top = view.getTop();                    // top edge of gridItemView
                // Bottom padding is excluded, so the padding strip under an item counts as neither
                // on it nor beside it.
                float bottom = top + (view.getHeight() - view.getPaddingBottom()); // bottom edge of gridItemView
                float item_x = view.getLeft();                // left edge of gridItemView
                float right = item_x + view.getWidth();      // right edge of gridItemView

                // First we evaluate whether we are above an item (calling onDraggedOnItem)
                if (!AppState.hasOpenDocument())
                {
                    boolean onItem;
                    // In custom mode only the middle third counts as on the item, except for the
                    // first getFixedCount() items in two-column mode. For example, a 300px-wide
                    // item is hit only between left+100 and left+200; the outer thirds fall
                    // through to the gap tests.
                    if (custom && (!twocol || pos >= AppUtils.getFixedCount()))
                    {
                        // custom mode: only the middle third of the item counts as being on it
                        float dotarea_width = view.getWidth() / 3.0f;

                        onItem = (pt_y >= top && pt_y <= bottom)
                                && pt_x >= (item_x + dotarea_width) && pt_x <= (item_x + view.getWidth() - dotarea_width);
                    }
                    else
                    {
                        // anywhere on the item counts
                        onItem = (pt_y >= top && pt_y <= bottom) &&
                            (pt_x >= item_x && pt_x <= item_x + view.getWidth());
                    }

                    if (onItem)
                    {
                        // Here we will highlight the item.
                        grid.moveDragView((int) item_x, (int) top, (int) (right), (int) (bottom), pos);
                        // Callbacks fire only when the target changes. Moving around within the
                        // same item just repositions the highlight. reset() runs first so stale
                        // gap or append state is cleared.
                        if (lastPosition != pos)
                        {
                            reset();
                            lastPosition = pos;
                            grid.onDraggedOnItem(pos);
                        }
                        return;
                    }
                }

                // Otherwise we evaluate whether we are between two items (calling onDraggedBetween)
                grid.moveDragView(0, 0, 1, 1, -1);  // remove 'selected' status from items

                // If current drag is located on the LEFT HALF view
                if ((pt_y >= top && pt_y <= bottom) && (pt_x >= item_x && pt_x <= item_x + view.getWidth() / 2.0f))
                {
                    Log.i("D&D", "doDrag: before " + pos);
                    // Moving from the right half of item pos-1 into the left half of item pos
                    // keeps the same gap (afterPosition pos-1, beforePosition pos), so no second
                    // callback fires.
                    if (beforePosition != pos)
                    {
                        reset();
                        // in two-column mode the fixed items can only be dragged upon
                        if (twocol && pos < AppUtils.getFixedCount())
                        {
                            lastPosition = pos;
                            grid.onDraggedOnItem(pos);
                            return;
                        }
                        beforePosition = pos;
                        afterPosition = pos - 1;
                        grid.onDraggedBetween(pos - 1, pos);
                    }
                    return;
                }
                else if ((pt_y >= top && pt_y <= bottom) && (pt_x >= item_x + view.getWidth() / 2.0f && pt_x <= item_x + view.getWidth()))
                {
                    // pos could be 0 here!
                    if (afterPosition != pos)
                    {
                        reset();
                        // in two-column mode the fixed items can only be dragged upon
                        if (twocol && pos < AppUtils.getFixedCount())
                        {
                            lastPosition = pos;
                            grid.onDraggedOnItem(pos);
                            return;
                        }
                        afterPosition = pos;
                        beforePosition = pos + 1;
                        grid.onDraggedBetween(pos, pos + 1);
                    }
                    return;
                }

            }
            // Dragged past the visible items in custom mode: append after the last item
            if (max_view > 0 && max_view < grid.getChildCount() && custom)
            {
                Log.i("D&D", "doDrag: after last ");
                view = (GalleryItemView) grid.getChildAt(max_view);
                if (view != null && !appendPending)
                {
                    reset();
                    appendPending = true;
                    grid.onDraggedAfterLast();
                }
                return;
            }

            // -1 tells the grid that nothing is targeted.
            grid.onDraggedOnItem(-1);
            reset();

        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    public static void reset()
    {
        // global variables
        lastPosition = -1;
        beforePosition = -1;
        afterPosition = -1;
        appendPending = false;
    }

    /**
     * Returns true and fills info with the item's padded-in size only when the point lies on an
     * unprotected item and the current document has an empty folder name. Every other path,
     * including exceptions, sets info.blocked and returns false.
     */
    public static boolean beginDrag(AbxDraggableGridView grid, float pt_x, float pt_y, AbxDragView.DragStartInfo info)
    {
        try
        {
            reset();    // clear previous start positions if there are any
            grid.moveDragView(0,0,1,1,-1);    // remove 'selected' status from items

            ScanDocument document = AppUtils.currentDocument;

            // Do nothing without a current document
            if (document == null)
            {
                info.blocked = true;
                return false;
            }

            // Do nothing while a search query filters the items
            if (!document.getQuery().equals(""))
            {
                info.blocked = true;
                return false;
            }

            int child_pos = -1;
            int max_view = grid.getLastVisiblePosition() - grid.getFirstVisiblePosition();
            for(int pos = 0; pos <= max_view; pos++)
            {
                View v = grid.getChildAt(pos);
                if(v == null) continue;

                // The hit box is the content area inside the padding, and right works out to
                // v.getRight() - paddingRight. For example, left 10, width 200 and 8px padding on
                // each side give a hit range of 18..202.
                int left = v.getLeft() + v.getPaddingLeft();
                int top = v.getTop() + v.getPaddingTop();
                int right = v.getWidth()+left-v.getPaddingRight()-v.getPaddingLeft();
                int bottom = v.getHeight()+top-v.getPaddingBottom()-v.getPaddingTop();
                if(left <= pt_x && right >= pt_x && top <= pt_y && bottom >= pt_y)
                {
                    child_pos = pos;
                    break;
                }
            }

            if (child_pos > -1)
            {
                GalleryItemView view = (GalleryItemView)grid.getChildAt(child_pos);
                if (view != null)
                {
                    // Protected document cannot be dragged
                    if (AppUtils.isProtected(new File(view.getTwfFile())))
                    {
                        info.blocked = true;
                        return false;
                    }

                    grid.startDrag(view, view.getPosition());
                    // The reported size excludes padding, matching the hit box above.
                    info.width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
                    info.height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
                    info.blocked = false;
                    return true;
                }
            }
            info.blocked = true;
            return false;
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
            info.blocked = true;
            return false;
        }
    }

    /**
     * Clears the static state, the highlight, the drag itself and scrolling, then redraws.
     */
    public static void cancelDrag(AbxDraggableGridView grid)
    {
        try
        {
            reset();
            grid.moveDragView(0,0,1,1,-1);    // remove 'selected' status from items
            grid.resetDrag();
            grid.stopScrolling();
            grid.invalidate();
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }
}
