package app.media;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.diagnostics.Logger;
import app.messages.LayoutEvent;
import app.galrivio.data.LogEntry;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.Region;
import uk.org.galrivio.player.Rectangle;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

/*
Base class for Media, widgets, ...

 Once constructed the media widget should have
 initialize(..) called on it. This sets up values from the layout.

 This widget can then queue preload.

 Once the above tasks are complete, markReady() is called.

 We are now ready to start(). This begins a timed task for this media item.
 When the duration has elapsed the widget is marked as elapsed and its region
 (or its parent widget) is told.
*/
abstract public class MediaWidget {
    // Create Media object
    static public MediaWidget createMedia(String render, String type) throws Exception {

        // render and type are the media's attributes of those names. Types are matched exactly and
        // case-sensitively against type. Only the html branch tests render, so any type the CMS
        // renders as html that matched nothing before becomes HtmlMedia. A null type throws
        // NullPointerException here rather than reaching "Unknown Type".
        if (type.equals("image")) {
            return new ImageElement();
        }
        else if (type.equals("video")) {
            // The engine setting is read on every call, so changing it affects only widgets
            // created afterwards.
            if(AppSettings.isExoPlayerEngine()){
                return new ExoVideoMedia();
            }
            return new VideoWidget();
        } else if (type.equals("localvideo")) {
            if(AppSettings.isExoPlayerEngine()){
                return new ExoLocalVideoMedia();
            }
            return new LocalVideoElement();
        } else if (type.equals("hls")) {
            return new HlsMedia();
        } else if (type.equals("text")) {
            return new TextWidget();
        } else if (type.equals("webpage")) {
            return new WebPageMedia();
        } else if (type.equals("flash")) {
            return new FlashMedia();
        } else if (type.equals("ticker")) {
            return new TickerWidget();
        } else if (type.equals("embedded")) {
            return new EmbeddedMedia();
        } else if (type.equals("datasetview")) {
            return new DataSetMedia();
        } else if (type.equals("shellcommand")) {
            return new ShellCommandWidget();
        } else if (type.equals("audio")) {
            return new AudioMedia();
        } else if (type.equals("htmlpackage")) {
            return new PackagedHtml();
        } else if (render.equals("html")) {
            return new HtmlMedia();
        } else if(type.equals("videoin") && AppState.isTpvDevice()){
            return new PhilipsVideoInWidget();
        } else {
            throw new Exception("Unknown Type");
        }
    }

    protected int width, height;          // Size widget
    protected int top, left;              // Offset from layout
    /**
     * -1 means no child has started. startChildren moves it to 0, and advanceChild can push it to
     * children.size(), which stopCurrentChild treats as nothing playing.
     */
    private int currentChildIndex = -1;   // Index of current playing audio child widget
    protected int viewIndex;
    protected int durationSeconds;        // Duration
    protected boolean autoPlay = true;
    protected MediaOption options;
    protected String mediaId, widgetType;

    private String label;                 // Label used for diagnostics and logging
    private final Object lock = new Object();      // Lock for initialised

    public String logTag = "XFA:Media";

    private boolean initialised = false;  // Is this initialised?
    private boolean handlerCreated = false; // Was the handler created by this widget
    boolean ready = false;                // Ready to play
    private final Object expiryLock = new Object();        // Monitor lock

    private long startTime = 0;           // time when we started
    private long endTime = 0;             // when do we expire
    /**
     * Uses the SystemClock.uptimeMillis() time base, the same one Handler.postAtTime expects. It
     * stays 0 until expireAt sets it.
     */
    private long expireTime = 0;          // SystemClock time when we are moving to expire.
    private boolean finished = false;     // rule for use in timerTask if needed
    private boolean elapsed = false;      // rule for use in timerTask if needed
    /**
     * Set by expireAt and tickNow as well as by the repeat path. Once an explicit expiry is
     * requested, the repeat interval is skipped and the next due tick finishes the widget.
     */
    private boolean tickPending = false; // tick is queued and waiting on duration to expire

    private int repeatInterval = 0;       // if non zero, queue repeat.
    private boolean overlay = false;
    private boolean preloadRequested = false;

    protected DateTime fromTime;
    protected DateTime toTime;

    protected Region region;
    protected AbsoluteLayout scene;
    protected Player player;
    protected Handler handler;          // handler to get back to main thread

    protected LocalDateTime startedAt;  // Time when this widget was last started.

    protected MediaWidget parent;       // null or the parent of this widget (regions containing audio widgets as children)
    protected ArrayList<AudioMedia> children = new ArrayList<>();

    public abstract View getView();

    public abstract boolean supportsTransitionOut();

    public abstract boolean isAvailable();

    Runnable preloadTask = () -> markReadyOnUiThread();

    private void markReadyOnUiThread() {
        if (player != null) {
            player.runOnUiThread(this::markReady);
        }
    }

    private boolean isPreloadRequested() {
        return preloadRequested;
    }

    private void stopCurrentChild() {
        if (currentChildIndex > -1 && currentChildIndex < children.size()) {
            children.get(currentChildIndex).setInitialised(false);
            children.get(currentChildIndex).stop();
        }
    }

    /**
     * Runs from a child's tickTask. Past the last child nothing is started, and the index stays at
     * children.size().
     */
    private void advanceChild() throws Exception {
        if (children != null && children.size() != 0) {
            children.get(currentChildIndex).stop();
            currentChildIndex++;
            if (currentChildIndex < children.size()) {
                children.get(currentChildIndex).start(0);
            }
        }
    }

    /**
     * Runs under expiryLock, so a tick posted by start and one posted by expireAt cannot both
     * finish the widget. Example with repeatInterval 5000: the first due tick removes the view and
     * re-posts itself 5 s later; that second run finishes and notifies the parent or region.
     */
    Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (expiryLock) {
                    if (finished) {
                        return;
                    }
                    // A tick that runs before a later expireAt deadline is ignored. While
                    // expireTime is still 0 this check never returns.
                    if (SystemClock.uptimeMillis() < expireTime) {
                        return;
                    }

                    if (repeatInterval > 0 && !tickPending) {
                        tickPending = true;
                        removeViewFromScene();
                        handler.postDelayed(tickTask, repeatInterval);
                    } else {
                        finished = true;
                        elapsed = true;

                        // A child reports to its parent so the parent's audio list advances. Only
                        // a top-level widget tells its region.
                        if (parent != null) {
                            parent.advanceChild();
                        } else if (region != null) {
                            region.mediaExpired();
                        }
                    }
                }
            } catch (NullPointerException e) {
                if (player != null) {
                    TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), "Media - durationElapsed",
                            "NPE. E = " + e.getMessage()));
                }
                try {
                    // Pull item from scene immediately.
                    if (region != null && scene != null && getView() != null) {
                        Logger.tag("Scene").debug("durationElapsed: removing view on NPE.");
                        scene.removeView(getView());
                    }
                } catch (Exception e2) {
                    if (player != null) {
                        TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), "Media - durationElapsed",
                                "NPE, then unable to remove view. E = " + e.getMessage()));
                    }
                }
            } catch (Exception e) {
                TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), "Media - durationElapsed",
                        "Unable to durationElapsed - probably an animation exception. E = " + e.getMessage()));
            }
        }
    };

    // mark the media as initialised.
    public void markInitialised() {
        initialised = true;
    }

    public boolean isElapsed() {
        return elapsed;
    }

    /**
     * Check if the media is within its scheduled from and to time in the region
     * @return boolean true if the media should be displayed in this region at this time otherwise false
     */
    public boolean isWithinSchedule() {
        // Check if within the date range.
        DateTime now = DateTime.now();
        return this.isActiveAt(now);
    }

    public boolean isActiveAt(DateTime checkDate) {
        // A missing fromTime or toTime is replaced by a bound computed from the current time
        // instead of leaving the window open-ended.
        DateTime checkFromTime = this.fromTime == null ? DateTime.now().minusYears(10) : this.fromTime;
        DateTime checkToTime = this.toTime == null ? DateTime.now().plusYears(10) : this.toTime;

        // Check if within the date range.
        return (checkDate.isAfter(checkFromTime) && checkDate.isBefore(checkToTime));

    }

    public boolean isInitialised() {
        synchronized (lock) {
            Logger.tag(logTag).debug("Initialised is %s", initialised);
            return this.initialised;
        }
    }

    public boolean isOverlay() {
        return overlay;
    }

    String describe() {
        return label + ", mediaId: " + mediaId;
    }

    protected void setTimeWindow(long start, long end) {
        startTime = start;
        endTime = end;
    }

    /**
     * Requires region and options to be set, so initialize must have run.
     */
    void moveOffScreen() {
        positionOffScreen(this.region.getRect());
    }

    /**
     * Only left or top moves; width and height are copied from rect unchanged. Example with a
     * 1920x1080 layout: "N" puts top at 1080 and "S" at -1080; "E" puts left at -1920 and "W" at
     * 1920. No transIn effect, or any other letter, is handled like "E".
     */
    void positionOffScreen(Rectangle rect) {
        Rectangle offScreenRect = new Rectangle(rect);
        String direction = this.options.getStringOr("transInDirection", "");

        if (!this.options.hasEffect("transIn")) {
            // Default to left to right.
            offScreenRect.left = this.region.layout.display.width * -1;
        } else {
            // What direction are we fly in from?
            switch (direction) {
                case "N":
                    offScreenRect.top = this.region.layout.display.height;
                    break;

                case "E":
                    offScreenRect.left = this.region.layout.display.width * -1;
                    break;

                case "S":
                    offScreenRect.top = this.region.layout.display.height * -1;
                    break;

                case "W":
                    offScreenRect.left = this.region.layout.display.width;
                    break;

                default:
                    // left to right.
                    offScreenRect.left = this.region.layout.display.width * -1;
            }
        }

        // Set this view to the position to start.
        this.getView().setLayoutParams(new AbsoluteLayout.LayoutParams(
                offScreenRect.width, offScreenRect.height, offScreenRect.left, offScreenRect.top));

        Logger.tag(logTag).debug("positionOffScreen: w=%s, h=%s, l=%s, t=%s", offScreenRect.width, offScreenRect.height, offScreenRect.left, offScreenRect.top);
    }

    /**
     * Afterwards region, player, scene, handler and children are null, so the widget must not be
     * started, stopped or given children again.
     */
    public void dispose() {
        // Taken under the same lock as isInitialised so other threads see the reset.
        setInitialised(false);

        if (this.options != null) {
            this.options.clear();
        }

        if (this.children != null) {
            for (AudioMedia md : this.children) {
                md.dispose();
            }

            this.children.clear();
            this.children = null;
        }

        this.options = null;
        this.region = null;
        this.player = null;
        this.scene = null;
        this.handler = null;
    }

    public void markReady() {
        this.ready = true;
    }

    void removeViewFromScene() {
        Logger.tag("Scene").debug("removeViewFromScene: %s, children: %s", describe(), scene.getChildCount());
        scene.removeView(getView());
    }

    public void applyLayoutParams() {
        getView().setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
    }

    public void setPlayerAndScene(Player player, AbsoluteLayout scene) {
        this.player = player;
        this.scene = scene;
    }

    /**
     * Sets this media/widget bounds/size (height, width, top, left).
     * @param width
     * @param height
     * @param top
     * @param left
     */
    public void setBounds(int width, int height, int top, int left)
    {
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
    }

    public void setBoundsFrom(Rectangle r) {
        width = r.getWidth();
        height = r.getHeight();
        top = r.top;
        left = r.left;
    }

    public void setElapsed(boolean elapsed) {
        this.elapsed = elapsed;
    }

    public void setRepeatInterval(int repeatInterval) {
        this.repeatInterval = repeatInterval;
    }

    public void setFromTime(DateTime fromTime) {
        this.fromTime = fromTime;
    }

    public void setInitialised(boolean isInitialised) {
        synchronized (lock) {
            this.initialised = isInitialised;
        }
    }

    void requestPreload() {
        this.preloadRequested = true;
    }

    public void setRegion(Region region)
    {
        this.region = region;
    }

    public void setOverlay(boolean isOverlay) {
        this.overlay = isOverlay;
    }

    public void setToTime(DateTime toTime) {
        this.toTime = toTime;
    }

    /**
     * A child has no region and no size. Its expiry is routed to parent.advanceChild instead of to
     * a region.
     */
    public void initAsChild(MediaWidget parent, MediaOption option) {

        this.parent = parent;
        this.label = parent.describe();

        this.widgetType = "audio";
        this.region = null;
        this.width = 0;
        this.height = 0;
        this.top = 0;
        this.left = 0;
        this.viewIndex = 0;
        this.durationSeconds = 0;
        this.autoPlay = false;  // Must be false.

        this.options = option;
    }

    // If an overriding initialise is required in descendants
    // always call this base initialise to ensure that it is set up correctly.

    public void initialize(Region region, String mediaId, String widgetType, int width, int height, int top, int left, int zindex, int duration, boolean autoplay, MediaOption options) {
        this.label = region.describe();
        this.mediaId = mediaId;
        this.widgetType = widgetType;
        this.region = region;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.viewIndex = zindex;
        this.durationSeconds = duration;
        this.autoPlay = autoplay;
        this.options = options;
    }

    // additionalDelayMs is taken off the scheduled duration of the tick task.
    public void start(int additionalDelayMs) throws Exception {
        // Flags are reset before the tick is posted. ensureHandler must run on a Looper thread,
        // normally the UI thread, because new Handler() binds to the calling thread's Looper.
        this.ready = false;

        finished = false;
        tickPending = false;

        ensureHandler();
        postStartEvent();
        // A zero duration becomes 10 seconds and is written back to the field, so later starts
        // keep it.
        if (durationSeconds == 0) {
            durationSeconds = 10;
        }

        startTime = SystemClock.uptimeMillis();
        // Computed in int, so durations must stay below about 2,147,483 seconds. Example: 15 s
        // with 3000 ms already used gives 12000 ms. With 20000 ms used the result is negative, and
        // the full 15000 ms is used instead.
        int scheduledDurationMs = durationSeconds * 1000 - additionalDelayMs;
        if (scheduledDurationMs <= 0) {
            // Correct a silly schedule item.
            scheduledDurationMs = durationSeconds * 1000;
        }
        long scheduledDuration = scheduledDurationMs;
        endTime = startTime + scheduledDuration;

        Logger.tag(logTag).debug("start: %s, remainingDuration: %s, start: %s, end: %s", describe(), scheduledDurationMs, startTime, endTime);
        handler.postDelayed(tickTask, scheduledDuration);

        // Children start only after the parent's own tick is posted. A child that fails to start
        // is reported and leaves the parent running.
        startChildren();
    }

    /**
     * Assumes currentChildIndex is -1, so the first call plays child 0. On failure the index goes
     * back to -1.
     */
    void startChildren() {
        if (this.children.size() > 0) {
            try {
                this.currentChildIndex++;
                this.children.get(this.currentChildIndex).start(0);
            } catch (Exception e) {
                TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), "Media - Start",
                        "Unable to start child audio. E = " + e.getMessage()));
                this.currentChildIndex = -1;
            }
        }
    }

    /**
     * startedAt marks that a start event was posted, and stop posts the matching end event only
     * while it is set. The expiry flags are reset here too, because the video engines start
     * through this without calling start. A child without a region posts no event.
     */
    void postStartEvent() {
        this.startedAt = LocalDateTime.now();
        finished = false;
        elapsed = false;

        if (this.region == null || this.region.layout == null) {
            return;
        }

        LayoutEvent layoutEvent = new LayoutEvent(LayoutEvent.widgetStartType, this.autoPlay);
        layoutEvent.setRegionDetails("W" + this.describe(), this.region.layout.getScheduleId(), this.region.layout.getLayoutId(), this.getMediaId());
        EventBus.getDefault().post(layoutEvent);
    }

    // start provides a protection layer for potential startup issues.
    public void startDelayed(long delayMs) {
        // Any failure except NullPointerException is reported, and a tick is posted 500 ms later
        // so the widget still expires and the region moves on. A NullPointerException is only
        // logged.
        ensureHandler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    start(0);
                } catch (NullPointerException e) {
                    android.util.Log.e(logTag, "startWithDelay: NPE");

                } catch (Exception e) {
                    if (player != null) {
                        TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "startWithDelay: Exception starting media: " + e.getMessage()));
                    } else {
                        android.util.Log.e(logTag, "startWithDelay: Player unavailable: " + e.getMessage());
                    }

                    // Try to get to expired.
                    if (tickTask != null && handler != null) {
                        handler.postDelayed(tickTask, 500);
                    }
                }
            }
        }, delayMs);
    }

    // stop is allowed to be called more than once
    // on finished widget in order to emulate triggering expiry
    // of widget.
    public void stop() {
        Logger.tag(logTag).debug("stop: %s", describe());

        // Clearing startedAt means repeated stop calls post the end event only once per start. If
        // region or layout is already gone, no end event is sent and startedAt stays set.
        if (startedAt != null) {
            if (region != null && region.layout != null) {
                // Last widget started...
                startedAt = null;

                LayoutEvent layoutEvent = new LayoutEvent(LayoutEvent.widgetEndType, this.autoPlay);
                layoutEvent.setRegionDetails("W" + this.describe(), this.region.layout.getScheduleId(), this.region.layout.getLayoutId(), this.getMediaId());
                EventBus.getDefault().post(layoutEvent);
            }
        }

        // Pending ticks are removed only from a handler this widget created itself.
        if (handlerCreated && handler != null) {
            // stop the timed task
            handler.removeCallbacks(tickTask);
        }
        stopCurrentChild();
        currentChildIndex = -1;
        setOverlay(false);
        ready = false;
        // The turn is over: a next start that fails before it plays (a video that cannot be
        // prepared) must still be able to tick and expire.
        finished = false;
        elapsed = false;

        // The preload is re-queued on a new Handler for the current thread, so stop must run on a
        // Looper thread. preloadTask then hops to the UI thread through player and marks the
        // widget ready; if player is null by then, nothing happens.
        if (isPreloadRequested()) {
            Logger.tag(logTag).debug("stop: preload is requested, queuing preload.");
            // item stopped and needs preload started again.
            preloadRequested = false;
            try {
                new Handler().postDelayed(preloadTask, 500);
            } catch (Exception e) {
                // Log the exception.
                Logger.tag(logTag).error("stop: queued preload failed.");
            }
        }
    }

    public void addChild(AudioMedia md) {
        this.children.add(md);
    }

    void addViewToScene() {
        Logger.tag("Scene").debug("addViewToScene: %s, zIndex:%s, startingViewIndex: %s, viewStubIndex: %s, children: %s", describe(), region.getZIndex(), region.getViewIndex(), region.getViewStubIndex(), scene.getChildCount());
        View viewToDraw = this.getView();

        if (viewToDraw != null) {
            // Don't allow new items to jump in front of existing items.
            if (scene.getChildCount() < region.getViewIndex()) {
                // addView with an index larger than getChildCount() throws, so a scene with fewer
                // views than the region's index gets the view appended. Example: with 3 views and
                // index 5 the view goes at position 3; with 8 views and index 5 it is inserted at
                // 5, behind the views above it.
                scene.addView(viewToDraw);
            } else {
                scene.addView(viewToDraw, region.getViewIndex());
            }
        } else {
            Logger.tag("Scene").error("addViewToScene: view is null. Widget type is %s.", widgetType);
        }
    }

    public boolean hasTransitionIn() {
        return this.options.hasEffect("transIn");
    }

    public boolean hasTransitionOut() {
        return supportsTransitionOut() && this.options.hasEffect("transOut");
    }

    /**
     * The first call must happen on a thread with a Looper. The flag records ownership so stop
     * knows whether to clear callbacks.
     */
    void ensureHandler() {
        if (handler == null) {
            handler = new Handler();
            this.handlerCreated = true;
        }
    }

    /**
     * futureTime is in SystemClock.uptimeMillis() time. A past or current time ticks at once on
     * the UI thread. A future time needs handler to exist, so start or startDelayed must have run
     * first.
     */
    public void expireAt(long futureTime) {
        this.expireTime = futureTime;

        long untilExpire = futureTime - SystemClock.uptimeMillis();
        Logger.tag(logTag).debug("expireAt: expired after %s to make tick: %s", untilExpire, this.expireTime);
        if (untilExpire <= 0) {
            tickNow();
        } else {
            // Drop the tick posted by start so only the new expiry fires. Setting tickPending
            // means the repeat interval will not add a second wait.
            handler.removeCallbacks(tickTask);
            tickPending = true;
            handler.postAtTime(tickTask, futureTime);
        }
    }

    private void tickNow() {
        tickPending = true;
        player.runOnUiThread(tickTask);
    }

    protected int getRepeatInterval() {
        return repeatInterval;
    }

    public String getMediaId() {
        return mediaId;
    }

    /**
     * Negative once the scheduled end has passed.
     */
    public long getRemainingMillis() {
        return endTime - SystemClock.uptimeMillis();
    }

    public String getWidgetType() {
        return widgetType;
    }

    public MediaOption getOptions() {
        return options;
    }
}
