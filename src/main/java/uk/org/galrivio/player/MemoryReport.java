package uk.org.galrivio.player;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import app.galrivio.data.LogEntry;

import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Snapshot of heap, system memory, storage and device details, serialised by toJson. Every field
 * keeps its default (0 or null) when getFullReport fails.
 */
public class MemoryReport {

    /**
     * Maximum heap size, in MB.
     */
    public long maxMemory = 0;
    /**
     * Heap memory currently allocated, in MB.
     */
    public long totalMemory = 0;
    /**
     * Memory available to the system, in MB.
     */
    public long freeMemory = 0;
    /**
     * Memory available to the system, in MB (same as freeMemory).
     */
    public long availableMemory = 0;
    /**
     * Available space (in bytes) in the storage path.
     */
    public long availableSpace = 0;
    /**
     * Total space (in bytes) in the storage path.
     */
    public long totalSpace = 0;
    /**
     * Available space as a percentage of the total space.
     */
    public double diskFreePercent = 0;
    /**
     * Device id (IMEI), or empty if it may not be read.
     */
    public String deviceName;

    /**
     * Package name of this application
     */
    public String packageName;

    /**
     * Application name of this application
     */
    public String applicationName;
    /**
     * Static, so one value is shared by every report; toJson writes whatever was last assigned
     * here.
     */
    public static int width;
    public static int height;

    /**
     * Total space (in bytes) in the storage path.
     *
     * @param context The context.
     * @return the total space in bytes.
     */
    public static long getTotalSpace(Context context) {
        // get the storage path
        StatFs statFs = new StatFs(FileManager.getStoragePath(context));

        long total;

        // Before API 18 only the int-returning block getters exist. totalBlocks is a long, so the
        // product is computed in long and does not overflow: 4096-byte blocks × 2,000,000 blocks =
        // 8,192,000,000 bytes, beyond int range.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // get the block size
            int blockSize = statFs.getBlockSize();

            // total blocks
            long totalBlocks = statFs.getBlockCount();

            // total space
            total = totalBlocks * blockSize;
        } else {
            total = statFs.getTotalBytes();
        }

        return total;
    }

    /**
     * Available space in the storage path.
     *
     * @param context The context.
     * @return the available space in bytes.
     */
    public static long getAvailableSpace(Context context) {
        // get the storage path
        StatFs statFs = new StatFs(FileManager.getStoragePath(context));

        long available;

        // Same split as getTotalSpace; availableBlocks is a long, so the product is computed in
        // long.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // get the block size
            int blockSize = statFs.getBlockSize();

            // available blocks
            long availableBlocks = statFs.getAvailableBlocks();

            // space available
            available = availableBlocks * blockSize;
        } else {
            available = statFs.getAvailableBytes();
        }

        return available;
    }

    /**
     * Produces the report.
     *
     * @param context The context.
     * @return the report, or an empty report on failure.
     */
    public static MemoryReport getFullReport(Context context) {
        try {
            MemoryReport result = new MemoryReport();

            final Runtime runtime = Runtime.getRuntime();

            // Integer division truncates to whole MB: 268,435,456 bytes gives 256, and anything
            // under 1 MB gives 0.
            result.maxMemory = runtime.maxMemory() / (1024 * 1024);
            result.totalMemory = runtime.totalMemory() / (1024 * 1024);

            // calculate free memory
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            // availMem is system-wide memory, not this process's heap.
            result.freeMemory = mi.availMem / (1024 * 1024);
            result.availableMemory = result.freeMemory;

            result.availableSpace = MemoryReport.getAvailableSpace(context);
            result.totalSpace = MemoryReport.getTotalSpace(context);

            // Calculate percentage
            double percentage = (double) result.availableSpace / (double) result.totalSpace * 100.0;
            // Rounded to a whole number: 25 GB free of 100 GB gives 25.0, stored as 25.0.
            result.diskFreePercent = Math.round(percentage);
            result.deviceName = getDeviceId(context);
            result.packageName = AppState.getPackageName(context);
            result.applicationName = AppState.getAppLabel(context);

            return result;
        } catch (Exception e) {
            // Any failure, including a missing system service, yields a report with zero numbers
            // and null strings instead of propagating.
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_ERROR, "Memory Report - getFullReport", e.getMessage()));
            return new MemoryReport();
        }
    }

    /**
     * Returns the IMEI on API 26 and above and the older device id below it. Only
     * SecurityException, raised when the read permission is missing, becomes an empty string; any
     * other exception propagates to the caller.
     */
    public static String getDeviceId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                return tm.getImei();
            else
                return tm.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject memoryJson = new JSONObject();

        // add the required fields
        memoryJson.put("availableSpace", availableSpace);
        memoryJson.put("totalSpace", totalSpace);
        // Android's JSONObject.put removes the key when the value is null, so a report from a
        // failed getFullReport has no packageName, applicationName or deviceName.
        memoryJson.put("packageName", packageName);
        memoryJson.put("applicationName", applicationName);
        memoryJson.put("deviceName", deviceName);
        memoryJson.put("width", width);
        memoryJson.put("height", height);

        // Coordinates are included only when a fix exists; otherwise both keys are absent.
        if (GeoManager.hasFix()) {
            memoryJson.put("latitude", GeoManager.getBestLocation().getLatitude());
            memoryJson.put("longitude", GeoManager.getBestLocation().getLongitude());
        }

        return memoryJson;
    }
}
