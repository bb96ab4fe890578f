package uk.org.galrivio.xmds;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.diagnostics.FaultManager;
import app.galrivio.data.LogCleaner;
import app.galrivio.data.LogEntry;
import app.galrivio.data.LogEntryTest;
import app.galrivio.data.LogThrottle;
import app.galrivio.data.StatCleaner;
import app.galrivio.data.StatRecord;
import app.galrivio.data.StatThrottle;
import app.galrivio.data.XiboDatabase;
import app.zalsanex.soap.XmdsBase;
import app.zalsanex.soap.XmdsClientFactory;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.MemoryReport;
import uk.org.galrivio.stubs.cms.CmsStandIn;

/**
 * What the player reports to the CMS and the other CMS jobs beside the collect, against the CMS
 * stand-in on loopback: logs, aggregated stats, status, screenshots, faults, resources,
 * download="http" files with resume, and the XMDS v3 to v6 clients.
 */
@RunWith(RobolectricTestRunner.class)
public class CmsReportsTest {
    /**
     * JUnit gives each test a fresh temporary folder, so content and inbox never hold files from
     * another test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private SharedPreferences prefs;
    private Path content;
    private Path library;
    private Path inbox;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Watchdogs started for earlier tests' applications can write log rows while this test
        // runs, so they are stopped first.
        LogEntryTest.stopAnrWatchDogs();
        content = temp.newFolder("content").toPath();
        library = Files.createDirectories(content.resolve("media/library"));
        inbox = temp.newFolder("inbox").toPath();
        Files.writeString(content.resolve("version"), "6");
        Files.writeString(content.resolve("settings.properties"), "logLevel=audit\n");
        // Port 0 lets the system pick a free port; the serverAddress below is built from the port
        // actually bound.
        server = new CmsStandIn(content, inbox).start(0);

        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The hardware key is fixed, so every test registers as the same display.
        prefs.edit().clear().putString("serverAddress", "http://127.0.0.1:" + server.getAddress().getPort())
                .putString("serverKey", "test").putString("hardwareKey", "cmsjobs-display").commit();
        AppSettings.applyPreferences(prefs, app, true);
        // A licensed display; the trial is LicenceTest's
        AppState.storeLicensed(app, true);
        // Robolectric reports no free space unless given stats: 100000 blocks in total, 50000 free
        // and 50000 available, so downloads fit.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
        // The rows of earlier tests are cleared, and a dispatch has just run, so no row written
        // here starts one of its own
        clearTables(app);
        // The CMS is queried first, as the player does before it queues XMDS jobs; registration
        // then runs against the v6 answer.
        assertTrue(XmdsBase.checkCmsReachable(app));
        new CmsRegistrar(app).register();
        assertTrue(AppState.getLicensed());
    }

    @After
    public void tearDown() {
        // The stored and the in-memory licensed state are both reset and the preferences cleared,
        // so the next test starts unlicensed and is not pointed at this test's stopped server.
        server.stop(0);
        AppState.storeLicensed(app, false);
        prefs.edit().clear().commit();
        AppSettings.applyPreferences(prefs, app, true);
        AppState.setLicensed(false);
    }

    /**
     * Empties the log and stat tables with the player's cleaners. A row of each, written first the
     * player's way, tells when they have run (rows written meanwhile, such as those of the
     * watchdogs of earlier tests' applications, may stay).
     */
    public static void clearTables(Application app) throws InterruptedException {
        // Cutoffs of now mark a dispatch as just run, so writing the marks below queues no log or
        // stat dispatch of its own; staleThrottles shows that an older cutoff does.
        LogThrottle.setCutoff(LocalDateTime.now());
        StatThrottle.setCutoff(LocalDateTime.now());
        // The marks go through the dispatcher like any player row; once they are in the table, the
        // rows written before them are in too.
        TaskDispatcher.reportError(new LogEntry(app, "XFA:Test", "Tables cleared after this"));
        StatRecord mark = new StatRecord(app, "tables-cleared-after-this");
        mark.setFromDate(LocalDateTime.now());
        mark.setToDate(LocalDateTime.now());
        TaskDispatcher.submitStatRecord(mark);
        // Each call counts the matching rows afresh, so the lambdas can be polled repeatedly.
        BooleanSupplier log = () -> DatabaseUtils.queryNumEntries(XiboDatabase.getInstance(app).getReadableDatabase(), "log",
                "message = ?", new String[] {"Tables cleared after this"}) > 0;
        BooleanSupplier stat = () -> DatabaseUtils.queryNumEntries(XiboDatabase.getInstance(app).getReadableDatabase(), "stat",
                "tag = ?", new String[] {"tables-cleared-after-this"}) > 0;
        // The cleaners are queued only after both marks are stored, so the rows written before
        // them are already in the table when the cleaners run. The marks vanishing then shows that
        // both cleaners have run.
        await("marks written", () -> log.getAsBoolean() && stat.getAsBoolean());

        TaskDispatcher.submitLogCleaner(new LogCleaner(app));
        TaskDispatcher.submitStatCleaner(new StatCleaner(app));
        await("tables cleared", () -> !log.getAsBoolean() && !stat.getAsBoolean());
    }

    /** Waits until the condition holds, for at most 10 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 200 polls 50 ms apart, which comes to 10 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        // The condition is checked once more here, so one that comes true on the last poll still
        // passes.
        assertTrue(what, condition.getAsBoolean());
    }

    /** The texts of the inbox files named op-*.extension, oldest first (read as Latin-1, so any bytes read). */
    public static String[] inbox(Path inbox, String op, String extension) throws Exception {
        // The listing stream holds an open directory handle, so it is closed by
        // try-with-resources.
        try (Stream<Path> files = Files.list(inbox)) {
            // A file being written may still be empty
            return files.filter(p -> p.getFileName().toString().matches(op + "-\\d+\\." + extension) && p.toFile().length() > 0)
                    .sorted((a, b) -> Integer.compare(number(a), number(b))).map(p -> {
                        // A stream lambda cannot throw the checked IOException, so it is wrapped
                        // unchecked.
                        try {
                            return Files.readString(p, StandardCharsets.ISO_8859_1);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                    }).toArray(String[]::new);
        }
    }

    private static int number(Path p) {
        // Keeps the digits between the last hyphen and the next dot, so submitLog-12.xml gives 12.
        // Sorting by this number rather than by name puts 10 after 9.
        return Integer.parseInt(p.getFileName().toString().replaceAll("^.*-(\\d+)\\..*$", "$1"));
    }

    /** The last inbox file of op-*.extension once there are count of them (10 s at most). */
    private String awaitInbox(String op, String extension, int count) throws Exception {
        // A listing or read that fails, for example on a file still being written, counts as not
        // yet, and the wait goes on.
        await(op + " x" + count + " in the inbox", () -> {
            try {
                return inbox(inbox, op, extension).length >= count;
            } catch (Exception e) {
                return false;
            }
        });
        // The folder is listed again after the wait, and the highest-numbered file is the newest
        // one even when more than count have arrived.
        String[] found = inbox(inbox, op, extension);
        return found[found.length - 1];
    }

    /**
     * Answers the next two SOAP calls 429 with Retry-After: 0 (a version query with the content's
     * version), then leaves the calls to the stand-in again.
     */
    public static void busyTwice(HttpServer server, Path content) {
        // Counts POSTs only; GET version queries pass through uncounted.
        final AtomicLong busy = new AtomicLong();
        server.createContext("/xmds.php", exchange -> {
            // Read on each call, so a version written into content just before the query is the
            // one answered.
            byte[] version = Files.readAllBytes(content.resolve("version"));
            // The request body is read fully before any reply is sent.
            exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("GET")) {
                exchange.sendResponseHeaders(200, version.length);
                exchange.getResponseBody().write(version);
            } else {
                if (busy.incrementAndGet() == 2)
                    server.removeContext("/xmds.php");
                exchange.getResponseHeaders().set("Retry-After", "0");
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(429, -1);
            }
            exchange.close();
        });
    }

    /**
     * where is a raw SQL condition, which queryNumEntries counts against table.
     */
    private long rows(String table, String where) {
        return DatabaseUtils.queryNumEntries(XiboDatabase.getInstance(app).getReadableDatabase(), table, where);
    }

    @Test
    public void logRowsReachTheCmsAsXmlAndLeaveTheTable() throws Exception {
        // Both the method and the message hold <, >, & and quotes, so the checks below also show
        // that they survive as XML and come back unchanged.
        TaskDispatcher.reportError(new LogEntry(app, "XFA:Region<2>", "Unable to play <video> \"a&b\""));
        // The row must be in the table before the dispatcher runs, or the dispatch would have
        // nothing to send.
        assertFalse(LogEntryTest.awaitRows(app, "Unable to play", 1).isEmpty());

        TaskDispatcher.submitLogDispatcher(new LogDispatcher(app));

        String sent = awaitInbox("submitLog", "xml", 1);
        // The parser gets the same Latin-1 bytes that inbox read, which are the file's original
        // bytes.
        NodeList logs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(sent.getBytes(StandardCharsets.ISO_8859_1))).getElementsByTagName("log");
        // Other rows, such as the clear mark, can go in the same submission, so the row is picked
        // out by its method text.
        Element log = null;
        for (int i = 0; i < logs.getLength(); i++) {
            if (((Element) logs.item(i)).getElementsByTagName("method").item(0).getTextContent().equals("XFA:Region<2>"))
                log = (Element) logs.item(i);
        }
        assertNotNull(sent, log);
        assertEquals("error", log.getAttribute("category"));
        assertEquals("Unable to play <video> \"a&b\"", log.getElementsByTagName("message").item(0).getTextContent());
        // The rows are deleted after the submission, so this is polled rather than checked once.
        await("log rows deleted", () -> rows("log", "message LIKE 'Unable to play%'") == 0);
    }

    @Test
    public void staleThrottlesSendTheStoredRowsWithTheNextOne() throws Exception {
        // The last dispatches were six minutes ago
        LogThrottle.setCutoff(LocalDateTime.now().minusMinutes(6));
        StatThrottle.setCutoff(LocalDateTime.now().minusMinutes(6));

        // With both cutoffs past the throttle interval, storing a row queues its own dispatch;
        // this test submits no dispatcher.
        TaskDispatcher.reportError(new LogEntry(app, "XFA:Throttle", "Sent by the throttle"));
        // Schedule 9, layout 4.
        StatRecord stat = new StatRecord(app, 9, 4);
        stat.setFromDate(LocalDateTime.now().minusSeconds(20));
        stat.setToDate(LocalDateTime.now());
        TaskDispatcher.submitStatRecord(stat);

        assertTrue(awaitInbox("submitLog", "xml", 1).contains("Sent by the throttle"));
        assertTrue(awaitInbox("submitStats", "xml", 1).contains("scheduleid=\"9\""));
        // Each dispatch moved its cutoff from six minutes ago to within the last minute.
        assertTrue(LogThrottle.getCutoff().isAfter(LocalDateTime.now().minusMinutes(1)));
        assertTrue(StatThrottle.getCutoff().isAfter(LocalDateTime.now().minusMinutes(1)));
    }

    @Test
    public void busyCmsHoldsTheLogsUntilRetryAfterAndSkipsDispatchesMeanwhile() throws Exception {
        // The first submitLog is answered 429 with Retry-After: 1, then the stand-in answers again
        final AtomicLong busyAt = new AtomicLong();
        // The handler removes itself on its first call, so only that submitLog is answered busy;
        // Retry-After 1 is one second.
        server.createContext("/xmds.php", exchange -> {
            exchange.getRequestBody().readAllBytes();
            server.removeContext("/xmds.php");
            exchange.getResponseHeaders().set("Retry-After", "1");
            exchange.sendResponseHeaders(429, -1);
            // busyAt is taken after the answer is sent, so the client may already have it; hence
            // the 900 ms bound below rather than 1 s.
            busyAt.set(System.nanoTime());
            exchange.close();
        });
        TaskDispatcher.reportError(new LogEntry(app, "XFA:Busy", "Held while busy"));
        assertFalse(LogEntryTest.awaitRows(app, "Held while busy", 1).isEmpty());

        TaskDispatcher.submitLogDispatcher(new LogDispatcher(app));
        // While the back-off is in force a dispatch does not call the CMS
        await("busy answer taken as a back-off", XmdsBase::isLogBackingOff);
        TaskDispatcher.reportError(new LogEntry(app, "XFA:Busy", "Not sent during the back-off"));
        assertFalse(LogEntryTest.awaitRows(app, "Not sent", 1).isEmpty());
        // Runs on this thread, so its outcome is known on return: the new row is still in the
        // table, which shows no call was made.
        new LogDispatcher(app).run();
        assertEquals(1, rows("log", "message = 'Not sent during the back-off'"));

        String sent = awaitInbox("submitLog", "xml", 1);
        assertTrue("sent again before Retry-After", System.nanoTime() - busyAt.get() >= 900_000_000L);
        assertTrue(sent, sent.contains("Held while busy"));
        // Exactly one submission arrived, and it was the retried one.
        assertEquals(1, inbox(inbox, "submitLog", "xml").length);
    }

    @Test
    public void busyCmsIsAskedTwiceForLogsAndStatsThenTheyAreKept() throws Exception {
        TaskDispatcher.reportError(new LogEntry(app, "XFA:Busy", "Kept while busy"));
        assertFalse(LogEntryTest.awaitRows(app, "Kept while busy", 1).isEmpty());
        // Both POSTs get 429 with Retry-After 0, so the dispatcher retries at once and stops after
        // its second try. It runs on this thread, so the checks below see the final state.
        busyTwice(server, content);
        new LogDispatcher(app).run();

        StatRecord stat = new StatRecord(app, 6, 2);
        stat.setFromDate(LocalDateTime.now().minusSeconds(10));
        stat.setToDate(LocalDateTime.now());
        TaskDispatcher.submitStatRecord(stat);
        // The stat is written in the background, and the dispatcher reads it from the table, so
        // the test waits for it first.
        await("stat row written", () -> rows("stat", "scheduleid = 6") == 1);
        // The first busyTwice removed itself after two calls, so it is installed again.
        busyTwice(server, content);
        new StatsDispatcher(app).run();

        // The third call would have reached the stand-in
        assertEquals(0, inbox(inbox, "submitLog", "xml").length + inbox(inbox, "submitStats", "xml").length);
        assertEquals(1, rows("log", "message = 'Kept while busy'"));
        // ifnull counts a processing flag that was never set as 0, so the kept row shows as not
        // being sent.
        assertEquals(1, rows("stat", "scheduleid = 6 AND ifnull(processing, 0) = 0"));
    }

    @Test
    public void hourlyStatsAreSentAggregatedOnceTheirHourIsOver() throws Exception {
        prefs.edit().putString("aggregationLevel", "Hourly").commit();
        AppSettings.applyPreferences(prefs, app, true);
        // hour is the start of the current hour.
        LocalDateTime hour = LocalDateTime.now().withMillisOfSecond(0).withSecondOfMinute(0).withMinuteOfHour(0);
        // Two plays of layout 4 and one of layout 5 in the last hour, one of layout 4 in this hour
        for (int[] play : new int[][] {{-50, 30, 4}, {-40, 10, 5}, {-20, 15, 4}, {0, 0, 4}}) {
            StatRecord stat = new StatRecord(app, 8, play[2]);
            stat.setFromDate(hour.plusMinutes(play[0]));
            // The play in this hour ends now.
            stat.setToDate(play[0] == 0 ? LocalDateTime.now() : hour.plusMinutes(play[0]).plusSeconds(play[1]));
            TaskDispatcher.submitStatRecord(stat);
        }
        await("stat rows written", () -> rows("stat", "scheduleid = 8") == 4);

        TaskDispatcher.submitStatsDispatcher(new StatsDispatcher(app));

        String sent = awaitInbox("submitStats", "xml", 1);
        org.joda.time.format.DateTimeFormatter f = org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        // The aggregate covers the whole previous hour, from hour − 1 h to hour.
        assertTrue(sent, sent.contains("<stat type=\"layout\" fromdt=\"" + hour.minusHours(1).toString(f) + "\" todt=\"" + hour.toString(f)
                + "\" layoutid=\"4\" scheduleid=\"8\"") && sent.contains("duration=\"45\" count=\"2\"")
                && sent.contains("layoutid=\"5\" scheduleid=\"8\"") && sent.contains("duration=\"10\" count=\"1\""));
        // Of the 4 rows, the 3 from the last hour were sent and deleted, and this hour's row waits
        // for its hour to end.
        await("the sent rows deleted, this hour's kept", () -> rows("stat", "scheduleid = 8") == 1);
    }

    @Test
    public void statusReportReachesTheCms() throws Exception {
        TaskDispatcher.submitStatusUpdate(new StatusUpdateDispatch(app, MemoryReport.getFullReport(app)));

        org.json.JSONObject status = new org.json.JSONObject(awaitInbox("notifyStatus", "json", 1));
        // Parsing checks that the file holds a JSON object, and any non-empty one passes.
        assertTrue(status.toString(), status.length() > 0);
    }

    @Test
    public void screenshotIsScaledAndSentAsJpeg() throws Exception {
        // A 1280 × 720 bitmap, 16:9.
        TaskDispatcher.submitScreenShotTask(new ScreenShotTask(app, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)));

        // Scaled to screenShotSize (640 by default); the stand-in keeps the decoded JPEG
        awaitInbox("submitScreenshot", "jpg", 1);
        try (Stream<Path> shots = Files.list(inbox)) {
            // ImageIO reads the saved file back to measure it.
            java.awt.image.BufferedImage jpeg = javax.imageio.ImageIO.read(shots.filter(p -> p.toString().endsWith(".jpg")).findFirst().get().toFile());
            // 1280 scaled to 640 halves the height as well: 720 becomes 360.
            assertEquals(640, jpeg.getWidth());
            assertEquals(360, jpeg.getHeight());
        }
    }

    @Test
    public void resourcesAndHttpFilesAreDownloadedAndAPartialHttpFileIsResumed() throws Exception {
        Files.createDirectories(content.resolve("resources"));
        // Stored by the player as 3_r1_31.html, as the read below shows.
        Files.writeString(content.resolve("resources/3-r1-31.html"), "<p>Ticker 31</p>");
        byte[] clip = new byte[300000];
        // A seeded Random gives the same 300000 bytes on each run, and both library files get
        // them, so they share one md5.
        new Random(7).nextBytes(clip);
        Files.write(library.resolve("clip.bin"), clip);
        Files.write(library.resolve("other.bin"), clip);
        Files.writeString(content.resolve("http.txt"), "clip.bin\nother.bin\n");
        // Registers again now that the content holds the resource and the http files.
        new CmsRegistrar(app).register();
        // Earlier downloads stopped part way: clip.bin with its first 100000 bytes, other.bin with
        // bytes that are not the file's
        Files.write(FileManager.getFile(app, "clip.bin").toPath(), Arrays.copyOf(clip, 100000));
        // 100000 zero bytes stand in the place of other.bin's first part.
        Files.write(FileManager.getFile(app, "other.bin").toPath(), new byte[100000]);

        new RequiredFiles(app).downloadRequiredFiles();

        FileManager files = FileManager.getInstance(app);
        await("resource and clip.bin downloaded", () -> files.isFileValid(app, "clip.bin")
                && FileManager.getFile(app, "3_r1_31.html").exists());
        assertEquals("<p>Ticker 31</p>", Files.readString(FileManager.getFile(app, "3_r1_31.html").toPath()));
        // Equal in full, so the range fetch appended bytes from offset 100000 to the kept part.
        assertArrayEquals(clip, Files.readAllBytes(FileManager.getFile(app, "clip.bin").toPath()));
        // Only the rest of other.bin was fetched, so it fails its md5 and is not kept
        assertFalse(LogEntryTest.awaitRows(app, "[other.bin] Unable to download: MD5 error for downloaded file during range request", 1).isEmpty());
        assertFalse(files.isFileValid(app, "other.bin"));
    }

    @Test
    public void eachXmdsVersionRegistersReportsAndDownloadsWithItsClient() throws Exception {
        // The layout that is fetched by name at v3.
        Files.writeString(library.resolve("5.xlf"), "<layout width=\"800\" height=\"600\"/>");
        // Faults are recorded from the first pass onwards, so the manager is set up before the
        // loop.
        FaultManager.init(app);
        // The first answer is not a bare number, yet the client must still report version 3; pass
        // i expects version i + 3.
        String[] answers = {"xmds v3", "4", "5", "6"};
        // Counts the mediaInventory files expected so far; each pass adds at least one.
        int inventories = 0;
        for (int i = 0; i < answers.length; i++) {
            int version = i + 3;
            Files.writeString(content.resolve("version"), answers[i]);
            // The version is queried again after each change of answer, and the factory's client
            // must report that version.
            assertTrue(XmdsBase.checkCmsReachable(app));
            assertEquals(version, XmdsClientFactory.createClient(app).getVersion());

            new CmsRegistrar(app).register();
            FileManager.reportMediaInventory(app);
            FaultManager.record("XFA:Version", "fault at v" + version);
            new FaultReporter(app).reportFaults();

            // setUp's registration made registerDisplay-1, so pass i waits for file i + 2.
            String register = awaitInbox("registerDisplay", "xml", i + 2);
            // Only v5 and v6 registrations carry an xmrChannel element.
            assertEquals(register, version >= 5, register.contains("<xmrChannel>"));
            String inventory = awaitInbox("mediaInventory", "xml", ++inventories);
            // Only the v3 inventory carries clientType="android".
            assertEquals(inventory, version == 3, inventory.contains("clientType=\"android\""));
            if (version == 3) {
                // XMDS 3 asks for a file by its name; the files step and the download each report the inventory
                new RequiredFiles(app).downloadRequiredFiles();
                await("5.xlf downloaded at v3", () -> FileManager.getInstance(app).isFileValid(app, "5.xlf"));
                // Two more inventory files are expected, one from the files step and one from the
                // download.
                awaitInbox("mediaInventory", "xml", inventories += 2);
            }
        }
        // Only XMDS 6 has reportFaults; the faults kept from the earlier versions go with it
        String[] faults = inbox(inbox, "reportFaults", "json");
        assertEquals(1, faults.length);
        assertTrue(faults[0], faults[0].contains("fault at v3") && faults[0].contains("fault at v6"));
    }
}
