/*
 * Drives the Player activity under Robolectric from a schedule and layout files written into the
 * library, then sends touches and checks which layout the layout manager shows. start writes the
 * settings and schedule, builds the activity and waits for the first scheduled layout. touch
 * dispatches a down event and advances the main looper. runUntil polls between looper advances and
 * real sleeps. Each test has to call start, because tearDown pauses and destroys the controller
 * that start creates and then resets every setting to its default.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The display manager started by the player as it is at launch.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by start; tearDown calls pause on it, so every test must have called start first.
     */
    private ActivityController<Player> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Called with no pairs, this clears all preferences and reapplies the defaults, so one
        // test's settings do not carry into the next.
        LayoutTest.settings();
    }

    /** Runs the main looper, and lets the bus's background threads work, until done holds. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 100 ms looper time plus 10 ms real sleep, about 30 s of simulated
        // time. The condition is checked before each round, so one that already holds advances
        // nothing.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Idling the looper runs only main-thread work; the real sleep gives the other threads
            // time to progress.
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void touch(Player player, float x, float y) {
        // Only ACTION_DOWN is sent, with down and event time 0 and no modifier state. The 100 ms
        // idle runs what the touch posts to the main looper before the caller asserts.
        player.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String layoutFile(String actions, String region2) {
        // A 1920x1080 layout whose region 1 is the top-left 960x540 quarter. Its one image lasts
        // 600 s, so no layout ends by itself during a test. actions goes at layout level and
        // region2 inside the region, ahead of the media.
        return "<layout width=\"1920\" height=\"1080\" bgcolor=\"\" background=\"\">" + actions
            + "<region id=\"1\" width=\"960\" height=\"540\" top=\"0\" left=\"0\">" + region2
            + "<media id=\"101\" type=\"image\" render=\"native\" duration=\"600\"><options><uri>logo.png</uri></options><raw/></media>"
            + "</region></layout>";
    }

    /** Starts the player with the scheduled layouts, and waits for the first after the splash. */
    private LayoutManager start(int... layoutIds) throws Exception {
        // The screen matches the layouts' size and touch is enabled; the server address is a local
        // port.
        LayoutTest.settings("serverAddress", "http://127.0.0.1:18209", "serverPort", "18201",
            "screenDimensions", "0,0,1920,1080", "isTouchEnabled", true);
        StringBuilder schedule = new StringBuilder("<schedule>");
        for (int id : layoutIds) {
            // Every entry has the same wide date range and priority 0, so all are scheduled at
            // once in the order given. Each scheduleid equals its layout id.
            schedule.append("<layout file=\"").append(id).append("\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\"")
                .append(" priority=\"0\" scheduleid=\"").append(id).append("\" syncEvent=\"0\"/>");
        }
        // Written before the activity is built so the player finds it when it starts.
        LayoutTest.putLibraryFile(context, "schedule.xml", schedule.append("</schedule>").toString());

        controller = Robolectric.buildActivity(Player.class).setup();
        LayoutManager layouts = controller.get().manager.layoutController;
        // Splash first, then the first id passed in.
        runUntil(() -> layouts.getCurrentLayoutId() == layoutIds[0]);
        return layouts;
    }

    @Test
    public void touchOnARegionActionRunsIt() throws Exception {
        // Region 1 (top left quarter) carries the action.
        LayoutTest.putLibraryFile(context, "10.xlf", layoutFile("", "<action triggerType=\"touch\" source=\"region\""
            + " sourceId=\"1\" target=\"screen\" actionType=\"navLayout\" layoutCode=\"promo\"/>"));
        // Layout 20 has no actions; it is reached only through layout code "promo".
        LayoutTest.putLibraryFile(context, "20.xlf", layoutFile("", ""));
        // The layout code the CMS gave in the required files.
        FileManager.getInstance(context).putLayoutCode(20, "promo");
        LayoutManager layouts = start(10);

        // (1500, 800) lies outside region 1's 960x540, so nothing fires and 10 stays current.
        touch(controller.get(), 1500, 800);
        assertEquals(10, layouts.getCurrentLayoutId());
        // (100, 100) is inside region 1, so navLayout runs with code "promo", which putLayoutCode
        // mapped to layout 20.
        touch(controller.get(), 100, 100);
        assertEquals(20, layouts.getCurrentLayoutId());
    }

    @Test
    public void previousActionStepsBackThroughTheSchedule() throws Exception {
        // A layout-level action, so a touch anywhere on the screen triggers it.
        String previous = "<action triggerType=\"touch\" source=\"layout\" target=\"screen\" actionType=\"previous\"/>";
        for (int id : new int[] {10, 11, 12}) {
            LayoutTest.putLibraryFile(context, id + ".xlf", layoutFile(previous, ""));
        }
        LayoutManager layouts = start(10, 11, 12);

        // Each change prepares the next layout; the touch comes once that is ready.
        runUntil(() -> layouts.getNextLayoutId() == 11);
        // "previous" on the first item wraps round to the last: from 10 it goes to 12.
        touch(controller.get(), 1500, 800);
        assertEquals(12, layouts.getCurrentLayoutId());

        // With 12 showing, the next prepared layout wraps forward to 10.
        runUntil(() -> layouts.getNextLayoutId() == 10);
        // Past the 1.5 s in which a further action is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        touch(controller.get(), 1500, 800);
        // "previous" from 12 steps back to 11.
        assertEquals(11, layouts.getCurrentLayoutId());
    }
}
