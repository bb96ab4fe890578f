package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.json.JSONObject;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.galrivio.data.StatRecord;
import app.galrivio.data.XiboDatabase;
import app.messages.DeactivateOverridesEvent;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.start.Start;
import uk.org.galrivio.stubs.cms.CmsStandIn;
import uk.org.galrivio.stubs.cms.XmrPublisher;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmr.XmrMessage;

/**
 * The XMR actions a CMS pushes, each handed to XmrMessage.processMessage as the player's XMR
 * callback does, encrypted to the player's own key as the CMS's publisher encrypts them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.BindingContext.class)
public class DisplayManagerXmrTest {
    private static final int CMS = 18781;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Player> controller;
    private DisplayManager manager;
    private HttpServer cms;
    private Path inbox;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Android's "AndroidOpenSSL" provider, which the decryption asks for and this host lacks. */
    public static class AndroidOpenSSL extends Provider {
        public AndroidOpenSSL() {
            super("AndroidOpenSSL", "1.0", "The JDK's RSA");
            // Maps Cipher.RSA to the JDK's own RSA cipher class under the provider name the
            // decryption asks for.
            put("Cipher.RSA", "com.sun.crypto.provider.RSACipher");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Registered before the activity starts so decryption finds it. Security.addProvider
        // returns -1 and changes nothing if a provider of that name is already installed, so
        // repeating this for each test is harmless.
        Security.addProvider(new AndroidOpenSSL());
        inbox = folder.newFolder("inbox").toPath();
        // Rooted at the temporary folder, with received requests written into inbox.
        cms = new CmsStandIn(folder.getRoot().toPath(), inbox).start(CMS);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Runs what the destroy posted to the main looper before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        // A delay of 0 stops the server at once.
        cms.stop(0);
        LayoutTest.settings();
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Unlike DisplayManagerTest's version, the condition is checked again after the last
        // round, so a condition met in round 300 still passes. Each round sleeps 20 ms real time.
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 300 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    /** Starts the player on layout 10 (layouts 20 and 30 in the library too), with the given settings. */
    private void start(Object... settings) throws Exception {
        // Fixed pairs come first and the test's pairs after, flattened into one array.
        // LayoutTest.settings stores a Boolean value as a boolean and casts every other value to
        // String, so values must be one or the other.
        Object[] all = Stream.concat(Stream.of("serverAddress", "http://127.0.0.1:" + CMS, "serverKey", "test",
            "screenDimensions", "0,0,1920,1080", "licenceAddress", "http://127.0.0.1:" + CMS), Stream.of(settings)).toArray();
        LayoutTest.settings(all);
        for (int id : new int[] {10, 20, 30}) {
            // Only layout 10 carries this action: trigger code "go" moves to the next layout.
            String webhook = "<action triggerType=\"webhook\" triggerCode=\"go\" source=\"layout\" target=\"screen\" actionType=\"next\"/>";
            // The replace stretches LayoutTest.media's 10 s duration to 600 s, so no layout ends
            // by itself during a test.
            LayoutTest.putLibraryFile(app, id + ".xlf", "<layout width=\"1920\" height=\"1080\" bgcolor=\"\" background=\"\">"
                + (id == 10 ? webhook : "") + "<region id=\"1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                + LayoutTest.media(id, "image", "native", "<uri>logo.png</uri>").replace("duration=\"10\"", "duration=\"600\"")
                + "</region></layout>");
        }
        // Only 10 and 20 are scheduled; 30 sits in the library and is reached only through
        // changeLayout.
        LayoutTest.putLibraryFile(app, "schedule.xml", "<schedule><layout file=\"10\" fromdt=\"2000-01-01 00:00:00\""
            + " todt=\"2099-01-01 00:00:00\" priority=\"0\" scheduleid=\"1\" syncEvent=\"0\"/><layout file=\"20\""
            + " fromdt=\"2000-01-01 00:00:00\" todt=\"2099-01-01 00:00:00\" priority=\"0\" scheduleid=\"2\" syncEvent=\"0\"/></schedule>");
        // The CMS has answered for this address and key
        AppSettings.setServerConfigChanged(false);
        controller = Robolectric.buildActivity(Player.class).setup();
        manager = controller.get().manager;
        // Waits past the splash until layout 10 shows.
        runUntil(() -> currentLayout() == 10);
        // Services asked for so far are not the action's
        startedXmds();
    }

    private int currentLayout() {
        return manager.layoutController.getCurrentLayoutId();
    }

    /** The action as the player's XMR callback receives it, passed on as the callback does. */
    private void push(String action, Object... fields) throws Exception {
        // ttl 600 and createdDt now keep the message from expiring. A later pair with the same
        // name replaces these; expiredMessageIsDropped passes ttl -1 that way.
        JSONObject json = new JSONObject().put("action", action).put("ttl", 600)
            .put("createdDt", DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ"));
        // fields are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            json.put((String) fields[i], fields[i + 1]);
        }
        // Encrypted to the player's own XMR public key; the first returned frame becomes the
        // signature and the second the payload.
        String[] frames = XmrPublisher.encrypt(AppState.getXmrPublicKeyString(app), json.toString());
        XmrMessage message = new XmrMessage();
        // The channel is the player's hardware hash.
        message.channel = AppSettings.getHardwareHash();
        message.signature = frames[0];
        message.payload = frames[1];
        message.processMessage(app);
    }

    private boolean startedXmds() {
        Intent intent;
        // getNextStartedService removes each intent it returns. Each call therefore drains the
        // queue up to the first XmdsService start, and a later call sees only services started
        // after that. This is why start calls it once, to discard earlier starts.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(XmdsService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private boolean inboxHas(String prefix, String text) {
        try (Stream<Path> files = Files.list(inbox)) {
            // An empty text matches any file with the prefix, since contains("") is always true.
            return files.anyMatch(f -> f.getFileName().toString().startsWith(prefix) && read(f).contains(text));
        } catch (Exception e) {
            // A listing failure counts as not found, so runUntil keeps polling.
            return false;
        }
    }

    private static String read(Path f) {
        try {
            return new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private long rows(String table) {
        // Counts the rows of the named table in the app database.
        return android.database.DatabaseUtils.queryNumEntries(XiboDatabase.getInstance(app).getReadableDatabase(), table);
    }

    @Test
    public void collectNowStartsTheXmdsCycle() throws Exception {
        start();
        push("collectNow");
        runUntil(this::startedXmds);
    }

    @Test
    public void screenShotIsSubmittedToTheCms() throws Exception {
        start();
        push("screenShot");
        // Any submitScreenshot- file counts; its content is not checked.
        runUntil(() -> inboxHas("submitScreenshot-", ""));
    }

    @Test
    public void changeLayoutShowsTheLayout() throws Exception {
        start();
        // "add" with downloadRequired false should show layout 30 without a collection.
        push("changeLayout", "layoutId", 30, "duration", 60, "downloadRequired", false, "changeMode", "add");
        runUntil(() -> currentLayout() == 30);
    }

    @Test
    public void changeLayoutWithDownloadCollectsFirst() throws Exception {
        start();
        push("changeLayout", "layoutId", 30, "duration", 60, "downloadRequired", true, "changeMode", "add");
        // With downloadRequired true, the change waits for a collection to start.
        runUntil(this::startedXmds);
        // Layout 10 stays on while the download is pending.
        assertEquals(10, currentLayout());
        // XmdsService posts this once nothing is left to download
        EventBus.getDefault().post(new DeactivateOverridesEvent());
        // Once the event arrives, the held change shows layout 30.
        runUntil(() -> currentLayout() == 30);
    }

    @Test
    public void changeLayoutReplaceDropsTheQueuedChanges() throws Exception {
        start();
        push("changeLayout", "layoutId", 30, "duration", 600, "downloadRequired", false, "changeMode", "add");
        runUntil(() -> currentLayout() == 30);
        // "replace" with layout 20 while the 30 change is active.
        push("changeLayout", "layoutId", 20, "duration", 600, "downloadRequired", false, "changeMode", "replace");
        runUntil(() -> currentLayout() == 20);
        // Only the replacing change is left queued; the earlier 30 entry is gone.
        assertEquals(1, manager.overrideQueue.size());
        assertEquals(20, manager.overrideQueue.get(0).layoutId);
    }

    @Test
    public void revertToScheduleEndsTheChange() throws Exception {
        start();
        push("changeLayout", "layoutId", 30, "duration", 600, "downloadRequired", false, "changeMode", "add");
        runUntil(() -> currentLayout() == 30);
        push("revertToSchedule");
        // Any layout but 30 means the schedule took over again.
        runUntil(() -> currentLayout() != 30);
    }

    @Test
    public void commandActionRunsTheCommand() throws Exception {
        File ran = new File(folder.getRoot(), "ran");
        // The commands setting is a JSON list. Code "mark" maps to a shell command that creates
        // the file, and the action names the command only by its code.
        start("commands", "[{\"code\":\"mark\",\"commandString\":\"touch " + ran + "\"}]");
        push("commandAction", "commandCode", "mark");
        runUntil(ran::exists);
    }

    @Test
    public void clearStatsAndLogsEmptiesBothTables() throws Exception {
        start("statsEnabled", true);
        StatRecord stat = new StatRecord(app, 1, 10);
        // A 30 s stat that ends now.
        stat.setFromDate(LocalDateTime.now().minusSeconds(30));
        stat.setToDate(LocalDateTime.now());
        TaskDispatcher.submitStatRecord(stat);
        // Both tables must have rows before the action, otherwise emptying them would prove
        // nothing.
        runUntil(() -> rows("stat") > 0 && rows("log") > 0);
        push("clearStatsAndLogs");
        runUntil(() -> rows("stat") == 0 && rows("log") == 0);
    }

    @Test
    public void licenceCheckReportsItsResultToTheCms() throws Exception {
        start();
        push("licenceCheck");
        // The licence check reports through a notifyStatus request whose body contains
        // licenceResult.
        runUntil(() -> inboxHas("notifyStatus-", "licenceResult"));
    }

    @Test
    public void triggerWebhookRunsTheLayoutsAction() throws Exception {
        start();
        // The code matches layout 10's webhook action, whose "next" moves to 20.
        push("triggerWebhook", "triggerCode", "go");
        runUntil(() -> currentLayout() == 20);
    }

    @Test
    public void expiredMessageIsDropped() throws Exception {
        start();
        // ttl -1 replaces the 600 that push sets.
        push("changeLayout", "layoutId", 30, "duration", 60, "downloadRequired", false, "changeMode", "add", "ttl", -1);
        // Checked straight after push with no looper run, so the drop and its log happen during
        // processMessage itself.
        assertTrue(ShadowLog.getLogsForTag("Subscriber").get(0).msg.contains("Message Expired"));
        // A dropped message queues no change.
        assertTrue(manager.overrideQueue.isEmpty());
    }

    @Test
    public void heartbeatOverXmrMarksTheServerAlive() throws Exception {
        // A publisher on its own port, closed by try-with-resources once the check is done.
        try (XmrPublisher xmr = new XmrPublisher("tcp://127.0.0.1:18782", 1)) {
            // Taken before start, so any heartbeat recorded after the player launches counts.
            DateTime before = DateTime.now();
            start("xmrNetworkAddress", "tcp://127.0.0.1:18782");
            // The recorded heartbeat must fall between before and the present.
            runUntil(() -> !Xibo.getLastXmrHeartbeat().isBefore(before) && !Xibo.getLastXmrHeartbeat().isAfterNow());
        }
    }
}
