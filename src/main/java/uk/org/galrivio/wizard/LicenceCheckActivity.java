/*
 * Collects an email address, saves it and runs a licence check in the background, then shows the
 * outcome. onCreate fills the field from settings, locks it when the licence comes from the CMS,
 * and shows the current licence status. Submitting a non-empty address swaps the form for a
 * spinner through showState and starts LicenceTask. The task tries the remote check and falls back
 * to the local one, then stores the result. Back on the main thread it either shows the success
 * view and closes after 1.5 s, or restores the form with an error on the field; the licenceTask
 * field blocks overlapping submissions until it is cleared.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import app.galrivio.data.LogEntry;

import uk.org.galrivio.player.R;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.LicenceChecker;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Activity for collecting the Email address for the purpose of getting a licence
 */
public class LicenceCheckActivity extends Activity {
    private View progressView;
    private View formView;
    private View successView;

    private EditText emailInput;

    /**
     * Non-null while a check runs; submitEmail returns early in that case, and the task clears it
     * when it finishes or is cancelled.
     */
    private LicenceTask licenceTask = null;
    /**
     * Posted 1.5 s after a successful check so the success view is visible before closing; a
     * NullPointerException from finishing is swallowed.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                finish();
                finish();
            } catch (NullPointerException e) {
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licence_check);

        // Get the previously entered email address
        emailInput = findViewById(R.id.emailInput);
        emailInput.setText(AppSettings.getEmailAddress());
        // When the CMS supplies the licence, the address cannot be edited and the explanation
        // stays visible; otherwise the explanation is hidden.
        if (AppSettings.isLicenceProvidedByCms()) {
            // Cannot edit
            emailInput.setEnabled(false);
        } else {
            (findViewById(R.id.licenceExplain)).setVisibility(View.GONE);

            // Move the cursor to the end
            Editable etext = emailInput.getText();
            Selection.setSelection(etext, etext.length());
        }

        // Is the user already licensed?
        TextView licenceStatusView = findViewById(R.id.licenceStatus);
        String status;
        // A trial licence formats the days remaining into the status string, and any other type
        // gets the plain licensed text. When unlicensed, the text is still set but the view is
        // hidden.
        if (AppState.checkLicensed(getApplicationContext())) {
            String licenceType = AppState.getLicenceType();

            status = licenceType.equals("trial")
                ? String.format(getApplicationContext().getString(R.string.currently_licensed_with_days), AppState.getDaysRemaining(getApplicationContext()))
                : getApplication().getString(R.string.currently_licensed);

            licenceStatusView.setVisibility(View.VISIBLE);
        } else {
            status = getApplication().getString(R.string.currently_not_licensed);
            licenceStatusView.setVisibility(View.GONE);
        }

        licenceStatusView.setText(status);

        // Submit will begin a check
        (findViewById(R.id.checkEmailSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEmail();
            }
        });

        (findViewById(R.id.checkEmailClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Get the progress views
        formView = findViewById(R.id.licenceCheckForm);
        successView = findViewById(R.id.licenceValid);
        progressView = findViewById(R.id.login_progress);
    }

    /**
     * Submit the email address
     */
    public void submitEmail() {
        if (licenceTask != null)
            return;

        // Reset errors.
        emailInput.setError(null);

        // Store values at the time of the login attempt.
        String emailAddress = emailInput.getText().toString();

        // An empty address is the only validation case; when it fails, the field with the error
        // takes focus and no task starts.
        boolean cancel = false;
        View focusView = null;

        if (Strings.isNullOrEmpty(emailAddress)) {
            emailInput.setError(getString(R.string.error_field_required));
            focusView = emailInput;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user licence check.
            showState(true, false);

            // The address is passed exactly as typed.
            licenceTask = new LicenceTask(emailAddress);
            licenceTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the form/success views.
     * @param isLoading true to show the progress view, false otherwise
     * @param isSuccess true to show the success view, false otherwise
     */
    public void showState(final boolean isLoading, final boolean isSuccess) {
        // The form shows only when neither loading nor success. For example, showState(false,
        // true) hides the form and spinner and shows the success view.
        int formVisibility = isLoading || isSuccess ? View.GONE : View.VISIBLE;
        int progressVisibility = isLoading ? View.VISIBLE : View.GONE;

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Call the form & success to fade out or fade in
        formView.animate().setDuration(shortAnimTime).alpha(isLoading ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(formVisibility);
            }
        });

        successView.animate().setDuration(shortAnimTime).alpha(isSuccess ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                successView.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
            }
        });

        // Set the progress visibility
        progressView.setVisibility(progressVisibility);
        progressView.animate().setDuration(shortAnimTime).alpha(isLoading ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(progressVisibility);
            }
        });
    }

    /**
     * Represents an asynchronous task to check this email has a licence attached to it.
     */
    public class LicenceTask extends AsyncTask<Void, Void, Boolean> {

        private final String email;
        private String errorMessage;

        LicenceTask(String emailAddress) {
            email = emailAddress;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Store the email address
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("emailAddress", email);
            editor.apply();

            AppSettings.applyPreferences(sharedPreferences, getApplicationContext(), true);

            // Run the licence check
            boolean remoteOk = false;
            boolean localOk = false;

            // Remote Check
            try {
                // A remote exception is logged and counts as not licensed, so the local check
                // still runs.
                remoteOk = LicenceChecker.requestRemoteLicence(getApplicationContext());
            }
            catch (Exception e) {
                TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_ERROR, "LicenceCheck - Remote", e.getMessage()));
            }

            // Local Check
            if (!remoteOk) {
                try {
                    localOk = LicenceChecker.requestLocalLicence(getApplicationContext());
                }
                catch (Exception e) {
                    TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_ERROR, "LicenceCheck - Local", e.getMessage()));
                }
            }
            else {
                localOk = true;
            }

            // Update our details
            AppState.storeLicensed(getApplicationContext(), localOk);

            // Build an error message
            if (!localOk) {
                // The licence type is read after storing the result, which picks the trial or
                // plain error text.
                if (AppState.getLicenceType().equals("trial"))
                    errorMessage = getString(R.string.email_address_not_valid_trial);
                else
                    errorMessage = getString(R.string.email_address_not_valid);
            }

            return localOk;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field first lets the user submit again right after a failure.
            licenceTask = null;
            showState(false, success);

            if (success) {
                new Handler().postDelayed(finishRunnable, 1500);
            } else {
                // The email address isn't ok, so mark it with an error.
                emailInput.setError(errorMessage);
                emailInput.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task restores the form with no error and allows a new submission.
            licenceTask = null;
            showState(false, false);
        }
    }
}
