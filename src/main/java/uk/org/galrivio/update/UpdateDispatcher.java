package uk.org.galrivio.update;

import android.content.Context;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import app.galrivio.data.InstallHistory;
import app.galrivio.data.LogEntry;
import app.messages.InstallApkEvent;

import java.io.File;

import org.json.JSONObject;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.StringIds;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Dispatches update tasks depending on the app settings
 */
public class UpdateDispatcher {

    private Context context;

    public UpdateDispatcher(Context context) {
        this.context = context;
    }

    /**
     * Dispatch an update when approriate.
     */
    public void dispatch() {

        try {
            // Check for a pending update
            if (Strings.isNullOrEmpty(AppSettings.getPendingStatus()))
                return;

            // Load the information from the pending status
            JSONObject updateApk = new JSONObject(AppSettings.getPendingStatus());

            // A missing "file" key throws here, and the error is reported through the catch below.
            if (!FileManager.getInstance(context).isFileValid(context, updateApk.getString("file")))
                throw new Exception(context.getString(StringIds.FILE_INVALID));

            File file = FileManager.getFile(context, updateApk.getString("file"));

            // Has been installed, or has failed to install, but is recorded
            if (InstallHistory.isRecorded(context, file.getAbsolutePath())) {
                AppSettings.setDeviceNote(context.getString(StringIds.ALREADY_INSTALLED));
                return;
            }

            // we are about to attempt an install
            AppSettings.setDeviceNote(context.getString(StringIds.INSTALL_PENDING));

            // Check update window time
            if (!AppSettings.checkUpdateWindow())
                return;

            // Post an install request with the file path
            EventBus.getDefault().post(new InstallApkEvent(file.getAbsolutePath()));

        }
        catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(context, LogEntry.TYPE_AUDIT, "UpdateDispatcher - dispatch", e.getMessage()));
        }
    }
}
