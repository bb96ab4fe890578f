/*
 * Runs one sync cycle with the CMS each time the service receives an intent, on the IntentService
 * worker thread. onHandleIntent loads preferences, then stops early if no server is set, the
 * network is down or the CMS can't be reached, and records a status text in AppState before each
 * early stop. After registration, it continues only if registration isn't backing off and AppState
 * reports a licence. It then fetches the schedule, downloads required files, and hands faults,
 * stats, logs and a status report to TaskDispatcher. The update dispatcher runs whether or not
 * those steps ran, and connection pool counts are logged at start and end.
 */
package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.galrivio.data.LogEntry;
import app.messages.DeactivateOverridesEvent;
import app.messages.ScheduleUpdateEvent;

import app.zalsanex.soap.XmdsBase;

import de.greenrobot.event.EventBus;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import uk.org.galrivio.device.WifiHelper;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.MemoryReport;
import uk.org.galrivio.player.StringIds;
import uk.org.galrivio.update.UpdateDispatcher;

public class XmdsService extends IntentService {
    private final String tag = "XFA:" + getClass().getSimpleName();

    /**
     * Failed reachability checks add to the failure count; at this count the wifi may be cycled.
     */
    private final int failureThreshold = 10;

    public XmdsService() {
        super("XmdsService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {

        // See if the player has a network connection
        // If not skip the XMDS entirely
        // If we have a connection do the XMDS sync

        final OkHttpClient httpClient = AppState.httpClient;

        TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_AUDIT, tag,
                "onHandleIntent: XMDS intent received at " + DateTime.now()
                    + ". There are "
                + httpClient.connectionPool().connectionCount()
                + " HTTP client connections in the pool and "
                + httpClient.connectionPool().idleConnectionCount()
                + " idle."));

        final SharedPreferences settings = PreferenceManager.
                getDefaultSharedPreferences(this);

        // Must come before isServerConfigured and every later AppSettings query, since those read
        // the values loaded here.
        AppSettings.loadPreferences(settings, getApplicationContext());

        // check the server is configured
        if (AppSettings.isServerConfigured() == false) {
            AppState.setLicenceStatus(getString(StringIds.SERVER_NOT_CONFIGURED));
            return;
        }

        // When the option is on and the count has reached 10 reachability failures, wifi is cycled
        // only if the device is on wifi. In either case this same run goes on to try the
        // connection.
        if (AppSettings.isRestartWifiOnConnectionFailure() &&
                AppState.getConnectionFailureCount() >= failureThreshold) {
            TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_ERROR, tag,
                    "onHandleIntent: There are " + AppState.getConnectionFailureCount()
                            + " failed XMDS connections."));

            if (WifiHelper.isOnWifi(getApplicationContext())) {
                WifiHelper.cycleWifi(getApplicationContext());
            }
            // fall through to attempt connection again
        }


        // A disconnected device returns without touching the failure count, so only CMS
        // reachability failures move toward a wifi cycle.
        if (WifiHelper.isNetworkConnected(getApplicationContext()) == false) {
            TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_ERROR, tag,
                    "onHandleIntent: Network status is disconnected, skipping XMDS check."));
            AppState.setLicenceStatus(getString(StringIds.NETWORK_UNAVAILABLE));
            return;
        }

        // Each unreachable CMS adds one to the failure count; after ten such failures the count
        // meets the threshold checked above on a later intent.
        if (XmdsBase.checkCmsReachable(getApplicationContext()) == false) {
            AppState.incrementConnectionFailureCount();
            TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_ERROR, "onHandleIntent",
                    "Network status is connected, cannot reach XMDS."));
            AppState.setLicenceStatus(getString(StringIds.NETWORK_UNAVAILABLE));
            return;
        }

        // Reached only once the CMS has answered the reachability check.
        AppState.recordLastActivity();

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Register Display
        ///////////////////////////////////////////////////////////////////////////////////////////
        boolean xmdsAvailable = false;

        // Register runs only when not backing off, and the flag is read again afterwards because
        // registration itself may start a back-off. In the back-off branch xmdsAvailable stays
        // false, so the licensed work below is skipped for this run.
        if (XmdsBase.isRegisterBackingOff() == false) {
            new CmsRegistrar(getApplicationContext()).register();
            xmdsAvailable = XmdsBase.isRegisterBackingOff() == false;
        } else {
            TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_AUDIT, tag, "run: XMDS has told us to back-off until "
                    + XmdsBase.getRegisterBackOffUntil().toString(DateTimeFormat
                    .forPattern("yyyy-MM-dd HH:mm:ss"))));
        }


        if (xmdsAvailable && AppState.getLicensed()) {
            // An unchanged schedule is not fetched again; the status just records that local sync
            // is pending.
            if (AppState.isScheduleChanged()) {
                new ScheduleFetcher(getApplicationContext()).fetchSchedule();
            } else {
                AppState.setScheduleStatus(getApplicationContext().getString(StringIds.SYNC_LOCAL_PENDING));
            }

            // Posted whether or not a fetch happened.
            EventBus.getDefault().post(new ScheduleUpdateEvent());

            // Download Required Files
            if (FileManager.getPendingCount() > 0 &&
                    TaskDispatcher.getFilePendingCount() != 0 ||
                    AppSettings.checkDownloadWindow(getApplicationContext()) == false) {
                AppState.setRequiredFilesStatus(getApplicationContext().
                        getString(StringIds.FILES_SKIPPED));
            } else {
                // Download Required Files
                new RequiredFiles(getApplicationContext()).downloadRequiredFiles();
            }

            // Checked after the download step, so overrides are deactivated whenever nothing
            // remains, including runs where downloading was skipped but the count was already
            // zero.
            if (FileManager.getPendingCount() <= 0) {
                // No files left to download
                EventBus.getDefault().post(new DeactivateOverridesEvent());
            }

            ///////////////////////////////////////////////////////////////////////////////////
            // Submit Faults
            new FaultReporter(getApplicationContext()).reportFaults();

            ///////////////////////////////////////////////////////////////////////////////////
            // Submit Stats
            TaskDispatcher.submitStatsDispatcher(new StatsDispatcher(getApplicationContext()));

            ///////////////////////////////////////////////////////////////////////////////////
            // Submit Logs to the CMS
            TaskDispatcher.submitLogDispatcher(new LogDispatcher(getApplicationContext()));

            // Submit a Status report to the CMS
            TaskDispatcher.submitStatusUpdate(new StatusUpdateDispatch(getApplicationContext(), MemoryReport.getFullReport(getApplicationContext())));

        } else {
            // Also reached when registration is backing off, not only when unlicensed, so both
            // statuses read as licence not valid in either case.
            AppState.setScheduleStatus(getApplicationContext().getString(StringIds.LICENCE_NOT_VALID));
            AppState.setRequiredFilesStatus(getApplicationContext().getString(StringIds.LICENCE_NOT_VALID));
        }

        // Runs on every path that passed the reachability checks, licensed or not.
        new UpdateDispatcher(getApplicationContext()).dispatch();

        TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_AUDIT, "onHandleIntent",
                "XMDS intent completed at " + DateTime.now()+ ". There are "
                        + httpClient.connectionPool().connectionCount()
                        + " HTTP client connections in the pool and "
                        + httpClient.connectionPool().idleConnectionCount()
                        + " idle."));
    }
}
