/*
 * Builds Layout objects from XLF text written into the player's library and checks the regions,
 * widgets and actions they produce, along with region limits, locking, colours, durations and
 * backgrounds. setUp sets a 1920x1080 screen and starts the Player activity. build uses that
 * activity's main view and current region, writes the file, creates a Layout for a schedule item
 * with that id and parses it. The static helpers settings, putLibraryFile and media are shared
 * with the other player tests. settings clears every preference on each call, so a test's own call
 * replaces setUp's settings instead of adding to them.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.AbsoluteLayout;

import app.media.AudioMedia;
import app.media.DataSetMedia;
import app.media.EmbeddedMedia;
import app.media.ExoLocalVideoMedia;
import app.media.ExoVideoMedia;
import app.media.FlashMedia;
import app.media.HlsMedia;
import app.media.HtmlMedia;
import app.media.ImageElement;
import app.media.PackagedHtml;
import app.media.PhilipsVideoInWidget;
import app.media.ShellCommandWidget;
import app.media.TextWidget;
import app.media.TickerWidget;
import app.media.WebPageMedia;
import action.Action;

import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.CachedFile;

/**
 * Layout files (XLF) from the library parsed the way LayoutManager.setNextLayout builds them.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {
    private ActivityController<Player> controller;
    private Player player;

    @Before
    public void setUp() {
        // Set before the activity is built so it starts with this screen size.
        settings("screenDimensions", "0,0,1920,1080");
        controller = Robolectric.buildActivity(Player.class).setup();
        player = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Resets every setting to its default for the next test.
        settings();
    }

    /** Settings as the settings screen stores them, the others at their defaults, then reloaded. */
    static void settings(Object... keyValues) {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // clear() comes first, so any key not given falls back to its default and a call with no
        // pairs restores every default.
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (int i = 0; i < keyValues.length; i += 2) {
            // Boolean values are stored as booleans and everything else is cast to String, so an
            // Integer value throws ClassCastException. Counts such as maxRegionCount are therefore
            // passed as text.
            if (keyValues[i + 1] instanceof Boolean) {
                editor.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
            } else {
                editor.putString((String) keyValues[i], (String) keyValues[i + 1]);
            }
        }
        // commit writes synchronously, so applyPreferences reads the new values.
        editor.commit();
        AppSettings.applyPreferences(prefs, context, true);
    }

    /** A file in the library, known to the file table as a finished download is. */
    static void putLibraryFile(Context context, String name, String text) throws Exception {
        putLibraryFile(context, name, text.getBytes(StandardCharsets.UTF_8));
    }

    static void putLibraryFile(Context context, String name, byte[] bytes) throws Exception {
        File file = new File(FileManager.getStorageDir(context), name);
        Files.write(bytes, file);
        // Recorded under its name with the MD5 of the written file, so the file table treats it as
        // a finished download.
        FileManager.getInstance(context).putFile(name, CachedFile.md5Of(file));
    }

    static String media(int id, String type, String render, String options) {
        // Duration fixed at 10 s; DisplayManagerXmrTest rewrites this exact text to lengthen it.
        return "<media id=\"" + id + "\" type=\"" + type + "\" render=\"" + render + "\" duration=\"10\">"
            + "<options>" + options + "</options><raw/></media>";
    }

    private Layout build(int layoutId, String xlf) throws Exception {
        putLibraryFile(player, layoutId + ".xlf", xlf);
        // A schedule item for the same id, drawn onto the activity's main layout view.
        Layout layout = new Layout(player, player.manager.getCurrentRegion(), ScheduleItem.createLayout(layoutId),
            (AbsoluteLayout) player.findViewById(R.id.mainLayout));
        layout.constructFromFile();
        return layout;
    }

    private static String regions(int count) {
        StringBuilder xlf = new StringBuilder("<layout width=\"1920\" height=\"1080\" bgcolor=\"\" background=\"\">");
        // count regions, each 100x100 at the origin with one image. Region and media ids both run
        // from 1 to count.
        for (int i = 1; i <= count; i++) {
            xlf.append("<region id=\"").append(i).append("\" width=\"100\" height=\"100\" top=\"0\" left=\"0\">")
                .append(media(i, "image", "native", "<uri>logo.png</uri>")).append("</region>");
        }
        return xlf.append("</layout>").toString();
    }

    @Test
    public void layoutFileParsesIntoRegionsWidgetsAndActions() throws Exception {
        Layout layout = build(10, "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000000\" background=\"\">"
            + "<action triggerType=\"touch\" source=\"layout\" sourceId=\"10\" target=\"screen\" actionType=\"next\"/>"
            + "<region id=\"1\" width=\"960\" height=\"540\" top=\"0\" left=\"0\">"
            + "<action triggerType=\"touch\" source=\"region\" sourceId=\"1\" target=\"screen\" actionType=\"previous\"/>"
            + media(101, "image", "native", "<uri>logo.png</uri>")
            + media(102, "video", "native", "<uri>v.mp4</uri>")
            + media(103, "localvideo", "native", "<uri>rtsp%3A%2F%2F127.0.0.1%2Fcam</uri>")
            + media(104, "hls", "native", "<uri>http%3A%2F%2F127.0.0.1%3A1%2Fs.m3u8</uri>")
            + media(105, "text", "native", "<text>Hello</text>")
            + media(106, "ticker", "native", "<uri>http://127.0.0.1:1/feed</uri>")
            + media(107, "webpage", "native", "<uri>http%3A%2F%2F127.0.0.1%3A1%2F</uri>")
            + media(108, "embedded", "native", "<embedHtml>&lt;b&gt;x&lt;/b&gt;</embedHtml>")
            + media(109, "datasetview", "native", "")
            + media(110, "flash", "native", "<uri>f.swf</uri>")
            + media(111, "shellcommand", "native", "<androidCommand>true</androidCommand>")
            + media(112, "audio", "native", "<uri>a.mp3</uri>")
            + media(113, "htmlpackage", "native", "<uri>p.htz</uri>")
            + media(114, "clock", "html", "")
            + media(115, "unknowntype", "native", "")
            + "</region>"
            + "<region id=\"2\" width=\"960\" height=\"540\" top=\"540\" left=\"960\" zindex=\"3\">"
            + "<options><loop>1</loop></options>"
            + media(201, "image", "native", "<uri>logo.png</uri>")
            + "</region>"
            + "</layout>");

        // Two regions result whatever order they are stacked in.
        assertEquals(2, layout.regions.size());
        // Sorted by zindex: region 1 has none and is stacked at 1, region 2 at 3.
        Region first = layout.regions.get(0);
        Region second = layout.regions.get(1);
        assertEquals("1", first.regionId);
        assertEquals("2", second.regionId);
        assertEquals(new Rectangle(0, 0, 960, 540).describe(), first.getRect().describe());
        // Rectangle here takes top before left: region 2's top 540 and left 960 give (540, 960,
        // 960, 540).
        assertEquals(new Rectangle(540, 960, 960, 540).describe(), second.getRect().describe());

        // Listed in the order of media ids 101 to 114, so entry i is the widget with id 101 + i.
        Class<?>[] types = {ImageElement.class, ExoVideoMedia.class, ExoLocalVideoMedia.class, HlsMedia.class,
            TextWidget.class, TickerWidget.class, WebPageMedia.class, EmbeddedMedia.class, DataSetMedia.class,
            FlashMedia.class, ShellCommandWidget.class, AudioMedia.class, PackagedHtml.class, HtmlMedia.class};
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], first.findWidget(101 + i).getClass());
        }
        // The unknown type is dropped.
        assertNull(first.findWidget(115));
        // Fourteen kept widgets give 13, so the value is the last zero-based index. Region 2's 1
        // below therefore means two entries.
        assertEquals(types.length - 1, first.getMaxSequence());
        // A looping region with a single widget plays a clone of it.
        assertEquals(1, second.getMaxSequence());

        // Layout actions cover the screen; region actions are bounded by their region.
        assertEquals(2, layout.getActions().size());
        // The region's action comes first in the list, even though the layout's action comes first
        // in the file.
        Action regionAction = layout.getActions().get(0);
        Action layoutAction = layout.getActions().get(1);
        assertEquals("previous", regionAction.actionType);
        // (100, 100) falls inside region 1's 960x540, while (1000, 100) lies to its right.
        assertTrue(regionAction.hitTest(100, 100));
        assertFalse(regionAction.hitTest(1000, 100));
        assertEquals("next", layoutAction.actionType);
        // A point near the bottom-right corner, far outside region 1, still hits the layout
        // action.
        assertTrue(layoutAction.hitTest(1900, 1000));
    }

    @Test
    public void videoInIsATypeAndAnUndecodableAddressLeavesOnlyItsWidgetOut() throws Exception {
        // Changes the reported manufacturer for this test only. Together with videoEngine android,
        // this is the setup under which videoin builds the widget asserted below.
        ShadowBuild.setManufacturer("TPV");
        // settings clears everything, so the screen size from setUp has to be given again.
        settings("screenDimensions", "0,0,1920,1080", "videoEngine", "android");
        // A '%' not followed by two hex digits in a local video's and a stream's address
        Region region = build(16, "<layout width=\"1920\" height=\"1080\" bgcolor=\"\" background=\"\">"
            + "<region id=\"1\" width=\"960\" height=\"540\" top=\"0\" left=\"0\">"
            + media(161, "videoin", "native", "<input>13</input>")
            + media(162, "localvideo", "native", "<uri>file:///sdcard/50%off.mp4</uri>")
            + media(163, "hls", "native", "<uri>http://127.0.0.1:1/50%off.m3u8</uri>")
            + "</region></layout>").regions.get(0);

        // The region is still built, with the videoin widget present.
        assertTrue(region.findWidget(161) instanceof PhilipsVideoInWidget);
        // Both undecodable widgets are found in the region but left uninitialised.
        assertFalse(region.findWidget(162).isInitialised());
        assertFalse(region.findWidget(163).isInitialised());
    }

    @Test
    public void regionLimitKeepsExactlyTheMaximum() throws Exception {
        // The limit is text, as settings stores only strings and booleans.
        settings("screenDimensions", "0,0,1920,1080", "maxRegionCount", "2");
        // Three regions are cut to 2, and exactly 2 are kept, with none dropped.
        assertEquals(2, build(11, regions(3)).regions.size());
        assertEquals(2, build(12, regions(2)).regions.size());
    }

    @Test
    public void layoutChangeWhileTheNextLayoutIsSetGoesThrough() throws Exception {
        putLibraryFile(player, "16.xlf", regions(1));
        // A separate manager, not the activity's own, so only these two threads touch it.
        LayoutManager layouts = new LayoutManager(player, player.manager, player.findViewById(R.id.mainLayout));
        CountDownLatch held = new CountDownLatch(1);
        // setNextLayout holds the manager, and takes the schedule after a change has taken it
        Thread next = new Thread(() -> {
            // Holds the manager's monitor for 500 ms before calling setNextLayout, so the change
            // thread starts while the lock is taken.
            synchronized (layouts) {
                held.countDown();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
                layouts.setNextLayout();
            }
        });
        Thread change = new Thread(() -> layouts.changeLayoutTo(16));
        // Daemon threads, so a deadlocked pair cannot keep the JVM running.
        next.setDaemon(true);
        change.setDaemon(true);
        next.start();
        // Starts the change only after the lock is held, so the order is the same on every run.
        held.await();
        change.start();
        // Each join waits at most 10 s; a thread still alive after that counts as deadlocked.
        next.join(10000);
        change.join(10000);
        assertFalse("deadlocked", next.isAlive() || change.isAlive());
        // Both calls finished, and the change's layout 16 ended up as the next layout.
        assertEquals(16, layouts.getNextLayoutId());
    }

    @Test
    public void shortHexBackgroundColourIsExpanded() throws Exception {
        AbsoluteLayout canvas = player.findViewById(R.id.mainLayout);
        // Three-digit #f80 expands by doubling each digit to ff8800.
        Layout layout = build(13, regions(1).replace("bgcolor=\"\"", "bgcolor=\"#f80\""));
        // start puts the background colour on the canvas; stop(true) ends the layout after the
        // check.
        layout.start();
        assertEquals(Color.rgb(0xff, 0x88, 0x00), ((ColorDrawable) canvas.getBackground()).getColor());
        layout.stop(true);
    }

    @Test
    public void aPlayUnderASecondKeepsAUsableScheduleDuration() throws Exception {
        Layout layout = build(15, regions(1));
        // Stopped at once, so the recorded play is far under a second.
        layout.start();
        layout.stop(true);
        // A schedule item without a duration plays for the recorded time; a 0 there would never
        // fill the share-of-voice interleave of ScheduleManager.
        ScheduleItem item = new ScheduleItem();
        // Identifies the item by fileId only, with no duration set.
        item.fileId = 15;
        assertTrue(item.getDuration(player) > 0);
    }

    @Test
    public void backgroundImageSitsUnderEveryRegion() throws Exception {
        // zindex 0 on region 1 makes it as low as it can be, yet the background still sorts
        // beneath it.
        Layout layout = build(14, regions(1)
            .replace("background=\"\"", "background=\"logo.png\"")
            .replace("left=\"0\">", "left=\"0\" zindex=\"0\">"));
        // The background image becomes a region with id "background", placed first.
        assertEquals("background", layout.regions.get(0).regionId);
        assertEquals("1", layout.regions.get(1).regionId);
    }
}
