/*
 * Holds a text's font settings and caches the Typeface built from them, loading it lazily. Setters
 * that change the name, bold or italic drop the cache, so the next getTypeface reloads it.
 */
package app.pdfexport;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import model.TextFont;

import com.evvonix.scanwritr.AppUtils;

public class TextStyle
{
    public String text = "";
    public String label = null;
    /**
     * Same argument order as applyFont: colour 0, size 12, not bold, not italic.
     */
    public TextFont font = new TextFont( 0, 12, "Sans Serif", false, false );
    public Typeface typeface = null;
    public Rect padding = new Rect( 0, 0, 0, 0 );
    public Rect bounds = new Rect( 0, 0, 0, 0 );
    public Point offset = null;

    public
    TextFont getFont()
    { return font; }

    public
    Typeface getTypeface( Context ctx )
    {
        if( typeface == null )
        {
            // Loaded once from the current name, bold and italic settings, then reused until one
            // of them changes.
            typeface = AppUtils.getTypeface( ctx, font.name, font.bold, font.italic );
        }
        return typeface;
    }

    public
    void setBold( boolean bold )
    {
        font.bold = bold;
        typeface = null;
    }

    /**
     * Colour and size play no part in loading the typeface, so the cache is kept.
     */
    public
    void setColor( int color )
    { font.color = color; }

    public
    void applyFont( Context context, int color, int size, String fontName, boolean bold, boolean italic )
    {
        // Replaces the font object instead of changing it, and loads the typeface at once rather
        // than waiting for getTypeface.
        font = new TextFont( color, size, fontName, bold, italic );
        typeface = AppUtils.getTypeface( context, font.name, font.bold, font.italic );
    }

    public
    void setSize( int size )
    { font.size = size; }

    public
    void setItalic( boolean italic )
    {
        font.italic = italic;
        typeface = null;
    }

    public
    void setFontName( String fontName )
    {
        font.name = fontName;
        typeface = null;
    }
}
