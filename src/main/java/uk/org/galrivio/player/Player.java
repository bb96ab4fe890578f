/*
 * Hosts the full-screen signage display: it loads AppSettings from shared preferences, creates the
 * DisplayManager and InfoScreen, and starts or stops the manager with the activity's start and
 * stop. A self-rescheduling hideRunnable on the handler hides the action bar and system bars and
 * keeps Xibo's activity timestamp fresh while the activity is resumed. Key presses and menu items
 * open settings, the CMS connect wizard, the licence check or Android settings, going through a
 * password dialog whenever a settings password is set. The dialog keeps the requesting menu id as
 * its request code, and onDialogPositiveClick uses that code to open the right screen. Touches go
 * first to the display manager, then to an optional broadcast intent, and otherwise bring the UI
 * back.
 */
package uk.org.galrivio.player;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.google.common.base.Strings;

import app.galrivio.data.LogEntry;
import app.diagnostics.FaultManager;
import app.diagnostics.Logger;

import java.lang.reflect.Field;

import org.joda.time.DateTime;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.NetworkReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.wizard.CmsConnectActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Acts as the NoticeDialogFragment listener, so the settings-password dialog reports its result to
 * onDialogPositiveClick and onDialogNegativeClick.
 */
public class Player extends Activity implements NoticeDialogFragment.NoticeDialogListener {
    private final String logTag = "XFA:Player";
    /**
     * Registered on the application context in onCreate and unregistered from that same context in
     * onDestroy.
     */
    NetworkReceiver networkReceiver;
    protected DisplayManager manager;
    protected InfoScreen infoScreen;
    private PowerManager.WakeLock wakeLock;
    /**
     * Only hideRunnable writes this, and it only sets it to true, so after the first hide it stays
     * true for this instance and keeps the bar hidden in retryCount and maxThreads modes.
     */
    private boolean idleTimedOut = false;
    /**
     * Counts RUNNING_* trim callbacks since the last memory report; onTrimMemory resets it to zero
     * after each report.
     */
    private int memoryWarnings = 0;
    private InfoScreenDialog infoDialog;
    /**
     * Records whether toggleInfoScreen last showed the dialog; the dialog's own isDismissed state
     * is checked as well, because the user can close it without this flag changing.
     */
    private boolean infoDialogShown = false;

    private final Handler handler = new Handler();
    /**
     * The starting value of 1000 ms applies until onStart replaces it with the action bar display
     * duration in seconds times 1000, so a 5-second setting gives 5000 ms.
     */
    private int hideDelayMs = 1000;

    /**
     * Reposts itself each time it runs, so it repeats every hideDelayMs while posted, and only
     * onPause removes it. Each run hides the UI and calls Xibo.setActive(true), which stamps
     * lastActivity with the current time, so Xibo.isActive stays true within its five-minute
     * window.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            idleTimedOut = true;
            setUiVisibility(false, false);
            Xibo.setActive(true);
            handler.postDelayed(hideRunnable, hideDelayMs);
        }
    };

    /**
     * Passes true for isFromChangeEvent so that only the action bar follows the system's change
     * and the flags just reported are not written back. The match is exact equality, so a combined
     * value such as HIDE_NAVIGATION | LOW_PROFILE (2 | 1 = 3) matches neither branch and is
     * ignored.
     */
    private void onSystemUiVisibilityChange(int visibility) {
        Logger.tag(logTag).debug("setOnSystemUiVisibilityChangeListener: %s", visibility);
        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            setUiVisibility(true, true);
        } else if (visibility == View.SYSTEM_UI_FLAG_LOW_PROFILE || visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
            setUiVisibility(false, true);
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void updateOrientation() {
        // Any value other than the three matched cases, including unknown values, falls to plain
        // landscape.
        int orientation = AppSettings.getOrientation();
        switch(orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Shows or hides the action bar according to the action bar mode. When the call does not come
     * from a visibility change event, it also writes the matching system UI flags to the decor
     * view.
     */
    private void setUiVisibility(boolean desired, boolean isFromChangeEvent) {
        Logger.tag(logTag).debug("setUiVisibility: desired = %s, isFromChangeEvent = %s", desired, isFromChangeEvent);

        ActionBar bar = this.getActionBar();
        if (bar != null) {
            // In defaultMode, and in every mode other than retryCount and maxThreads, the bar
            // simply follows desired.
            if (AppSettings.getActionBarMode() == AppSettings.defaultMode) {
                if (desired) {
                    bar.show();
                } else {
                    bar.hide();
                }
            } else if (AppSettings.getActionBarMode() == AppSettings.retryCount || AppSettings.getActionBarMode() == AppSettings.maxThreads) {
                // In retryCount and maxThreads modes, once the idle timeout has fired, the bar
                // stays hidden even when desired is true.
                if (idleTimedOut) {
                    bar.hide();
                } else {
                    if (desired) {
                        bar.show();
                    } else {
                        bar.hide();
                    }
                }
            } else {
                if (desired) {
                    bar.show();
                } else {
                    bar.hide();
                }
            }
        }

        // Skipped for change events, because in that case the system has already applied the
        // visibility being reported.
        if (!isFromChangeEvent) {
            int uiOptions;
            if (desired) {
                uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            } else {
                // With touch enabled, IMMERSIVE keeps the navigation hidden while the screen is
                // touched. Without IMMERSIVE, a touch clears HIDE_NAVIGATION and the system bars
                // come back.
                if (AppSettings.isTouchEnabled()) {
                    uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_IMMERSIVE;
                } else {
                    uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
            }
            Logger.tag(logTag).debug("setUiVisibility: calling setSystemUiVisibility with %s", uiOptions);
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Open Connect to CMS - if there is a settings password open that first
     * @param requestCode the code handed to the password dialog
     */
    private void openConnectOrPassword(int requestCode) {
        // Show the connect activity
        if (AppSettings.getSettingsPassword().isEmpty()) {
            startActivity(new Intent(getApplicationContext(), CmsConnectActivity.class));
        } else {
            // If password not empty
            NoticeDialogFragment dialog = new NoticeDialogFragment();
            // The request code travels with the dialog so that onDialogPositiveClick can tell
            // which screen to open after the password check.
            dialog.setRequestCode(requestCode);
            dialog.show(getFragmentManager(), "SettingsPasswordDialog");
        }
    }

    /**
     * Open Settings - if there is a settings password, check that first before opening settings
     * @param requestCode the code handed to the password dialog
     */
    private void openSettingsOrPassword(int requestCode) {
        // Show the settings activity
        if (AppSettings.getSettingsPassword().isEmpty()) {
            // If password is empty
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        } else {
            // If password not empty
            NoticeDialogFragment dialog = new NoticeDialogFragment();
            dialog.setRequestCode(requestCode);
            dialog.show(getFragmentManager(), "SettingsPasswordDialog");
        }
    }

    private void toggleInfoScreen() {
        // Toggle info screen state
        if (infoDialogShown && infoDialog != null && !infoDialog.isDismissed()) {
            // Clearing both the reference and the flag means the next toggle builds a fresh dialog
            // instead of reusing a dismissed one.
            infoDialog.dismiss();
            infoDialog = null;
            infoDialogShown = false;
        } else {
            // This branch also runs when the flag is set but the dialog was dismissed by other
            // means, so a toggle after an outside dismissal shows the screen again rather than
            // doing nothing.
            infoDialog = new InfoScreenDialog();
            infoDialog.setInfoScreen(infoScreen);
            infoDialog.show(getFragmentManager(), "InfoScreenDialog");
            infoDialogShown = true;
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String password) {
        // Success.
        // if the password is correct, then check the code and start the appropriate activity
        if (password.equals(AppSettings.getSettingsPassword())) {
            // Codes are the menu item ids passed by onOptionsItemSelected or onKeyUp, so each
            // branch here matches one of those callers. An unknown code, or a wrong password,
            // opens nothing and shows no message.
            NoticeDialogFragment c = (NoticeDialogFragment) dialog;

            if (c.getRequestCode() == R.id.settings) {
                startActivity(new Intent(this, SettingsActivity.class));
            } else if (c.getRequestCode() == R.id.licence) {
                startActivity(new Intent(getApplicationContext(), LicenceCheckActivity.class));
            } else if (c.getRequestCode() == R.id.connect) {
                startActivity(new Intent(getApplicationContext(), CmsConnectActivity.class));
            } else if (c.getRequestCode() == R.id.android_settings) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
            }
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Failure, do nothing
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is examined; moves and ups pass straight to the superclass.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // When the running display manager consumes the touch, the UI is left as it is.
            if (manager != null && manager.isRunning() && AppSettings.isTouchEnabled() && manager.dispatchTouchAction(ev)) {
                return super.dispatchTouchEvent(ev);
            }

            // Dispatch action bar intent
            if (AppSettings.getActionBarMode() == AppSettings.maxThreads && AppSettings.hasActionBarIntent()) {
                try {
                    Intent i = AppSettings.buildActionIntent();
                    sendBroadcast(i);

                    return super.dispatchTouchEvent(ev);
                } catch (Exception e) {
                    TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_ERROR, "onSystemUiVisibilityChange", "Unable to dispatch action bar intent. E = " + e.getMessage()));
                }
            }

            // Any other touch-down brings back the action bar and the system bars.
            setUiVisibility(true, false);
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this has to stay first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.main);

        // We want the screen to remain on always
        this.wakeLock = ((PowerManager)this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Player:run");

        // The wake lock is PARTIAL and does not keep the display lit, so this window flag is what
        // keeps the screen on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Full screen - keep the top bar hidden.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set system UI visibility callback
        findViewById(R.id.player_content).setOnSystemUiVisibilityChangeListener(visibility -> {
            onSystemUiVisibilityChange(visibility);
        });

        // Get the settings from the shared preferences
        PreferenceManager.setDefaultValues(this, PlayerStringResourceIds.preferences, false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Must run before any AppSettings getter below, such as the hardware key, server address
        // and action bar settings.
        AppSettings.loadPreferences(sharedPreferences,getApplicationContext());

        // Initialise the FaultManager
        FaultManager.init(getApplicationContext());

        // Get a Hardware key if we don't already have one
        if (Strings.isNullOrEmpty(AppSettings.getHardwareKey())) {
            // A hardware key is created from the installation id only when none is stored, so an
            // existing key is kept across launches.
            AppSettings.setHardwareKey(getApplicationContext(), AppState.getInstallationId(getApplicationContext()));
        }

        // Schedule the Licence Check Service
        LicenceServiceReceiver.scheduleLicenceService(getApplicationContext(), 60);

        // Created here but started only in onStart, after the settings and server address checks;
        // InfoScreen receives the same instance.
        manager = new DisplayManager(this);
        infoScreen = new InfoScreen(getApplicationContext(), manager);

        // Register a network change receiver
        this.networkReceiver = new NetworkReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The application context is used, so onDestroy must unregister from the application
        // context as well.
        getApplicationContext().registerReceiver(this.networkReceiver, filter);

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Forces the private ViewConfiguration flag to false so the framework treats the
            // device as having no hardware menu key and shows the action bar overflow menu. Any
            // reflection failure is ignored and the default behaviour remains.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception ex) {
            // Ignore
        }

        super.onCreate(savedInstanceState);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mainmenu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Make sure we unregister the network receiver or Android will panic
        getApplicationContext().unregisterReceiver(this.networkReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_S:
                openSettingsOrPassword(R.id.settings);
                return true;
            case KeyEvent.KEYCODE_I:
                toggleInfoScreen();
                return true;
            case KeyEvent.KEYCODE_C:
                // Wizard
                openConnectOrPassword(R.id.connect);
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id doubles as the password dialog's request code, which ties each branch here
        // to a branch in onDialogPositiveClick.
        int itemId = item.getItemId();

        if (itemId == R.id.settings) {
            openSettingsOrPassword(itemId);
        } else if (itemId == R.id.connect) {
            openConnectOrPassword(itemId);
        } else if (itemId == R.id.info) {
            toggleInfoScreen();
        } else if (itemId == R.id.about) {
            AboutDialog dialog = new AboutDialog();
            dialog.show(getFragmentManager(), "AboutScreenDialog");
        } else if (itemId == R.id.licence) {
            // Show the licence check activity
            if (AppSettings.getSettingsPassword().isEmpty()) {
                startActivity(new Intent(getApplicationContext(), LicenceCheckActivity.class));
            } else {
                // If password not empty
                NoticeDialogFragment dialog = new NoticeDialogFragment();
                dialog.setRequestCode(itemId);
                dialog.show(getFragmentManager(), "SettingsPasswordDialog");
            }
        } else if (itemId == R.id.hide_ui) {
            setUiVisibility(false, false);
        } else if (itemId == R.id.android_settings) {
            // Show the android settings activity
            if (AppSettings.getSettingsPassword().isEmpty()) {
                startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
            } else {
                // If password not empty
                NoticeDialogFragment dialog = new NoticeDialogFragment();
                dialog.setRequestCode(itemId);
                dialog.show(getFragmentManager(), "SettingsPasswordDialog");
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Make sure we release our wakelock
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        // Clears the activity timestamp and stops the hideRunnable loop, which onResume restarts.
        Xibo.setActive(false);
        handler.removeCallbacks(hideRunnable);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Acquired on every resume and released on every pause, so acquire and release stay
        // paired.
        this.wakeLock.acquire();
        Xibo.setActive(true);
        handler.postDelayed(hideRunnable, hideDelayMs);
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Set the delay before hiding the action bar
        hideDelayMs = AppSettings.getActionBarDisplayDuration() * 1000;
        handler.postDelayed(hideRunnable, hideDelayMs);

        // Set a tick for our XmdsService alarm and our XmdsDownload alarm
        HeartBeatReceiver.scheduleHeartBeat(getApplicationContext());
        // Heartbeat and XMDS alarms are scheduled on every start, before the server address check,
        // so they run even while the connect wizard is showing.
        XmdsServiceReceiver.scheduleXmdsService(getApplicationContext());

        // Set the orientation to match what is in settings
        updateOrientation();

        // Assert sensible date time check
        if (AppSettings.isCheckDateTimeOnStart()) {
            try {
                // Any failure of the date-time check is ignored, and start-up continues.
                AppState.assertSensibleDateTime(this.getApplicationContext());
            } catch (Exception e) {
            }
        }

        // Without a server address, the connect wizard opens and the display manager is not
        // started.
        if (Strings.isNullOrEmpty(AppSettings.getServerAddress())) {
            // Open the Connect Activity
            startActivity(new Intent(this, CmsConnectActivity.class));
        } else {
            TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_AUDIT, "onStart", "Application started at " + DateTime.now()));

            // Start Display Manager
            try {
                // Any exception from the storage check or from start is reported as an error log
                // entry, and onStart still completes.
                FileManager.isStorageWritable(getApplicationContext());

                manager.start();
            } catch (Exception e) {
                TaskDispatcher.reportError(new LogEntry(this.getApplicationContext(), logTag, "Unable to start display manager: " + e.getMessage()));
            }
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            // Stop errors are reported, and super.onStop still runs afterwards.
            manager.stop();
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(this.getApplicationContext(), logTag, "Error stopping Display Manager"));
        }

        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the three RUNNING_* levels are counted; background and UI-hidden levels are
        // ignored.
        if (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE ||
                level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {

            this.memoryWarnings++;

            // A report is sent on the eleventh counted warning (11 > 10), after which the count
            // restarts at zero, so reports go out once every eleven warnings.
            if (this.memoryWarnings > 10) {
                // Log and reset the counter
                MemoryReport report = MemoryReport.getFullReport(getApplicationContext());
                TaskDispatcher.reportError(new LogEntry(this.getApplicationContext(), "Memory Alert", this.memoryWarnings + " Memory Notifications. Current level=" + level + " at Total:" + report.maxMemory + ". Used: " + report.totalMemory + ". Device Total: " + report.totalMemory + ". Device Free: " + report.availableMemory));

                this.memoryWarnings = 0;
            }
        }
    }
}
