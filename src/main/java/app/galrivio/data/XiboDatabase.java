package app.galrivio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * A Helper that describes the database tables for this app.
 */
public class XiboDatabase extends SQLiteOpenHelper {
    /**
     * Process-wide instance, so every caller shares one helper and one open connection.
     */
    private static XiboDatabase instance;

    private XiboDatabase(final Context context) {
        // Changing the version number runs onUpgrade or onDowngrade, which wipes stat, log and
        // sync.
        super(context, "XiboForAndroid.db", null, 7);
    }

    public static synchronized XiboDatabase getInstance(Context context) {
        // Synchronized: two threads on first use would each make a helper, and the second's
        // onCreate would fail on the tables the first created.
        if (instance == null) {
            // The application context is kept because this instance outlives any caller's context.
            instance = new XiboDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stat (_id INTEGER PRIMARY KEY,"
                + "fromdt DATETIME,"
                + "todt DATETIME,"
                + "type TEXT,"
                + "layoutid INTEGER,"
                + "mediaid TEXT,"
                + "scheduleid INTEGER,"
                + "tag TEXT,"
                + "engagements TEXT,"
                + "processing INTEGER )");

        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY, "
                + "dt DATETIME,"
                + "cat TEXT,"
                + "method TEXT,"
                + "message TEXT,"
                + "processing INTEGER )");

        // IF NOT EXISTS is needed here and on sync because onUpgrade calls onCreate without
        // dropping history.
        db.execSQL("CREATE TABLE IF NOT EXISTS history (_id INTEGER PRIMARY KEY, "
                + "installdt DATETIME,"
                + "apklocation TEXT )");

        db.execSQL("CREATE TABLE IF NOT EXISTS sync (_id INTEGER PRIMARY KEY, "
                + "service TEXT UNIQUE,"
                + "ipaddress TEXT,"
                + "key TEXT,"
                + "time INTEGER,"
                + "lastaccessed INTEGER )");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, up or down, takes the same drop-and-recreate path.
        onUpgrade(db, oldVersion, newVersion);
    }

    // Drop the stat, log and sync tables and recreate them; the history table is kept.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS stat");
        db.execSQL("DROP TABLE IF EXISTS log");
        db.execSQL("DROP TABLE IF EXISTS sync");
        onCreate(db);
    }
}
