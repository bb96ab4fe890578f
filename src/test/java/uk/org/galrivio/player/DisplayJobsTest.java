/*
 * Starts the Player under Robolectric from layout and schedule files placed in the library, with a
 * CMS address where nothing answers, so playback comes only from those files. Tests then post
 * events on the greenrobot EventBus (webhook triggers, schedule updates, layout changes), fire
 * alarms or simulate GPS fixes. They poll the LayoutManager, the views under R.id.mainLayout, or
 * the stat table of the player's database until the expected state appears. putLayout, scheduled
 * and image build the XLF and schedule XML.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import app.galrivio.data.XiboDatabase;
import app.messages.ScheduleUpdateEvent;
import app.messages.ScheduledLayoutItem;
import app.messages.WebHookTriggerActionEvent;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.alarms.ScheduleChangeReceiver;

/**
 * The display manager's jobs beyond plain playback, on the running player: layout actions,
 * overlays, overrides, the default layout and geo-fenced layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayJobsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<Player> controller;
    private LayoutManager layouts;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        LayoutTest.settings();
    }

    /** Runs the main looper, and lets the bus's background threads work, until done holds. */
    private static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 100 ms looper time plus 10 ms real sleep, so background threads get
        // wall-clock time as well.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static String image(int id, int duration) {
        // Every image stretches logo.png unless a test replaces the uri; the duration is in
        // seconds, as the 600 s widgets below rely on.
        return "<media id=\"" + id + "\" type=\"image\" render=\"native\" duration=\"" + duration + "\">"
            + "<options><uri>logo.png</uri><scaleType>stretch</scaleType></options><raw/></media>";
    }

    /** A layout file with the given actions and drawer, and one region of the given size and media. */
    private void putLayout(int id, String more, String regionSize, String medias) throws Exception {
        // bgcolor and background are empty; more is inserted before the region, so actions and
        // drawers sit at layout level, and the single region loops its media.
        LayoutTest.putLibraryFile(context, id + ".xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"\" background=\"\">" + more
            + "<region id=\"1\" " + regionSize + " top=\"0\" left=\"0\"><options><loop>1</loop></options>" + medias + "</region></layout>");
    }

    private static String scheduled(String tag, int file, String more) {
        // Active from 2000 to 2099, with scheduleid 100 + file (file 10 gets 110); more is
        // appended inside the tag, so it must begin with a space.
        return "<" + tag + " file=\"" + file + "\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\""
            + " priority=\"0\" scheduleid=\"" + (100 + file) + "\" syncEvent=\"0\"" + more + "/>";
    }

    /** Starts the player (a CMS address where nothing answers) on the schedule, and waits for the first layout. */
    private void start(String schedule, int first) throws Exception {
        // Fixes the screen at 1920×1080 to match the layouts' size; nothing listens on port 18999.
        LayoutTest.settings("serverAddress", "http://127.0.0.1:18999", "serverPort", "18922", "screenDimensions", "0,0,1920,1080");
        LayoutTest.putLibraryFile(context, "schedule.xml", "<schedule>" + schedule + "</schedule>");
        controller = Robolectric.buildActivity(Player.class).setup();
        layouts = controller.get().manager.layoutController;
        runUntil("layout " + first + " plays", () -> layouts.getCurrentLayoutId() == first);
    }

    /** A webhook trigger, as the CMS sends it over XMR. */
    private void trigger(String code) {
        // Past the 1.5 s in which a further action is dropped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The trigger code selects which of the layout's actions runs.
        EventBus.getDefault().post(new WebHookTriggerActionEvent(code));
    }

    private static String action(String code, String target, String type) {
        // target is a ready-made attribute fragment such as target="region" targetId="1", placed
        // between source and actionType.
        return "<action triggerType=\"webhook\" triggerCode=\"" + code + "\" source=\"layout\" " + target + " actionType=\"" + type + "\"/>";
    }

    /** The closed proof of play rows of the layout, as "type mediaid engagements". */
    private List<String> stats(int layoutId) {
        List<String> rows = new ArrayList<>();
        // Only closed rows (todt set) are read; the id is bound as a string through "" + layoutId.
        try (Cursor cursor = XiboDatabase.getInstance(context).getReadableDatabase().rawQuery(
                "SELECT type, mediaid, engagements FROM stat WHERE layoutid = ? AND todt IS NOT NULL", new String[] {"" + layoutId})) {
            while (cursor.moveToNext()) {
                // A null column reads as "null" through string concatenation, which is how the
                // expected "layout null " comes about for a layout row.
                rows.add(cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
            }
        }
        return rows;
    }

    @Test
    public void actionsStepTheRegionShowADrawerWidgetAndRunADrawerCommand() throws Exception {
        // The shell command touches this file, so its existence proves the command ran.
        File ran = new File(temp.getRoot(), "ran");
        // Region 1 holds 101, 102 and 103 at 600 s each, so the widget changes only through the
        // triggers; "drawer" puts drawer image 901 into region 1, and "command" runs shell widget
        // 902.
        putLayout(10, action("next", "target=\"region\" targetId=\"1\"", "next")
                + action("previous", "target=\"region\" targetId=\"1\"", "previous")
                + action("drawer", "target=\"region\" targetId=\"1\" widgetId=\"901\"", "navWidget")
                + action("command", "target=\"screen\" widgetId=\"902\"", "navWidget")
                + "<drawer id=\"9\">" + image(901, 600)
                + "<media id=\"902\" type=\"shellcommand\" render=\"native\" duration=\"10\"><options><androidCommand>touch " + ran
                + "</androidCommand></options><raw/></media></drawer>",
            "width=\"1920\" height=\"1080\"", image(101, 600) + image(102, 600) + image(103, 600));
        start(scheduled("layout", 10, ""), 10);
        // The first widget of the region is showing before any trigger.
        assertTrue(layouts.hasLayoutElement("101"));

        trigger("next");
        runUntil("next widget", () -> layouts.hasLayoutElement("102"));
        trigger("previous");
        runUntil("previous widget", () -> layouts.hasLayoutElement("101"));
        trigger("drawer");
        runUntil("the drawer widget in the region", () -> layouts.hasLayoutElement("901"));
        trigger("command");
        // The file appears once the shell command runs; polling covers the delay.
        runUntil("the drawer's command ran", ran::exists);
    }

    /** The image view on the screen of the given width (at the left), or null. */
    private View imageView(int width) {
        // Scans only the direct children of the main layout, where layout and overlay widgets
        // appear as sibling views.
        ViewGroup scene = controller.get().findViewById(R.id.mainLayout);
        for (int v = 0; v < scene.getChildCount(); v++) {
            View view = scene.getChildAt(v);
            // Matches by width and an x of 0; the cast assumes every such image view carries
            // AbsoluteLayout parameters.
            if (view instanceof ImageView && view.getLayoutParams().width == width && ((AbsoluteLayout.LayoutParams) view.getLayoutParams()).x == 0) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void overlayStaysOnTopAndEndsWithItsProofOfPlay() throws Exception {
        // Layout 10 switches widgets every 2 s, and its second widget shows splash.png, so the
        // view below the overlay can be told apart by its bitmap size.
        putLayout(10, "", "width=\"1920\" height=\"1080\"", image(101, 2) + image(102, 2).replace("logo.png", "splash.png"));
        putLayout(27, "", "width=\"200\" height=\"200\"", image(271, 600));
        // The overlay, layout 27 with a 200×200 region, is scheduled inside an overlays element
        // beside layout 10.
        start(scheduled("layout", 10, "") + "<overlays>" + scheduled("overlay", 27, "") + "</overlays>", 10);
        // The overlay's region is 200 wide, the layout's is the screen
        runUntil("the overlay shows", () -> imageView(200) != null);

        // Once the layout has switched its media, its new widget is brought up, and the overlay above it
        runUntil("the layout's next widget", () -> layouts.hasLayoutElement("102"));
        // Runs the queued view changes before the children's order is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup scene = controller.get().findViewById(R.id.mainLayout);
        // The second-to-last child is the layout's widget; the last child, drawn on top, must be
        // the overlay.
        ImageView below = (ImageView) scene.getChildAt(scene.getChildCount() - 2);
        assertEquals("the 320 px wide splash.png of widget 102", 320, ((BitmapDrawable) below.getDrawable()).getBitmap().getWidth());
        assertSame(imageView(200), scene.getChildAt(scene.getChildCount() - 1));

        // A new schedule without the overlay takes it off and records its play
        LayoutTest.putLibraryFile(context, "schedule.xml", "<schedule>" + scheduled("layout", 10, "") + "</schedule>");
        // Asks the manager to reread schedule.xml, which no longer lists the overlay.
        EventBus.getDefault().post(new ScheduleUpdateEvent());
        // Both the overlay's layout row and its widget 271 row must be closed, and its view gone.
        runUntil("the overlay's layout and widget plays recorded", () -> imageView(200) == null
            && stats(27).containsAll(List.of("layout null ", "media 271 ")));
    }

    @Test
    public void overrideIsServicedAfterItsDurationAndTheScheduleResumes() throws Exception {
        // Both layouts use 600 s widgets, so only the override changes what plays.
        putLayout(10, "", "width=\"1920\" height=\"1080\"", image(101, 600));
        putLayout(30, "", "width=\"1920\" height=\"1080\"", image(301, 600));
        start(scheduled("layout", 10, ""), 10);

        // changeLayout for 2 s, as the XMR message posts it
        ScheduledLayoutItem change = new ScheduledLayoutItem(30, 2, false, "add");
        // A layout change of layout 30 for 2 s, posted on the bus as the XMR message does.
        EventBus.getDefault().post(change);
        runUntil("the override plays", () -> layouts.getCurrentLayoutId() == 30);
        // isServiced turns true once the 2 s have passed; layout 30 keeps playing until the
        // schedule is checked.
        runUntil("its duration passes", change::isServiced);

        // The next schedule check (the alarm set for it) drops the serviced override
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Fires every alarm aimed at ScheduleChangeReceiver.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(ScheduleChangeReceiver.class.getName())) {
                alarms.fireAlarm(alarm);
            }
        }
        // Requires both the layout back on 10 and the override queue emptied.
        runUntil("back to the schedule", () -> layouts.getCurrentLayoutId() == 10 && controller.get().manager.overrideQueue.isEmpty());
    }

    @Test
    public void defaultLayoutPlaysWhenNoLayoutIsScheduled() throws Exception {
        putLayout(50, "", "width=\"1920\" height=\"1080\"", image(501, 600));
        // Layout 10's window is moved to end in 2001, so nothing is scheduled now and the default
        // layout 50 must play.
        start("<default file=\"50\"/>" + scheduled("layout", 10, "").replace("2099-01-01", "2001-01-01"), 50);
    }

    @Test
    public void geoFencedLayoutJoinsOnAFixInsideItsFenceAndItsPlaysCarryTheLocation() throws Exception {
        putLayout(10, "", "width=\"1920\" height=\"1080\"", image(101, 1));
        putLayout(11, "", "width=\"1920\" height=\"1080\"", image(111, 1));
        // A GeoJSON ring in longitude, latitude order covering longitude 2.2 to 2.5 and latitude
        // 48.8 to 48.9; the fix below at 48.85, 2.35 lies inside it.
        String fence = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
            + "[[[2.2,48.8],[2.5,48.8],[2.5,48.9],[2.2,48.9],[2.2,48.8]]]}}";
        // The device has GPS, and the player may use it
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The geoLocation attribute is single-quoted because the JSON inside it uses double
        // quotes.
        start(scheduled("layout", 10, "") + scheduled("layout", 11, " isGeoAware=\"1\" geoLocation='" + fence + "'"), 10);
        // The display manager starts listening for locations 15 s after it starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // Before any fix, the fenced layout 11 is left out of the schedule.
        assertFalse(layouts.getSchedule().stream().anyMatch(item -> item.fileId == 11));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        // The fix carries the current time.
        here.setTime(System.currentTimeMillis());
        // Delivers the fix to the GPS provider's listeners on the shadow location manager.
        shadowOf(location).simulateLocation(here);

        runUntil("the fenced layout plays", () -> layouts.getCurrentLayoutId() == 11);
        // The layout row of layout 11 must carry the fix, latitude first, as
        // "LOCATION:48.85,2.35".
        runUntil("its play recorded with the location", () -> stats(11).stream().anyMatch(row -> row.startsWith("layout") && row.contains("LOCATION:48.85,2.35")));
    }
}
