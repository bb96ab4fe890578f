/*
 * Tests two tables. Stat records submitted through TaskDispatcher are stored only while the
 * "statsEnabled" preference is on. SyncEntry rows keep one row per player for a group, drop peers
 * idle too long, and survive a JSON round trip. Every preference change is written to the default
 * SharedPreferences and then pushed into AppSettings with applyPreferences. tearDown clears both,
 * so the next test starts from the defaults.
 */
package app.galrivio.data;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * The stat rows as the statistics setting allows them, and the sync peers' table.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // Clearing the stored preferences alone would leave AppSettings with the last applied
        // values, so the empty preferences are applied again.
        AppSettings.applyPreferences(PreferenceManager.getDefaultSharedPreferences(app), app, true);
    }

    private long stats(String where) {
        // Counts rows of the "stat" table that match the SQL where clause, with no arguments
        // bound.
        return DatabaseUtils.queryNumEntries(XiboDatabase.getInstance(app).getReadableDatabase(), "stat", where);
    }

    @Test
    public void statRowIsWrittenOnlyWhileStatsAreOn() throws Exception {
        // A dispatch has just run, so the row stays in the table
        StatThrottle.setCutoff(LocalDateTime.now());
        // Two records with the same tag are submitted, the first with stats off and the second
        // with stats on. A final count of 1 shows that only the enabled one was kept.
        for (boolean enabled : new boolean[] {false, true}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("statsEnabled", enabled).commit();
            AppSettings.applyPreferences(PreferenceManager.getDefaultSharedPreferences(app), app, true);
            StatRecord stat = new StatRecord(app, "cmsjobs-event");
            stat.setFromDate(LocalDateTime.now().minusSeconds(5));
            stat.setToDate(LocalDateTime.now());
            TaskDispatcher.submitStatRecord(stat);
        }
        // Polls at most 200 times 50 ms, or 10 s, until the first row with the tag appears.
        for (int i = 0; i < 200 && stats("tag = 'cmsjobs-event'") == 0; i++)
            Thread.sleep(50);
        assertEquals(1, stats("tag = 'cmsjobs-event' AND type = 'event'"));
    }

    @Test
    public void syncTableKeepsOneRowPerServiceAndDropsIdlePeers() throws Exception {
        long now = System.currentTimeMillis();
        long hour = 3600000;
        new SyncEntry("10.0.0.2", "cmsjobs-a", "cmsjobs", 300, now).save(app);
        // With now as the reference, b was last accessed 47 h ago and c 49 h ago. The test expects
        // c to be dropped and b to stay, so the idle limit lies between those two ages. d is in
        // the "other" group.
        new SyncEntry("10.0.0.3", "cmsjobs-b", "cmsjobs", 200, now - 47 * hour).save(app);
        new SyncEntry("10.0.0.4", "cmsjobs-c", "cmsjobs", 100, now - 49 * hour).save(app);
        new SyncEntry("10.0.0.5", "cmsjobs-d", "other", 100, now).save(app);
        // The same player seen again at a new address replaces its row
        new SyncEntry("10.0.0.6", "cmsjobs-a", "cmsjobs", 300, now).save(app);
        // A ping from b keeps it
        SyncEntry.touch(app, "10.0.0.3");

        // Only rows of the "cmsjobs" group are loaded, which leaves out d.
        ArrayList<SyncEntry> entries = SyncEntry.loadEntries(app, "cmsjobs");

        assertEquals(2, entries.size());
        assertEquals("10.0.0.3", entries.get(0).ipAddress);
        // touch stamped b with the current time, so its 47 h age no longer applies.
        assertTrue(entries.get(0).lastAccessed >= now);
        assertEquals("10.0.0.6", entries.get(1).ipAddress);
        // Peers exchange the rows as JSON and read them back the same
        JSONObject sent = SyncEntry.toJsonPayload(entries);
        // The payload is serialised to text and parsed again, and the second object of its
        // "entries" array is read. This is the same row as entries.get(1).
        SyncEntry read = new SyncEntry(new JSONObject(sent.toString()).getJSONArray("entries").getJSONObject(1));
        assertEquals(entries.get(1).toString(), read.toString());
    }
}
