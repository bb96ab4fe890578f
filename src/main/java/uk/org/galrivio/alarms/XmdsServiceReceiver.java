package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import app.messages.XmdsStartEvent;

import uk.org.galrivio.xmds.AppSettings;

/**
 * A receiver that is capable of receiving incoming intents from the alarm manager
 * Receive events from the AlarmManager to trigger the collect activity
 */
public class XmdsServiceReceiver extends BroadcastReceiver {

    /**
     * Each alarm posts one message and schedules the next, so the collect cycle continues only as
     * long as each run reschedules.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Post an event to the bus to request a collect
        EventBus.getDefault().post(new XmdsStartEvent());

        // Reschedule the work so we do it again
        scheduleXmdsService(context);
    }

    /**
     * Schedule a call to the collect service based on the collectInterval
     * @param context The Context to use
     */
    public static void scheduleXmdsService(Context context) {
        // The collect interval is read at each scheduling, so a changed interval applies from the
        // next alarm. The identical PendingIntent replaces any pending alarm, so calls never
        // stack.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, XmdsServiceReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // add an allow while idle option.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ELAPSED_REALTIME counts from boot and ignores wall-clock changes. It does not wake
            // the device. The allow-while-idle variant can still fire during Doze on API 23+.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AppSettings.getCollectInterval(), pendingIntent); // elapsed since boot
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat to API 22, set() may be batched and delayed, so setExact keeps the collect
            // on time.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AppSettings.getCollectInterval(), pendingIntent); // elapsed since boot
        }
        else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AppSettings.getCollectInterval(), pendingIntent); // elapsed since boot
        }
    }
}
