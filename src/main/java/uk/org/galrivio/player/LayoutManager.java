package uk.org.galrivio.player;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.AbsoluteLayout;

import action.Action;

import app.diagnostics.Logger;

import app.error.DownloadException;
import app.error.MissingFieldException;
import app.error.NotFoundException;

import app.messages.ScheduleUpdateEvent;
import app.messages.LayoutExpiredEvent;
import app.messages.PrepareNextLayoutMessage;
import app.messages.StartLayoutMessage;
import app.messages.SyncSubWidgetStartEvent;
import app.messages.LayoutStartNextEvent;

import app.galrivio.data.LogEntry;

import de.greenrobot.event.EventBus;

import com.google.common.base.Strings;

import java.util.ArrayList;

import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Holds the playing Layout and one prepared ahead of time, and walks the schedule by sequence. A
 * change stops the current Layout, promotes the next one and starts it, falling back to the splash
 * screen when anything fails.
 */
public class LayoutManager {
    private final String logTag = "XFA:LayoutManager";


    // Player and DisplayManager associated with the Manager
    private final Player player;
    private final DisplayManager parent;

    // Layouts
    private Layout nextLayout;
    private Layout currentLayout;
    private final AbsoluteLayout layoutView;

    // Schedule
    private final Object scheduleLock = new Object();
    private boolean running = false;

    /**
     * While true, startNextLayout does not start anything and only queues a retry.
     */
    private boolean nextLayoutPending = false;
    /**
     * Keeps at most one delayed retry of startNextLayout waiting at a time.
     */
    private boolean retryQueued = false;


    /**
     * Reads and writes in replaceSchedule and setNextLayout hold scheduleLock; the other accessors
     * do not take it.
     */
    private ArrayList<ScheduleItem> schedule = new ArrayList<>();
    /**
     * Index of the item last chosen as next Layout, or -1 for none. setNextLayout adds one before
     * indexing, so -1 makes the next pick index 0.
     */
    private int sequence = -1;

    /**
     * A single instance, so every queued retry posts the same Runnable object.
     */
    private final Runnable startNextRetryRunnable = this::runStartNextLayoutRetry;


    /**
     * Constructor
     * @param player Xibo Player
     * @param parent DisplayManager
     * @param layoutView AbsoluteLayout
     */
    public LayoutManager(Player player, DisplayManager parent, AbsoluteLayout layoutView) {
        this.player = player;
        this.parent = parent;
        this.layoutView = layoutView;
    }

    /**
     * Synchronised method to ensure that stuff is not done concurrently.
     */
    private synchronized void startNextLayout() {
        // Are we running at all at this point?
        if (!running) {
            Logger.forTag(logTag).info("startNextLayout: Not running.");
            return;
        }

        // The retry and pending checks below need a Handler, which binds to the calling thread's
        // Looper, so this must run on a Looper thread.
        Logger.forTag(logTag).debug("startNextLayout: setting next layout %s, next layout is %s already set", nextLayoutPending, (nextLayout == null) ? "not " : "");

        // If a retry is already queued we do not need to queue another
        if (retryQueued) {
            // report error and return
            Logger.forTag(logTag).debug("startNextLayout: Retry is queued, don't queue again.");
            return;
        }

        // Are we already working on setting the next layout?
        if (nextLayoutPending) {
            // report error and return
            Logger.forTag(logTag).debug("startNextLayout: setting next layout, queue retry");
            // Set before posting so further calls during the 500 ms wait return early; the retry
            // clears it again before re-entering.
            retryQueued = true;
            new Handler().postDelayed(startNextRetryRunnable, 500);
            return;
        }

        // Is the nextLayout valid at this point?
        // if it isn't then we also need to run setNextLayout
        if (nextLayout == null) {
            // The next Layout is prepared after 50 ms so it is normally set before the 500 ms
            // retry runs.
            Logger.forTag(logTag).debug("startNextLayout: not setting next layout, will do that and queue retry.");

            // We will set the next Layout to kick off the retry
            retryQueued = true;

            // Queue retry
            new Handler().postDelayed(startNextRetryRunnable, 500);

            // Queue request to set the next layout
            new Handler().postDelayed(this::setNextLayout, 50);
            return;
        }

        Logger.forTag(logTag).debug("startNextLayout: Proceed with starting the next Layout.");

        // Stop the current Layout
        try {
            // currentLayout is cleared below even if stopping throws, so a failed stop never
            // blocks the change.
            if (currentLayout != null) {
                Logger.forTag(logTag).debug("startNextLayout: Stopping current Layout %s ", currentLayout.describe());

                // Stop and cleanup currentLayout
                currentLayout.stop(false);
            }

            Logger.forTag(logTag).debug("startNextLayout: Current Layout stopped and cleared");
        } catch (Exception e) {
            Logger.forTag(logTag).error("startNextLayout: Stopping: e = %s", e.getMessage());
        }

        // Empty currentLayout now
        currentLayout = null;

        // Move the nextLayout into currentLayout and start it
        try {

            // If the Layout is now invalid in some way we need to revert
            if (nextLayout.allRegionsReady()) {
                // Readiness is checked again because regions can change between preparation and
                // start. A failure leads to the catch below, which shows the splash screen.
                currentLayout = nextLayout;
                nextLayout = null;

                Logger.forTag(logTag).debug("startNextLayout: Next Layout now Current Layout, and Next Layout cleared.");
            } else {
                // destroy nextLayout without doing anything with it
                nextLayout.destroy();
                nextLayout = null;

                // Throw
                throw new DownloadException("Layout has been changed after pre-check, probably due to blacklisted " +
                        "media. Skipping.");
            }

            // Ask for the next Layout to be prepared
            EventBus.getDefault().post(new PrepareNextLayoutMessage());


            // Start the current Layout
            try {
                // Start the Layout
                Logger.forTag(logTag).info("Starting current layout %s", currentLayout.getLayoutId());
                currentLayout.start();

                // Record the started Layout in the application state
                AppState.setInitState(currentLayout.getLayoutId() + "");
            } catch (Exception e) {
                Logger.forTag(logTag).error("Layout failed to start. e = %s", e.getMessage());

                // Clear the default layout if it is the one that failed to start
                if (currentLayout.getLayoutInfo().equals(parent.defaultLayout)) {
                    parent.defaultLayout = null;
                }

                throw new NotFoundException("Layout wont start: " + e.getMessage());
            }

            Logger.forTag(logTag).debug("startNextLayout: Layout started.");


            // Bring the current layout to the front
            try {
                currentLayout.notifyRegionsVisible(false);
            } catch (Exception e) {
                Logger.forTag(logTag).error("startNextLayout: Cannot bring current layout on top: %s", e.getMessage());
            }

            // Only check the overlay setting if we are not an overlay layout
            if (!currentLayout.getLayoutInfo().overlay) {

                Logger.forTag(logTag).debug("startNextLayout: Bringing overlays forward.");

                // Bring the overlays forwards.
                try {
                    for (Layout overlay : parent.overlays) {
                        overlay.notifyRegionsVisible(false);
                    }
                } catch (Exception e) {
                    Logger.forTag(logTag).error("startNextLayout: Cannot bring overlays on top: %s", e.getMessage());
                }
            }

            // Redraw the layouts.
            layoutView.requestLayout();

        } catch (Exception e) {
            Logger.forTag(logTag).error("startNextLayout: e = %s", e.getMessage());

            // The Layout may be null or half-built here, so any failure is only logged.
            try {
                // This is permitted to fail
                // Try to stop the partially started currentLayout
                currentLayout.stop(true);
            } catch (Exception ex) {
                Logger.forTag(logTag).error("startNextLayout: Unable to stop currentLayout after a partial " + "start.");
            }

            currentLayout = null;

            // Splash fallback. If even that cannot start, a splash schedule item is posted 2 s
            // later for another attempt.
            try {
                // We need to start a splash screen here.
                currentLayout = parent.createLayoutView();
                currentLayout.start();

                Logger.forTag(logTag).debug("startNextLayout: Current Layout set to Splash Screen.");
            } catch (Exception ex) {
                Logger.forTag(logTag).error("startNextLayout: Unable to start default or splash - DOA: e = %s", e.getMessage());

                // Post the splash schedule item after a delay
                new Handler().postDelayed(() -> EventBus.getDefault().post(new LayoutExpiredEvent(0, ScheduleItem.createSplash())), 2000);
            }

            Logger.forTag(logTag).debug("startNextLayout: Prepare next Layout.");

            // Requeue work
            EventBus.getDefault().post(new PrepareNextLayoutMessage());
        }
    }

    /**
     * Find the sequence number for a given event
     * @param syncEvent String
     * @param scheduleId int
     * @param fileId int
     * @return int
     */
    private int findSequenceForEvent(String syncEvent, int scheduleId, int fileId) {
        // Returns the index of the first item matching all three keys. When none matches, it
        // returns -1 and sends an audit log entry.
        boolean found = false;
        int result = 0;

        for (ScheduleItem item : schedule) {
            if (item.syncEvent.equals(syncEvent) && item.scheduleId == scheduleId && item.fileId == fileId) {
                found = true;
                break;
            }

            result++;
        }

        if (!found) {
            // Cannot find sequence for event
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(),
                    LogEntry.TYPE_AUDIT, logTag, "findSequenceForEvent: Message for event not in Schedule: " + scheduleId));
        }

        return (found) ? result : -1;
    }

    private Context getContext() {
        return player.getApplicationContext();
    }

    // Runnable, retries starting the next Layout
    private void runStartNextLayoutRetry() {
        try {
            // Cleared first; otherwise startNextLayout would see its own retry as still queued and
            // return.
            retryQueued = false;
            startNextLayout();
        } catch (NullPointerException e) {
            Log.e("Runnable", "Unable to startNextLayout");
        }
    }

    /**
     * Start the next Layout when triggered from outside
     */
    Runnable startNextLayoutRunnable = LayoutManager.this::runStartNextLayoutExternal;

    private void runStartNextLayoutExternal() {
        try {
            Logger.forTag(logTag).debug("startNextLayout from outside.");
            startNextLayout();
        } catch (NullPointerException e) {
            Log.e("Runnable", "Unable to startNextLayout");
        }
    }

    /// External methods to make interface with DisplayManager Simpler

    /**
     * Forward to the current Layout
     *
     * @param regionId int
     */
    void previousRegionMedia(int regionId) {
        if (currentLayout != null && currentLayout.hasActiveRegion()) {
            currentLayout.previousMedia(regionId);
        }
    }

    /**
     * Forward the regions current position to the current layout
     *
     * @param regionId int
     * @param mediaId  int
     */
    void forwardPositionToLayout(int regionId, int mediaId) {
        if (currentLayout != null && currentLayout.hasActiveRegion()) {
            currentLayout.setRegionMedia(regionId, mediaId);
        }
    }

    /**
     * Replace the Schedule in memory with a new one
     *
     * @param schedule (ArrayList<ScheduleItem>)
     * @return boolean
     */
    boolean replaceSchedule(ArrayList<ScheduleItem> schedule) {
        // Returns whether the current Layout may keep playing. A splash screen counts as still
        // scheduled.
        Logger.forTag(logTag).debug("Replacing Schedule");

        // Take a strong lock on the schedule
        synchronized (scheduleLock) {
            // Is the current Layout still scheduled
            boolean currentStillScheduled = false;

            // Clear the Schedule
            this.schedule.clear();

            // Copy the new schedule
            this.schedule = (ArrayList<ScheduleItem>) schedule.clone();

            // current Layout still in schedule
            if (currentLayout == null) {
                Logger.forTag(logTag).debug("replaceSchedule: No current Layout, resetting sequence");

                // No Current Layout is Running!
                sequence = -1;
            } else if (currentLayout.getLayoutId() == 0) {
                // Running Splash
                Logger.forTag(logTag).debug("replaceSchedule: Splash Screen active, resetting sequence only");

                // Splash keeps playing; with sequence -1 the next pick starts from index 0.
                currentStillScheduled = true;

                // We do not interrupt; we will reset sequence
                sequence = -1;
            } else {
                // Debug - describe
                Logger.forTag(logTag).debug("replaceSchedule: Current Layout %s", currentLayout.describe());

                // Test the current Layout to see if it is still in the schedule
                currentStillScheduled = this.schedule.contains(currentLayout.getLayoutInfo());

                // A sequence past the end of the new schedule also restarts from index 0.
                if (!currentStillScheduled || this.schedule.size() < sequence) {
                    Logger.forTag(logTag).warn("replaceSchedule: Current layout no-longer scheduled, or sequence needs " + "resetting: %s", currentLayout.describe());
                    sequence = -1;
                }
            }

            // Test and destroy the Next Layout if the Schedule has changed
            if (nextLayout != null) {
                // The prepared Layout is kept only if it sits right after sequence. For example,
                // sequence 2 needs at least 4 items and item 3 equal to it; sequence -1 compares
                // item 0.
                Logger.forTag(logTag).debug("replaceSchedule: Next Layout %s", nextLayout.describe());

                // the value is one more than the current sequence.
                if (this.schedule.size() < sequence + 2 || !this.schedule.get(sequence + 1).equals(nextLayout.getLayoutInfo())) {
                    // Schedule has changed
                    // empty and destroy the nextLayout
                    Logger.forTag(logTag).debug("replaceSchedule: Destroying next layout that does not match");

                    nextLayout.destroy();
                    nextLayout = null;
                }
            }

            // Ask for the next Layout to be prepared when the schedule is not empty
            if (this.schedule.size() > 0) {
                EventBus.getDefault().post(new PrepareNextLayoutMessage());
            }

            Logger.forTag(logTag).debug("replaceSchedule: Current Still Scheduled: [%s]", currentStillScheduled);

            return currentStillScheduled;
        }
    }

    /**
     * Handle a resize of the display region
     *
     * @param region Rectangle
     */
    void updateLayouts(Rectangle region) {
        // Pass this into the Layouts to let them scale themselves accordingly
        if (currentLayout != null) {
            currentLayout.resize(new Rectangle(region));
        }

        if (nextLayout != null) {
            nextLayout.resize(new Rectangle(region));
        }
    }

    /**
     * Set the next Layout from the Schedule, falling back to the splash screen
     */
    synchronized void setNextLayout() {
        // Mark that we are working on a new Layout
        if (nextLayoutPending) {
            Logger.forTag(logTag).info("setNextLayout: Setting Next Layout, interrupt");
            return;
        } else {
            Logger.forTag(logTag).info("setNextLayout: next layout is %s already set. interrupt", (nextLayout == null) ? "not" : "");
        }

        // Cleared at the end on every path that does not throw an Error, including the splash
        // fallback.
        nextLayoutPending = true;

        // Try to destroy and trash any Existing nextLayout
        try {
            if (nextLayout != null) {
                Logger.forTag(logTag).info("Next Layout already set, destroying it.");
                nextLayout.destroy();
            }
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(getContext(), logTag, "setNextLayout: Existing next Layout can't be cleared, e = " + e.getMessage()));
        }

        // We won't proceed with setting a next layout, if we have no schedule.
        try {
            synchronized (scheduleLock) {
                // A current Layout with schedule id 0 restarts the walk from index 0.
                if (currentLayout != null && currentLayout.getScheduleId() == 0) {
                    sequence = -1;
                }

                // Set the next layout
                sequence++;

                // If there is no schedule then we will just treat it as not putting anything in the next layout
                if (schedule.size() == 0) {
                    // Used only as a marker for an empty schedule, which is logged at debug level,
                    // not as an error.
                    throw new MissingFieldException();
                }

                // Set a limit for how many layouts will be tried.
                int tries = 0;
                boolean found = false;

                // Loop around the sequence and look for something
                while (tries < schedule.size()) {
                    tries++;

                    // Rewind the sequence
                    if (sequence >= schedule.size()) {
                        sequence = 0;
                    }

                    ScheduleItem item = schedule.get(sequence);

                    try {
                        Layout layout = new Layout(player, parent.getCurrentRegion(), item, layoutView);

                        // This constructs from file.
                        layout.constructFromFile();

                        // Test all regions in the Layout to see whether they are ready
                        if (!layout.allRegionsReady()) {
                            Logger.forTag(logTag).debug("setNextLayout: canRun is false for %s", layout.getLayoutId());

                            // Set included false
                            item.setIncluded(false);

                            // Destroy it.
                            layout.destroy();

                            // Try the next item in the Schedule
                            sequence++;

                            // If the item is the default then report out immediately that it is not valid.
                            if (item.isDefault) {
                                // A default Layout that cannot run is reported at once; any
                                // failure to post is ignored.
                                try {
                                    EventBus.getDefault().post(new ScheduleUpdateEvent());
                                } catch (Exception ignored) {
                                }
                            }

                            continue;
                        }

                        // Got a good layout, so set it to nextLayout
                        nextLayout = layout;

                        // Set included as true
                        item.setIncluded(true);

                        found = true;
                        break;
                    } catch (Exception e) {
                        // Assume we can't run the next layout, remove it and try again
                        Logger.forTag(logTag).debug("setNextLayout: can't create Layout. tries: %s, " + "currentSequence: %s, e: %s ", tries, sequence, e.getMessage());
                        // Removing shifts later items down, so sequence already points at the
                        // following item without an increment.
                        schedule.remove(item);
                    }
                }

                // No Layout in the schedule could be used
                if (!found) {
                    throw new Exception("Schedule Invalid: size is " + schedule.size());
                }
            }
        } catch (Exception e) {
            if (e instanceof MissingFieldException) {
                Logger.forTag(logTag).debug("setNextLayout: Empty schedule.");
            } else {
                Logger.forTag(logTag).error("setNextLayout: Cannot set the next Layout from the Schedule. e: %s", e.getMessage());
            }

            // Fall back to the splash screen as the next layout.
            try {
                nextLayout = parent.createLayoutView();
            } catch (Exception e1) {
                Logger.forTag(logTag).error("setNextLayout: Unable to prepare next layout and unable to show splash " + "screen. e: %s", e1.getMessage());
            }
        }

        nextLayoutPending = false;
    }

    /**
     * Forward cmd to prepareLayout to the Layout class
     */
    void prepareNextLayout() {
        // pause() here prepares the next Layout without showing it.
        if (nextLayout != null) {
            nextLayout.pause();
        }
    }

    /**
     * Reset to Event
     *
     * @param syncEvent String
     * @param scheduleId int
     * @param fileId int
     * @param deadline long
     */
    void resetToEvent(final String syncEvent, final int scheduleId, final int fileId, final long deadline) {
        // Find the sequence for this event
        int newSequence = findSequenceForEvent(syncEvent, scheduleId, fileId);

        // Unknown events leave the current and next Layouts untouched.
        if (newSequence == -1) {
            return;
        }

        if (nextLayout != null) {
            // Discard the nextLayout
            nextLayout.destroy();
            nextLayout = null;
        }

        // Set the sequence so the event's Layout is the next one
        sequence = newSequence - 1;

        // Ask for the next Layout to be prepared
        EventBus.getDefault().post(new PrepareNextLayoutMessage());

        EventBus.getDefault().post(new LayoutStartNextEvent(true, deadline));
    }

    /**
     * Start the Layout Manager.
     */
    public void start() {
        running = true;
    }

    /**
     * Stop the Layout Manager.
     */
    public void stop() {
        // Set running to false
        running = false;

        // Teardown the current Layout
        if (currentLayout != null) {
            if (currentLayout.hasActiveRegion()) {
                currentLayout.stop(true);
            }

            currentLayout.destroy();
            currentLayout = null;
        }

        // Teardown the next Layout
        if (nextLayout != null) {
            nextLayout.destroy();
            nextLayout = null;
        }

        // Clear the schedule
        schedule.clear();
    }

    /**
     * Schedule the Next Layout Change
     */
    void scheduleNextLayoutChange() {
        // What if there is no next Layout?
        if (nextLayout != null && !Strings.isNullOrEmpty(nextLayout.getLayoutInfo().syncEvent)) {
            // A synchronised next Layout is announced with a start time on the uptime clock.
            // Without a sync event, the change is flagged at once.
            long scheduleTime = SystemClock.uptimeMillis() + Xibo.getLongDelay();

            EventBus.getDefault().post(new StartLayoutMessage(nextLayout.getLayoutInfo().syncEvent, nextLayout.getScheduleId(), nextLayout.getLayoutId(), scheduleTime));
            EventBus.getDefault().post(new LayoutStartNextEvent(true, scheduleTime));
        } else {
            EventBus.getDefault().post(new LayoutStartNextEvent(true));
        }
    }

    /**
     * Add a Schedule Item only when the Schedule is empty
     *
     * @param scheduleItem ScheduleItem
     */
    void addScheduleItem(ScheduleItem scheduleItem) {
        // Only seeds an empty schedule; an existing schedule is left as it is.
        if (schedule.size() <= 0) {
            schedule.add(scheduleItem);
        }
    }

    /**
     * Bring the current Layout to the top of the View
     *
     * @param refreshLayout boolean
     */
    void bringToFront(boolean refreshLayout) {
        try {

            // Bring the current layout to the front
            if (currentLayout != null && currentLayout.hasActiveRegion()) {
                currentLayout.notifyRegionsVisible(false);

                // Redraw the layouts.
                if (refreshLayout) {
                    layoutView.requestLayout();
                }
            }
        } catch (Exception e) {
            Logger.forTag(logTag).debug("bringToFront: " + e.getMessage());
        }
    }

    public void handleSyncSubWidgetStart(SyncSubWidgetStartEvent event) {
        // Make sure the event matches the current Layout
        if (currentLayout.getScheduleId() == (event.getScheduleId()) &&
                currentLayout.getLayoutId() == event.getLayoutId()) {
            // Paused before the synchronised sub-widget media is scheduled into the region.
            if (!currentLayout.isPaused()) {
                currentLayout.pause();
            }

            currentLayout.scheduleRegionMedia(event.getRegionId(), event.getSequence(), event.getTick());
        } else {
            // Layout not currently running
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(),
                    LogEntry.TYPE_AUDIT, "onEventBackgroundThread - SyncSubWidgetStart", "Message for Layout not currently running: " + event.getLayoutId()));
        }
    }

    /**
     * External element has triggered an event
     * @param layoutElementId int
     */
    void handleLayoutEvent(int layoutElementId) {
        if (currentLayout != null && currentLayout.hasActiveRegion()) {
            currentLayout.executeWidget(layoutElementId);
        }
    }

    /**
     * Get the current Widgets
     * @return ArrayList
     */
    ArrayList<Action> getCurrentWidgets() {
        // Assumes a current Layout exists; callers check hasCurrentWidgets first.
        return currentLayout.getActions();
    }

    /**
     * Get the Current Layout ID
     *
     * @return int
     */
    int getCurrentLayoutId() {
        // 0 when nothing plays, the same id replaceSchedule treats as the splash screen.
        return (currentLayout == null) ? 0 : currentLayout.getLayoutId();
    }

    /**
     * Get the Schedule
     *
     * @return ArrayList
     */
    ArrayList<ScheduleItem> getSchedule() {
        return schedule;
    }

    /**
     * Get the schedule items of the overlays that are showing
     *
     * @return ArrayList
     */
    ArrayList<ScheduleItem> getOverlays() {
        ArrayList<ScheduleItem> result = new ArrayList<>();
        for (Layout overlay : parent.overlays) {
            result.add(overlay.getLayoutInfo());
        }
        return result;
    }

    /**
     * Get the next Layout identifier
     *
     * @return int
     */
    int getNextLayoutId() {
        return (nextLayout == null) ? 0 : nextLayout.getLayoutId();
    }

    /**
     * Current Widgets?
     *
     * @return boolean
     */
    boolean hasCurrentWidgets() {
        return currentLayout != null && currentLayout.hasActiveRegion() && currentLayout.getActions() != null && currentLayout.getActions().size() > 0;
    }

    /**
     * Is there a Schedule?
     *
     * @return boolean
     */
    boolean hasSchedule() {
        return schedule.size() > 0;
    }

    /**
     * Is there a running Layout?
     *
     * @return boolean
     */
    boolean isCurrentLayoutRunning() {
        return currentLayout != null && currentLayout.hasActiveRegion();
    }

    /**
     * Has the current Layout Element
     *
     * @param layoutElementId String
     *
     * @return boolean
     */
    boolean hasLayoutElement(String layoutElementId) {
        return currentLayout.hasRegion(layoutElementId);
    }

    /**
     * Is point in element
     *
     * @param layoutElementId String
     * @param x float
     * @param y float
     * @return boolean
     */
    boolean isPointInElement(String layoutElementId, float x, float y) {
        return currentLayout.hasRegionAt(layoutElementId, x, y);
    }

    /**
     * Change Layout to
     *
     * @param layoutId int
     */
    synchronized void changeLayoutTo(int layoutId) {
        try {
            // Trying to change layout midway through setting the next
            nextLayoutPending = true;

            synchronized (scheduleLock) {
                ScheduleItem scheduleItem = ScheduleItem.createLayout(layoutId);

                Layout layout = new Layout(player, parent.getCurrentRegion(), scheduleItem, layoutView);

                // Construct the layout from file.
                layout.constructFromFile();

                if (layout.allRegionsReady()) {
                    // Destroy the next Layout if there already is one
                    if (this.nextLayout != null && !nextLayout.isDestroyed()) {
                        nextLayout.destroy();
                    }

                    // We have a layout, so set it to be the next one
                    // and call startNextLayout
                    this.nextLayout = layout;

                    // This should be reset so that the startNextLayout actually works now
                    nextLayoutPending = false;

                    startNextLayout();
                } else {
                    nextLayoutPending = false;
                }
            }
        } catch (Exception e) {
            nextLayoutPending = false;
            Logger.forTag(logTag).error("layoutChangeTo: exception = %s", e.getMessage());
        }
    }

    /**
     * A removed next Layout is replaced at once. A removed current Layout keeps playing until the
     * scheduled change.
     */
    void onLayoutRemoved(int layoutId) {
        // Destroy the nextLayout if the ID matches
        if (nextLayout != null && nextLayout.getLayoutId() == layoutId) {
            nextLayout.destroy();
            nextLayout = null;

            // Prepare new Layout
            EventBus.getDefault().post(new PrepareNextLayoutMessage());
        }

        // If the currentLayout was removed, schedule the next layout change
        if (currentLayout != null && currentLayout.getLayoutId() == layoutId) {
            scheduleNextLayoutChange();
        }
    }

    /**
     * Previous Layout
     */
    void layoutPrevious() {
        try {

            // sequence is the prepared next layout, one past the current one, and setNextLayout
            // adds one before it picks, so step back 3, wrapping round the schedule.
            sequence = (sequence - 2 + schedule.size()) % schedule.size() - 1;

            setNextLayout();

            startNextLayout();

        } catch (Exception e) {
            Logger.forTag(logTag).error("layoutPrevious: exception = %s", e.getMessage());
        }
    }

    /**
     * Show a drawer widget in a region of the Layout
     *
     * @param regionId int
     * @param widgetId int
     */
    void showWidgetInRegion(int regionId, int widgetId) {
        // Only do this if there is a running Layout
        if (currentLayout != null && currentLayout.hasActiveRegion()) {
            // Forward this to the current layout
            currentLayout.showDrawerWidget(regionId, widgetId);
        }
    }

    /**
     * Extend the current media of a region of the Layout
     *
     * @param regionId int
     * @param duration int
     */
    void extendRegionMedia(int regionId, int duration) {
        // Only do this if there is a running Layout
        if (currentLayout != null && currentLayout.hasActiveRegion()) {
            // Forward this to the current layout
            currentLayout.setRegionItem(regionId, duration);
        }
    }

    /**
     * Move a region of the Layout on to its next media
     *
     * @param regionId int
     */
    void nextRegionMedia(int regionId) {
        // Only do this if there is a running Layout
        if (currentLayout != null && currentLayout.hasActiveRegion()) {
            // Forward this region on to the current Layout
            currentLayout.postRegionTask(regionId);
        }
    }
}
