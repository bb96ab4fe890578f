package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Xibo;
import uk.org.galrivio.xmds.AppSettings;

/**
 * Starts the player
 */
public class StartPlayerReceiver extends BroadcastReceiver {

    /**
     * Runs after the boot delay. start-on-boot is checked again here, so disabling it after
     * scheduling still stops the launch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        AppSettings.loadPreferences(pref, context);

        // Check to ensure the player is not running and start on boot is enabled
        if (!Xibo.isActive() && AppSettings.isStartOnBoot()) {
            // Build an intent and kill our current activities
            Intent startIntent = new Intent(context, Player.class);
            // NEW_TASK is needed when starting from a receiver. Together with CLEAR_TASK, it makes
            // Player the only activity in its task.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(startIntent);
        }
    }

}
