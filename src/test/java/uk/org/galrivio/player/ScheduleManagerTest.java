/*
 * Writes schedule.xml into the library and runs ScheduleManager.assessSchedule, catching what it
 * posts on the EventBus in Events: the layouts and overlays to play, the default layout and the
 * time of the next check. setUp registers Events and puts a fixed set of layout files and one
 * resource in the library, so tests can name layouts whose files are missing. layout builds one
 * schedule entry with dates wide enough to be current, and ids reduces the result to file ids,
 * keeping their order and repeats. The geo test calls assessSchedule through Events.check, from
 * inside the event that asks for a check.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.*;

import android.content.Context;
import android.location.Location;

import app.messages.ScheduleChangeNotifyEvent;
import app.messages.ScheduleUpdateEvent;
import app.messages.ScheduledLayoutItem;
import app.messages.TimeMessage;
import app.messages.ScheduleDefaultChangeNotifyEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * schedule.xml from the library assessed the way DisplayManager runs a schedule update.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Events events = new Events();

    /**
     * Keeps the latest event of each kind; each assessment overwrites the one before.
     */
    public static class Events {
        ScheduleChangeNotifyEvent changes;
        ScheduleDefaultChangeNotifyEvent defaults;
        TimeMessage next;
        /** The schedule check that a ScheduleUpdateEvent asks for, run as soon as it is posted. */
        Runnable check;

        public void onEvent(ScheduleUpdateEvent event) {
            // Runs the check on the posting thread, before post returns, so its results are in
            // place when the location call returns.
            if (check != null) check.run();
        }

        public void onEvent(ScheduleChangeNotifyEvent event) {
            changes = event;
        }

        public void onEvent(ScheduleDefaultChangeNotifyEvent event) {
            defaults = event;
        }

        public void onEvent(TimeMessage event) {
            next = event;
        }
    }

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(events);
        // 13 is not among these ids, and the missing-file test relies on that.
        for (int id : new int[] {5, 10, 11, 12, 20, 21, 30}) {
            LayoutTest.putLibraryFile(context, id + ".xlf", "<layout/>");
        }
        // a.png exists; b.png, c.png and d.js, named by the missing-file test, do not.
        LayoutTest.putLibraryFile(context, "a.png", "a");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    private static String layout(String tag, int file, int priority, String more) {
        // The schedule id is 100 plus the file id, so layout 10 gets 110; more either closes the
        // tag or adds attributes and a body.
        return "<" + tag + " file=\"" + file + "\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\""
            + " priority=\"" + priority + "\" scheduleid=\"" + (100 + file) + "\" syncEvent=\"0\"" + more;
    }

    private ArrayList<ScheduledLayoutItem> overrides = new ArrayList<>();

    private void assess(String schedule) throws Exception {
        LayoutTest.putLibraryFile(context, "schedule.xml", "<schedule>" + schedule + "</schedule>");
        // overrides is the only list the tests fill; the other two lists start empty.
        new ScheduleManager(context).assessSchedule(new ArrayList<>(), new ArrayList<>(), overrides, 0);
    }

    private static List<Integer> ids(List<ScheduleItem> items) {
        List<Integer> result = new ArrayList<>();
        for (ScheduleItem item : items) {
            result.add(item.fileId);
        }
        return result;
    }

    @Test
    public void scheduleFileGivesLayoutsOverlaysAndDefault() throws Exception {
        assess("<default file=\"5\"/>"
            + layout("layout", 10, 0, "/>")
            + layout("layout", 11, 0, "/>")
            + "<overlays>" + layout("overlay", 20, 0, "/>") + "</overlays>");

        // Layouts and overlays come back in separate lists, in schedule order, and the overlay
        // item is marked as one.
        assertEquals(List.of(10, 11), ids(events.changes.layouts));
        assertEquals(List.of(20), ids(events.changes.overlays));
        assertTrue(events.changes.overlays.get(0).overlay);
        assertEquals(5, events.defaults.widget.fileId);
        assertFalse(events.changes.fullRefresh);
    }

    @Test
    public void onlyTheHighestPriorityInItsDatesIsScheduled() throws Exception {
        // 30 has the top priority, 9, but ends in 2001, so among current layouts priority 2 is
        // highest.
        assess(layout("layout", 10, 1, "/>")
            + layout("layout", 11, 2, "/>")
            + layout("layout", 12, 2, "/>")
            + layout("layout", 30, 9, "/>").replace("2099-01-01", "2001-01-01")
            + "<overlays>" + layout("overlay", 20, 0, "/>") + layout("overlay", 21, 5, "/>") + "</overlays>");

        // Both layouts at priority 2 are kept; the overlay with priority 5 pushes out the one with
        // 0.
        assertEquals(List.of(11, 12), ids(events.changes.layouts));
        assertEquals(List.of(21), ids(events.changes.overlays));
    }

    @Test
    public void layoutsWithMissingFilesAreLeftOut() throws Exception {
        // 10 needs only a.png; 11 also needs b.png, given in the attribute form; 12 needs c.png,
        // given in the element form; 13 has no layout file at all.
        assess(layout("layout", 10, 0, " dependents=\"a.png\"/>")
            + layout("layout", 11, 0, " dependents=\"a.png,b.png\"/>")
            + layout("layout", 12, 0, "><dependents><file>c.png</file></dependents></layout>")
            + layout("layout", 13, 0, "/>")
            + "<dependants><file>d.js</file></dependants>");

        // Only layout 10 has every file it needs.
        assertEquals(List.of(10), ids(events.changes.layouts));
        // A missing global dependant asks for a full refresh.
        assertTrue(events.changes.fullRefresh);
    }

    @Test
    public void anOverrideInterruptsTheSchedule() throws Exception {
        // An override of layout 30 is passed in through the overrides list.
        overrides.add(new ScheduledLayoutItem(30, 60, false, "replace"));
        assess(layout("layout", 10, 0, "/>"));

        // The override replaces the scheduled layout 10 entirely.
        assertEquals(List.of(30), ids(events.changes.layouts));
    }

    @Test
    public void shareOfVoiceLayoutTakesItsShareOfTheHour() throws Exception {
        // 21 has 900 s of every hour; with no duration of its own a play counts the 120 s it last played
        FileManager.getInstance(context).putLayoutDuration(21, 120);
        // The share is 900 of the 3600 s hour: 900 / 120 = 7.5, rounded up to 8 plays, or 960 s;
        // the remaining 2640 s / 60 = 44 plays of 10.
        assess(layout("layout", 10, 0, " duration=\"60\"/>")
            + layout("layout", 21, 0, " shareOfVoice=\"900\" duration=\"0\"/>"));

        // 8 plays (960 s) of 21 spread among 44 of 10 (the other 2640 s)
        List<Integer> plays = ids(events.changes.layouts);
        assertEquals(8, plays.stream().filter(id -> id == 21).count());
        assertEquals(44, plays.stream().filter(id -> id == 10).count());
        // One 10 before the first 21 and five between it and the second, so the 8 plays are spread
        // across the hour rather than grouped.
        assertEquals(List.of(10, 21, 10, 10, 10, 10, 10, 21), plays.subList(0, 8));
    }

    @Test
    public void shareOfVoiceFillingTheHourPlaysUntilTheFirstEnd() throws Exception {
        // Ten minutes ahead, in the same date format the schedule uses, so it can be compared as a
        // string below.
        String end = LocalDateTime.now().plusMinutes(10).toString("yyyy-MM-dd HH:mm:ss");
        // Only layout 10's end date is replaced; 11 keeps its 2099 end.
        assess(layout("layout", 10, 0, " shareOfVoice=\"1800\" duration=\"30\"/>").replace("2099-01-01 00:00:00", end)
            + layout("layout", 11, 0, " shareOfVoice=\"1800\" duration=\"30\"/>"));

        // The two shares leave no time to the others; 60 plays of each fill the hour
        List<Integer> plays = ids(events.changes.layouts);
        // 1800 + 1800 s fill the hour; at 30 s a play, each gets 1800 / 30 = 60 plays, 120 in all,
        // alternating.
        assertEquals(120, plays.size());
        assertEquals(List.of(10, 11, 10, 11), plays.subList(0, 4));
        // The next check is when layout 10 ends, not a retry five minutes on
        assertEquals(end, events.next.getTime().toString("yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    public void itemsOfTwoAssessmentsHashAlike() throws Exception {
        assess(layout("layout", 10, 0, "/>"));
        List<ScheduleItem> first = events.changes.layouts;
        assess(layout("layout", 10, 0, "/>"));
        // A HashSet finds items by hashCode and equals, so items parsed separately from the same
        // schedule must compare equal.
        assertTrue(new HashSet<>(first).containsAll(events.changes.layouts));
    }

    @Test
    public void scheduledCommandIsSentOnceAcrossAssessments() throws Exception {
        File ran = new File(context.getFilesDir(), "ran");
        // The command mark appends a line x to the file each time it runs.
        LayoutTest.settings("commands", "[{\"code\":\"mark\",\"commandString\":\"echo x >> " + ran + "\"}]");
        try {
            // Due now, to the second, so both assessments find it due.
            String due = LocalDateTime.now().toString("yyyy-MM-dd HH:mm:ss");
            // Each schedule check of the player parses the schedule again
            assess(layout("layout", 10, 0, "/>") + "<command code=\"mark\" date=\"" + due + "\"/>");
            assess(layout("layout", 10, 0, "/>") + "<command code=\"mark\" date=\"" + due + "\"/>");

            // Waits up to 100 × 100 ms, 10 s, for the command's first run.
            for (int i = 0; i < 100 && !ran.exists(); i++) {
                Thread.sleep(100);
            }
            // Long enough for a second run to have written as well
            Thread.sleep(500);
            // Exactly one line means the second assessment did not send the command again.
            assertEquals(List.of("x"), Files.readAllLines(ran.toPath()));
        } finally {
            // Clears the command settings even when the test fails.
            LayoutTest.settings();
        }
    }

    private static String fence(String ring) {
        // Wraps one closed ring in a GeoJSON Feature with a Polygon geometry.
        return "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[" + ring + "]]}}";
    }

    @Test
    public void geoAwareLayoutPlaysOnlyInsideItsFence() throws Exception {
        Location here = new Location("gps");
        here.setLatitude(51.5);
        here.setLongitude(-0.1);
        here.setTime(System.currentTimeMillis());

        // GeoJSON positions are [longitude, latitude]; the fence of 11 holds the point with the two
        // swapped.
        String fenceHere = fence("[-0.2,51.4],[0.0,51.4],[0.0,51.6],[-0.2,51.6],[-0.2,51.4]");
        // The same box read with latitude first lies about 51.5 degrees east, near the equator, so
        // the player's point is outside it.
        String fenceSwapped = fence("[51.4,-0.2],[51.6,-0.2],[51.6,0.0],[51.4,0.0],[51.4,-0.2]");
        LayoutTest.putLibraryFile(context, "schedule.xml", "<schedule>" + layout("layout", 10, 0, " isGeoAware=\"1\" geoLocation='" + fenceHere + "'/>")
            + layout("layout", 11, 0, " isGeoAware=\"1\" geoLocation='" + fenceSwapped + "'/>")
            + layout("layout", 12, 0, "/>") + "</schedule>");
        // No fix yet; the schedule check that the location asks for may run before onLocationChanged returns
        GeoManager geo = new GeoManager(context);
        // Started before any fix arrives, matching the no-fix state the comment above describes.
        geo.start();
        // Set before the fix, so the check the location triggers runs within onLocationChanged.
        events.check = () -> new ScheduleManager(context).assessSchedule(new ArrayList<>(), new ArrayList<>(), overrides, 0);
        geo.onLocationChanged(here);

        // 10 is inside its fence, 11 is outside, and 12 is not geo-aware and always plays.
        assertEquals(List.of(10, 12), ids(events.changes.layouts));
    }
}
