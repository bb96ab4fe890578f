/*
 * An IntentService that installs the APK named by the "apkLocation" extra by one of three routes:
 * a broadcast to a vendor updater when AppState reports a TPV device, a PackageInstaller session
 * on Lollipop or later when the app is device admin, or shell commands run as a system app or
 * through su. InstallHistory stops repeats: an already-recorded path is rejected, and the path is
 * recorded before the attempt starts, so it counts as done even if the attempt fails. A status
 * text, seeded with the current device note and a version header, is saved back as the device note
 * after every run, and failures are also sent as audit log entries.
 */
package uk.org.galrivio.update;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Environment;

import com.google.common.io.Files;

import eu.chainfire.libsuperuser.Shell;

import app.galrivio.data.InstallHistory;
import app.galrivio.data.LogEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.player.BoolIds;
import uk.org.galrivio.player.StringIds;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * A Service that does the installation of APK Files
 */
public class InstallService extends IntentService {

    /**
     * Action of the broadcast that PackageInstaller fires when a committed session finishes.
     */
    private final String installCompleteAction = "uk.org.galrivio.player.INSTALL_COMPLETE";
    private final String tag = "XFA:UpdateService";

    public InstallService() {
        super("UpdateService");
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen); for example /a/it's.apk becomes '/a/it'\''s.apk', which the shell reads as
     * one word.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private IntentSender createInstallSender(Context context, int sessionId) {

        // Create the sender
        Intent callbackIntent = new Intent(installCompleteAction);
        // The session id is the request code, so each session gets its own PendingIntent even
        // though all share one action.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, callbackIntent, 0);
        return pendingIntent.getIntentSender();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void installPackage(Context context, InputStream in, String packageName)
            throws IOException {

        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);

        // Restricts the session to installing this package name only.
        params.setAppPackageName(packageName);

        // set params
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);

        // Offset 0 and length -1, because the total size is not known up front. A failed copy
        // closes both streams and abandons the session.
        try (in; OutputStream out = session.openWrite("COSU", 0, -1)) {
            // Copies in 64 KiB chunks until read returns -1.
            byte[] buffer = new byte[65536];
            int c;
            while ((c = in.read(buffer)) != -1) {
                out.write(buffer, 0, c);
            }
            // Flushes the written bytes to storage before the session is committed.
            session.fsync(out);
        } catch (IOException e) {
            session.abandon();
            throw e;
        }

        // Reached only after a full copy; the install finishes asynchronously and its result
        // arrives as the broadcast built above.
        session.commit(createInstallSender(context, sessionId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Holds the information we provide back to the user
        String apkLocation = intent.getStringExtra("apkLocation");
        // Built up through the run and saved as the device note at the end, success or failure.
        StringBuilder status = new StringBuilder();

        status.append(AppSettings.getDeviceNote());
        status.append("\n");
        status.append(getApplicationContext().getString(StringIds.VERSION_HEADER));
        status.append("\n");

        // Do the pending install if we should
        try {
            // Each thrown message ends up in both the status text and the audit log.
            if (apkLocation == null || apkLocation.isEmpty())
                throw new Exception("The Player has not provided an APK file to install.");

            if (InstallHistory.isRecorded(getApplicationContext(), apkLocation))
                throw new Exception("APK already installed");

            // Installing
            status.append("Not already installed.");

            File file = new File(apkLocation);

            if (!file.exists())
                throw new Exception("Provided APK does not exist");

            // Record the installation as pending
            InstallHistory.recordInstall(getApplicationContext(), apkLocation);

            if (AppState.isTpvDevice()) {

                // Copy the file to the external storage
                File sdcardFile = new File(Environment.getExternalStorageDirectory() + File.separator + "update.apk");
                // Always written to the same update.apk path, replacing any earlier copy.
                Files.asByteSource(file).copyTo(Files.asByteSink(sdcardFile));

                // File / Package Name / Activity Name
                Intent updateIntent = new Intent();
                // Hands the install to a receiver outside this app; no result is awaited.
                updateIntent.setAction("php.intent.action.UPDATE_APK");
                updateIntent.putExtra("filePath", sdcardFile.getAbsolutePath());
                updateIntent.putExtra("packageName", AppState.getPackageName(getApplicationContext()));
                updateIntent.putExtra("activityName", "uk.org.galrivio.player.Player");
                updateIntent.putExtra("isAllowDowngrade", true);
                updateIntent.putExtra("keep", false);
                sendBroadcast(updateIntent);

            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && DeviceAdmin.isDeviceAdmin(getApplicationContext())) {

                // installPackage closes this stream in its try-with-resources block.
                FileInputStream in = new FileInputStream(file);
                installPackage(getApplicationContext(), in, getPackageName());

            } else {

                List<String> commands = new ArrayList<>();
                // Selects plain sh for a system app, otherwise su, which must be available.
                boolean systemApp = getResources().getBoolean(BoolIds.SYSTEM_APP);

                if (!systemApp && !Shell.SU.available()) {
                    throw new Exception("Not a system application and SuperUser Mode not enabled, cannot continue.");
                }

                String quotedPath = shellQuote(file.getAbsolutePath());

                // Set permissions
                commands.add("chmod 644 " + quotedPath);

                String installCommand;

                // -r replaces the installed app and -d allows a lower version code; the leading
                // space leaves room for the optional prefix below.
                if (AppSettings.isInstallWithAdb())
                    installCommand = " adb install -r -d " + quotedPath;
                else
                    installCommand = " pm install -r -d " + quotedPath;

                // Prepended as an environment assignment for the install command only.
                if (AppSettings.isInstallWithLoadedLinkLibraries())
                    installCommand = "LD_LIBRARY_PATH=/vendor/lib:/system/lib" + installCommand;

                // Install command
                commands.add(installCommand);

                if (systemApp)
                    Shell.SH.run(commands.toArray(new String[commands.size()]));
                else
                    Shell.SU.run(commands.toArray(new String[commands.size()]));
            }

            // Means the chosen route was started without an exception; the broadcast and session
            // routes finish later.
            status.append("Installed ").append(file.getName());

        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(getApplicationContext(), LogEntry.TYPE_AUDIT, tag, e.getMessage()));
            status.append(e.getMessage());
        }

        // Replaces the device note on every run, including failures.
        AppSettings.setDeviceNote(status.toString());
    }
}
