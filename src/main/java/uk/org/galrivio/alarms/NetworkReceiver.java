package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import app.messages.XmdsStartEvent;
import app.galrivio.data.LogEntry;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.device.WifiHelper;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * A receiver that is capable of receiving incoming intents from connectivity
 * changes.
 */
public class NetworkReceiver extends BroadcastReceiver {

	/**
	 * Logs every connectivity change as an audit entry. When connected, it may also post a collect
	 * message.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

        // Tracking of connection and reconnection
        WifiHelper.trackConnection(context);

		boolean noConnectivity = false;
		boolean failover = false;
		
		// Is this a no connectivity?
		Bundle extras = intent.getExtras();
		// With no extras, both flags stay false in the log note.
		if (extras != null) {
			noConnectivity = extras.getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			failover = extras.getBoolean(ConnectivityManager.EXTRA_IS_FAILOVER, false);
		}

        // The connected state comes from WifiHelper, not from the broadcast extras. The extras are
        // only recorded in the note.
        String note;

		// Ask our WiFi helper if we are connected
        if (WifiHelper.isNetworkConnected(context)) {

            // Store a debug log message that we are in a connected state.
			note = "Network change: connected. EXTRA_NO_CONNECTIVITY is " + noConnectivity + ", FAILOVER_CONNECTION is " + failover;
            TaskDispatcher.reportError(
                    new LogEntry(context.getApplicationContext(), LogEntry.TYPE_AUDIT, "XFA:NetworkReceiver", note)
            );

            // Compare the last XMDS activity against the collect interval (ms)
            // and request a collect if needed
            if (LocalDateTime.now().minusMillis(AppSettings.getCollectInterval()).isAfter(AppState.getLastActivity())) {
                EventBus.getDefault().post(new XmdsStartEvent());
            }
        }
        else {
			// Log the disconnection
            note = "Network change: disconnected. EXTRA_NO_CONNECTIVITY is " + noConnectivity + ", FAILOVER_CONNECTION is " + failover;
            TaskDispatcher.reportError(
                    new LogEntry(context.getApplicationContext(), LogEntry.TYPE_AUDIT, "XFA:NetworkReceiver", note)
            );
        }
	}
}
