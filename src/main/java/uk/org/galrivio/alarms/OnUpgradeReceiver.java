package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.galrivio.data.LogEntry;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Receive the app update intent, so that we can restart ourselves
 */

public class OnUpgradeReceiver extends BroadcastReceiver {

    /**
     * Marks the server config as changed before logging the upgrade and starting the player.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // App has been upgraded, need to make the application restart itself.
        AppSettings.setServerConfigChanged(true);

        TaskDispatcher.reportError(
                new LogEntry(context.getApplicationContext(), LogEntry.TYPE_AUDIT, "OnUpgradeReceiver - onReceive", "Application Upgraded, restarting.")
        );

        // Build an intent to start the player
        Intent startIntent = new Intent(context, Player.class);
        // NEW_TASK is required to start an activity from a receiver. SINGLE_TOP reuses a Player
        // already at the top instead of creating another.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(startIntent);
    }
}
