/*
 * Turns the player's live state into two plain-text blocks for the info screen: a warning that
 * reports at most one licensing problem, and a long status report. getStatus reads static state
 * from AppState, AppSettings, FileManager, TaskDispatcher, StatThrottle and LogThrottle, plus
 * fields of the DisplayManager given to the constructor. It appends labelled lines in a fixed
 * order, using strings from StringIds. The recent-log section comes from getRecentLog, which
 * queries the local log table directly. Any exception in getStatus is reported, and the whole
 * report then becomes an empty string.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.google.common.base.Strings;

import app.galrivio.data.LogEntry;
import app.galrivio.data.LogThrottle;
import app.galrivio.data.StatThrottle;
import app.galrivio.data.XiboDatabase;

import java.util.Map;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.PeriodFormat;

import uk.org.galrivio.device.WifiHelper;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Builds the plain-text status and warning shown on the info screen from app state, settings, the
 * file manager and the display manager it was given.
 */
public class InfoScreen {
    /**
     * Used for string resources, the database, wifi lookups and licence checks; set once in the
     * constructor.
     */
    protected Context context;

    public String tag = "XFA:InfoScreen";


    /**
     * Source of the current region, sync time, heartbeat, scheduled layouts, overlays and reload
     * flag; getStatus dereferences it without a null check, so a null manager makes the whole
     * status empty.
     */
    protected DisplayManager displayManager;
    /**
     * One second-precision pattern for every full timestamp in the status; Joda formatters are
     * immutable, so this single instance serves all calls.
     */
    private DateTimeFormatter dateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Constructor
     */
    public InfoScreen(Context c, DisplayManager displayManager) {
        this.context = c;
        this.displayManager = displayManager;
    }

    /**
     * Get the most recent log entries
     *
     * @param c
     * @param max the number of entries to return
     * @return the entries as text, one per line
     */
    public static String getRecentLog(Context c, int max) {
        try {
            StringBuilder result = new StringBuilder();
            // The column names are held in variables so the query projection and the later
            // getColumnIndex lookups use the same strings.
            String method = "method";
            String message = "message";
            String[] columns = new String[]{method, message};
            // Newest rows first by the dt column, so together with the limit the result holds the
            // max latest entries.
            String orderBy = "dt DESC";

            // The query API takes the limit as text, so max 5 becomes "5"; SQLite returns no rows
            // for a limit of 0 and applies no limit when it is negative.
            String limit = max + "";

            XiboDatabase db = XiboDatabase.getInstance(c);
            SQLiteDatabase database = db.getReadableDatabase();

            Cursor logLines = database.query("log", columns, null, null, null, null, orderBy, limit);
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and an empty string is returned.
            logLines.moveToFirst();
            while (logLines.isAfterLast() == false) {

                String m = logLines.getString(logLines.getColumnIndex(method));
                String ms = logLines.getString(logLines.getColumnIndex(message));

                // Each row becomes one line; for example, method "collect" and message "done" give
                // "Method: collect. Message: done. " followed by a newline.
                result.append("Method: ")
                        .append(m)
                        .append(". Message: ")
                        .append(ms)
                        .append(". \n");

                logLines.moveToNext();
            }
            logLines.close();

            return result.toString();
        } catch (NullPointerException e) {
            // Only a NullPointerException is caught here; its message, which can be null, is
            // returned in place of the log text, and any other exception reaches the caller.
            return e.getMessage();
        }

    }

    /**
     * Get Warning
     *
     * @return the warning text, or an empty string if there is none
     */
    public String getWarning() {
        // The server licence flag is checked first, so when both checks fail only the not-licensed
        // warning is returned.
        if (!AppState.getLicensed())
            return this.context.getResources().getString(StringIds.notLicensedWarning);

        // Reached only when the server flag is set; the local check against the context then
        // decides whether the second warning applies.
        if (!AppState.checkLicensed(this.context)) {
            return this.context.getResources().getString(StringIds.licenceCheckWarning);
        }

        // An empty string means there is no warning, and callers show it as is.
        return "";
    }

    /**
     * Status
     *
     * @return the status text, or an empty string on error
     */
    public String getStatus() {
        StringBuilder s;
        try {
            // The memory report and the region are taken once up front and reused by the storage,
            // memory and resolution lines further down.
            MemoryReport memoryReport = MemoryReport.getFullReport(this.context);
            Rectangle r = displayManager.getCurrentRegion();

            s = new StringBuilder();

            s.append(this.context.getString(StringIds.statusHeading));
            s.append("\n");

            // Now
            s.append(this.context.getString(StringIds.currentTime));
            s.append(": ");
            s.append(DateTime.now().toString(this.dateFormat));
            s.append("\n");

            // Versions
            s.append(this.context.getString(StringIds.versionName));
            s.append(": ");
            s.append(AppState.getVersionName(this.context));
            s.append("\n");

            // Version Code
            s.append(this.context.getString(StringIds.versionCode));
            s.append(": ");
            s.append(AppState.getVersionCode(this.context));
            s.append(" - ");
            s.append("b67655d");

            // In brackets, show the apk update time
            long updateMillis = AppState.getLastUpdateTime(this.context);
            // A value of 0 is taken to mean no update time is known, so the bracketed time is left
            // out.
            if (updateMillis != 0) {
                s.append(" (");
                s.append(new DateTime(updateMillis).toString(this.dateFormat));
                s.append(") ");
            }

            s.append("\n");

            // XMR / XMDS information
            s.append(this.context.getString(StringIds.connection));
            s.append(": ");
            s.append(AppSettings.getConnectionSummary());

            s.append(" (");

            if (AppSettings.isXmrEnabled()) {
                // The period runs from the last XMR heartbeat up to now, which is why the text
                // after it reads "ago".
                Period p = new Period(Xibo.getLastXmrHeartbeat(), DateTime.now());
                // Shows the XMR address, the heartbeat time and the elapsed period; a heartbeat 90
                // seconds ago prints as "1 minute and 30 seconds ago".
                s.append(AppSettings.getXmrNetworkAddress())
                        .append(" - ")
                        .append(Xibo.getLastXmrHeartbeat().toString(this.dateFormat))
                        .append(" - ")
                        .append(PeriodFormat.getDefault().print(p))
                        .append(" ago");
            } else {
                // With XMR off the brackets still appear, holding only this text.
                s.append("XMR N/A");
            }
            s.append(") ");
            s.append("\n");

            // Wifi information
            if (WifiHelper.isOnWifi(context)) {
                // This inner catch keeps a wifi read failure from discarding the whole status,
                // since the outer catch would otherwise return an empty string.
                try {
                    WifiInfo wifiInfo = WifiHelper.getWifiInfo(context);

                    if (wifiInfo != null) {
                        s.append("WIFI: rssi = ")
                                .append(wifiInfo.getRssi());

                        // The frequency is read only on API level 21 and above; older devices show
                        // just the RSSI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            s.append(", Hz = ")
                                    .append(wifiInfo.getFrequency());
                    }

                    // The newline is added even when no WifiInfo is returned, which leaves an
                    // empty line.
                    s.append("\n");
                } catch (Exception e) {
                    // Wifi details are left out if they cannot be read
                }
            }

            // Last Sync, if show sync time is enabled
            if (AppSettings.isShowSyncTime()) {
                String synctime = this.displayManager.getLastSyncTime();
                // The line appears only when the setting is on and the display manager has a
                // non-empty sync time.
                if (!Strings.isNullOrEmpty(synctime)) {
                    s.append(synctime);
                    s.append("\n");
                }
            }

            // Last heartbeat
            if (this.displayManager.lastHeartBeat != null) {
                // The whole heartbeat line is skipped until the display manager has recorded a
                // heartbeat.
                s.append(this.context.getString(StringIds.lastHeartbeat))
                        .append(": ");
                // Elapsed time from the last heartbeat to the current local time, printed like the
                // XMR period, for example "2 minutes ago.".
                Period p = new Period(this.displayManager.lastHeartBeat, LocalDateTime.now());
                s.append(PeriodFormat.getDefault().print(p));
                s.append(" ago.");
                s.append("\n");
            }

            // Storage
            s.append(this.context.getString(StringIds.storage));
            s.append(": ");
            // The storage name and the free-disk percentage from the memory report share one line,
            // in the form "<name>. 42%".
            s.append(FileManager.getStorageName()).append(". ");

            // Disk usage for storage name
            s.append(memoryReport.diskFreePercent);
            s.append("%");
            s.append("\n");

            // CMS
            s.append(this.context.getString(StringIds.cmsAddress));
            s.append(": ");
            s.append(AppSettings.getServerAddress());
            s.append("\n");

            // License
            s.append(this.context.getString(StringIds.licence));
            s.append(": ");
            // The local licence check is printed as true or false, followed in brackets by the
            // licence type.
            s.append(AppState.checkLicensed(context).toString());
            s.append(" (");

            String licenseType = AppState.getLicenceType();

            s.append(licenseType);

            // Trial licences also show the remaining days through the formatted resource string; a
            // null licence type throws here and empties the whole status.
            if (licenseType.equals("trial")) {
                s.append(", ")
                        .append(String.format(this.context.getString(StringIds.trialDaysRemaining), AppState.getDaysRemaining(this.context)));
            }

            s.append(")");
            s.append("\n");

            // Server Screen Status
            s.append(this.context.getString(StringIds.serverLicensed));
            s.append(": ");
            // This is the server-side flag, shown separately from the local check above, so the
            // two can disagree.
            s.append(AppState.getLicensed().toString());
            s.append("\n");

            // Current Status
            s.append(this.context.getString(StringIds.currentStatus));
            s.append(": ");
            s.append(AppState.getStatusSummary());
            s.append("\n");

            // Resolution
            s.append(this.context.getString(StringIds.resolution));
            s.append(": ");
            // Width and height come from the region fetched at the start of the method.
            s.append(r.getWidth());
            s.append(" x ");
            s.append(r.getHeight());
            s.append("\n");

            // Memory
            s.append(this.context.getString(StringIds.maxMemory));
            s.append(": ");
            // Both memory figures are printed as the report holds them, with an MB suffix.
            s.append(memoryReport.maxMemory);
            s.append(" MB");
            s.append("\n");

            s.append(this.context.getString(StringIds.totalMemory));
            s.append(": ");
            s.append(memoryReport.totalMemory);
            s.append(" MB");
            s.append("\n");

            // Bitmap Cache
            s.append(this.context.getString(StringIds.bitmapCacheHitRate));
            s.append(": ");
            // The hit rate is printed with two decimals, so 0.8567 becomes "0.86"; String.format
            // uses the default locale, so the decimal separator may differ.
            s.append(String.format("%.2f", BitmapCache.getHitRate()));
            s.append("\n");

            // Collect Interval
            s.append(this.context.getString(StringIds.collectInterval));
            s.append(": ");
            s.append(AppSettings.getCollectInterval());
            s.append("\n");

            // Start on boot
            s.append(this.context.getString(StringIds.startOnBoot));
            s.append(": ");
            s.append(AppSettings.isStartOnBoot());
            s.append("\n");

            // Media Engine
            s.append(this.context.getString(StringIds.mediaEngine));
            s.append(": ");
            // A boolean setting picks between the two engine names.
            s.append(AppSettings.isExoPlayerEngine() ? "ExoPlayer" : "MediaPlayer");
            s.append("\n");

            // Web Browser Settings
            s.append(this.context.getString(StringIds.webBrowserSettings));
            s.append(": ");
            s.append(AppSettings.getBrowserSettings());
            s.append("\n");

            // Stats
            s.append(this.context.getString(StringIds.stats));
            s.append(": ");

            // Unless aggregation is "Individual", countStats is shown before countAllStats, so 12
            // and 40 give "12 / 40" followed by the cutoff time; at Individual level only the
            // total and the cutoff appear.
            if (!AppSettings.getAggregationLevel().equals("Individual")) {
                s.append(StatThrottle.countStats(this.context))
                        .append(" / ");
            }

            s.append(StatThrottle.countAllStats(this.context))
                    .append(" - ")
                    .append(StatThrottle.getCutoff().toString(this.dateFormat))
                    .append("\n");

            // Logs
            s.append(this.context.getString(StringIds.logs));
            s.append(": ");
            // The log count and its cutoff time end this block, and a blank line separates it from
            // the synchronisation section.
            s.append(LogThrottle.countLogs(this.context))
                    .append(" - ")
                    .append(LogThrottle.getCutoff().toString(this.dateFormat))
                    .append("\n\n");

            // Synchronisation
            s.append(this.context.getString(StringIds.syncHeading));
            s.append("\n");

            // Licence system
            s.append(this.context.getString(StringIds.licenceSystem));
            s.append(": ");
            s.append(AppState.getLicenceStatus());
            s.append("\n");

            // Sync summary
            s.append(this.context.getString(StringIds.syncSummary));
            s.append(": ");
            s.append(AppState.getScheduleStatus());
            s.append("\n");

            // Files summary
            s.append(this.context.getString(StringIds.filesSummary));
            // The download window status goes in brackets straight after the label.
            s.append(" (").append(AppSettings.getDownloadWindowStatus()).append("): ");
            s.append(AppState.getRequiredFilesStatus());
            s.append(". ");

            // Completed files are derived as required minus pending, so 10 required and 3 pending
            // print "7/10".
            s.append(FileManager.getRequiredCount() - FileManager.getPendingCount());
            s.append("/");
            s.append(FileManager.getRequiredCount());
            s.append("\n");

            // Task Dispatcher summary
            s.append(this.context.getString(StringIds.taskDispatcher));
            // F and N are the dispatcher's pending file and XMDS counts; HTTP then shows the
            // shared client's pool size and how many of those connections are idle.
            s.append(" - F: ")
                    .append(TaskDispatcher.getFilePendingCount())
                    .append(" / N: ")
                    .append(TaskDispatcher.getXmdsPendingCount())
                    .append(". ");
            s.append("HTTP: ");
            OkHttpClient httpClient = AppState.httpClient;
            s.append(httpClient.connectionPool().connectionCount());
            s.append(" / Idle: ");
            s.append(httpClient.connectionPool().idleConnectionCount());
            s.append("\n");

            // Connection failure count
            s.append(this.context.getString(StringIds.launchCount));
            s.append(": ");
            s.append(AppState.getConnectionFailureCount());
            s.append("\n\n");

            // Layouts summary information
            StringBuilder layoutsAll = new StringBuilder();
            StringBuilder layoutsOverlay = new StringBuilder();
            StringBuilder layoutsIncluded = new StringBuilder();
            StringBuilder layoutsTimed = new StringBuilder();

            for (ScheduleItem scheduleItem : this.displayManager.scheduledLayouts) {
                // Every scheduled layout goes in the all list with markers: * when not timed, (D)
                // default, (A) interrupt, (O) overlay, (I) share of voice. For example, untimed
                // default layout 7 gives "7* (D), ". Each entry ends with ", ", so a non-empty
                // list keeps a trailing separator.
                layoutsAll.append(scheduleItem.fileId)
                        .append((scheduleItem.timed) ? "" : "*")
                        .append((scheduleItem.isDefault) ? " (D)" : "")
                        .append((scheduleItem.interrupt) ? " (A)" : "")
                        .append((scheduleItem.overlay) ? " (O)" : "")
                        .append((scheduleItem.hasShareOfVoice()) ? " (I)" : "")
                        .append(", ");

                // Included layouts go only in the included list; the rest enter the timed list
                // only when timed, so an untimed, non-included layout shows up in the all list
                // alone.
                if (scheduleItem.isIncluded()) {
                    layoutsIncluded.append(scheduleItem.fileId)
                            .append(", ");
                } else {
                    if (scheduleItem.timed) {
                        layoutsTimed.append(scheduleItem.fileId)
                                .append(", ");
                    }
                }
            }

            // Overlays come from the layout controller rather than the scheduled list, and carry
            // only the (O) and (I) markers.
            for (ScheduleItem overlay : this.displayManager.layoutController.getOverlays()) {
                layoutsOverlay.append(overlay.fileId)
                        .append((overlay.overlay) ? " (O)" : "")
                        .append((overlay.hasShareOfVoice()) ? " (I)" : "")
                        .append(", ");
            }


            s.append(this.context.getString(StringIds.layoutsHeading));
            s.append("\n");
            s.append(this.context.getString(StringIds.allLayouts));
            s.append(": ");
            s.append(layoutsAll.toString());
            s.append("\n");
            s.append(this.context.getString(StringIds.overlayLayouts));
            s.append(": ");
            s.append(layoutsOverlay.toString());
            s.append("\n");
            s.append(this.context.getString(StringIds.includedLayouts));
            s.append(": ");
            s.append(layoutsIncluded.toString());
            s.append("\n");
            s.append(this.context.getString(StringIds.timedLayouts));
            s.append(": ");
            s.append(layoutsTimed.toString());
            s.append("\n");
            s.append(this.context.getString(StringIds.nextScheduleCheck));
            s.append(": ");
            // The next schedule check uses the full date format.
            s.append(this.displayManager.nextScheduleCheck.toString(dateFormat));

            // The force-reload text gets its own line and appears only while the flag is set.
            if (this.displayManager.forceReload) {
                s.append("\n")
                        .append(this.context.getString(StringIds.forceReload));
            }

            s.append("\n\n");

            // Required Files
            s.append(this.context.getString(StringIds.requiredFilesHeading));
            s.append("\n");

            // Each entry of the file manager's temporary table prints as "[key] value" on its own
            // line, in the map's iteration order.
            for (Map.Entry<String, String> entry : FileManager.getInstance(this.context).getTempTable().entrySet()) {
                s.append("[")
                        .append(entry.getKey())
                        .append("] ")
                        .append(entry.getValue())
                        .append("\n");
            }

            s.append("\n");

            // Log
            s.append(this.context.getString(StringIds.logHeading));
            s.append("\n");
            // Only the five newest log rows are included; a failure inside getRecentLog shows up
            // here as its message text.
            s.append(getRecentLog(this.context, 5));
            s.append("\n\n");

            // Options
            s.append(this.context.getString(StringIds.optionsHeading));
            s.append("\n");
            s.append(this.context.getString(StringIds.downloadWindow));
            s.append(": ");
            // The download window shows times only, for example "22:00 - 06:00".
            DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm");
            s.append(AppSettings.getDownloadStartTime().toString(timeFormat));
            s.append(" - ");
            s.append(AppSettings.getDownloadEndTime().toString(timeFormat));
            s.append("\n");
            s.append(this.context.getString(StringIds.optionsStatus));
            s.append(": ");
            s.append(AppSettings.getUpdateWindowStatus());
            s.append("\n");

            // The device note line appears only when the note is neither null nor empty.
            if (!Strings.isNullOrEmpty(AppSettings.getDeviceNote())) {
                s.append(AppSettings.getDeviceNote());
                s.append("\n");
            }

            s.append(AppSettings.getOptionsFooter());

        } catch (Exception e) {
            // The failure is reported through the dispatcher and an empty string is returned, so
            // callers get either the full report or nothing.
            TaskDispatcher.reportError(new LogEntry(this.context, "InfoScreen - getStatus", e.getMessage()));

            return "";
        }

        return s.toString();

    }
}
