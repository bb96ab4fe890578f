/*
 * Decides whether the player is licensed and stores the answer, refreshing it only when needed.
 * onHandleIntent loads preferences into AppSettings, then returns early when no email address is
 * set, when the licence mode is 3, or when the stored licence is current, not overdue, not due for
 * a check and activated. Otherwise it tries the remote licence check first, falls back to the
 * local one only if the player is still unlicensed, then marks activation and stores the outcome
 * in AppState.
 */
package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.galrivio.data.LogEntry;

public class LicenceService extends IntentService {
    private final String tag = "XFA:" + getClass().getSimpleName();
    public LicenceService() {
        super("LicenceService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Preferences must be loaded before the email check, because that check reads the loaded
        // values from AppSettings.
        AppSettings.loadPreferences(settings, getApplicationContext());
        boolean isLicensed = false;

        if (AppSettings.getEmailAddress().isEmpty()) {
            return;
        }

        if (AppState.getLicenceMode(getApplicationContext()) == 3) {
            return;
        }

        if (AppState.checkLicensed(getApplicationContext()) &&
                !AppState.isLicenceOverdue(getApplicationContext()) &&
                !AppState.isLicenceCheckDue(getApplicationContext()) &&
                    AppState.isActivated()) {
            return;
        }

        // Seeds the result with the stored state, so a failed remote call keeps that state unless
        // the licence is already overdue.
        isLicensed = AppState.checkLicensed(getApplicationContext());
        TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_AUDIT, tag,
                "Calling licence service, currently " + ((isLicensed) ? "licenced" : "not licenced")));

        try {
            isLicensed = LicenceChecker.requestRemoteLicence(getApplicationContext());
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_AUDIT, tag,
                    "Remote Licence failed, e = " + e.getMessage()));
            if (AppState.isLicenceOverdue(getApplicationContext())) {
                isLicensed = false;
            }
        }

        TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_AUDIT, tag,
                ((isLicensed) ? "licenced" : "not licenced") + " after remote check"));

        if (!isLicensed) {
            try {
                isLicensed = LicenceChecker.requestLocalLicence(getApplicationContext());
            } catch (Exception e) {
                TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_AUDIT, tag,
                        "Local Licence failed, e = " + e.getMessage()));
                if (AppState.isLicenceOverdue(getApplicationContext())) {
                    isLicensed = false;
                }
            }

            TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_AUDIT, tag,
                    ((!isLicensed) ? "not licenced" : "licenced") + " after local check"));
        }

        // Reached whether or not either check succeeded, so activation is marked even when the
        // stored result is false.
        AppState.markActivated();
        AppState.storeLicensed(getApplicationContext(), isLicensed);
    }
}
