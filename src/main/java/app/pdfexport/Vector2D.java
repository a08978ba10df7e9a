/*
 * A 2D vector of doubles whose operations return new vectors and leave the receiver unchanged.
 */
package app.pdfexport;

public class Vector2D
{
    public double x = 0.0;
    public double y = 0.0;

    public final static Vector2D ZERO = new Vector2D( 0.0, 0.0 );

    public Vector2D( double x, double y )
    {
        this.x = x;
        this.y = y;
    }

    public
    Vector2D add( Vector2D other)
    { return new Vector2D( x + other.x, y + other.y ); }

    public
    double length()
    { return Math.sqrt( x * x + y * y ); }

    public
    Vector2D scale( double factor )
    { return new Vector2D( x * factor, y * factor ); }

    public
    Vector2D normalize()
    {
        double length = length();
        // A zero-length vector normalizes to zero instead of dividing by zero, which would give
        // NaN components.
        if( length == 0.0 )
        { return new Vector2D( 0.0, 0.0 ); }
        else
        { return new Vector2D( x / length, y / length ); }
    }

    public
    Vector2D subtract( Vector2D other )
    { return new Vector2D(x - other.x, y - other.y); }
}
