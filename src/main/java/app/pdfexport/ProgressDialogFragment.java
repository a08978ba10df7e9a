/*
 * Shows a progress dialog whose title, message, cancel-button setting and task live in static
 * fields, so they outlast any one fragment instance. onCreateDialog builds the dialog from those
 * fields. Its Cancel button is added only when cancelable is set at that moment, and it calls
 * cancel(true) on the shared task. newInstance and setCurrent replace the tracked fragment;
 * setCurrent also copies the stored title and message into the new one.
 */
package app.pdfexport;

import com.evvonix.scanwritr.R;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;


public class ProgressDialogFragment extends DialogFragment
{
    public static BackgroundTask task = null;
    public static boolean cancelable = true;
    public static String title = "";
    public static String message = "";
    public static ProgressDialogFragment current = new ProgressDialogFragment();

    static public
    BackgroundTask getTask() { return task; }

    static public
    ProgressDialogFragment getCurrent()
    {
        return current;
    }

    static public
    ProgressDialogFragment newInstance()
    {
        // A new dialog starts cancelable again. To hide the button, disableCancelButton must come
        // after this call and before the dialog is created.
        cancelable = true;
        current = new ProgressDialogFragment();
        return current;
    }

    static public
    void setCurrent(ProgressDialogFragment f)
    {
        current = f;
        if( current != null )
        {
            current.setMessage( message );
            current.setTitle( title );
        }
    }

    static public
    void disableCancelButton( boolean disable )
    {
        cancelable = !disable;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        Log.d( "AbxProgressDialog", "onCreate: called" );
        super.onCreate( savedInstanceState );
        // Back presses and outside taps can't dismiss the dialog. Only the Cancel button acts, and
        // it only cancels the task.
        setCancelable( false );
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        Log.d( "AbxProgressDialog", "onCreateDialog: called" );
        ProgressDialog progressDialog = new ProgressDialog( getActivity() );
        progressDialog.setTitle( title );
        progressDialog.setMessage( message );

        if( cancelable )
        {
            progressDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            if (getTask() != null)
                            { getTask().cancel( true ); }
                        }
                    } );
        }
        return progressDialog;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        Log.d( "AbxProgressDialog", "onSaveInstanceState: " );
        super.onSaveInstanceState( outState );
        outState.putString( "Title", title );
        outState.putString( "Message", message );
    }

    /**
     * Stores the message for later dialogs, and also updates the dialog now if this fragment is
     * showing one.
     */
    public void setMessage( String newMessage )
    {
        message = newMessage;
        ProgressDialog pd = (ProgressDialog)getDialog();
        if( pd != null )
        { pd.setMessage( newMessage ); }
    }

    public void setTask( BackgroundTask task )
    {
        ProgressDialogFragment.task = task;
    }

    /**
     * The title is only stored, so it appears when a dialog is next built.
     */
    public void setTitle( String title )
    {
        ProgressDialogFragment.title = title;
    }
};
