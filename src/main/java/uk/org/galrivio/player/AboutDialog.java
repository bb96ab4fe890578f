/*
 * Builds the About dialog from the activity_about layout, filling its version text and adding a
 * Close button.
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

import uk.org.galrivio.xmds.AppState;

/**
 * About Dialog: shows the application name with its version name and code.
 */
public class AboutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view becomes the dialog body through setView, so it is inflated with no parent.
        View aboutView = inflater.inflate(R.layout.activity_about, null);

        TextView version = (TextView) aboutView.findViewById(R.id.aboutVersion);
        // The about_version format gets the version name first and the version code second, both
        // read through the application context.
        version.setText(getString(R.string.about_version,
                AppState.getVersionName(getActivity().getApplicationContext()),
                AppState.getVersionCode(getActivity().getApplicationContext())));

        builder.setView(aboutView).setTitle(R.string.about_title);
        // Close only dismisses; no other buttons are set.
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }
}
