/*
 * Logs debug messages tagged with the calling method's class, name and line, read from a stack
 * trace.
 */
package app.pdfexport;

import android.util.Log;

public class TraceLogger
{
    public TraceLogger()
    {
        Log.d( "Constructing class", getCallerName( 1 ) );
    }

    public
    void logMessage( String message )
    {
        Log.d( getCallerName( 1 ), message );
    }

    public final
    String getCallerName( int level )
    {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        // Index 0 is getCallerName itself, so level 1 gives index 2: the caller of logMessage or
        // of the constructor.
        StackTraceElement caller = stackTrace[ level + 1 ];
        return caller.getClassName() + "." + caller.getMethodName() + "(Line " + caller.getLineNumber() + ")";
    }
}
