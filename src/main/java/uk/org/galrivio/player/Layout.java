/*
 * Builds and runs one on-screen layout on a shared AbsoluteLayout canvas. constructFromFile parses
 * the layout XML into scaled Region objects, an optional drawer and a sorted action list, and
 * start, stop and destroy then take the regions through their lifecycle. Regions report back
 * through notifyRegionExpired, which posts a LayoutExpiredEvent at most once per start, and
 * notifyRegionExited, which tears the layout down once no region is running. Start and end of
 * display are posted as LayoutEvent on the EventBus, and the elapsed seconds are stored as the
 * layout's duration. A private lock guards the stopping and destroyed flags, and destroy clears
 * the player, regions and display on the UI thread.
 */
package uk.org.galrivio.player;

import android.graphics.Color;
import android.os.Handler;
import android.widget.AbsoluteLayout;

import de.greenrobot.event.EventBus;

import app.galrivio.data.LogEntry;
import app.diagnostics.Logger;
import app.media.ImageElement;
import app.media.MediaOption;
import app.media.MediaWidget;
import app.media.ShellCommandWidget;
import app.media.TextWidget;
import app.messages.LayoutEvent;
import app.messages.LayoutExpiredEvent;
import action.Action;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import uk.org.galrivio.workaround.XmlUtils;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.StatusUpdateDispatch;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * A collection of regions adhering to a specific template.
 */
public class Layout {
    public final String tag               = "XFA:Layout";
    private final Object lock             = new Object();
    /**
     * A random number from 20 to 10019, used only by describe to tell log lines of two instances
     * of the same layoutId apart.
     */
    private final int instanceId          = new Random().nextInt(10000) + 20;

    /**
     * Set by pause and read through isPaused; nothing in this class clears it.
     */
    private boolean paused                = false;
    /**
     * Becomes true only at the very end of a successful constructFromFile, so allRegionsReady
     * reports false until every region has been built.
     */
    private boolean constructed           = false;
    /**
     * Set by stop so repeated stop calls return early; cleared again by start and by destroy.
     */
    private boolean stopping              = false;
    private boolean destroyed             = false;
    /**
     * Guards the LayoutExpiredEvent post in notifyRegionExpired; start resets it.
     */
    private boolean expiredNotified       = false;

    private final AbsoluteLayout canvas;
    protected Player player;

    /**
     * Built from the first drawer element with zero geometry and preload skipped; it is never
     * added to regions, so start, stop and resize do not reach it, and showDrawerWidget and
     * executeWidget take their widgets from it.
     */
    private Region drawer;
    /**
     * After construction this is sorted by ascending z-index, and each region's view index equals
     * its position in the list.
     */
    protected ArrayList<Region> regions  = new ArrayList<>();
    protected boolean statEnabled = true;

    /**
     * Collects layout-level, drawer and per-region actions, sorted by source type once
     * construction ends.
     */
    private final ArrayList<Action> actions = new ArrayList<>();
    private final ScheduleItem layoutInfo;
    private final int layoutId;
    public  long lastModified    = 0;
    private String layoutFile;

    /**
     * width and height hold the configured layout size after parsing and are overwritten with the
     * scaled size by computeScale; offsetTop and offsetLeft place that scaled area on the canvas.
     */
    protected int width          = 0;
    protected int height         = 0;
    protected int offsetTop      = 0;
    protected int offsetLeft     = 0;
    public double scaleFactor    = 1;
    protected String bgColor;
    protected String bgImage;
    /**
     * z-index of the background region; -1 when the layout's zindex attribute is missing or not an
     * integer.
     */
    protected int zIndex         = 0;
    /**
     * Non-null only between startStatTimer and stopStatTimer.
     */
    private LocalDateTime startTime;
    public Rectangle display;

    /**
     * Public constructor
     * @param _player,
     *      Player instance
     * @param _display,
     *      Display instance
     * @param layoutInfo,
     *      layout information (schedule)
     * @param _canvas,
     *      Container object
     */
    public Layout(Player _player, Rectangle _display, ScheduleItem layoutInfo, AbsoluteLayout _canvas) {
        player  = _player;
        display = _display;
        layoutId = layoutInfo.fileId;
        layoutFile = layoutInfo.fileName;
        this.layoutInfo = layoutInfo;
        canvas = _canvas;
    }

    private void applyBackgroundColour() {
        Logger.forTag(tag).debug("setBackgroundColour: %s", describe());
        // Overlay layouts leave the canvas colour as it is, so whatever lies underneath stays
        // visible.
        if (getLayoutInfo().overlay) return;
        if (bgColor.equals("")) return;
        int color;
        try {
            // A short colour with a hash and three digits is widened by doubling each digit, for
            // example "#f0a" becomes "#ff00aa", because Color.parseColor accepts only the six- or
            // eight-digit forms. Any parse failure is reported and black is used instead.
            if (bgColor.length() == 4) bgColor = bgColor.replaceAll("#(.)(.)(.)", "#$1$1$2$2$3$3");
            color = Color.parseColor(bgColor);
        } catch (Exception e){
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), "start", e.getMessage()));
            color = Color.BLACK;
        }
        canvas.setBackgroundColor(color);
    }

    private void markDestroyed(){
        synchronized (lock) {
            destroyed = true;
        }
    }

    /**
     * Compute for the scale with the player bounds.
     */
    private void computeScale(){
        // Picks the smaller of the two axis ratios so the whole layout fits while keeping its
        // aspect ratio. Example: a 1920x1080 layout on a 960x1080 display gives scaleX 0.5 and
        // scaleY 1.0, so the factor is 0.5 and the size becomes 960x540.
        double scaleX   = display.getWidth() / (double) width;
        double scaleY   = display.getHeight() / (double) height;
        scaleFactor     = Math.min(scaleX, scaleY);
        // A zero factor, from a display of zero width or height, falls back to 1 so the layout
        // keeps its configured size.
        scaleFactor     = (scaleFactor == 0)? 1 : scaleFactor;

        // width and height are replaced in place, so a later call from resize scales the already
        // scaled size rather than the configured one.
        width           = (int) (width * scaleFactor);
        height          = (int) (height * scaleFactor);
        int offsetHorz  = 0;
        int offsetVert  = 0;
        try {
            offsetHorz  = Math.abs(display.getWidth() - width);
            offsetVert  = Math.abs(display.getHeight() - height);
            // The spare space is halved to centre the layout. In the example above, offsetVert is
            // (1080 - 540) / 2 = 270 and offsetHorz is 0, so offsetTop becomes display.top + 270.
            offsetHorz  = (offsetHorz != 0) ? offsetHorz / 2 : offsetHorz;
            offsetVert  = (offsetVert != 0) ? offsetVert / 2 : offsetVert;
        } catch (Exception e){
            offsetHorz  = 0;
        }
        offsetTop       = display.top  + offsetVert;
        offsetLeft      = display.left + offsetHorz;
    }

    /**
     * Add licence notification region
     * @param zIndex the layer on which to add the region
     */
    private void addLicenceNotice(int zIndex) {
        // The notice region spans the full scaled width and is 100 high, with its top at height /
        // 2 - 100 and no layout offsets applied.
        Region region = new Region(player, canvas);
        region.init(this, "notice", width, 100, (height / 2) - 100, 0, zIndex);
        MediaOption options = new MediaOption();
        options.put("scaleFactor"  , "" + scaleFactor);
        options.put("originalWidth" , "" + width);
        options.put("originalHeight", "" + height);
        options.put("text", "<div style='text-align: center; font-size: 50px; color: #FFF'>" +
                "This Player is not licenced. Please contact your provider for instructions.</div>"
        );

        MediaWidget widget   = new TextWidget();
        widget.setPlayerAndScene(player, canvas);
        widget.initialize(region, "notice", "text",
                width,
                100,
                (height / 2) - 100,
                zIndex,
                1,
                30,
                false,
                options
        );
        region.addWidget(widget);
        regions.add(region);
    }


    void setStopping(boolean val){
        synchronized (lock) {
            stopping = val;
        }
    }

    /**
     * Returns the whole seconds since startStatTimer and clears startTime, so a second call
     * returns 0 and posts no second end event. For example, a start at 12:00:00.0 and a stop at
     * 12:00:45.7 give 45.
     */
    private int stopStatTimer(){
        if (startTime != null) {
            Seconds secs = Seconds.secondsBetween(startTime, LocalDateTime.now());
            int result = secs.getSeconds();
            startTime = null;

            LayoutEvent m = new LayoutEvent(LayoutEvent.layoutEndType, statEnabled);
            m.setStartDetails("L" + describe(), getScheduleId(), getLayoutId());
            EventBus.getDefault().post(m);

            return result;
        }
        return 0;
    }

    /**
     * The "L" prefix plus describe() forms the event's name, and the schedule and layout ids come
     * from layoutInfo.
     */
    private void startStatTimer() {
        startTime = LocalDateTime.now();
        LayoutEvent m = new LayoutEvent(LayoutEvent.layoutStartType, statEnabled);

        m.setStartDetails("L" + describe(), getScheduleId(), getLayoutId());
        EventBus.getDefault().post(m);
    }

    private void applyOverrides() {
        // The default layout never records stats. A non-empty splash replacement setting takes
        // over as its background image.
        statEnabled = false;
        if (!AppSettings.getSplashScreenReplacement().equals("")) {
            bgImage = AppSettings.getSplashScreenReplacement();
        }
    }

    /**
     * Builds the splash layout from ScheduleItem.createSplash and parses it at once; a
     * construction failure is thrown on to the caller.
     */
    static Layout create(Player player, Rectangle display, AbsoluteLayout canvas){
        Layout layout = new Layout(player, display, ScheduleItem.createSplash(), canvas);
        layout.constructFromFile();
        return layout;
    }

    private void destroyOnMainThread(){
        // Must run on the UI thread because regions remove their views from the canvas. Afterwards
        // regions, player and display are null, so none of the methods that loop over regions may
        // be called on this instance.
        Logger.forTag(tag).debug("destroy: %s, in main thread.", describe());

        for (Region dw : regions) {
            try {
                // A failure in one region is reported and the loop goes on, so the remaining
                // regions are still destroyed.
                dw.destroy();
            } catch (Exception e) {
                TaskDispatcher.reportError(new LogEntry(
                    player.getApplicationContext(),
                    LogEntry.TYPE_AUDIT,
                    tag,
                    "Exception stopping region: " + dw.regionId + ". " + e.getMessage()
                ));
            }
        }

        try {
            if (drawer != null) {
                drawer.destroy();
            }
        } catch (Exception e){
            Logger.forTag(tag).info("destroy: Error clearing drawer, e = %s", e.getMessage());
        }

        // Stopping is cleared before destroyed is set, so a later stop call passes the stopping
        // check and returns at the destroyed check.
        setStopping(false);
        regions.clear();
        regions = null;
        drawer = null;
        player  = null;
        display = null;
        layoutFile = null;
        bgColor = null;
        bgImage = null;

        markDestroyed();
    }

    /**
     * Region expired notification handler
     */
    synchronized Boolean notifyRegionExpired() {
        Logger.forTag(tag).debug("notifyRegionExpired: %s", describe());

        boolean allRegionsExpired = true;
        boolean allRegionsNearlyExpired = true;

        // With an empty region list, both flags stay true.
        for (Region region : regions) {
            if (!region.isExpired()) {
                allRegionsExpired = false;
            }
            if (!region.isNearlyExpired(1000)) {
                allRegionsNearlyExpired = false;
            }
        }

        // a layout shown by an action only advances once that action is fulfilled.
        boolean advanceJustified = true;

        // A checksum marks a layout shown by an action; the manager decides whether that action
        // has been fulfilled.
        if (layoutInfo.hasChecksum()) {
            Logger.forTag(tag).debug("notifyRegionExpired: %s, this is an action: %s", describe(), layoutInfo.checksum);

            advanceJustified = player.manager.isLayoutActionFulfilled(layoutInfo);
        }

        // expiredNotified limits the LayoutExpiredEvent post to once per start. start() resets it, so a
        // restarted layout can advance again.
        if (!expiredNotified && advanceJustified && allRegionsExpired) {
            // No event is posted while the layout is stopping or once no region is running,
            // because at that point stop or destroy is already handling the transition.
            if (hasActiveRegion() && !isStopping()) {
                expiredNotified = true;
                EventBus.getDefault().post(new LayoutExpiredEvent(layoutId, layoutInfo));
            }
        }


        // Overlays always return false here; their end is reported only through the event.
        return !layoutInfo.overlay && (allRegionsExpired || allRegionsNearlyExpired) && advanceJustified;
    }

    /**
     * Show the referenced drawer widget in the target region.
     *
     * @param regionId,
     *      target region
     * @param widgetId,
     *      target widget
     */
    void showDrawerWidget(int regionId, int widgetId) {
        // Shows the drawer widget in the first region whose id matches, compared as text.
        // Layout-level actions sourced from that widget then take that region's rectangle as their
        // bounds, so their touch area follows where the widget now appears.
        MediaWidget widget = drawer.findWidget(widgetId);
        if (widget == null) return;

        for (Region region : regions) {
            if (!region.regionId.equals("" + regionId)) continue;
            region.showWidget(widget);
            for (Action action : actions) {
                if (action.fromLayout &&
                    action.source.equals("widget") &&
                    action.sourceId == widgetId
                ) {
                    action.bounds = region.getRect();
                }
            }
            break;
        }
    }

    /**
     * Change to media referenced by mediaId, if exists
     *
     * @param regionId,
     *      target region
     * @param mediaId
     *      target media
     */
    void setRegionItem(int regionId, int mediaId) {
        // Unlike showDrawerWidget, this does not stop at the first match, so every region with
        // that id is refreshed.
        for (Region region : regions) {
            if (region.regionId.equals("" + regionId))
                region.refreshCurrent(mediaId);
        }
    }

    /**
     * Execute the SwitchTask on the handler.
     *
     * @param regionId,
     *      target region
     */
    void postRegionTask(int regionId) {
        for (Region region : regions) {
            if (region.regionId.equals("" + regionId)) {
                // new Handler() binds to the calling thread's Looper, so this must be called from
                // a thread that has one; switchTask then runs later on that thread.
                Handler handler = new Handler();
                handler.post(region.switchTask);
            }
        }
    }

    /**
     * Go to previous media in this media sequence
     *
     * @param regionId,
     *      target region
     */
    void previousMedia(int regionId) {
        for (Region region : regions) {
            if (region.regionId.equals("" + regionId)) {
                // Steps back one item and wraps from the first to the last. For example, sequence
                // 3 gives 2, and sequence 0 gives getMaxSequence(). The change happens with no
                // delay.
                int nextSequence = region.getSequence() - 1;
                // wrap around to the last item
                if (nextSequence < 0) nextSequence = region.getMaxSequence();
                region.changeToSequence(nextSequence, 0);
            }
        }
    }

    /**
     * Mark the current reserved media
     *
     * @param regionId,
     *      target region
     * @param reservedSequence,
     *      reserved media
     */
    void setRegionMedia(int regionId, int reservedSequence) {
        for (Region region : regions) {
            if (region.regionId.equals("" + regionId)){
                region.reserved(reservedSequence);
            }
        }
    }

    /**
     * Re-size that current layout to the player display.
     *
     * @param display,
     *      display
     */
    public void resize(Rectangle display) {
        // apply the display
        this.display = display;
        // store the scale and offset
        computeScale();
        // apply calculated scale to regions and its media
        for (Region region : regions) {
            // Each region receives the new scaled layout size and offsets and rescales itself and
            // its media.
            region.resize(width, height, offsetTop, offsetLeft);
        }
    }

    public void addBackgroundRegion(int zindex) {
        Region region = new Region(player, canvas);
        // The background image is stretched over the whole scaled layout area at the layout's
        // z-index, which is -1 when none is configured, so it sorts ahead of regions with a higher
        // z-index.
        region.init(this, "background", width, height, offsetTop, offsetLeft, zindex);
        MediaOption options = new MediaOption();
        options.put("uri", bgImage);
        options.put("scaleType", "stretch");
        MediaWidget widget   = new ImageElement();
        widget.setPlayerAndScene(player, canvas);
        widget.initialize(region, "background", "image",
            width,
            height,
            offsetTop,
            offsetLeft,
            zindex,
            5,
            false,
            options);
        region.addWidget(widget);
        regions.add(region);
    }

    public void pause(){
        paused = true;

        for (Region region : regions) {
            // Every region's start is delayed by 10 * 1000.
            region.setStartDelay(10 * 1000);
        }
    }

    /**
     * Start that layout.
     */
    public void start() {
        // reset the flag
        expiredNotified = false;
        startStatTimer();
        setStopping(false);
        // set background colour
        applyBackgroundColour();
        // start regions
        for (Region region : regions) {
            region.start();
        }

        // A status update for this layout is sent only when the setting is on and the layout is
        // not an overlay.
        if (AppSettings.isSendLayoutStatus()
            && !getLayoutInfo().overlay
        ) {
            TaskDispatcher.submitStatusUpdate(
                new StatusUpdateDispatch(player.getApplicationContext(), layoutId)
            );
        }
    }

    /**
     * Stop that layout.
     */
    public void stop(boolean displayStopping) {
        Logger.forTag(tag).info(
            "stop: layoutId: %s, display manager stopping: %s, layout stopping: %s",
            describe(), displayStopping, isStopping()
        );

        // The stopping check comes first, so a stop already in progress, or one on a destroyed
        // layout, changes nothing.
        if (isStopping()) {
            Logger.forTag(tag).info("stop: Already stopping for %s", describe());
            return;
        }

        if (isDestroyed()){
            Logger.forTag(tag).info("stop: Already stopped and destroyed for %s", describe());
            return;
        }

        setStopping(true);
        // The elapsed seconds are stored against the layout id, as the duration of a schedule item
        // without one. 0 (under a second, or the timer never started) is not stored, as a 0
        // duration never fills the share-of-voice interleave.
        int seconds = stopStatTimer();

        if (seconds > 0) {
            FileManager.getInstance(player.getApplicationContext()).putLayoutDuration(getLayoutId(), seconds);
        }

        // A copy, because the last region to exit destroys this layout, which clears the list.
        for (Region region : new ArrayList<>(regions)) {
            try {
                region.stop(displayStopping);
            } catch (Exception e){
                // A region that fails to stop is forced to exit so it still reports back through
                // notifyRegionExited.
                Logger.forTag(tag).info("Exception stopping region: %s", e.getMessage());
                region.exit();
            }
        }
    }

    /**
     * Notify all regions to bring up to front its element.
     *
     * @param visible,
     *      visible boolean
     */
    void notifyRegionsVisible(boolean visible) {
        for (Region region : regions) {
            region.bringToFront(visible);
        }
    }

    /**
     * Test for ready state
     */
    public Boolean allRegionsReady() {
        // Before construction completes this is always false; after that it requires canRun from
        // every region.
        if(!constructed){
            return false;
        }

        boolean ready = true;

        for (Region region : regions) {
            if (!region.canRun()) {
                ready = false;
            }
        }

        return ready;
    }

    /**
     * Schedule specific media type.
     */
    void scheduleRegionMedia(String regionId, int mediaId, long in) {
        // The device time offset is added to the requested time before the first region with this
        // textual id changes to that sequence.
        long ts = in + Xibo.getTimeOffset();
        for (Region region : regions) {
            if (region.regionId.equals(regionId)) {
                region.changeToSequence(mediaId, ts);
                break;
            }
        }
    }

    /**
     * Construct region objects.
     */
    @SneakyThrows
    public void constructFromFile() {
        FileInputStream fis;
        try {
            lastModified = FileManager.getFile(player, layoutFile).lastModified();

            FileManager fManager = FileManager.getInstance(player);
            fis = fManager.openFile(player, layoutFile);
            // document builder
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc;
            // The stream is closed as soon as parsing finishes, whether or not the parse succeeds.
            try (fis) {
                doc = docBuilder.parse(new InputSource(fis));
            }
            Element elem = doc.getDocumentElement();

            // fetch the configured layout size
            width        = Integer.parseInt(elem.getAttribute("width"));
            height       = Integer.parseInt(elem.getAttribute("height"));
            bgColor      = elem.getAttribute("bgcolor");
            bgImage      = elem.getAttribute("background");

            try {
                zIndex   = Integer.parseInt(elem.getAttribute("zindex"));
            } catch (Exception e){
                zIndex = -1;
            }

            Logger.forTag(tag).debug("constructFromFile: %s, size: %s", describe(), this.display.describe());

            // compute for DisplayManager scale
            computeScale();

            // get the layout stat flag
            if (elem.hasAttribute("enableStat") && elem.getAttribute("enableStat").equals("0")) {
                statEnabled = false;
            }

            // set to default if not set
            if (bgColor.equals("")) {
                bgColor = "#000000";
            }

            // if default layout, check for overrides
            if (this.isDefaultLayout()) {
                applyOverrides();
            }

            // generate background region if any
            if (!bgImage.equals("")) {
                addBackgroundRegion(zIndex);
            }

            // check for layout actions
            try {
                actions.addAll(
                    Action.createFromNodeList(
                        XmlUtils.findNodes(
                            "action", elem
                        )
                    )
                );
            } catch(Exception e) {
                Logger.forTag(tag).info("constructFromFile: unable to parse layout actions, e = %s", e.getMessage());
            }

            try {
                // Only the first drawer element is used.
                NodeList drawers = doc.getElementsByTagName("drawer");
                if(drawers.getLength() > 0) {
                    Node node = drawers.item(0);
                    if (node instanceof Element) {
                        Element drawerElem = (Element) node;
                        this.drawer = new Region(player, canvas);
                        this.drawer.setSkipPreload(true);
                        this.drawer.setRegionData(
                            this,
                            drawerElem.getAttribute("id"),
                            0,
                            0,
                            0,
                            0,
                            0,
                            drawerElem.getElementsByTagName("media"),
                            drawerElem.getElementsByTagName("options"),
                            0,
                            0
                        );
                        actions.addAll(drawer.getActions());
                    }
                }
            } catch(Exception e) {
                Logger.forTag(tag).info("constructFromFile: unable to parse drawer, e = %s", e.getMessage());
            }

            // create regions as configured
            NodeList regionsAsConfigured = doc.getElementsByTagName("region");
            if (regionsAsConfigured.getLength() == 0) {
                throw new Exception("Unable to create Layout without any Regions");
            }

            int zI = 0;
            for(int i = 0; i < regionsAsConfigured.getLength(); i++){
                // Regions past the limit are dropped. For example, with a maximum of 4 and 6
                // regions in the file, the first 4 are kept and the warning reports 5.
                if (AppSettings.hasRegionLimit() && i >= AppSettings.getMaxRegionCount()) {
                    Logger.forTag(tag).warn(
                        "Layout %s has more Regions [%s] than the maximum allowed by this Player [%s].",
                        getLayoutId(),
                        i + 1,
                        AppSettings.getMaxRegionCount()
                    );
                    break;
                }

                Node node = regionsAsConfigured.item(i);
                if(!(node instanceof Element))
                    continue;

                Element element     = (Element) node;

                // Scaled values are floored, while the configured size stays unscaled. For
                // example, a width of 500 at factor 0.5 gives a regionWidth of 250 and a
                // configuredWidth of 500.
                int regionWidth     = (int) Math.floor( Double.parseDouble( element.getAttribute("width") ) * scaleFactor);
                int regionHeight    = (int) Math.floor( Double.parseDouble( element.getAttribute("height") ) * scaleFactor);
                int top             = (int) Math.floor( Double.parseDouble( element.getAttribute("top") ) * scaleFactor);
                int left            = (int) Math.floor( Double.parseDouble( element.getAttribute("left") ) * scaleFactor);
                int configuredWidth = (int) Math.floor( Double.parseDouble( element.getAttribute("width") ));
                int configuredHeight= (int) Math.floor( Double.parseDouble( element.getAttribute("height") ));

                // A region that scales to zero width or height gets 10 for both its scaled and
                // configured size. For example, a width of 1 at factor 0.5 floors to 0 and becomes
                // 10.
                if (regionWidth == 0) {
                    regionWidth = 10;
                    configuredWidth = 10;
                }

                if (regionHeight == 0) {
                    regionHeight = 10;
                    configuredHeight = 10;
                }

                int zIndex;
                try {
                    zIndex = Integer.parseInt(element.getAttribute("zindex"));
                } catch (Exception e) {
                    // A missing z-index takes one more than the highest seen so far. For example,
                    // regions with zindex 5, none and none get 5, 6 and 7.
                    zIndex = zI + 1;
                }
                zI = Math.max(zIndex, zI);

                Region region = new Region(player, canvas);
                region.setRegionData(
                    this,
                    element.getAttribute("id"),
                    regionWidth,
                    regionHeight,
                    top + offsetTop,
                    left + offsetLeft,
                    zIndex,
                    element.getElementsByTagName("media"),
                    element.getElementsByTagName("options"),
                    configuredWidth,
                    configuredHeight
                );

                // Region-level actions receive the region's scaled rectangle including offsets;
                // the region's own parsed actions are added after them.
                try {
                    // parent layer is interested with "from layer elements"
                    actions.addAll(
                        Action.createFromNodeListInRegion(
                            XmlUtils.findNodes(
                                "action", element
                            ),
                            top + offsetTop,
                            left + offsetLeft,
                            regionWidth,
                            regionHeight,
                            false
                        )
                    );
                    actions.addAll(region.getActions());
                } catch(Exception e) {
                    Logger.forTag(tag).info("constructFromFile: unable to parse actions from region, e: %s", e.getMessage());
                }

                regions.add(region);
            }

            // On the default layout, licence mode 3 adds the notice one layer above the highest
            // region z-index.
            if (isDefaultLayout() && AppState.getLicenceMode(player) == 3){
                addLicenceNotice(zI + 1);
            }

            // Collections.sort is stable, so actions of the same source type and regions of equal
            // z-index keep their document order.
            Collections.sort(actions, (a1, a2) -> Integer.compare(a1.getSourceType(), a2.getSourceType()));
            Collections.sort(regions, (r1, r2) -> Integer.compare(r1.getZIndex(), r2.getZIndex()));

            int i = 0;
            for (Region region : regions){
                region.setViewIndex(i);
                i++;
            }

            // set the flag
            constructed = true;

        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(
                player.getApplicationContext(),
                tag,
                "Construct Layout " + describe() + ". E = " + e.getMessage()
            ));
            FileManager.getInstance(player).removeFile(layoutFile);
            constructed = false;
            throw new Exception("Unable to create layout");
        }
    }

    /**
     * When player is null, the layout has already been torn down and only the flags are set.
     * Otherwise the teardown is queued on the UI thread, and destroyed becomes true only once it
     * has run.
     */
    void destroy(){
        Logger.forTag(tag).info("destroy: %s", describe());

        // clear components
        if (player == null){
            Logger.forTag(tag).debug("destroy: %s, player null.", describe());
            setStopping(false);
            markDestroyed();
            return;
        }

        player.runOnUiThread(this::destroyOnMainThread);
    }

    void executeWidget(int widgetId){
        MediaWidget widget = drawer.findWidget(widgetId);

        // Only shell command widgets are executed; any other widget type, or an unknown id, is
        // just logged.
        if (widget != null && widget.getWidgetType().equals("shellcommand")) {
            ((ShellCommandWidget) widget).executeCommand();
        } else {
            Logger.forTag(tag).info("executeWidget: not a shell command, widgetId: ", widgetId);
        }
    }

    /**
     * Returns the live list, so changes by the caller affect this layout's actions.
     */
    public ArrayList<Action> getActions() {
        return actions;
    }

    public Rectangle getBounds(){
        // A new Rectangle is built on each call from the scaled size and offsets.
        return new Rectangle(offsetTop, offsetLeft, width, height);
    }

    /**
     * Return that connected schedule info
     * @return connected schedule info
     */
    public ScheduleItem getLayoutInfo(){
        return layoutInfo;
    }

    public int getScheduleId() {
        return layoutInfo.scheduleId;
    }

    public int getLayoutId(){
        return layoutId;
    }

    boolean isDestroyed(){
        synchronized (lock) {
            return destroyed;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Reads under the lock and returns false once destroyed; otherwise it returns true if any
     * region reports that it is running.
     */
    public boolean hasActiveRegion(){
        synchronized (lock) {
            if (destroyed) {
                return false;
            }

            boolean hasActiveRegion = false;
            for (Region region : regions) {
                if (region.getRunning())
                    hasActiveRegion = true;
            }

            return hasActiveRegion;
        }
    }

    public boolean isDefaultLayout() {
        // The default layout is identified only by its file name.
        return layoutFile.equals("0.xlf");
    }

    public boolean isStopping() {
        synchronized (lock) {
            return stopping;
        }
    }

    boolean hasRegion(String widgetId) {
        boolean hasRegion = false;

        for (Region region : regions) {
            // Matches on the widget each region is currently showing, not on region ids.
            if (region.getCurrentWidgetId().equals(widgetId)) {
                hasRegion = true;
                break;
            }
        }

        return hasRegion;
    }

    boolean hasRegionAt(String widgetId, float _x, float _y) {
        boolean hasRegion = false;

        for (Region region : regions) {
            // Requires both that the point lies inside the region's rectangle and that the region
            // is currently showing the widget.
            if (region.getRect().contains(_x, _y) && region.getCurrentWidgetId().equals(widgetId)) {
                hasRegion = true;
                break;
            }
        }

        return hasRegion;
    }

    @Override
    public String toString() {
        return "Layout: " + layoutId;
    }

    String describe(){
        return "instanceId: " + instanceId + ", layoutId: " + getLayoutId();
    }

    /**
     * Called as each region exits; the last one to exit triggers destroy, which is why stop loops
     * over a copy of the region list.
     */
    synchronized void notifyRegionExited() {
        Logger.forTag(tag).debug("notifyRegionExited: %s", describe());
        if (!hasActiveRegion()){
            destroy();
        }
    }
}
