/*
 * Places child views left to right and wraps onto a new line when the next child would cross the
 * available width, or when the previous child asks for a break. onMeasure works out every child's
 * position and stores it in that child's FlowLayoutParams (left, top). onLayout only reads those
 * stored values, so a measure pass must come before each layout pass. A child's own spacing, when
 * it is zero or more, replaces the layout-wide horizontalSpacing for the gap after that child.
 * drawChild draws red marker lines that show each child's spacing and line breaks.
 */
package com.evvonix.scanwritr.flowlayout;

import com.evvonix.scanwritr.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.evvonix.scanwritr.AppUtils;


public class AbxFlowLayout extends ViewGroup
{
    //-------------------------------------------------------------------------
    // Public classes
    //-------------------------------------------------------------------------

    static public class FlowLayoutParams extends LayoutParams
    {
        /**
         * Set by onMeasure and read by onLayout. They are never read from XML attributes.
         */
        public int		left;
        public int		top;
        /**
         * A value of -1 means the layout's horizontalSpacing is used. Zero or more replaces it for
         * the gap to the right of this child only.
         */
        public int		horizontalSpacing;
        /**
         * When true, the following child starts a new line even if it would still fit on the
         * current one.
         */
        public boolean breakLine;

        public FlowLayoutParams(int width, int height)
        {
            super(width, height);
            // -1 marks that this child has no spacing of its own.
            horizontalSpacing = -1;
        }

        public FlowLayoutParams(Context c, AttributeSet attrs)
        {
            super(c, attrs);

            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.AbxFlowLayout_LayoutParams);
            try
            {
                // A missing attribute gives -1, so the layout-wide spacing applies.
                horizontalSpacing	= a.getDimensionPixelSize(R.styleable.AbxFlowLayout_LayoutParams_layout_horizontalSpacing, -1);
                breakLine			= a.getBoolean(R.styleable.AbxFlowLayout_LayoutParams_layout_breakLine, false);
            }
            finally
            {
                // Recycling in finally returns the TypedArray even when a read throws.
                a.recycle();
            }
        }
    }

    //-------------------------------------------------------------------------
    // Variables
    //-------------------------------------------------------------------------

    public int horizontalSpacing;
    /**
     * Added between lines only, never above the first line or below the last.
     */
    public int verticalSpacing;
    /**
     * Used only by drawChild, for the red spacing and line-break markers.
     */
    public Paint paint;

    //-------------------------------------------------------------------------
    // Constructor
    //-------------------------------------------------------------------------

    public AbxFlowLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        try
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AbxFlowLayout);
            try
            {
                // Both spacings default to 0 when the XML leaves them out.
                horizontalSpacing = a.getDimensionPixelSize(R.styleable.AbxFlowLayout_horizontalSpacing, 0);
                verticalSpacing = a.getDimensionPixelSize(R.styleable.AbxFlowLayout_verticalSpacing, 0);
            }
            finally
            {
                a.recycle();
            }

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(0xFFFF0000);
            paint.setStrokeWidth(2.0f);
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }

    }

    //-------------------------------------------------------------------------
    // Overriden methods (ViewGroup)
    //-------------------------------------------------------------------------

    @Override
    public FlowLayoutParams generateDefaultLayoutParams()
    {
        return new FlowLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public FlowLayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new FlowLayoutParams(getContext(), attrs);
    }

    @Override
    public FlowLayoutParams generateLayoutParams(LayoutParams p)
    {
        // Only width and height are carried over. The spacing is -1, so these params use the
        // layout's spacing.
        return new FlowLayoutParams(p.width, p.height);
    }

    @Override
    public boolean checkLayoutParams(LayoutParams p)
    {
        // Only FlowLayoutParams pass this check. ViewGroup turns any other params into
        // FlowLayoutParams through generateLayoutParams, which is what lets onMeasure, onLayout
        // and drawChild cast without checking.
        return (p instanceof FlowLayoutParams);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        try
        {
            boolean returnValue = super.drawChild(canvas, child, drawingTime);

            FlowLayoutParams params = (FlowLayoutParams) child.getLayoutParams();
            // For a positive spacing this draws a horizontal line across the gap, starting at the
            // child's right edge at its vertical centre, with 8px ticks at both ends.
            if (params.horizontalSpacing > 0)
            {
                float x = child.getRight();
                float y = child.getTop() + child.getHeight() / 2.0f;
                canvas.drawLine(x, y - 4.0f, x, y + 4.0f, paint);
                canvas.drawLine(x, y, x+params.horizontalSpacing, y, paint);
                canvas.drawLine(x+params.horizontalSpacing, y - 4.0f, x+params.horizontalSpacing, y + 4.0f, paint);
            }
            // A line break is marked by a small L shape that runs 6px down and then 6px right from
            // the centre of the child's right edge.
            if (params.breakLine)
            {
                float x = child.getRight();
                float y = child.getTop() + child.getHeight() / 2.0f;
                canvas.drawLine(x, y, x, y + 6.0f, paint);
                canvas.drawLine(x, y + 6.0f, x + 6.0f, y + 6.0f, paint);
            }

            return returnValue;
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
        // Returns false only when drawing throws.
        return false;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b)
    {
        try
        {
            int count = getChildCount();
            for (int i = 0; i < count; i++)
            {
                View child = getChildAt(i);
                FlowLayoutParams params = (FlowLayoutParams) child.getLayoutParams();
                // The child is placed at the spot stored during onMeasure, at its measured size.
                child.layout(params.left, params.top, params.left + child.getMeasuredWidth(), params.top
                        + child.getMeasuredHeight());
            }
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        try
        {
            // This is the right limit for the running x position: a child wraps once its left
            // position plus its width passes this value.
            int sizeWidth		= MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
            // In UNSPECIFIED mode no wrapping happens at all, breakLine included, so every child
            // stays on one line.
            boolean modeWidth	= MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

            int paddingTop		= getPaddingTop();
            int paddingLeft		= getPaddingLeft();

            int count			= getChildCount();

            int width			= 0, height = 0;
            // usedWidth is the right edge of the last child placed on the current line, with no
            // trailing spacing.
            int usedWidth		= paddingLeft;
            int lineHeight		= 0;
            int maxWidth		= 0;
            int horizontalSpacing = 0;
            boolean lineBreak	= false;

            for (int i = 0; i < count; i++)
            {
                View child = getChildAt(i);

                // Each child is measured against the layout's own specs, before its width is read.
                measureChild(child, widthMeasureSpec, heightMeasureSpec);

                FlowLayoutParams params = (FlowLayoutParams) child.getLayoutParams();

                horizontalSpacing = this.horizontalSpacing;
                width = child.getMeasuredWidth();

                if (params.horizontalSpacing >= 0)
                    horizontalSpacing = params.horizontalSpacing;

                // The local paddingLeft is the running x position, not the padding. Example:
                // sizeWidth 200, x at 115 after a 100px child plus 10 spacing, next child 90 wide:
                // 115 + 90 = 205 > 200, so it moves to the next line.
                if (modeWidth && (lineBreak || (width + paddingLeft) > sizeWidth))
                {
                    // Adds the finished line's height plus the gap below it. The current line's
                    // height is only added after the loop.
                    height += (lineHeight + verticalSpacing);
                    paddingLeft = getPaddingLeft();
                    lineHeight = 0;
                    // Line width leaves out the trailing spacing. For example, with left padding
                    // 5, children 100 and 80 wide and spacing 10, usedWidth is 5 + 110 + 90 - 10
                    // = 195.
                    maxWidth = Math.max(maxWidth, usedWidth);
                }

                // lineHeight tracks the tallest child on the current line.
                lineHeight = Math.max(lineHeight, child.getMeasuredHeight());

                params.left = paddingLeft;
                params.top = paddingTop + height;

                // The spacing that moves the x position is this child's, and it fills the gap
                // after it.
                paddingLeft += (width + horizontalSpacing);

                usedWidth = paddingLeft - horizontalSpacing;

                // A break flag on this child forces a wrap before the next child.
                lineBreak = params.breakLine;
            }

            // The widest line plus right padding. resolveSize then limits both sizes to what the
            // parent's specs allow.
            width = Math.max(maxWidth, usedWidth) + getPaddingRight();
            height = paddingTop + height + lineHeight + getPaddingBottom();

            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        }
        catch (Throwable e)
        {
            AppUtils.logException(e);
        }
    }
}
