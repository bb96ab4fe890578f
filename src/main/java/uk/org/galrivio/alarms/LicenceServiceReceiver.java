package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.LicenceService;

/**
 * Schedules checking the licencing every 24 hours (or every hour when the licence mode is 1)
 */

public class LicenceServiceReceiver extends BroadcastReceiver {

    /**
     * Schedule the licence service
     *
     * @param context The context for the Alarm Manager
     * @param interval The interval (in seconds) between executions of the service
     */
    public static void scheduleLicenceService(Context context, int interval) {
        // The interval is in seconds and converted to ms below. For example, 86400 s becomes
        // 86,400,000 ms, which still fits in an int.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, LicenceServiceReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Re-scheduling replaces the pending alarm, because the PendingIntent is identical each
        // time.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval * 1000, pendingIntent);
    }

    /**
     * Starts the service, then chains the next check. Licence mode 1 checks hourly (3600 s); every
     * other mode checks daily (86400 s).
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Start the service
        Intent serviceIntent = new Intent(context, LicenceService.class);
        context.startService(serviceIntent);

        // Reschedule us
        LicenceServiceReceiver.scheduleLicenceService(context, (AppState.getLicenceMode(context) == 1) ? 3600 : 86400);
    }
}
