/*
 * Builds a shared static list of writable storage locations, each with a path and a label showing
 * its percentage of free space. refresh clears the list and fills it first with the app's internal
 * files folder and each usable app-specific external folder (API 19 and up), then with writable
 * vold-backed mount points read from /proc/mounts. The two getters turn the list into label and
 * path arrays in the same order, so refresh must run before them for current results.
 */
package uk.org.galrivio.player;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import app.galrivio.data.LogEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Scanner;

import uk.org.galrivio.preferences.StorageInfo;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

public class StorageOptions
{
	/**
	 * Insertion order is the order shown; entries from getExternalFilesDirs are added directly,
	 * and only /proc/mounts entries pass through addMountPoint.
	 */
	private static ArrayList<StorageInfo> mountPoints = new ArrayList<StorageInfo>();

	/**
	 * Adds a mount point to the list unless a listed path already starts with its path
	 */
	private static void addMountPoint(StorageInfo mountPoint)
	{
		for (StorageInfo existingMp : StorageOptions.mountPoints )
		{
			// The new path is skipped when a listed path begins with it, so "/storage/sdcard1" is
			// dropped if "/storage/sdcard1/Android/data/<package>/files" is already listed; a
			// deeper path under a listed one is still added.
			if (existingMp.path.startsWith(mountPoint.path))
			{
				return;
			}
		}

		StorageOptions.mountPoints.add(mountPoint);
	}
	
	/**
	 * Refresh the Options
	 */
	public static synchronized void refresh(Context context)
	{
		mountPoints.clear();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // App-specific folder in internal storage
            File internalPath = context.getFilesDir();

            StorageInfo immutablePoint = new StorageInfo();

            // 2 GB free of 8 GB gives 25.0 and a label ending "25% free."; a zero total gives NaN,
            // which Math.round turns into 0.
            double percentageInternalFree = ((double)internalPath.getFreeSpace() / (double)internalPath.getTotalSpace() * 100);

            immutablePoint.label = "Internal Storage" + ": " + Math.round(percentageInternalFree) + "% free.";
            immutablePoint.path = internalPath.getAbsolutePath();
            mountPoints.add(immutablePoint);

            for (File location: context.getExternalFilesDirs(null)) {
                if (location == null || !Environment.getStorageState(location).equals(Environment.MEDIA_MOUNTED) || !location.isDirectory() || !location.canWrite()) {
					// Log the error
					TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:" + StorageOptions.class.getSimpleName(), "Ignoring un-writable point: " + ((location == null) ? "Null location from getExternalFilesDirs()" : location.getAbsolutePath())));
                	// Skip
                    continue;
                }

                StorageInfo mp = new StorageInfo();
                double percentageFree = ((double)location.getFreeSpace() / (double)location.getTotalSpace() * 100);
                // Stripping the app-specific suffix labels
                // "/storage/sdcard1/Android/data/<package>/files" as "External Storage
                // /storage/sdcard1", while path keeps the full folder.
                mp.label = "External Storage " + location.getAbsolutePath().replace("/Android/data/" + AppState.getPackageName(context) + "/files", "") + ": " + Math.round(percentageFree) + "% free.";
                mp.path = location.getAbsolutePath();
                mountPoints.add(mp);
            }
        }

		// Any exception here, such as an unreadable file or a line with fewer than two fields,
		// ends the scan and is logged; entries gathered so far remain and the scanner is closed.
		try (Scanner scanner = new Scanner(new File("/proc/mounts")))
		{
			while (scanner.hasNext())
			{
				String line = scanner.nextLine();
				
				if (line.startsWith("/dev/block/vold/"))
				{
					String[] lineElements = line.split("\\s+");
					// In /proc/mounts the second whitespace-separated field is the mount point.
					String mountPoint = lineElements[1];

					// Filter secure mount points (and boot partitions)
					if (mountPoint.contains("/mnt/secure")
							|| mountPoint.contains("/mnt/asec")
                            || mountPoint.contains("/mnt/obb")
							|| mountPoint.contains("/dev/mapper")
							|| mountPoint.contains("tmpfs"))
					{
						continue;
					}

					// Check to see if we can use this mount point
					File location = new File(mountPoint);

					if (!location.exists()) {
						// Log the error
						TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:" + StorageOptions.class.getSimpleName(), "Removing point that doesn't exist: " + location.getAbsolutePath()));
						// Skip
						continue;
					}
					if (!location.isDirectory()) {
						// Log the error
						TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:" + StorageOptions.class.getSimpleName(), "Removing point as it is not a directory: " + location.getAbsolutePath()));
						// Skip
						continue;
					}
					if (!location.canWrite()) {
						// Log the error
						TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:" + StorageOptions.class.getSimpleName(), "Removing un-writable point: " + location.getAbsolutePath()));
						// Skip
						continue;
					}

					StorageInfo mp = new StorageInfo();
					double percentageFree = ((double) location.getFreeSpace() / (double) location.getTotalSpace() * 100);
					mp.label = "External Storage " + location.getAbsolutePath().replace("/Android/data/" + AppState.getPackageName(context) + "/files", "") + ": " + Math.round(percentageFree) + "% free.";
					mp.path = mountPoint;
					StorageOptions.addMountPoint(mp);
				}
			}
		}
		catch (Exception e)
		{
			// Log the error
			TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "XFA:" + StorageOptions.class.getSimpleName(), "Unable to Get Mount file: " + e.getMessage()));
		}
	}
	
	/**
	 * Get an array of the labels
	 */
	public static String[] getStorageLabels()
	{
		// Labels and paths share the list's order, so index i of each array names the same
		// location, which a list preference relies on when these fill its entries and values.
		String[] labels = new String[mountPoints.size()];
		
		for (int i = 0; i < StorageOptions.mountPoints.size(); i++)
		{
			labels[i] = mountPoints.get(i).label;
		}
		
		return labels;
	}
	
	/**
	 * Get an array of the paths
	 */
	public static String[] getStoragePaths()
	{
		String[] paths = new String[mountPoints.size()];
		
		for (int i = 0; i < StorageOptions.mountPoints.size(); i++)
		{
			paths[i] = mountPoints.get(i).path;
		}
		
		return paths;
	}
}
