package uk.org.galrivio.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowVideoView;

import app.galrivio.data.XiboDatabase;
import uk.org.galrivio.stubs.cms.CmsStandIn;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.XmdsService;

/**
 * The widgets, each played by a region of the running player: every type runs its own code to
 * its end (its view, its expiry) and leaves its proof of play, and the rules of the types that
 * render locally.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetPlaybackTest {
    private static final Path EXAMPLE = Paths.get("stubs/cms/content");
    private static final int WEB_PORT = 18921;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<Player> controller;
    private HttpServer server;
    private Path inbox;
    private final Set<String> viewsSeen = new HashSet<>();
    /** The media players the widgets asked the device for. */
    private final List<ShadowMediaPlayer> audio = new ArrayList<>();

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (server != null) server.stop(0);
        LayoutTest.settings();
    }

    /**
     * Runs the main looper and the collect service as the device would, until done holds. It notes
     * the views shown, and plays the part of the device's video decoder: a video view given a clip
     * is prepared, and once started its clip ends.
     */
    private void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        Set<View> prepared = new HashSet<>();
        Set<View> ended = new HashSet<>();
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(XmdsService.class.getName())) {
                    Robolectric.buildService(XmdsService.class, intent).create().startCommand(0, 1);
                }
            }
            ViewGroup scene = controller.get().findViewById(R.id.mainLayout);
            for (int v = 0; v < scene.getChildCount(); v++) {
                View view = scene.getChildAt(v);
                viewsSeen.add(view.getClass().getSimpleName());
                if (view instanceof VideoView) {
                    ShadowVideoView video = shadowOf((VideoView) view);
                    if (prepared.add(view)) {
                        video.getOnPreparedListener().onPrepared(MediaPlayer.create(context, Uri.parse(video.getVideoURIString())));
                    } else if (video.getCurrentVideoState() == ShadowVideoView.START && ended.add(view)) {
                        video.getOnCompletionListener().onCompletion(MediaPlayer.create(context, Uri.parse(video.getVideoURIString())));
                    }
                }
            }
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** One second of silent MPEG audio frames (128 kbit/s, 44.1 kHz). */
    private static byte[] silence() {
        byte[] frames = new byte[417 * 38];
        for (int f = 0; f < 38; f++) {
            frames[f * 417] = (byte) 0xFF;
            frames[f * 417 + 1] = (byte) 0xFB;
            frames[f * 417 + 2] = (byte) 0x90;
            frames[f * 417 + 3] = (byte) 0x64;
        }
        return frames;
    }

    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String media(int id, String type, String render, int duration, String options, String more) {
        return "<media id=\"" + id + "\" type=\"" + type + "\" render=\"" + render + "\" duration=\"" + duration + "\">"
            + "<options>" + options + "</options><raw/>" + more + "</media>";
    }

    private static String layout(String regionSize, String medias) {
        return "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\" background=\"\">"
            + "<region id=\"1\" " + regionSize + " top=\"0\" left=\"0\"><options><loop>0</loop></options>" + medias + "</region></layout>";
    }

    private static String encoded(String url) throws Exception {
        return URLEncoder.encode(url, "UTF-8");
    }

    private static String schedule(int layoutId) {
        return "<schedule><layout file=\"" + layoutId + "\" fromdt=\"2000-01-01 00:00:00\" todt=\"2099-12-31 23:59:59\""
            + " priority=\"0\" scheduleid=\"3\" syncEvent=\"0\"/></schedule>";
    }

    /** The player started against the CMS stand-in, whose schedule holds the one layout 30 built of the given media. */
    private void startWithCms(String medias) throws Exception {
        Path content = temp.newFolder("content").toPath();
        Path library = Files.createDirectories(content.resolve("media/library"));
        Files.copy(EXAMPLE.resolve("key"), content.resolve("key"));
        Files.copy(EXAMPLE.resolve("media/library/image.png"), library.resolve("image.png"));
        Files.write(library.resolve("clip.mp3"), silence());
        Files.write(library.resolve("package.htz"), zip("index.html", "<p>Package page</p>"));
        inbox = temp.newFolder("inbox").toPath();
        server = new CmsStandIn(content, inbox).start(0);
        String files = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
        Files.writeString(library.resolve("live.m3u8"), "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXTINF:1.0,\n"
            + files + "clip.mp3\n#EXT-X-ENDLIST\n");
        Files.writeString(library.resolve("30.xlf"), layout("width=\"1920\" height=\"1080\"", medias.replace(encoded("[files]"), encoded(files))));
        Files.writeString(content.resolve("schedule.xml"), schedule(30));
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        LayoutTest.settings("serverAddress", "http://127.0.0.1:" + server.getAddress().getPort(), "serverKey", "test",
            "serverPort", "" + WEB_PORT, "screenDimensions", "0,0,1920,1080");
        controller = Robolectric.buildActivity(Player.class).setup();
    }

    /** The media ids of layout 30 (schedule 3) with a closed proof of play, kept or sent to the CMS ("null": the layout's own). */
    private Set<String> played() {
        Set<String> ids = new HashSet<>();
        for (File f : inbox == null ? new File[0] : inbox.toFile().listFiles((dir, name) -> name.startsWith("submitStats-"))) {
            try {
                Matcher sent = Pattern.compile("layoutid=\"30\" scheduleid=\"3\" mediaid=\"(\\w+)\"").matcher(Files.readString(f.toPath()));
                while (sent.find()) {
                    ids.add(sent.group(1));
                }
            } catch (Exception e) {
                // still being written: read at the next look
            }
        }
        try (Cursor rows = XiboDatabase.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT mediaid FROM stat WHERE layoutid = 30 AND scheduleid = 3 AND todt IS NOT NULL", null)) {
            while (rows.moveToNext()) {
                ids.add(String.valueOf(rows.getString(0)));
            }
        }
        return ids;
    }

    @Test
    public void everyWidgetTypePlaysItsTimeAndLeavesItsProofOfPlay() throws Exception {
        File ran = new File(temp.getRoot(), "ran");
        // The device's audio decoder: every clip plays a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> audio.add(shadow));
        // ExoPlayer plays the video, local video and HLS stream (sound only: no picture to size)
        startWithCms(media(301, "image", "native", 1, "<uri>image.png</uri>", "")
            + media(302, "video", "native", 0, "<uri>clip.mp3</uri><scaleType>stretch</scaleType>", "")
            + media(303, "localvideo", "native", 1, "<uri>" + encoded("[files]clip.mp3") + "</uri><scaleType>stretch</scaleType>", "")
            + media(304, "hls", "native", 1, "<uri>" + encoded("[files]live.m3u8") + "</uri><scaleType>stretch</scaleType>", "")
            + media(305, "audio", "native", 0, "<uri>clip.mp3</uri>", "")
            + media(306, "text", "native", 1, "", "")
            + media(307, "ticker", "native", 1, "", "")
            + media(308, "webpage", "native", 1, "<uri>" + encoded("[files]image.png") + "</uri>", "<audio><uri>clip.mp3</uri></audio>")
            + media(309, "embedded", "native", 1, "", "")
            + media(310, "datasetview", "native", 1, "", "")
            + media(311, "flash", "native", 1, "<uri>clip.swf</uri>", "")
            + media(312, "shellcommand", "native", 1, "<androidCommand>touch " + ran + "</androidCommand>", "")
            + media(313, "htmlpackage", "native", 1, "<uri>package.htz</uri>", "")
            + media(314, "clock", "html", 1, "", ""));

        Set<String> all = new HashSet<>();
        for (int id = 301; id <= 314; id++) all.add("" + id);
        runUntil("every widget played: " + all, () -> played().containsAll(all));
        assertTrue(viewsSeen.containsAll(Set.of("SelfRecyclingImageView", "SurfaceView", "WebView")));
        // The audio widget and the web page's child audio each had their player
        assertTrue(audio.size() >= 2);
        assertTrue(ran.exists());
        // The HTML package is unzipped and served by the player's own web server
        assertEquals("<p>Package page</p>", new String(new URL("http://127.0.0.1:" + WEB_PORT + "/package_313/index.html")
            .openStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void videoThroughMediaPlayerRunsToTheEndOfItsClip() throws Exception {
        LayoutTest.settings("serverAddress", "http://127.0.0.1:18999", "serverPort", "18923", "screenDimensions", "0,0,1920,1080",
            "videoEngine", "android");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        LayoutTest.putLibraryFile(context, "clip.mp4", "a clip");
        LayoutTest.putLibraryFile(context, "30.xlf", layout("width=\"1920\" height=\"1080\"",
            media(321, "video", "native", 0, "<uri>clip.mp4</uri><scaleType>stretch</scaleType>", "")
            + media(322, "localvideo", "native", 0, "<uri>" + encoded("file:///sdcard/clip.mp4") + "</uri><scaleType>stretch</scaleType>", "")));
        LayoutTest.putLibraryFile(context, "schedule.xml", schedule(30));
        controller = Robolectric.buildActivity(Player.class).setup();

        // Both end with their clip, not at the play check long after
        runUntil("both videos played", () -> played().containsAll(Set.of("321", "322")));
        // Stretched, as its scale type asks
        assertTrue(viewsSeen.contains("StretchVideoView"));
    }

    @Test
    public void aVideoThatCannotPlayEndsOnlyItsOwnTurn() throws Exception {
        LayoutTest.settings("serverAddress", "http://127.0.0.1:18999", "serverPort", "18924", "screenDimensions", "0,0,1920,1080");
        // The database outlives the tests: no proof of play of theirs
        XiboDatabase.getInstance(context).getWritableDatabase().delete("stat", null, null);
        LayoutTest.putLibraryFile(context, "clip.mp3", silence());
        // Sized to its picture, the sound-only clip cannot play: preloaded, it fails while the widget before it plays its 30 s
        LayoutTest.putLibraryFile(context, "30.xlf", layout("width=\"1920\" height=\"1080\"",
            media(341, "video", "native", 30, "<uri>clip.mp3</uri><scaleType>stretch</scaleType>", "")
            + media(342, "video", "native", 0, "<uri>clip.mp3</uri>", "")));
        LayoutTest.putLibraryFile(context, "schedule.xml", schedule(30));
        controller = Robolectric.buildActivity(Player.class).setup();

        runUntil("the layout ended", () -> played().containsAll(Set.of("341", "null")));
    }

    @Test
    public void aVideoThatCannotPlayEndsItsTurnEachTimeItsRegionComesBackToIt() throws Exception {
        LayoutTest.settings("serverAddress", "http://127.0.0.1:18999", "serverPort", "18925", "screenDimensions", "0,0,1920,1080");
        SQLiteDatabase db = XiboDatabase.getInstance(context).getWritableDatabase();
        db.delete("stat", null, null);
        LayoutTest.putLibraryFile(context, "sound.mp3", silence());
        LayoutTest.putLibraryFile(context, "image.png", Files.readAllBytes(EXAMPLE.resolve("media/library/image.png")));
        // A looping region of the clip that cannot play and an image, while a second region plays on
        LayoutTest.putLibraryFile(context, "30.xlf", layout("width=\"1920\" height=\"540\"",
            media(351, "video", "native", 0, "<uri>sound.mp3</uri>", "") + media(352, "image", "native", 1, "<uri>image.png</uri>", ""))
            .replace("<loop>0</loop>", "<loop>1</loop>").replace("</layout>", "<region id=\"2\" width=\"1920\" height=\"540\" top=\"540\""
            + " left=\"0\">" + media(353, "image", "native", 60, "<uri>image.png</uri>", "") + "</region></layout>"));
        LayoutTest.putLibraryFile(context, "schedule.xml", schedule(30));
        controller = Robolectric.buildActivity(Player.class).setup();

        runUntil("the image after the video a second time",
            () -> DatabaseUtils.queryNumEntries(db, "stat", "mediaid = ? AND todt IS NOT NULL", new String[] {"352"}) >= 2);
    }

    /** The player as launched without a CMS, and a layout built and started as LayoutManager does. */
    private ViewGroup play(String medias, String regionSize) throws Exception {
        LayoutTest.settings("screenDimensions", "0,0,1920,1080");
        controller = Robolectric.buildActivity(Player.class).setup();
        Player player = controller.get();
        LayoutTest.putLibraryFile(player, "40.xlf", layout(regionSize, medias));
        ViewGroup scene = player.findViewById(R.id.mainLayout);
        Layout layout = new Layout(player, player.manager.getCurrentRegion(), ScheduleItem.createLayout(40), (AbsoluteLayout) scene);
        layout.constructFromFile();
        layout.start();
        return scene;
    }

    @Test
    public void tickerBeforeXmds4ShowsTheItemsOfItsFeed() throws Exception {
        // A CMS before XMDS 4 gives the feed as a library file, rendered by the player
        AppState.setXmdsVersion(context, 3);
        try {
            // Text with an escaped character comes from the parser in several pieces
            LayoutTest.putLibraryFile(context, "feed.xml", "<rss version=\"2.0\"><channel><title>News</title>"
                + "<item><title>Fish &amp; chips</title><description>Hot &amp; fresh</description></item>"
                + "<item><title>Second story</title></item></channel></rss>");
            play(media(401, "ticker", "native", 10, "<uri>feed.xml</uri><template>[Title]: [Description]</template>", ""),
                "width=\"1920\" height=\"200\"");

            String page = Files.readString(FileManager.getFile(context, "40_1_401.html").toPath());
            assertTrue(page.contains("<div class='item'>Fish & chips: Hot & fresh</div><div class='item'>Second story: </div>"));
            // Without the per-item option the duration is that of all the items together
            assertTrue(page.contains("durationIsPerItem: false"));
        } finally {
            AppState.setXmdsVersion(context, 0);
        }
    }

    @Test
    public void audioThePlatformCannotPrepareIsListedAsUnsupported() throws Exception {
        // The device's decoder knows no such clip: MediaPlayer.create gives no player
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        LayoutTest.putLibraryFile(context, "corrupt.mp3", silence());
        play(media(421, "audio", "native", 0, "<uri>corrupt.mp3</uri>", ""), "width=\"1920\" height=\"200\"");

        assertTrue(FileManager.getInstance(context).hasTempEntry("corrupt.mp3"));
    }

    @Test
    public void centredImageKeepsItsShapeAndTakesItsAlignment() throws Exception {
        LayoutTest.putLibraryFile(context, "image.png", Files.readAllBytes(EXAMPLE.resolve("media/library/image.png")));
        // A 320x180 image in a region twice as wide for its height: full height, at the right
        ViewGroup scene = play(media(411, "image", "native", 10, "<uri>image.png</uri><scaleType>center</scaleType><align>right</align>", ""),
            "width=\"1920\" height=\"540\"");

        ImageView[] image = new ImageView[1];
        for (int i = 0; i < 100 && image[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int v = 0; v < scene.getChildCount(); v++) {
                if (scene.getChildAt(v) instanceof ImageView) image[0] = (ImageView) scene.getChildAt(v);
            }
            Thread.sleep(10);
        }
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) image[0].getLayoutParams();
        assertEquals(960, params.width);
        assertEquals(540, params.height);
        assertEquals(960, params.x);
        assertEquals(0, params.y);
    }
}
