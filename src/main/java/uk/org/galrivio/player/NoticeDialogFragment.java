package uk.org.galrivio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

/**
 * Input dialog whose result goes to the host activity through NoticeDialogListener. requestCode is
 * only stored here so the host can read it back.
 */
public class NoticeDialogFragment extends DialogFragment
{
	private int requestCode;
	
	/**
	 * @return the requestCode
	 */
	public int getRequestCode()
	{
		return getArguments() != null ? getArguments().getInt("requestCode") : requestCode;
	}

	/**
	 * @param requestCode the requestCode to set
	 */
	public void setRequestCode(int requestCode)
	{
		this.requestCode = requestCode;
		// Kept in the arguments as well, so a dialog re-created by the system still has it
		Bundle arguments = new Bundle();
		arguments.putInt("requestCode", requestCode);
		setArguments(arguments);
	}

	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog, String password);
        public void onDialogNegativeClick(DialogFragment dialog);
    }
    
    // Use this instance of the interface to deliver action events
    NoticeDialogListener listener;
    
    /**
     * Sets up the Listener when we attach the interface
     */
    @Override
    public void onAttach(Activity activity)
    {
    	// The host must implement the listener. Attaching to any other activity fails immediately
    	// with the activity's name, rather than later when a button is pressed.
    	super.onAttach(activity);
    	
    	// Verify that the host activity implements the callback interface
    	try {
    		// Instantiate the NoticeDialogListener so we can send events to the host
    		listener = (NoticeDialogListener)activity;
    	} catch (ClassCastException e) {
    		// The activity doesn't implement the interface, throw exception
    		throw new ClassCastException(activity.toString()
    				+ " must implement NoticeDialogListener");
    	}
    }
    
    /* (non-Javadoc)
     * @see android.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        
        // The inflated layout must contain the EditText looked up below. Otherwise input is null
        // and the OK click throws.
        View view = inflater.inflate(LayoutIds.g, null);
        builder.setView(view);
        
        final EditText input = (EditText) view.findViewById(ViewIds.n);

        // Chain together various setter methods to set the dialog characteristics
        builder.setTitle(StringIds.x)
        	   .setCancelable(false)
        	   .setPositiveButton("OK", new DialogInterface.OnClickListener()
        	   {
                   public void onClick(DialogInterface dialog, int id)
                   {
                	   // Send the input back to the hosting Activity
                	   String value = input.getText().toString();
                	   
                	   // The raw text is passed on, even when it is empty. Any checking is left to
                	   // the host.
                	   listener.onDialogPositiveClick(NoticeDialogFragment.this, value);
                   }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                	   // Because the dialog is not cancelable, back presses and outside taps do
                	   // not close it. The two buttons are the only way out, so the host always
                	   // receives exactly one of the two callbacks.
                	   dialog.dismiss();
                	   
                	   // Send the negative button event back to the host activity
                	   listener.onDialogNegativeClick(NoticeDialogFragment.this);
                   }
               });

        // The fragment sets its own cancelable flag on the dialog, over the builder's
        setCancelable(false);

        // Get the AlertDialog from create()
        return builder.create();
    }

}
