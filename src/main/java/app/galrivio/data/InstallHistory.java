/*
 * Keeps a record of installed APK paths in the history table and answers whether a path was
 * recorded. recordInstall stamps a new instance with the current time and inserts it through the
 * shared database helper, while isRecorded queries the same table for an exact path match. A
 * failed insert is dropped without any report; a failed lookup stores the exception message as the
 * device note and answers false.
 */
package app.galrivio.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.org.galrivio.xmds.AppSettings;

public class InstallHistory {
    private Context context;

    public String apkLocation;
    public Date installDate;

    public InstallHistory(final Context context) {
        this.context = context;
    }

    public static void recordInstall(Context context, String apkPath) {
        InstallHistory history = new InstallHistory(context);

        history.apkLocation = apkPath;
        history.installDate = new Date();
        history.save();
    }

    private void save() {
        try {
            // The install time is stored as local-time text in this fixed-width pattern.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            ContentValues values = new ContentValues();

            values.put("apklocation", this.apkLocation);
            values.put("installdt", dateFormat.format(this.installDate));

            SQLiteDatabase db = XiboDatabase.getInstance(this.context).getWritableDatabase();
            db.insert("history", null, values);
        } catch (Exception e) {
        }
    }

    public static boolean isRecorded(Context context, String apkPath) {
        try {
            String[] projection = {"apklocation", "installdt"};
            String selection = "apklocation = ?";
            String[] selectionArgs = { apkPath };

            Cursor cursor = XiboDatabase.getInstance(context).getReadableDatabase().query("history", projection, selection, selectionArgs, null, null, null);

            // Any matching row yields true, including when the same path was inserted several
            // times.
            boolean retVal = cursor.getCount() > 0;

            cursor.close();

            return retVal;
        } catch (Exception e) {
            AppSettings.setDeviceNote(e.getMessage());
        }

        return false;
    }
}
