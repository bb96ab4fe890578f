/*
 * Drives periodic screenshot requests: a repeating alarm broadcasts to this receiver, which posts
 * a ScreenShotRequestEvent on the event bus. The schedule and cancel methods build identical
 * PendingIntents, so cancel removes the alarm that schedule set.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import de.greenrobot.event.EventBus;

import app.messages.ScreenShotRequestEvent;

import uk.org.galrivio.xmds.AppSettings;

/**
 * Asks our activity for a screen shot
 */
public class ScreenShotReceiver extends BroadcastReceiver {

    public static void cancelScreenShot(Context context) {
        // Screen shots
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ScreenShotReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // Cancelling matches on an equal PendingIntent, which is why the intent here mirrors the
        // one used when scheduling.
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new ScreenShotRequestEvent());
    }

    public static void scheduleScreenShot(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, ScreenShotReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first firing is due immediately, then the alarm repeats every interval minutes
        // converted to ms; for example, 5 gives 300000. Calling this again replaces the earlier
        // repeating alarm.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AppSettings.getScreenShotRequestInterval() * 60000, pendingIntent);
    }
}
