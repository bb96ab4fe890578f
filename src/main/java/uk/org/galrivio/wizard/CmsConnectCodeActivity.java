/*
 * Runs a device-code pairing flow with the activation service. On start, GenerateCodeTask posts
 * the hardware key, type and version to the generateCode endpoint and stores the returned user and
 * device codes. On success it shows the user code and starts pollRunnable on the main-thread
 * handler. Every 10 seconds the poll starts a CheckDetailsTask unless one is still running; once a
 * reply carries a CMS address, the address and key are saved to default preferences and applied,
 * and the activity closes. onStop clears the shared code fields and cancels both tasks and any
 * pending poll, and a button switches to the manual connect screen.
 */
package uk.org.galrivio.wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import uk.org.galrivio.player.R;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

public class CmsConnectCodeActivity extends Activity {
    private TextView statusText;
    private TextView codeText;
    private View progressView;

    /**
     * userCode is shown on screen and deviceCode goes with it on every poll; GenerateCodeTask sets
     * both, and onStop or a successful details check clears them.
     */
    private String userCode;
    private String deviceCode;

    private GenerateCodeTask codeTask = null;
    private CheckDetailsTask detailsTask = null;

    /**
     * Kept as Runnable fields so the click handler and CheckDetailsTask can post them with a
     * delay.
     */
    private final Runnable openConnectRunnable = this::openCmsConnect;

    private final Runnable closeRunnable = this::closeActivity;

    private void closeActivity() {
        try {
            finish();
            finish();
        } catch (NullPointerException ignored) { }
    }

    /**
     * The activation service: the "activationAddress" setting when set, else the public service.
     */
    private String getActivationAddress() {
        // The preference is read on every call, so a changed address applies to the next request.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("activationAddress", "https://auth.activation.example");
    }

    /**
     * Finishing after the start keeps this screen off the back stack, so Back from the manual
     * screen does not return to a stale code.
     */
    private void openCmsConnect() {
        try {
            startActivity(new Intent(getApplicationContext(), CmsConnectActivity.class));
            finish();
        } catch (NullPointerException ignored) { }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_code);

        // Set up the login form.
        progressView = findViewById(R.id.login_progress);
        statusText = findViewById(R.id.statusText);
        codeText = findViewById(R.id.codeLabel);

        ((CheckBox)findViewById(R.id.button_show_code)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // INVISIBLE rather than GONE keeps the code's layout space, so the screen does not
                // shift when it is toggled.
                if (isChecked)
                    codeText.setVisibility(View.VISIBLE);
                else
                    codeText.setVisibility(View.INVISIBLE);
            }
        });

        (findViewById(R.id.button_connect_with_code)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(openConnectRunnable, 200);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh task on every start, because onStop cancels the tasks and clears both codes;
        // returning to the screen therefore requests a new code.
        codeTask = new GenerateCodeTask(getApplicationContext());
        codeTask.execute((Void) null);
    }

    @Override
    protected void onStop() {
        deviceCode = null;
        userCode = null;
        try {
            if (codeTask != null)
                codeTask.cancel(true);
        } catch (Exception ignored) {
        }

        try {
            if (detailsTask != null)
                detailsTask.cancel(true);
        } catch (Exception ignored) {
        }

        try {
            // Removing pollRunnable ends the self-rescheduling loop; a check already in flight is
            // cancelled just above.
            if (handler != null)
                handler.removeCallbacks(pollRunnable);
        } catch (Exception ignored) {
        }

        super.onStop();
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public void setProgressVisible(final boolean show) {
        // The target visibility is applied at once and again when the fade ends, so the final
        // state holds even if the animation is skipped.
        int visibility = show ? View.VISIBLE : View.GONE;
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(visibility);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(visibility);
            }
        });
    }

    /**
     * Represents an asynchronous request to register using a code.
     */
    private class GenerateCodeTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;

        GenerateCodeTask(Context applicationContext) {
            context = applicationContext;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // With connection retries off, each attempt sends one request and a connection failure
            // ends as false.
            OkHttpClient client = AppState.createHttpClientBuilder().retryOnConnectionFailure(false).build();
            try {
                FormBody formBody = new FormBody.Builder()
                        .add("hardwareId", AppSettings.getHardwareKey())
                        .add("type", "android")
                        .add("version", AppState.getVersionCode(context.getApplicationContext()) + "")
                        .build();

                Request request = new Request.Builder()
                        .url(getActivationAddress() + "/generateCode")
                        .post(formBody)
                        .build();

                Response response = client.newCall(request).execute();
                if (response.body() != null) {
                    // Check the code
                    String bodyString = response.body().string();
                    // body in JSON format
                    JSONObject body = new JSONObject(bodyString);

                    // A "message" key marks an error reply; otherwise both codes must be present,
                    // since a missing one makes getString throw and the catch returns false.
                    if (body.has("message")) {
                        return false;
                    } else {
                        userCode = body.getString("user_code");
                        deviceCode = body.getString("device_code");

                        return true;
                    }
                }
            } catch (Exception e) {
                return false;
            }

            // Reached only when the response has no body.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            setProgressVisible(false);

            if (success) {
                statusText.setText(getString(R.string.enter_code_description));
                codeText.setText(userCode);
                // The first poll runs after 100 ms; pollRunnable then reschedules itself every 10
                // seconds.
                handler.postDelayed(pollRunnable, 100);
            } else {
                statusText.setText(getString(R.string.enter_code_description_error));
            }
        }
    }

    /**
     * Represents an asynchronous check on an auth code to see if we've received a verification yet.
     */
    private class CheckDetailsTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;

        CheckDetailsTask(Context applicationContext) {
            context = applicationContext;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the main thread and reads userCode and deviceCode as they were set by
            // GenerateCodeTask.
            OkHttpClient client = AppState.createHttpClientBuilder().retryOnConnectionFailure(false).build();
            try {
                // We request the details from the auth server
                Request detailsRequest = new Request.Builder()
                        .url(getActivationAddress() + "/getDetails?user_code=" + userCode + "&device_code=" + deviceCode)
                        .get()
                        .build();

                Response detailsResponse = client.newCall(detailsRequest).execute();
                if (detailsResponse.body() == null)
                    return false;

                String detailsBodyString = detailsResponse.body().string();
                JSONObject detailsBody = new JSONObject(detailsBodyString);

                // No cmsAddress means the code is not verified yet; returning false leaves polling
                // running for the next round.
                if (!detailsBody.has("cmsAddress"))
                    return false;

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("serverAddress", detailsBody.getString("cmsAddress"));
                // A missing cmsKey throws here before apply(), so neither value is saved and the
                // task returns false.
                editor.putString("serverKey", detailsBody.getString("cmsKey"));
                editor.apply();

                // Reset the code task
                deviceCode = null;
                userCode = null;

                // Applies the newly saved server address and key to the app settings from the
                // preferences just written.
                AppSettings.applyPreferences(sharedPreferences, context, true);
                return true;

            } catch (Exception ignored) {
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Failure does nothing here; the running poll simply tries again.
            if (success) {
                new Handler().postDelayed(closeRunnable, 100);
            }
        }
    }

    // Handler for the polling logic
    private final Handler handler = new Handler();
    /**
     * On each tick it marks the player active and starts a new check only when there is no task or
     * the last one finished or was cancelled, so at most one request is in flight. It always
     * reschedules itself, so polling stops only when onStop removes it, which also happens after
     * closeRunnable finishes the activity.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // If a detailsTask does not exist, create one and execute it
                Xibo.setActive(true);
                if (detailsTask == null || detailsTask.isCancelled() || detailsTask.getStatus() == AsyncTask.Status.FINISHED) {
                    detailsTask = new CheckDetailsTask(getApplicationContext());
                    detailsTask.execute((Void) null);
                }

                // Schedule the next execution after 10 seconds
                handler.postDelayed(pollRunnable, 10000);
            } catch (NullPointerException ignored) { }
        }
    };
}
