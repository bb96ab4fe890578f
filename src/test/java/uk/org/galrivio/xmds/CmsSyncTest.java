package uk.org.galrivio.xmds;

import static org.junit.Assert.*;
import static uk.org.galrivio.xmds.CmsReportsTest.await;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.preference.PreferenceManager;

import com.google.common.hash.Hashing;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;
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
import org.xml.sax.InputSource;

import app.galrivio.data.StatRecord;
import app.galrivio.data.StatThrottle;
import app.galrivio.data.XiboDatabase;
import app.zalsanex.soap.XmdsBase;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.stubs.cms.CmsStandIn;

/**
 * The CMS sync jobs as XmdsService runs them, against the CMS stand-in on loopback: registration,
 * required files and their download, the schedule, and the stats batch.
 */
@RunWith(RobolectricTestRunner.class)
public class CmsSyncTest {
    /**
     * A default layout 1 plus a scheduled layout 1 whose window spans any time the test could run;
     * the fetch test compares the stored file with it byte for byte.
     */
    private static final String SCHEDULE = "<schedule><default file=\"1\"/>"
            + "<layout file=\"1\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-12-31 23:59:59\" priority=\"0\" scheduleid=\"1\"/></schedule>";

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
        content = temp.newFolder("content").toPath();
        library = Files.createDirectories(content.resolve("media/library"));
        inbox = temp.newFolder("inbox").toPath();
        Files.writeString(content.resolve("key"), "test");
        // Version 5, so registration and downloads use the v5 client unless a test rewrites this
        // file.
        Files.writeString(content.resolve("version"), "5");
        Files.writeString(content.resolve("schedule.xml"), SCHEDULE);
        // The registration test expects these in AppSettings, and collectInterval 120 is read as
        // seconds, giving 120000 ms.
        Files.writeString(content.resolve("settings.properties"), "displayName=Lobby\ncollectInterval=120\nstatsEnabled=false\n");
        server = new CmsStandIn(content, inbox).start(0);

        // The CMS as the user enters it, the hardware key as Player gives it on first start
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().putString("serverAddress", "http://127.0.0.1:" + server.getAddress().getPort())
                .putString("serverKey", "test").commit();
        AppSettings.applyPreferences(prefs, app, true);
        AppSettings.setHardwareKey(app, AppState.getInstallationId(app));
        // The display starts unlicensed, so a licensed flag afterwards comes from registration.
        AppState.setLicensed(false);
        // Robolectric reports no free space unless told; RequiredFiles skips what does not fit
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 50000, 50000);
        // XmdsService checks that the CMS answers first; the XMDS jobs are only queued after that
        assertTrue(XmdsBase.checkCmsReachable(app));
    }

    @After
    public void tearDown() {
        server.stop(0);
        prefs.edit().clear().commit();
        AppSettings.applyPreferences(prefs, app, true);
        AppState.setLicensed(false);
    }

    /** Waits until the condition holds, for at most 10 s. */
    private static String md5(byte[] bytes) {
        // Guava's HashCode prints lowercase hex, which is compared with what the player's md5Of
        // and getFileValue return.
        return Hashing.md5().hashBytes(bytes).toString();
    }

    /** The first inbox file named prefix-*, once it holds the text, else what it holds (10 s at most). */
    private String awaitInbox(String prefix, String text) throws Exception {
        // The file is read again on each of up to 200 polls, 50 ms apart, since it may still be
        // being written. Whatever was last read is returned, so a failing assertion prints it.
        String found = "";
        for (int i = 0; i < 200 && !found.contains(text); i++) {
            try (Stream<Path> files = Files.list(inbox)) {
                // The listing order is not defined, so when several files match, any one may be
                // read.
                Path f = files.filter(p -> p.getFileName().toString().startsWith(prefix + "-")).findFirst().orElse(null);
                found = f == null ? "" : Files.readString(f);
            }
            if (!found.contains(text))
                Thread.sleep(50);
        }
        return found;
    }

    @Test
    public void registrationStoresCmsSettingsAndAuthorisedFlag() throws Exception {
        new CmsRegistrar(app).register();

        assertTrue(AppState.getLicensed());
        assertEquals("Display is active and ready to start.", AppState.getLicenceStatus());
        assertEquals("Lobby", prefs.getString("displayName", null));
        assertFalse(prefs.getBoolean("statsEnabled", true));
        assertEquals("Lobby", AppSettings.getDisplayName());
        // The 120 s from the settings becomes 120000 ms.
        assertEquals(120000, AppSettings.getCollectInterval());
        assertFalse(AppSettings.isStatsEnabled());
    }

    @Test
    public void wrongKeyFaultLeavesDisplayUnauthorised() throws Exception {
        // The display is licensed first, so the check below shows that the wrong-key answer clears
        // it.
        AppState.setLicensed(true);
        prefs.edit().putString("serverKey", "wrong").commit();
        AppSettings.applyPreferences(prefs, app, true);

        new CmsRegistrar(app).register();

        assertFalse(AppState.getLicensed());
        assertEquals("Server Key is invalid", AppState.getLicenceStatus());
    }

    @Test
    public void busyCmsIsAskedAgainOnlyAfterRetryAfter() throws Exception {
        // The SOAP call is answered 429 with Retry-After: 1 once, then by the stand-in again
        final AtomicLong busyAt = new AtomicLong();
        // GET version queries get '5' here, so only the first POST is answered busy.
        server.createContext("/xmds.php", exchange -> {
            exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("GET")) {
                // One byte of body, the single digit.
                exchange.sendResponseHeaders(200, 1);
                exchange.getResponseBody().write('5');
            } else {
                server.removeContext("/xmds.php");
                exchange.getResponseHeaders().set("Retry-After", "1");
                exchange.sendResponseHeaders(429, -1);
                busyAt.set(System.nanoTime());
            }
            exchange.close();
        });

        new CmsRegistrar(app).register();

        // A non-zero time shows that the 429 was actually served.
        assertTrue("the busy answer was not asked for", busyAt.get() != 0);
        // 900 ms leaves slack because busyAt is set after the answer has been sent.
        assertTrue("asked again before Retry-After", System.nanoTime() - busyAt.get() >= 900_000_000L);
        assertTrue(AppState.getLicensed());
    }

    @Test
    public void busyCmsIsAskedTwiceForRegistrationAtVersions4And5() throws Exception {
        for (String version : new String[] {"4", "5"}) {
            Files.writeString(content.resolve("version"), version);
            assertTrue(XmdsBase.checkCmsReachable(app));
            // busyTwice removes itself after two POSTs, so each pass installs it again.
            CmsReportsTest.busyTwice(server, content);

            new CmsRegistrar(app).register();

            // The third call would have reached the stand-in
            assertEquals("v" + version, 0, CmsReportsTest.inbox(inbox, "registerDisplay", "xml").length);
            // Neither busy registration was answered, so the display stays unlicensed.
            assertFalse(AppState.getLicensed());
        }
    }

    @Test
    public void requiredFilesDownloadLayoutAndMediaWithMatchingMd5() throws Exception {
        byte[] layout = "<layout width=\"1920\" height=\"1080\"><region id=\"r1\"/></layout>".getBytes(StandardCharsets.UTF_8);
        // More than one 1 MiB chunk, so the media file is assembled from two getFile answers
        byte[] media = new byte[1100000];
        new Random().nextBytes(media);
        Files.write(library.resolve("1.xlf"), layout);
        Files.write(library.resolve("clip.mp4"), media);

        new CmsRegistrar(app).register();
        new RequiredFiles(app).downloadRequiredFiles();

        FileManager fm = FileManager.getInstance(app);
        // Both files must be downloaded and valid before their md5s are compared.
        await("layout and media downloaded", () -> fm.isFileValid(app, "1.xlf") && fm.isFileValid(app, "clip.mp4"));
        assertEquals(md5(layout), CachedFile.md5Of(FileManager.getFile(app, "1.xlf")));
        assertEquals(md5(media), CachedFile.md5Of(FileManager.getFile(app, "clip.mp4")));
        // getFileValue returns the md5 the player stored for the file.
        assertEquals(md5(media), fm.getFileValue("clip.mp4"));
        // The RF answer matches the checksum given at registration, so the next collect reads rf.xml
        assertFalse(AppState.isRequiredFilesChanged());
    }

    @Test
    public void requiredFilesDownloadIntoALibraryOnExternalStorage() throws Exception {
        File external = app.getExternalFilesDir(null);
        // Stats are registered for the external folder too, or Robolectric would report no space
        // there.
        ShadowStatFs.registerStats(external, 100000, 50000, 50000);
        prefs.edit().putString("externalStorageLocation", external.getPath()).commit();
        AppSettings.applyPreferences(prefs, app, true);
        Files.writeString(library.resolve("1.xlf"), "<layout width=\"800\" height=\"600\"/>");

        new CmsRegistrar(app).register();
        new RequiredFiles(app).downloadRequiredFiles();

        // The file lands directly in the external folder, with no media subfolder.
        await("layout not downloaded to the library", () -> new File(external, "1.xlf").exists());
    }

    @Test
    public void wrongMd5IsNotAccepted() throws Exception {
        byte[] layout = "<layout width=\"800\" height=\"600\"/>".getBytes(StandardCharsets.UTF_8);
        Files.write(library.resolve("7.xlf"), layout);
        // A required file entry as RequiredFiles reads it from the RF, with an md5 the file does not have
        CachedFile file = new CachedFile(app);
        file.type = "layout";
        file.id = "7";
        file.fileName = "7.xlf";
        file.md5 = md5("something else".getBytes(StandardCharsets.UTF_8));
        file.size = layout.length;
        file.checkCache();

        // The required list holds only this file.
        FileManager.setRequiredFiles(new ArrayList<>(Collections.singletonList(file)));
        TaskDispatcher.submitFileTask(new FileDownloadTask(app, file));

        // The last pending task reports the inventory once it is done
        String inventory = awaitInbox("mediaInventory", "id=\"7\"");
        // complete="0" marks the file as not downloaded.
        assertTrue(inventory, inventory.contains("id=\"7\" complete=\"0\""));
        // A parse error would fail the test, so this checks that the inventory is well-formed XML.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(inventory)));
        assertFalse(FileManager.getInstance(app).isFileValid(app, "7.xlf"));
    }

    @Test
    public void scheduleFetcherWritesTheSchedule() throws Exception {
        new CmsRegistrar(app).register();

        new ScheduleFetcher(app).fetchSchedule();

        File schedule = FileManager.getFile(app, "schedule.xml");
        // The fetched schedule is stored unchanged.
        assertEquals(Files.readString(content.resolve("schedule.xml")), Files.readString(schedule.toPath()));
        // The stored digest matches the checksum given at registration, so the next collect skips it
        assertFalse(AppState.isScheduleChanged());
    }

    @Test
    public void statsBatchReachesCmsAndRowsLeaveTable() throws Exception {
        // A dispatch has just run, so recording the stat does not start one of its own
        StatThrottle.setCutoff(LocalDateTime.now());
        // Schedule 3, layout 1.
        StatRecord stat = new StatRecord(app, 3, 1);
        stat.setFromDate(LocalDateTime.now().minusSeconds(30));
        stat.setToDate(LocalDateTime.now());
        TaskDispatcher.submitStatRecord(stat);
        await("stat row written", () -> DatabaseUtils.queryNumEntries(XiboDatabase.getInstance(app).getReadableDatabase(), "stat", "scheduleid = 3") == 1);

        TaskDispatcher.submitStatsDispatcher(new StatsDispatcher(app));

        String sent = awaitInbox("submitStats", "layoutid=\"1\" scheduleid=\"3\"");
        assertTrue(sent, sent.contains("<stat type=\"layout\"") && sent.contains("layoutid=\"1\" scheduleid=\"3\""));
        // Rows leave the table only after the submission, so this is polled.
        await("stat rows deleted", () -> DatabaseUtils.queryNumEntries(XiboDatabase.getInstance(app).getReadableDatabase(), "stat", "scheduleid = 3") == 0);
    }
}
