/*
 * Runs the Player activity end to end under Robolectric with native graphics, against a CmsStandIn
 * HTTP server. The server serves a copy of the example content from a temporary folder and writes
 * what it receives into an inbox folder. startWithCms builds that content around a chosen
 * schedule, points the settings at the server and starts the activity. runUntil then drives the
 * main looper and builds any XmdsService the app asks to start, because Robolectric only records
 * service starts. The tests poll the LayoutManager's current layout id, the screen's centre pixel,
 * or the inbox files for submitted stats.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowStatFs;

import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.stubs.cms.CmsStandIn;
import uk.org.galrivio.xmds.XmdsService;

/**
 * The main job from the start: the player collects from the CMS stand-in (XmdsService started as
 * the program starts it), downloads the scheduled layouts and their media, shows them and reports
 * their proof of play.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectToScreenTest {
    /**
     * Relative path, resolved against the working directory the tests run in.
     */
    private static final Path EXAMPLE = Paths.get("stubs/cms/content");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<Player> controller;
    private HttpServer server;
    private Path inbox;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Null-checked because aLayoutWhoseDurationEndsGivesWayToTheNext never starts a server.
        if (server != null) server.stop(0);
        LayoutTest.settings();
    }

    /** Runs the main looper, and the services the app starts as the device would, until done holds. */
    private void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 100 ms looper time plus 10 ms real sleep (about 40 s simulated);
        // done is checked before each round, so a met condition ends the loop at once.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            // Drains every recorded service start; only XmdsService intents are built, and any
            // others are dropped.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(XmdsService.class.getName())) {
                    // create and then startCommand with flags 0 and start id 1, as the system
                    // would deliver one start.
                    Robolectric.buildService(XmdsService.class, intent).create().startCommand(0, 1);
                }
            }
            // Real time for the HTTP server and download threads, which idling the looper does not
            // advance.
            Thread.sleep(10);
        }
        // Evaluated once more after the loop, so the failure message names the condition that was
        // never met.
        assertTrue(what, done.getAsBoolean());
    }

    /** The player started against the CMS stand-in serving the example content, with the given schedule. */
    private LayoutManager startWithCms(String schedule) throws Exception {
        Path content = temp.newFolder("content").toPath();
        Files.createDirectories(content.resolve("media/library"));
        // Only these example files are copied; schedule.xml and settings.properties are written
        // fresh, so each test supplies its own schedule.
        for (String name : new String[] {"key", "version", "media/library/1.xlf", "media/library/2.xlf",
                "media/library/image.png", "resources/2-20-201.html"}) {
            Files.createDirectories(content.resolve(name).getParent());
            Files.copy(EXAMPLE.resolve(name), content.resolve(name));
        }
        Files.writeString(content.resolve("schedule.xml"), schedule);
        // A 60 s collect interval and stats enabled, so proof of play is recorded and sent on the
        // next collect.
        Files.writeString(content.resolve("settings.properties"), "displayName=Lobby\ncollectInterval=60\nstatsEnabled=true\n");
        inbox = temp.newFolder("inbox").toPath();
        // Port 0 takes any free port; the actual port is read back from the server's address
        // below.
        server = new CmsStandIn(content, inbox).start(0);
        // The device has room for the downloads (Robolectric reports none unless told)
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // The CMS address and key as the user enters them
        LayoutTest.settings("serverAddress", "http://127.0.0.1:" + server.getAddress().getPort(), "serverKey", "test");
        // setup takes the activity through create, start and resume, which starts the player
        // collecting.
        controller = Robolectric.buildActivity(Player.class).setup();
        return controller.get().manager.layoutController;
    }

    private static String schedule(String layouts) {
        return "<schedule>" + layouts + "</schedule>";
    }

    private static String layout(int file, int scheduleId) {
        // The window 2000 to 2099 keeps the layout current for the whole run; file is the layout
        // id, and scheduleId is given separately so a test can tell the two apart.
        return "<layout file=\"" + file + "\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-12-31 23:59:59\""
            + " priority=\"0\" scheduleid=\"" + scheduleId + "\" syncEvent=\"0\"/>";
    }

    /** The colour at the centre of what the layout area shows. */
    private int centrePixel() {
        View screen = controller.get().findViewById(R.id.mainLayout);
        // Sized from the laid-out view, which needs the measure and layout that setup has already
        // run.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // For a 1920×1080 view this reads pixel (960, 540).
        return bitmap.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
    }

    /** All that the stand-in received as name-*, joined. */
    private String received(String name) {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.list(inbox)) {
            // Files.list is not recursive, and the dash after the name matches "submitStats-…" but
            // not a longer name; the cast turns the filtered stream into an Iterable for the
            // for-each loop.
            for (Path file : (Iterable<Path>) files.filter(f -> f.getFileName().toString().startsWith(name + "-"))::iterator) {
                all.append(Files.readString(file));
            }
        } catch (IOException e) {
            // Files.readString and Files.list throw checked IOException, which the lambda-free
            // caller must not declare, so it is wrapped.
            throw new UncheckedIOException(e);
        }
        return all.toString();
    }

    @Test
    public void collectDownloadsTheScheduledLayoutAndShowsItsImage() throws Exception {
        LayoutManager layouts = startWithCms(schedule(layout(1, 1)));
        BufferedImage image = ImageIO.read(EXAMPLE.resolve("media/library/image.png").toFile());
        // The image's own centre colour, compared exactly with the screen's centre pixel below.
        int colour = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);

        runUntil("layout 1 plays", () -> layouts.getCurrentLayoutId() == 1);
        // A separate wait, since drawing can lag behind the layout id changing.
        runUntil("its image region is on the screen", () -> centrePixel() == colour);
    }

    @Test
    public void aLayoutWhoseDurationEndsGivesWayToTheNext() throws Exception {
        // A CMS address (nothing answers there) as the display manager starts only with one
        LayoutTest.settings("serverAddress", "http://127.0.0.1:18599", "serverKey", "test");
        for (int id : new int[] {10, 11}) {
            // Layouts 10 and 11 each hold a single 5 s image (media ids 101 and 111) filling the
            // screen.
            LayoutTest.putLibraryFile(context, id + ".xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\" background=\"\">"
                + "<region id=\"1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                + "<media id=\"" + id + "1\" type=\"image\" render=\"native\" duration=\"5\"><options><uri>logo.png</uri></options><raw/></media>"
                + "</region></layout>");
        }
        // Both layouts are scheduled at the same priority, so they take turns.
        LayoutTest.putLibraryFile(context, "schedule.xml", schedule(layout(10, 10) + layout(11, 11)));
        controller = Robolectric.buildActivity(Player.class).setup();
        LayoutManager layouts = controller.get().manager.layoutController;

        runUntil("layout 10 plays", () -> layouts.getCurrentLayoutId() == 10);
        runUntil("layout 11 follows when 10 has played its 5 s", () -> layouts.getCurrentLayoutId() == 11);
        // Seeing 10 return shows the rotation wraps around rather than stopping on the last
        // layout.
        runUntil("and 10 again after 11", () -> layouts.getCurrentLayoutId() == 10);
    }

    @Test
    public void proofOfPlayReachesTheCmsWithTheLayoutAndScheduleIds() throws Exception {
        // Schedule ids unlike the layout ids, so that a swap shows
        LayoutManager layouts = startWithCms(schedule(layout(1, 7) + layout(2, 8)));
        // Layout 2 starting means layout 1 has finished, so its proof of play records are closed.
        runUntil("layout 2 follows layout 1", () -> layouts.getCurrentLayoutId() == 2);

        // The next collect alarm sends the stats recorded since
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Keeps the last alarm whose PendingIntent targets XmdsServiceReceiver; alarms without an
        // operation are skipped before shadowOf is called on them.
        ShadowAlarmManager.ScheduledAlarm collect = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(XmdsServiceReceiver.class.getName())) {
                collect = alarm;
            }
        }
        assertNotNull("the collect alarm is set", collect);
        // fireAlarm delivers the broadcast; runUntil then builds any XmdsService that the receiver
        // asks to start.
        alarms.fireAlarm(collect);
        // The layout's own record (no media) and its image's
        runUntil("the proof of play of layout 1 reaches submitStats", () -> received("submitStats").contains("layoutid=\"1\" scheduleid=\"7\" mediaid=\"null\"")
            && received("submitStats").contains("layoutid=\"1\" scheduleid=\"7\" mediaid=\"101\""));
    }
}
