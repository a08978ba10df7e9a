/*
 * Draws two centred white outline rectangles over the camera preview. onMeasure recomputes both
 * rectangles from the measured size on every measure pass. onDraw paints them while showRectangles
 * is on and the outer rectangle is non-empty. The outer rectangle's long side runs along the
 * view's long side. The inner rectangle shares the outer's short side and is shorter along the
 * long axis.
 */
package app.pdfexport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class OverlayView extends View
{
    public int width = 0;
    public int height = 0;

    public Paint strokePaint = new Paint();
    public Paint outlinePaint = new Paint();
    public RectF outerRect = new RectF( 0, 0, 0, 0 );
    public RectF innerRect = new RectF( 0, 0, 0, 0 );
    /**
     * Toggled through setShowRectangles, which also invalidates the view so the change is drawn.
     */
    public Boolean showRectangles = Boolean.TRUE;

    public OverlayView( Context context )
    {
        super( context );
        setupPaints();
    }

    public final void setupPaints()
    {
        strokePaint.setColor( Color.WHITE );
        strokePaint.setStyle( Paint.Style.STROKE );
        strokePaint.setStrokeWidth( 3f );

        outlinePaint.setColor( Color.WHITE );
        outlinePaint.setStyle( Paint.Style.STROKE );
        outlinePaint.setStrokeWidth( 3 );
    }

    @Override
    public void onDraw( Canvas canvas )
    {
        try
        {
            super.onDraw( canvas );
            // The size check skips drawing before the first measure, while both rectangles are
            // still empty.
            if( showRectangles
                && outerRect.width() >= 1
                && outerRect.height() >= 1 )
            {
                canvas.drawRect( outerRect, strokePaint );
                canvas.drawRect( innerRect, outlinePaint );
            }
        }
        catch( Exception e )
        { e.printStackTrace(); }
    }

    @Override
    public void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        try
        {
            // Takes the given sizes whatever the measure mode, so the overlay fills the layout
            // params it was given.
            width = MeasureSpec.getSize( widthMeasureSpec );
            height = MeasureSpec.getSize( heightMeasureSpec );
            setMeasuredDimension( width, height );

            if( width >= 1 && height >= 1 )
            {
                // the outer rectangle has a 1:sqrt(2) aspect ratio and fills at most 90% of the view
                double side = 0.9 * Math.min( width, height );
                double hypot = Math.sqrt( 2.0 ) * side;
                // Example: for a 1080×1440 view, side = 972 and hypot ≈ 1374.6. That exceeds 0.9 ×
                // 1440 = 1296, so hypot becomes 1296 and side ≈ 916.4.
                if( hypot > 0.9 * Math.max( width, height ) )
                {
                    hypot = 0.9 * Math.max( width, height );
                    side = hypot / Math.sqrt( 2 );
                }

                // The inner rectangle's long side is this fixed multiple of the short side: about
                // 1185.9 in the 1080×1440 example, against 1296 for the outer rectangle.
                double innerSide = 1.294117647 * side;
                // In landscape the long sides run horizontally; otherwise they run vertically, as
                // in the portrait example.
                if( width > height )
                {
                    outerRect.set(
                            (float)( ( width - hypot ) / 2.0 ),
                            (float)( ( height - side ) / 2.0 ),
                            (float)( width - ( width - hypot ) / 2.0 ),
                            (float)( height - ( height - side ) / 2.0 ) );


                    innerRect.set(
                            (float)( ( width - innerSide ) / 2.0 ),
                            (float)( ( height - side ) / 2.0 ),
                            (float)( width - ( width - innerSide ) / 2.0 ),
                            (float)( height - ( height - side ) / 2.0 ) );

                }
                else
                {
                    outerRect.set(
                            (float)( ( width - side ) / 2.0 ),
                            (float)( ( height - hypot ) / 2.0 ),
                            (float)( width - ( width - side ) / 2.0 ),
                            (float)( height - ( height - hypot ) / 2.0 ) );

                    innerRect.set(
                            (float)( ( width - side ) / 2.0 ),
                            (float)( ( height - innerSide ) / 2.0 ),
                            (float)( width - ( width - side ) / 2.0 ),
                            (float)( height - ( height - innerSide ) / 2.0 ) );
                }
            }
        }
        catch( Exception e )
        { e.printStackTrace(); }
    }

    public void setShowRectangles( Boolean showRectangles )
    {
        this.showRectangles = showRectangles;
        invalidate();
    }
}
