package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.galrivio.data.LogEntryTest;
import app.messages.XmdsStartEvent;
import app.zalsanex.soap.XmdsBase;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import uk.org.galrivio.alarms.ExternalScreenShotReceiver;
import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.stubs.cms.CmsStandIn;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.CmsRegistrar;
import uk.org.galrivio.xmds.CmsReportsTest;
import uk.org.galrivio.xmds.XmdsService;

/**
 * The alarms and receivers of a running player: the collect alarm and reconnects, the heart beat
 * and the screenshots, against the CMS stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerAlarmsTest {
    /**
     * Gives each test its own content and inbox folders, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Stays null until start runs, so tearDown skips it; the heart beat test destroys the activity
     * itself and sets this back to null.
     */
    private ActivityController<Player> controller;
    private HttpServer server;
    private Path content;
    private Path inbox;

    /** Counts the collect requests posted on the bus. */
    public static class Collects {
        /**
         * Atomic, so a count made on whatever thread posts the event is read correctly by the test
         * thread.
         */
        final AtomicInteger count = new AtomicInteger();

        public void onEvent(XmdsStartEvent event) {
            count.incrementAndGet();
        }
    }

    @Before
    public void setUp() throws Exception {
        content = temp.newFolder("content").toPath();
        Files.writeString(content.resolve("settings.properties"), "logLevel=audit\n");
        inbox = temp.newFolder("inbox").toPath();
        // Port 0 lets the system pick a free port, which the next line reads back into the server
        // address.
        server = new CmsStandIn(content, inbox).start(0);
        LayoutTest.settings("serverAddress", "http://127.0.0.1:" + server.getAddress().getPort(), "serverKey", "test",
            "hardwareKey", "cmsjobs-player", "serverPort", "18811", "screenDimensions", "0,0,1920,1080");
        assertTrue(XmdsBase.checkCmsReachable(context));
        new CmsRegistrar(context).register();
        CmsReportsTest.clearTables(context);
        // Both layouts share one full-screen region holding a single native image media item.
        for (int id : new int[] {10, 20}) {
            LayoutTest.putLibraryFile(context, id + ".xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"\" background=\"\">"
                + "<region id=\"1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                + LayoutTest.media(id, "image", "native", "<uri>logo.png</uri>") + "</region></layout>");
        }
    }

    @After
    public void tearDown() {
        // Winds the activity down in lifecycle order: pause, then stop, then destroy.
        if (controller != null) controller.pause().stop().destroy();
        server.stop(0);
        LayoutTest.settings();
        // Clears the licensed flag, which is static state, so one test's registration does not
        // carry into the next.
        AppState.setLicensed(false);
    }

    /** Runs the main looper, and lets the background threads work, until done holds (15 s at most). */
    private static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, each advancing the looper clock by 100 ms and sleeping 50 ms of real
        // time: about 30 s of looper time and 15 s of real time.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a timeout fails with the given message.
        assertTrue(what, done.getAsBoolean());
    }

    private static String schedule(int layoutId) {
        // The 2000 to 2099 window keeps the layout inside its dates whenever the test runs.
        return "<schedule><layout file=\"" + layoutId + "\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\""
            + " priority=\"0\" scheduleid=\"" + layoutId + "\" syncEvent=\"0\"/></schedule>";
    }

    /** Starts the player on a schedule of the one layout, and waits until it shows. */
    private void start(int layoutId) throws Exception {
        LayoutTest.putLibraryFile(context, "schedule.xml", schedule(layoutId));
        controller = Robolectric.buildActivity(Player.class).setup();
        // Polls the current layout id of the layout controller, which changes only once the layout
        // is really on screen.
        runUntil("layout " + layoutId + " shown", () -> controller.get().manager.layoutController.getCurrentLayoutId() == layoutId);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm set for the receiver, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(Class<?> receiver) {
        // Matches the alarm on the component class name of the intent saved in its PendingIntent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                return alarm;
        }
        return null;
    }

    /** Fires the receiver's alarm as the device does. */
    private void fire(Class<?> receiver) {
        // fireAlarm sends the alarm's intent; idling the main looper then runs the receiver's
        // onReceive.
        alarms().fireAlarm(alarm(receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many screenshots the CMS has received. */
    private int shots() {
        try {
            return CmsReportsTest.inbox(inbox, "submitScreenshot", "jpg").length;
        } catch (Exception e) {
            // -1 never equals an expected count, so a failed read of the inbox just makes runUntil
            // poll again.
            return -1;
        }
    }

    /**
     * Sticky across calls, because getNextStartedService removes each intent it returns and an
     * earlier call may already have taken the collect start.
     */
    private boolean collected;

    /** Whether the player has started the collect service since collected was last cleared. */
    private boolean collectStarted() {
        Intent intent;
        // Empties the whole queue, and the OR keeps the flag true once a start of XmdsService has
        // been seen.
        while ((intent = shadowOf(context).getNextStartedService()) != null)
            collected |= intent.getComponent().getClassName().equals(XmdsService.class.getName());
        return collected;
    }

    @Test
    public void collectIntervalChangeMovesTheCollectAlarmAndAReconnectCollects() throws Exception {
        start(10);
        // Past the collect the player asks for 2.5 s after it starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Taken before the interval changes, so the check below shows the licence alarm was not
        // moved.
        long licenceAt = alarm(LicenceServiceReceiver.class).triggerAtTime;
        // Takes the startup collect out of the queue, so the flag cleared below can only be set by
        // a later start.
        collectStarted();

        // A new collect interval (as the CMS or the settings store it) moves the collect alarm and
        // leaves the licence alarm
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("collectInterval", "120").commit();
        // Read before applying, so the alarm must land no earlier than 120 s (120000 ms) after
        // this point and no later than 120 s after each check.
        long changedAt = SystemClock.elapsedRealtime();
        AppSettings.applyPreferences(prefs, context, true);
        runUntil("collect alarm moved", () -> alarm(XmdsServiceReceiver.class).triggerAtTime >= changedAt + 120000
            && alarm(XmdsServiceReceiver.class).triggerAtTime <= SystemClock.elapsedRealtime() + 120000);
        // Applying the new collect interval leaves the licence alarm where it was.
        assertEquals(licenceAt, alarm(LicenceServiceReceiver.class).triggerAtTime);

        // A reconnect within a collect interval of the last CMS contact asks for nothing; later it does
        collected = false;
        Collects collects = new Collects();
        EventBus.getDefault().register(collects);
        try {
            // Marks CMS contact as now, so the first reconnect falls inside the 120 s interval and
            // posts no collect event.
            AppState.recordLastActivity();
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, collects.count.get());
            // Moves the Joda-Time clock 121 s ahead, just past the 120 s interval, so the second
            // reconnect asks for a collect.
            DateTimeUtils.setCurrentMillisOffset(121000);
            context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restores the system clock and unregisters in finally, so a failed assertion does not
            // leave the offset or the subscriber behind for other tests.
            DateTimeUtils.setCurrentMillisSystem();
            EventBus.getDefault().unregister(collects);
        }
        // The start may come from a background thread, so the test polls for it rather than
        // checking once.
        runUntil("collect started on reconnect", this::collectStarted);
    }

    @Test
    public void heartBeatChecksARunningPlayerAndRestartsAStoppedOne() throws Exception {
        start(10);

        fire(HeartBeatReceiver.class);
        // Waits for the receiver's log row, which it writes for a player that is running.
        assertFalse(LogEntryTest.awaitRows(context, "HeartBeatEvent: Received at", 1).isEmpty());
        // The looper clock has not moved since the alarm fired, so the next beat must be exactly
        // one heart beat interval from now.
        assertEquals(SystemClock.elapsedRealtime() + HeartBeatReceiver.getHeartBeatInterval(), alarm(HeartBeatReceiver.class).triggerAtTime);

        // The player stops; the next beat starts it again in a new task
        controller.pause().stop();
        fire(HeartBeatReceiver.class);
        Intent restart = shadowOf(context).getNextStartedActivity();
        assertEquals(Player.class.getName(), restart.getComponent().getClassName());
        // The flags must be exactly these two, so the restarted player begins a fresh task with
        // nothing behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // After the beat that restarts the player, no heart beat alarm is left scheduled.
        assertNull(alarm(HeartBeatReceiver.class));
        // Destroying here and nulling the controller keeps tearDown from pausing an activity that
        // is already stopped.
        controller.destroy();
        controller = null;
    }

    @Test
    public void screenshotAlarmAndExternalScreenshotsReachTheCms() throws Exception {
        start(10);

        // The CMS sets a screenshot interval (minutes), given at the next registration: a repeating alarm
        Files.writeString(content.resolve("settings.properties"), "logLevel=audit\nscreenShotRequestInterval=5\n");
        // The new interval only reaches the player through a registration, so this registers
        // again.
        new CmsRegistrar(context).register();
        runUntil("screenshot alarm set", () -> alarm(ScreenShotReceiver.class) != null);
        // 5 minutes is 300000 ms, set as the repeat interval of the alarm.
        assertEquals(300000, alarm(ScreenShotReceiver.class).interval);
        fire(ScreenShotReceiver.class);
        runUntil("screenshot sent", () -> shots() == 1);

        // An image another app shares with the player is sent as the screenshot
        File image = temp.newFile("shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // An 800 by 600 PNG; quality 100 is ignored for PNG, which is lossless.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The explicit class name sends this broadcast straight to ExternalScreenShotReceiver,
        // with the image given as a file URI in EXTRA_STREAM.
        context.sendBroadcast(new Intent(Intent.ACTION_SEND).setClassName(context, ExternalScreenShotReceiver.class.getName()).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image)));
        shadowOf(Looper.getMainLooper()).idle();
        // A count of 2 means the shared PNG also reached the CMS as a jpg screenshot.
        runUntil("external screenshot sent", () -> shots() == 2);
    }
}
