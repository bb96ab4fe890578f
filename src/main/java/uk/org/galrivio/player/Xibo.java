package uk.org.galrivio.player;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.github.anrwatchdog.ANRWatchDog;

import app.diagnostics.Logger;
import app.diagnostics.ReportingLogTree;

import java.util.Calendar;
import java.util.Date;

import net.danlew.android.joda.JodaTimeAndroid;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.joda.time.DateTime;

import support.startup.core.StartupManager;

import uk.org.galrivio.acra.CmsSenderFactory;

/**
 * Custom Application for Xibo.
 */
@ReportsCrashes(reportSenderFactoryClasses = {CmsSenderFactory.class})
public class Xibo extends Application {

    // Shared between all instances of the application
    private static boolean enabled = true;
    // These fields are static, so one copy serves the whole process.
    private static Date lastActivity;
    private static long timeOffset;
    private static DateTime lastSyncHeartbeat;
    private static DateTime lastXmrHeartbeat;

    /**
     * Time the last sync heartbeat arrived
     * @return DateTime
     */
    public static DateTime getLastSyncHeartbeat() {
        // Lazily computed start of tomorrow in the device time zone. For example, a first call at
        // 14:30 gives 00:00 the next day. The value then stays fixed until reset.
        if (lastSyncHeartbeat == null) {
            lastSyncHeartbeat = DateTime.now().plusDays(1).withTimeAtStartOfDay();
        }

        return new DateTime(lastSyncHeartbeat);
    }

    /**
     * The last MainActivity interaction
     * @return the time of the last interaction, or null
     */
    public static synchronized Date getLastActivity() {
        return lastActivity;
    }

    /**
     * Time the last XMR heartbeat arrived
     * @return DateTime
     */
    public static DateTime getLastXmrHeartbeat() {
        // Kept separately from the sync heartbeat, so each can be reset on its own.
        if (lastXmrHeartbeat == null) {
            lastXmrHeartbeat = DateTime.now().plusDays(1).withTimeAtStartOfDay();
        }

        return new DateTime(lastXmrHeartbeat);
    }

    /**
     * Get time offset
     * @return long
     */
    public static long getTimeOffset() {
        return timeOffset;
    }

    /**
     * Are we still receiving user input
     * @return true if there was activity within the last 5 minutes
     */
    public static synchronized boolean isActive() {
        if (lastActivity == null)
            return false;

        // A five-minute window: activity at 10:00 counts as active until 10:05.
        Calendar awayCutoff = Calendar.getInstance();
        awayCutoff.setTime(new Date());
        awayCutoff.add(Calendar.MINUTE, -5);

        return lastActivity.after(awayCutoff.getTime());
    }

    /**
     * Is the player enabled
     * @return true if enabled, false if not
     */
    public static synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Convenience method to increment last activity
     * @param active true to record activity now, false to clear it
     */
    public static void setActive(boolean active) {
        // False clears the time, so isActive reports false immediately.
        if (active)
            Xibo.lastActivity = new Date();
        else
            Xibo.lastActivity = null;
    }

    /**
     * Record a sync heartbeat now
     */
    public static void resetLastSyncHeartbeat() {
        // The value becomes now rather than null. getLastSyncHeartbeat then returns this instant,
        // not tomorrow's midnight.
        lastSyncHeartbeat = DateTime.now();
    }

    /**
     * Record an XMR heartbeat now
     */
    public static void resetLastXmrHeartbeat() {
        // Same as resetLastSyncHeartbeat, for the XMR heartbeat only.
        lastXmrHeartbeat = DateTime.now();
    }

    /**
     * Set the time offset
     * @param offset the time offset
     */
    public static void setTimeOffset(long offset) {
        timeOffset = offset;
    }

    /**
     * Set whether or not the player is enabled
     * @param value true if enabled
     */
    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * Short delay
     * @return long
     */
    public static long getShortDelay() {
        return 5L;
    }

    /**
     * Long delay
     * @return long
     */
    public static long getLongDelay() {
        return 1500L;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // ACRA starts in attachBaseContext so crashes during onCreate are still reported.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        // Logging is planted first so the later start-up steps can log.
        Logger.plant(new ReportingLogTree(getApplicationContext()));

        StartupManager.getInstance().initialize();

        // Joda-Time needs its Android time zone data before any DateTime use.
        JodaTimeAndroid.init(this);

        // Start the ANRWatchDog
        new ANRWatchDog().setANRListener(error -> Logger.tag("ANR").error("Application Not Responding detected. E: %s, StackTrace: %s", error.getMessage(), Log.getStackTraceString(error))).start();

        super.onCreate();
    }
}
