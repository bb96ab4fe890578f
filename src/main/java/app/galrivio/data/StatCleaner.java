/*
 * Runnable that deletes every row of the stat table on the thread that runs it. setListener must
 * come first, because run records the current thread in a block synchronized on the listener, and
 * synchronizing on null throws NullPointerException before the delete.
 */
package app.galrivio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import uk.org.galrivio.xmds.TaskDispatcher;

/// Deletes all entries from the stat table.
public class StatCleaner implements Runnable {
    private TaskDispatcher listener;
    private Thread thread;
    private Context context;

    public StatCleaner(final Context context) {
        this.context = context;
    }

    private void clearStats() {
        setThread(Thread.currentThread());
        try {
            SQLiteDatabase db = XiboDatabase.getInstance(context).getWritableDatabase();

            // Database errors are swallowed, leaving the rows in place.
            db.execSQL("DELETE FROM stat");
        } catch (Exception e) {
        }
    }

    public void setListener(TaskDispatcher listener) {
        this.listener = listener;
    }

    public void setThread(Thread t) {
        synchronized (listener) {
            thread = t;
        }
    }

    @Override
    public void run() {
        clearStats();
    }
}
