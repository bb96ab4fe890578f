package uk.org.galrivio.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.galrivio.data.LogEntry;

import org.joda.time.DateTime;
import org.joda.time.Period;

import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Connectivity helpers. disconnectTime is static, so it is shared by every caller in the process.
 */
public class WifiHelper {

    /**
     * The datetime of the last network disconnect
     */
    private static DateTime disconnectTime;

    /**
     * Is the device on the Network
     * @param context - any application context
     * @return - true if this is on the Network or if we are unable to tell, false if it isn't
     */
    public static boolean isNetworkConnected(Context context) {
        // A missing connectivity service surfaces as a NullPointerException. It is treated as
        // connected, so an unqueryable device never starts the disconnect timer.
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // A network that is still connecting counts as connected.
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        } catch (NullPointerException e) {
            // Unable to tell, so assume connected
            return true;
        }
    }

    /**
     * Is the Device connected to Wifi?
     * @param context any context
     * @return true if the device is connected to Wifi, false if it isn't
     */
    public static boolean isOnWifi(Context context) {
        // The same NullPointerException gives the opposite default here: unknown means not on
        // Wifi.
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            return (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
        } catch (NullPointerException e) {
            // Unable to tell, so return false
            return false;
        }
    }

    /**
     * Get the Period the device has been disconnected for, if it is, or null
     * if it isn't
     * @return the disconnected period, or null
     */
    public static Period getDisconnectedPeriod() {
        // Null means connected, or that trackConnection has not yet seen a failure.
        if (disconnectTime == null) {
            return null;
        }

        // Work out the difference between now and the disconnect time
        return new Period(disconnectTime, DateTime.now());
    }

    /**
     * Track the connection, if the connection is not connected we should
     * store the time and track the duration
     *
     * If the connection is connected we should reset the disconnect time
     * @param context any context
     */
    public static void trackConnection(Context context) {
        // Only the first failed check stamps the time, and later failures keep it. For example,
        // checks that fail at 10:00 and 10:05 give a period measured from 10:00. Any successful
        // check clears it.
        if (isNetworkConnected(context)) {
            disconnectTime = null;
        } else if (disconnectTime == null) {
            disconnectTime = DateTime.now();
        }
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return manager.getConnectionInfo();
    }

    /**
     * Turns Wifi off only if it is on, then always turns it on. A disabled radio is therefore
     * switched on rather than toggled off.
     */
    public static void cycleWifi(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            if (manager.isWifiEnabled()) {
                manager.setWifiEnabled(false);
            }

            manager.setWifiEnabled(true);

            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, "XmdsService", "Wifi toggled. " + AppState.getConnectionFailureCount() + " failed connections."));
        } catch (Exception e) {
            // Any failure is logged rather than thrown, so callers never see an exception from
            // this method.
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, "XmdsService", "Unable to cycle wifi. " + AppState.getConnectionFailureCount() + " failed connections."));
        }
    }
}
