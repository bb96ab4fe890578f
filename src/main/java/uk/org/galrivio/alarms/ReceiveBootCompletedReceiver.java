/*
 * At boot, loads preferences and, if start-on-boot is enabled, arms a one-shot alarm that later
 * broadcasts to StartPlayerReceiver.
 */
package uk.org.galrivio.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import uk.org.galrivio.xmds.AppSettings;

/**
 * Starts the player during boot time
 */
public class ReceiveBootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Preferences must be loaded before isStartOnBoot and the delay are read.
		AppSettings.loadPreferences(pref, context);

		// Register a startPlayer alarm
		if (AppSettings.isStartOnBoot()) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context, 0, new Intent(context, StartPlayerReceiver.class),
					PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The delay is treated as seconds and converted to milliseconds; for example, 30 gives
			// an alarm 30000 ms after now. ELAPSED_REALTIME_WAKEUP wakes the device if it is
			// asleep.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + (AppSettings.getStartOnBootDelay() * 1000), pendingIntent);
		}
	}
}
