package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import de.greenrobot.event.EventBus;

import app.messages.ScheduleUpdateEvent;

import org.joda.time.LocalDateTime;

/**
 * A receiver that is capable of receiving incoming schedule update intents.
 */
public class ScheduleChangeReceiver extends BroadcastReceiver {

    /**
     * Schedules one wall-clock alarm for the given date. Because the PendingIntent is the same
     * each time, only the latest change date stays scheduled.
     */
    public static void scheduleChange(Context context, LocalDateTime scheduleChangeDate) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ScheduleChangeReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // On API23 onwards we will ensure we are scheduled using an allow while idle
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC follows wall-clock time, so changing the device clock moves when this fires. RTC
            // does not wake the device. On API 23+ the alarm can fire during Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, scheduleChangeDate.toDateTime().getMillis(), pendingIntent); // new date
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, set() may be deferred, so setExact keeps the change on time.
            alarmManager.setExact(AlarmManager.RTC, scheduleChangeDate.toDateTime().getMillis(), pendingIntent); // new date
        }
        else {
            alarmManager.set(AlarmManager.RTC, scheduleChangeDate.toDateTime().getMillis(), pendingIntent); // new date
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Notify listeners that the schedule has changed
        EventBus.getDefault().post(new ScheduleUpdateEvent());
    }
}
