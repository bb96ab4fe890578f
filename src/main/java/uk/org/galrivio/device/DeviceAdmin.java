package uk.org.galrivio.device;

import android.annotation.TargetApi;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.galrivio.data.LogEntry;

import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Receives device-admin callbacks. The static helpers let the rest of the player check
 * device-owner status and trigger a reboot.
 */
public class DeviceAdmin extends DeviceAdminReceiver {
    /**
     * Helper method to return the Device Admin Component Name
     * @param context - any context
     * @return - the Component Name
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DeviceAdmin.class);
    }

    /**
     * Get the Device Policy Manager
     * @param context - any context
     * @return - the Device Policy Manager
     */
    public static DevicePolicyManager getDpm(Context context) {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    /**
     * Is this app the device owner
     * @param context - any context
     * @return - is this app the device owner
     */
    public static boolean isDeviceAdmin(Context context) {
        // isDeviceOwnerApp exists only from API 18. The version check short-circuits first, so
        // older devices report false instead of failing.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                getDpm(context).isDeviceOwnerApp(context.getPackageName()));
    }

    /**
     * Trigger a reboot
     * @param context - any context
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static void reboot(Context context) {
        // DevicePolicyManager.reboot needs API 24 and throws SecurityException unless this app is
        // device owner. Callers should check isDeviceAdmin first.
        getDpm(context).reboot(getComponentName(context));
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        // Enabling admin mode is recorded as an audit entry through the normal reporting channel.
        TaskDispatcher.reportError(new LogEntry(context.getApplicationContext(), LogEntry.TYPE_AUDIT, "DeviceAdmin", "onEnabled: Device admin mode enabled."));
    }
}
