/*
 * An ArrayAdapter that shows the row at selectedPosition in bold and every other row in normal
 * weight.
 */
package app.pdfexport;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvonix.scanwritr.AppUtils;

public class SelectableArrayAdapter extends ArrayAdapter
{
    /**
     * -1 selects no row.
     */
    public int selectedPosition = -1;

    public SelectableArrayAdapter( Context context, int resource )
    {
        super( context, resource );
    }

    /**
     * Takes effect on the next getView; the list is not refreshed here.
     */
    public void setSelectedPosition( int position )
    { selectedPosition = position; }

    @Override
    public View getView( int aPosition, View aConvertView, ViewGroup aParent )
    {
        View v = super.getView( aPosition, aConvertView, aParent );
        try
        {
            if( v != null && v instanceof TextView )
            {
                // Both branches set the typeface because a recycled row view may still be bold
                // from an earlier row.
                if( aPosition == selectedPosition )
                {
                    TextView tv = (TextView) v;
                    tv.setTypeface( null, Typeface.BOLD );
                }
                else
                {
                    TextView tv = (TextView) v;
                    tv.setTypeface( null, Typeface.NORMAL );
                }
            }
        }
        catch( Throwable t )
        { AppUtils.logException( t ); }

        return v;
    }
};
