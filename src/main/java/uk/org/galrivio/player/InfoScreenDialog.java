/*
 * Dialog fragment that shows an InfoScreen's status and warning in two text views and refreshes
 * them every ten seconds until it is dismissed. setInfoScreen should be called before the dialog
 * is created so the first fill happens in onCreateDialog. A Timer thread then posts refreshTask to
 * the UI thread, and onDismiss sets the dismissed flag, cancels the timer and drops the InfoScreen
 * reference.
 */
package uk.org.galrivio.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.galrivio.data.LogEntry;

import java.util.Timer;
import java.util.TimerTask;

import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Info Screen Dialog
 */
public class InfoScreenDialog extends DialogFragment {
    public final String tag = "XFA:InfoScreenDialog";
    /**
     * Set in onDismiss and read on the timer thread, which posts no refresh once it is true.
     */
    private boolean dismissed = false;
    private InfoScreen infoScreen = null;
    private TextView statusText = null;
    private TextView warningText = null;

    /**
     * Created in onCreateDialog and cancelled and cleared in onDismiss.
     */
    private Timer refreshTimer = null;

    /**
     * constructor
     */
    public InfoScreenDialog() {
        super();
    }

    /**
     * Is this dialog dismissed?
     *
     * @return true if this fragment is dismissed
     */
    public boolean isDismissed() {
        return this.dismissed;
    }

    /**
     * Set info screen
     *
     * @param infoScreen
     */
    public void setInfoScreen(InfoScreen infoScreen) {
        this.infoScreen = infoScreen;
    }

    /**
     * Runs on the UI thread; the null checks cover text views that were not found, and the catch
     * covers the InfoScreen being cleared by onDismiss after the task was posted.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (statusText != null)
                    statusText.setText(infoScreen.getStatus());

                if (warningText != null)
                    warningText.setText(infoScreen.getWarning());
            } catch (NullPointerException e) {
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog from the infoscreen layout
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View infoView = inflater.inflate(LayoutIds.infoScreen, null);
        builder.setView(infoView).setTitle(StringIds.infoScreenTitle);
        try {
            this.statusText = (TextView) infoView.findViewById(ViewIds.statusText);
            this.warningText = (TextView) infoView.findViewById(ViewIds.warningText);

            // Without an InfoScreen the views start empty, and the timer below skips every refresh
            // until one is set.
            if (this.infoScreen != null) {
                this.statusText.setText(this.infoScreen.getStatus());
                this.warningText.setText(this.infoScreen.getWarning());
            }
        } catch (NullPointerException e) {
            // Reached when a view id is missing from the inflated layout, so setText is called on
            // null.
            TaskDispatcher.reportError(new LogEntry(getActivity().getApplicationContext(), this.tag, "NullPointer setting up info screen - must be one of the text views"));
        }


        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Schedule the timer to refresh our status
        this.refreshTimer = new Timer();
        // The first run has no delay and then repeats every 10 seconds on the timer's own thread,
        // so view updates are posted to the UI thread; once the fragment is detached getActivity
        // returns null, and the resulting exception is swallowed.
        this.refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (!dismissed && infoScreen != null)
                        getActivity().runOnUiThread(refreshTask);
                } catch (NullPointerException e) {
                }
            }
        }, 0, 10 * 1000); // every 10 seconds


        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The flag is set before the timer is cancelled, so any tick that checks it afterwards
        // posts nothing.
        this.dismissed = true;

        // Stop the timer
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }

        this.infoScreen = null;

        // Call the base on dismiss.
        super.onDismiss(dialog);
    }
}
