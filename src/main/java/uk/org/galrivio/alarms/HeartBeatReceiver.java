/*
 * Keeps the player running using a one-shot alarm, set five minutes ahead. Each firing reloads
 * preferences. If the app is not active and auto-restart is on, it logs an audit entry and
 * relaunches the Player activity. If the app is active, it posts a HeartBeatEvent with the
 * interval and arms the next alarm. The inactive branch does not re-arm the alarm itself.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import app.messages.HeartBeatEvent;
import app.galrivio.data.LogEntry;

import java.text.SimpleDateFormat;
import java.util.Locale;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * A heart-beat receiver to recover the player if it is not running
 * or fails to start at boot time.
 */
public class HeartBeatReceiver extends BroadcastReceiver {

    // Check every 5 mins
    private static int heartBeatInterval = (5 * 60 * 1000);

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
     * scheduling again replaces any pending heartbeat instead of adding a second one.
     */
    public static void scheduleHeartBeat(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, HeartBeatReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // From API 23 the allow-while-idle variant lets the alarm fire during Doze. Older versions
        // use plain set. ELAPSED_REALTIME counts from boot and does not wake the device; the alarm
        // is due 300000 ms from now.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + heartBeatInterval, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + heartBeatInterval, pendingIntent);
        }
    }

    public static int getHeartBeatInterval() {
        return heartBeatInterval;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Load our preference variables
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Settings are loaded before isAutoRestart is read, so the check uses the stored
        // preference values.
        AppSettings.loadPreferences(pref, context);

        if (!Xibo.isActive()) {
            // If we are set to autostart
            if (AppSettings.isAutoRestart()) {
                // Do we have a Last Activity?
                if (Xibo.getLastActivity() != null) {
                    // The last activity time is formatted in the device's default locale for the
                    // audit message.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                    TaskDispatcher.reportError(
                            new LogEntry(context.getApplicationContext(), LogEntry.TYPE_AUDIT, "Heart Beat", "Application not running since " + sdf.format(Xibo.getLastActivity()))
                    );
                }

                // Build an intent and kill our current activities
                Intent startIntent = new Intent(context, Player.class);
                // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TASK
                // drops any existing task so the Player starts on a fresh stack.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(startIntent);
            }
        }
        else {

            // Broadcast a message with the heart beat interval
            EventBus.getDefault().post(new HeartBeatEvent(heartBeatInterval));

            // Reschedule this alarm
            HeartBeatReceiver.scheduleHeartBeat(context);
        }
    }
}
