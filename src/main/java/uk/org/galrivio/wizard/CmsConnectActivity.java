/*
 * A setup screen where the user enters a CMS address and key and connects. startConnect checks
 * both fields, then runs a ConnectTask off the UI thread that checks the XMDS URL can be reached,
 * saves the values to the default shared preferences, reapplies AppSettings and registers through
 * CmsRegistrar; the result drives showProgress, which cross-fades the form, progress and success
 * views. connectTask also acts as a guard: while it is set, further connect requests are ignored,
 * and it is cleared in onPostExecute or onCancelled. On success the screen closes, or moves to the
 * licence screen when the CMS does not provide the licence; two buttons switch to the licence or
 * code screens after a short delay.
 */
package uk.org.galrivio.wizard;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import app.diagnostics.Logger;
import app.zalsanex.soap.XmdsBase;

import uk.org.galrivio.player.InfoScreen;
import uk.org.galrivio.player.LayoutIds;
import uk.org.galrivio.player.StringIds;
import uk.org.galrivio.player.ViewIds;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.CmsRegistrar;

/**
 * Presents a Welcome Wizard
 */
public class CmsConnectActivity extends Activity {

    /**
     * Request code for the permission request made in onCreate.
     */
    private final int permissionRequestCode = 1;

    private EditText serverAddressField;
    private EditText serverKeyField;
    private TextView statusView;

    // UI references.
    private View formView;
    private View progressView;
    private View successView;
    /**
     * Non-null only while an attempt is running.
     */
    private ConnectTask connectTask = null;

    public void startConnect() {

        // Ignores further taps or enter presses while an attempt is in progress.
        if (connectTask != null) {
            return;
        }

        // Reset errors.
        serverAddressField.setError(null);
        serverKeyField.setError(null);
        // Clears the error text from a previous failed attempt.
        statusView.setText("");

        // Store values at the time of the connect attempt.
        String serverAddress = serverAddressField.getText().toString();
        String serverKey = serverKeyField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check a server key has been entered.
        if (Strings.isNullOrEmpty(serverKey)) {
            serverKeyField.setError(getString(StringIds.FIELD_REQUIRED));
            focusView = serverKeyField;
            cancel = true;
        }

        // Check a server address has been entered.
        if (Strings.isNullOrEmpty(serverAddress)) {
            serverAddressField.setError(getString(StringIds.FIELD_REQUIRED));
            // Set after the key check, so when both fields are empty the address field gets the
            // focus.
            focusView = serverAddressField;
            cancel = true;
        }

        if (cancel) {
            // focusView is always set when cancel is true, since each branch that sets cancel also
            // sets it.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to perform the connect attempt.
            showProgress(true, false);
            connectTask = new ConnectTask(serverAddress, serverKey);
            // Passes one null argument, which doInBackground ignores.
            connectTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public void showProgress(final boolean show, final boolean success) {
        // The form shows only when both flags are false: show=true gives form GONE and progress
        // VISIBLE; show=false, success=true gives form GONE and success VISIBLE; both false bring
        // the form back.
        final int formVisibility = (success || show) ? View.GONE : View.VISIBLE;
        final int progressVisibility = show ? View.VISIBLE : View.GONE;

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility changes only when the fade ends, so the view stays laid out while its alpha
        // changes.
        formView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(formVisibility);
            }
        });

        successView.animate().setDuration(shortAnimTime).alpha(
                success ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                successView.setVisibility(success ? View.VISIBLE : View.GONE);
            }
        });

        // Set before the fade so the spinner is visible while fading in, and again at the end so
        // it is removed after fading out.
        progressView.setVisibility(progressVisibility);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(progressVisibility);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.CMS_CONNECT);

        Xibo.setActive(true);

        // Get the elements
        statusView = (TextView)findViewById(ViewIds.STATUS_TEXT);
        serverAddressField = (EditText)findViewById(ViewIds.SERVER_ADDRESS);

        // Get the password box and set a listener
        serverKeyField = (EditText)findViewById(ViewIds.SERVER_KEY);
        serverKeyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Starts a connect on enter: the action id matching ViewIds.SERVER_ADDRESS, or
                // IME_NULL, which a hardware enter key sends.
                if (id == ViewIds.SERVER_ADDRESS || id == EditorInfo.IME_NULL) {
                    startConnect();
                    return true;
                } else {
                    return false;
                }
            }
        });

        CheckBox showKeyCheckBox = (CheckBox)findViewById(ViewIds.SHOW_KEY_CHECKBOX);
        showKeyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows the key in plain text; unchecked masks it again as a password.
                if (b) {
                    serverKeyField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    serverKeyField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });

        // Get the connect button and set a listener
        Button connectButton = (Button)findViewById(ViewIds.CONNECT_BUTTON);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startConnect();
            }
        });

        // Set the buttons
        Button licenceButton = (Button)findViewById(ViewIds.LICENCE_BUTTON);
        licenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves this screen after 200 ms through goToLicenceAction, which finishes this
                // activity.
                new Handler().postDelayed(goToLicenceAction, 200);
            }
        });
        Button codeButton = (Button)findViewById(ViewIds.CODE_BUTTON);
        codeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(goToCodeAction, 200);
            }
        });

        formView = findViewById(ViewIds.FORM);
        successView = findViewById(ViewIds.SUCCESS_VIEW);
        progressView = findViewById(ViewIds.PROGRESS_VIEW);

        // If we are in Android M and the user has not provided permission to read the EXTERNAL STORAGE
        // or access fine location, request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, permissionRequestCode);
            } else {
                // No permission required
                Logger.forTag("CmsConnectActivity").info("All protected permissions are granted.");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refilled from AppSettings each time the screen becomes visible, replacing text typed but
        // not yet saved.
        serverAddressField.setText(AppSettings.getServerAddress());
        serverKeyField.setText(AppSettings.getServerKey());

        Editable editTextServerAddress = serverAddressField.getText();
        // Puts the cursor at the end of the text; the same is done for the key below.
        Selection.setSelection(editTextServerAddress, editTextServerAddress.length());

        Editable editTextServerKey = serverKeyField.getText();
        Selection.setSelection(editTextServerKey, editTextServerKey.length());
    }

    @Override
    protected void onStop() {
        try {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, which clears
            // connectTask and restores the form.
            if (connectTask != null)
                connectTask.cancel(true);
        } catch (Exception e) {
            // We don't have this connect task
        }
        super.onStop();
    }

    /**
     * Posted through a Handler; starts the code screen and finishes this one.
     */
    private Runnable goToCodeAction = new Runnable() {
        @Override
        public void run() {
            try {
                Intent intent = new Intent(getApplicationContext(), CmsConnectCodeActivity.class);
                startActivity(intent);
                finish();
            }
            catch (NullPointerException e) {
                // We don't have this context so can't go to code.
            }
        }
    };

    /**
     * Closes the wizard once a connect has succeeded.
     */
    private Runnable finishAction = new Runnable() {
        @Override
        public void run() {
            try {
                finish();
            }
            catch (NullPointerException e) {
                // We don't have this context so can't finish.
            }
        }
    };

    /**
     * Used both by the licence button and after a success when the CMS does not provide the
     * licence.
     */
    private Runnable goToLicenceAction = new Runnable() {
        @Override
        public void run() {
            try {
                Intent intent = new Intent(getApplicationContext(), LicenceCheckActivity.class);
                startActivity(intent);
                finish();
            }
            catch (NullPointerException e) {
                // We don't have this context so can't go back to licence check.
            }
        }
    };

    /**
     * Represents an asynchronous task that connects to the CMS and registers
     * the display.
     */
    private class ConnectTask extends AsyncTask<Void, Void, Boolean> {

        // The CMS address
        private final String serverAddress;

        // The CMS key
        private final String serverKey;

        /**
         * Written on the background thread and read in onPostExecute on the UI thread.
         */
        private String resultMessage;
        /**
         * Set only when the reachability check fails; on a licensing failure it stays null.
         */
        private String errorMessage;

        ConnectTask(String serverAddress, String serverKey) {
            this.serverAddress = serverAddress;
            this.serverKey = serverKey;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Audit logging is forced on for the attempt and restored to this saved value on both
            // return paths.
            boolean oldAudit = AppSettings.isAuditLogging();

            AppSettings.setAuditLogging(true);

            // Check the XMDS address can be reached
            if (!XmdsBase.checkUrlReachable(getApplicationContext(), serverAddress + "/xmds.php?what")) {
                // The recent log text becomes errorMessage, shown in the status line by
                // onPostExecute.
                resultMessage = getString(StringIds.CONNECT_FAILED);
                errorMessage = InfoScreen.getRecentLog(getApplicationContext(), 3);
                AppSettings.setAuditLogging(oldAudit);
                return false;
            }

            // Save the CMS address and key (even though they might not be correct)
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("serverAddress", this.serverAddress);
            editor.putString("serverKey", this.serverKey);
            editor.apply();

            // Re-apply the app settings
            AppSettings.applyPreferences(sharedPreferences, getApplicationContext(), true);

            // Register against the CMS
            CmsRegistrar registrar = new CmsRegistrar(getApplicationContext());
            registrar.register();

            // The outcome comes from AppState after registration, not from register itself.
            resultMessage = AppState.getLicenceStatus();
            AppSettings.setAuditLogging(oldAudit);
            // When this is false, errorMessage is null, so the status line is emptied and the
            // licence status appears as the address field's error.
            return AppState.getLicensed();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new attempt can start straight away.
            connectTask = null;

            if (success) {
                // Relies on the success view being a TextView in the layout.
                TextView successMessage = (TextView)successView;
                successMessage.setText(resultMessage);
                statusView.setVisibility(View.INVISIBLE);
            } else {
                statusView.setText(errorMessage);
                statusView.setVisibility(View.VISIBLE);
            }

            // With success the form stays hidden and the success view fades in; on failure the
            // form returns.
            showProgress(false, success);

            if (success) {
                // The 1500 ms delay leaves the success message on screen before moving on.
                if (AppSettings.isLicenceProvidedByCms()) {
                    // Close the wizard
                    new Handler().postDelayed(finishAction, 1500);
                } else {
                    // Go to the licence page
                    new Handler().postDelayed(goToLicenceAction, 1500);
                }
            } else {
                // On failure resultMessage is either the connect-failed text or the licence
                // status.
                serverAddressField.setError(resultMessage);
                serverAddressField.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the guard and brings the form back without showing success.
            connectTask = null;
            showProgress(false, false);
        }
    }
}
