package app.galrivio.data;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;

import com.github.anrwatchdog.ANRWatchDog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * The log table: an entry reported through the TaskDispatcher becomes a row, and the LogCleaner
 * empties the table.
 */
@RunWith(RobolectricTestRunner.class)
public class LogEntryTest {
    /**
     * Stops the ANR watchdogs the applications of this and earlier tests started: a test that blocks
     * its main thread would otherwise find ANR error rows among its own.
     */
    public static void stopAnrWatchDogs() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ANRWatchDog) thread.interrupt();
        }
    }

    /**
     * The rows "cat|method|message" whose message starts with the text, once there are at least
     * count of them, or none for 0 (10 s at most). Each test's application plants its own log
     * tree, so a line logged through Logger may give a row per test run so far.
     */
    public static String awaitRows(Application app, String text, int count) throws InterruptedException {
        String rows = "";
        for (int i = 0; i < 200; i++) {
            StringBuilder found = new StringBuilder();
            int n = 0;
            try (Cursor cursor = XiboDatabase.getInstance(app).getReadableDatabase().rawQuery(
                    "SELECT cat, method, message FROM log WHERE message LIKE ?", new String[] {text + "%"})) {
                while (cursor.moveToNext()) {
                    found.append(cursor.getString(0)).append('|').append(cursor.getString(1)).append('|').append(cursor.getString(2)).append('\n');
                    n++;
                }
            }
            rows = found.toString();
            if (count == 0 ? n == 0 : n >= count)
                break;
            Thread.sleep(50);
        }
        return rows;
    }

    @Test
    public void reportedEntryBecomesARowAndLogCleanerEmptiesTheTable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        TaskDispatcher.reportError(new LogEntry(app, "LogEntryTest", "Unable to open <layout> 5"));
        assertEquals("error|LogEntryTest|Unable to open &lt;layout&gt; 5\n", awaitRows(app, "Unable to open", 1));

        TaskDispatcher.submitLogCleaner(new LogCleaner(app));
        assertEquals("", awaitRows(app, "", 0));
    }
}
