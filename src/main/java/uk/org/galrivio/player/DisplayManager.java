package uk.org.galrivio.player;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import action.Action;
import app.galrivio.data.LogCleaner;
import app.galrivio.data.LogEntry;
import app.galrivio.data.StatCleaner;
import app.diagnostics.Logger;
import app.messages.AnchorPosition;
import app.messages.ScheduleChangeNotifyEvent;
import app.messages.CleanupEvent;
import app.messages.ClearOverridesEvent;
import app.messages.ScreenShotIntervalChangedEvent;
import app.messages.LayoutModifiedEvent;
import app.messages.DeactivateOverridesEvent;
import app.messages.ScheduleUpdateEvent;
import app.messages.HeartBeatInterlockEvent;
import app.messages.ExternalScreenShotEvent;
import app.messages.InfoScreenRequestEvent;
import app.messages.LayoutEvent;
import app.messages.LayoutExpiredEvent;
import app.messages.LayoutStopEvent;
import app.messages.LicenceCheckEvent;
import app.messages.LocationUpdateEvent;
import app.messages.OverlayManageEvent;
import app.messages.PrepareNextLayoutMessage;
import app.messages.RegionMediaSwitchedEvent;
import app.messages.ResetEvent;
import app.messages.ScheduledLayoutItem;
import app.messages.ScreenShotRequestEvent;
import app.messages.HeartBeatEvent;
import app.messages.ExecuteActionEvent;
import app.messages.StatEvent;
import app.messages.SyncSubWidgetStartEvent;
import app.messages.OverlayStartEvent;
import app.messages.OverlayEndEvent;
import app.messages.TempClearEvent;
import app.messages.InstallApkEvent;
import app.messages.CommandActionEvent;
import app.messages.TimeMessage;
import app.messages.LayoutStartNextEvent;
import app.messages.XmrReconfigureEvent;
import app.messages.WebHookTriggerActionEvent;
import app.messages.WebHookDurationActionEvent;
import app.messages.ScheduleDefaultChangeNotifyEvent;
import app.messages.XmdsAlarmEvent;
import app.messages.XmdsStartEvent;
import app.zalsanex.soap.XmdsBase;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.NoSuchElementException;

import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.ScreenShotReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.command.RunnableCommand;
import uk.org.galrivio.device.WifiHelper;
import uk.org.galrivio.sync.SyncManager;
import uk.org.galrivio.update.InstallService;
import uk.org.galrivio.workaround.WebServer;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.LicenceChecker;
import uk.org.galrivio.xmds.ScreenShotTask;
import uk.org.galrivio.xmds.StatusUpdateDispatch;
import uk.org.galrivio.xmds.TaskDispatcher;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmr.XmrMessage;
import uk.org.galrivio.xmr.XmrServiceInterface;
import uk.org.galrivio.xmr.XmrSubscriberActivity;
import uk.org.galrivio.xmr.XmrSubscriberService;

public class DisplayManager {
    private final String tag = "XFA:DisplayManager";
    private final AbsoluteLayout rootLayout;
    private final Object scheduleLock = new Object();

    private boolean running = false;
    private Rectangle currentRegion = null;
    protected Player player;
    public boolean forceReload;

    protected LayoutManager layoutController;
    protected GeoManager geoManager;
    private SyncManager syncManager;
    protected StatManager statsRecorder;
    private WebServer webServer;

    protected ArrayList<ScheduledLayoutItem> overrideQueue = new ArrayList<>();
    // Record of Schedule events that we can return to via a full refresh.
    protected ArrayList<ScheduleItem> scheduledOverlays = new ArrayList<>();
    public ArrayList<ScheduleItem> scheduledLayouts = new ArrayList<>();

    public LocalDateTime nextScheduleCheck;
    public LocalDateTime lastHeartBeat = null;


    public DisplayManager(Player player) {
        this.player = player;
        this.rootLayout = (AbsoluteLayout) player.findViewById(ViewIds.mainLayout);
        this.nextScheduleCheck = LocalDateTime.now();
        this.layoutController = new LayoutManager(this.player, this, rootLayout);

        // Bundled assets are copied each time a DisplayManager is constructed.
        copyAssets();
    }

    /*
     * Start the DisplayManager
     */
    public void start() {
        Logger.forTag(tag).info("start");
        // Always throw away any previous region configuration.
        this.currentRegion = null;

        // Services, the layout controller and the splash item are set up only on the first start.
        // A repeated start only re-posts the delayed schedule/XMDS request and the XMR
        // configuration.
        if (!running) {
            running = true;
            // computeRegion(true) always measures afresh and never uses the cached region. The
            // result is also stored for the memory report.
            Rectangle region = computeRegion(true);

            MemoryReport.width = region.getWidth();
            MemoryReport.height = region.getHeight();
            setRegion(region);

            if (statsRecorder == null) {
                statsRecorder = new StatManager(getContext());
            }

            statsRecorder.clear();

            if (syncManager == null) {
                syncManager = new SyncManager(getContext());
            }

            syncManager.start();

            if (geoManager == null) {
                geoManager = new GeoManager(getContext());
            }

            // Local timer to kick off a schedule check
            new Handler().postDelayed(() -> runScheduledCheck(), 15000L);
            // Start the Webserver
            startWebServer();
            // Register for events
            EventBus.getDefault().register(this);
            // Boot up the Layout Controller
            layoutController.start();
            // Add the splash schedule item so there is something to show.
            layoutController.addScheduleItem(ScheduleItem.createSplash());
            // Setup ScreenShot alarm
            if (AppSettings.getScreenShotRequestInterval() > 0) {
                ScreenShotReceiver.scheduleScreenShot(getContext());
            }

            // Start the first layout
            new Handler().post(layoutController.startNextLayoutRunnable);
        }

        // Delay and then request a schedule update and XMDS
        new Handler().postDelayed(() -> postLayoutEvents(), 2500);
        // Configure XMR
        EventBus.getDefault().post(new XmrReconfigureEvent());

        Logger.forTag(tag).info("started");
    }


    /*
     * Stop the DisplayManager
     */
    public void stop() {
        Logger.forTag(tag).info("stop: running is %s", running);
        try {
            if (running) {

                // Run in the background because we don't want the network exceptions stopping the rest of these from running.
                AsyncTask.execute(() -> stopServices());

                // Unregister from the EventBus
                EventBus.getDefault().unregister(this);

                // Recorders and managers are set to null so the next start builds fresh ones.
                // layoutController is created once in the constructor and reused.
                if (statsRecorder != null) {
                    statsRecorder.reset();
                    statsRecorder = null;
                }
                if (syncManager != null) {
                    syncManager.stop();
                    syncManager = null;
                }

                if (geoManager != null) {
                    geoManager.stop();
                    // geoManager is null after stop, and start re-creates it.
                    geoManager = null;
                }

                // running is cleared before the layout controller and overlays are torn down.
                // Handlers that check running stop acting during the teardown.
                running = false;

                layoutController.stop();

                if (overlays != null) {
                    for (Layout l : overlays) {
                        l.setStopping(true);
                        l.destroy();
                    }
                    overlays.clear();
                }

                rootLayout.removeAllViews();
            }

            // The layout and override lists are cleared even when not running.
            if (this.scheduledOverlays != null) {
                this.scheduledOverlays.clear();
            }

            if (this.overrideQueue != null) {
                this.overrideQueue.clear();
            }

        } catch (Exception e) {
            Logger.forTag(tag).info("stop: " + e.getMessage());
        }

        Logger.forTag(tag).info("stopped");
    }

    /*
     * Create a new layout for a layout to be placed in
     *
     * * @return The Layout that we can use to add to the activity
     */
    Layout createLayoutView() {
        Layout nextLayout;

        // The default layout is used only if it builds from file and all its regions are ready.
        // Otherwise, or when there is none, Layout.create supplies the layout.
        if (defaultLayout != null) {
            try {
                nextLayout = new Layout(player, getCurrentRegion(), defaultLayout, rootLayout);
                nextLayout.constructFromFile();
                if (!nextLayout.allRegionsReady()) {
                    throw new Exception("canRun Test");
                }

            } catch (Exception e) {
                Logger.forTag(tag).warn("Default Layout Failed: %s", e.getMessage());
                nextLayout = Layout.create(player, getCurrentRegion(), rootLayout);
            }
        } else {
            nextLayout = Layout.create(player, getCurrentRegion(), rootLayout);
        }

        return nextLayout;
    }

// Private Methods

    private void stopServices() {
        this.stopXmr();
        this.stopWebServer();
    }

    private void setRegion(Rectangle region) {
        this.currentRegion = region;
    }

    private void startWebServer() {
        try {
            webServer = new WebServer(AppSettings.getServerHost(), AppSettings.getServerPort(), new File(FileManager.getStorageDir(player.getApplicationContext())));
            webServer.start();
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(getContext(), tag, "startWebServer - cannot start webserver: " + e.getMessage()));
        }
    }

    private boolean xmrBound = false;

    private void startXmr() {
        android.content.Intent intent = new android.content.Intent(player.getApplicationContext(), XmrSubscriberService.class);
        intent.putExtra("XMR_ADDRESS", AppSettings.getXmrNetworkAddress());
        intent.putExtra("XMR_CHANNEL", AppSettings.getHardwareHash());

        // BIND_AUTO_CREATE starts the service if needed. xmrBound is only set later, when the
        // connection callback runs.
        player.getApplicationContext().bindService(intent, xmrConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopWebServer() {
        if (webServer != null && webServer.isAlive()) {
            webServer.stop();
            webServer = null;
        }
    }

    private void stopXmr() {
        try {
            // Unbinding happens only while bound, and the flag is cleared even if unbind throws.
            if (xmrBound) {
                player.getApplicationContext().unbindService(xmrConnection);
            }
            xmrBound = false;

        } catch (Exception ie) {
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, "DisplayManager - stopXMR", "Exception stopping XMR: " + ie.getClass() + '/' + ie.getMessage()));
        }

    }

    /**
     * Binding
     */
    private XmrServiceInterface xmrRemote;
    private final ServiceConnection xmrConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service counts as bound only once the callback has registered. Any failure to
            // register resets the flag.
            xmrBound = true;
            xmrRemote = XmrServiceInterface.Stub.asInterface(service);

            try {
                xmrRemote.registerActivity(xmrCallback);

            } catch (RemoteException remoteException) {
                TaskDispatcher.reportError(new LogEntry(getContext(), LogEntry.TYPE_ERROR, "XFA:DisplayManager", "mXmrConnection: Remote exception registering XmrActivity Interface"));
                xmrBound = false;

            } catch (NullPointerException npe) {
                TaskDispatcher.reportError(new LogEntry(getContext(), LogEntry.TYPE_ERROR, "XFA:DisplayManager", "mXmrConnection: NPE registering XmrActivity Interface"));
                xmrBound = false;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            TaskDispatcher.reportError(new LogEntry(getContext(), LogEntry.TYPE_ERROR, "XFA:DisplayManager", "mXmrConnection: ServiceConnection has disconnected"));
            xmrBound = false;
            xmrRemote = null;
            // xmrBound is cleared first, so a later stopXmr will not try to unbind again.
            getContext().unbindService(xmrConnection);
        }
    };

    /**
     * Handle replies from the Rem Service
     */
    private final XmrSubscriberActivity.Stub xmrCallback = new XmrSubscriberActivity.Stub() {
        @Override
        public void deliverMessage(XmrMessage message) {
            // Failed messages are reported and never processed.
            if (message.isFailed()) {
                TaskDispatcher.reportError(new LogEntry(getContext(), LogEntry.TYPE_ERROR, "mXmrActivity", message.payload));
            } else {

                // Messages on channel "H" only reset the stored value that the heartbeat handler
                // reads to decide XMR has gone quiet. All other channels are processed as
                // commands.
                if (message.channel.equalsIgnoreCase("H")) {
                    Xibo.resetLastXmrHeartbeat();
                } else {
                    message.processMessage(getContext());
                }
            }
        }
    };



    // Public Interface

    public boolean isLayoutActionFulfilled(ScheduleItem item) {
        Logger.forTag(tag).info("isLayoutActionFulfilled: %s", item.getKey());
        // Items without a checksum, or an empty queue, always count as fulfilled. A match also
        // increments playCount, so each call counts as one play of that override.
        if (overrideQueue.size() > 0 && item.hasChecksum()) {
            for (ScheduledLayoutItem anItem : overrideQueue) {
                // Only the first matching override is counted and consulted.
                if (anItem.layoutId == item.fileId && anItem.uuid.equals(item.checksum)) {
                    anItem.playCount = anItem.playCount + 1;
                    return anItem.isServiced();
                }
            }
        }

        return true;
    }

    /*
     * Are we running normally?
     */
    public boolean isRunning() {
        return this.running;
    }

    /*
     * Copy the bundled assets to local storage
     */
    private void copyAssets() {
        FileManager fm = FileManager.getInstance(player);
        fm.copyAsset(player, "0.xlf");
        fm.copyAsset(player, "logo.png");
        fm.copyAsset(player, "splash.png");

        fm.copyAsset(player, "legacy_jquery-cycle.min.js");
        fm.copyAsset(player, "legacy_jquery.fittext.js");
        fm.copyAsset(player, "legacy_jquery.marquee.js");
        fm.copyAsset(player, "legacy_jquery.min.js");
        fm.copyAsset(player, "legacy_xibo-text-render.js");
    }

    private Context getContext() {
        return player.getApplicationContext();
    }

    /*
     * Update the Schedule from available items
     */
    private void updateSchedule() {
        runScheduleUpdate(false);
    }

    private boolean updating = false;

    private void runScheduleUpdate(boolean inBackground) {
        // Background requests skip the in-progress guard and always run. Foreground requests
        // return at once while another update holds the flag.
        if (updating && !inBackground) {
            Logger.forTag(tag).warn("updateSchedule: Schedule Update already running.");
            return;
        }

        updating = true;

        try {
            ScheduleManager s = new ScheduleManager(getContext());
            s.assessSchedule(layoutController.getSchedule(), scheduledOverlays, overrideQueue, layoutController.getCurrentLayoutId());
        } finally {
            updating = false;
        }
    }

    // Synchronized to ensure that only one message is executed at a time
    private final Object actionLock = new Object();
    private boolean actionBusy = false;

    public boolean dispatchTouchAction(MotionEvent motionEvent) {
        boolean triggered = false;

        if (layoutController != null && layoutController.hasSchedule() && layoutController.isCurrentLayoutRunning() && layoutController.hasCurrentWidgets()) {
            // Scanning stops at the first hit whose triggered flag is false. Hits with the flag
            // set let later matching actions fire as well, so one touch can start several actions.
            for (Action a : layoutController.getCurrentWidgets()) {
                if (a.triggerType.equals("touch")) {
                    if (a.hitTest(motionEvent.getX(), motionEvent.getY())) {
                        // If the Action has a source of "widget" in addition to hitting the matrix we need to make sure that it was also touched.
                        if (!a.source.equalsIgnoreCase("widget") || layoutController.isPointInElement("" + a.sourceId, motionEvent.getX(), motionEvent.getY())) {
                            // The action is posted 20 ms later instead of being run inline from
                            // the touch dispatch.
                            new Handler().postDelayed(() -> EventBus.getDefault().post(new ExecuteActionEvent(a)), 20);
                            triggered = true;
                            if (!a.triggered) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return triggered;
    }

    private void clearActionBusy() {
        this.actionBusy = false;
    }


// Message Handling

    private void runScheduledCheck() {
        if (isRunning()) {
            geoManager.start();
        }
    }

    private void postLayoutEvents() {
        if (isRunning()) {
            // Request a schedule update
            EventBus.getDefault().post(new ScheduleUpdateEvent());
            // Start the XMDS service
            EventBus.getDefault().post(new XmdsStartEvent());
        }
    }

    protected ScheduleItem defaultLayout;

    public String getLastSyncTime() {
        return syncManager == null ? "" : syncManager.getLastSyncTime();
    }

    /*
     * Work out what my region is
     *
     */
    @SuppressLint("NewApi")
    public Rectangle getCurrentRegion() {
        return computeRegion(false);
    }

    @SuppressLint("NewApi")
    public Rectangle computeRegion(boolean refresh) {
        // Callers get a copy of the cached region, so changing it does not alter currentRegion.
        if (currentRegion != null && !refresh) {
            return new Rectangle(currentRegion);
        }

        Rectangle m;

        try {
            if (!Strings.isNullOrEmpty(AppSettings.getScreenDimensions())) {
                // The setting is split on commas and the first four parts are passed in order;
                // extra parts are ignored. With fewer than four parts, or a part that is not a
                // number, the catch below uses the window size instead.
                String[] mParts = AppSettings.getScreenDimensions().split(",");

                if (mParts.length < 4) {
                    throw new Exception("Incorrect Dimensions string");
                }

                m = new Rectangle(Integer.parseInt(mParts[0]), Integer.parseInt(mParts[1]), Integer.parseInt(mParts[2]), Integer.parseInt(mParts[3]));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                Point size = new Point();
                // getRealSize reports the full panel including system decorations. It is only
                // available on API 17 and above.
                player.getWindowManager().getDefaultDisplay().getRealSize(size);
                m = new Rectangle(0, 0, size.x, size.y);
            } else {
                Display display = player.getWindowManager().getDefaultDisplay();

                // Below API 17 the raw size is read through reflection. If that fails, the catch
                // falls back as well.
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");

                int displayWidth = (Integer) mGetRawW.invoke(display);
                int displayHeight = (Integer) mGetRawH.invoke(display);

                m = new Rectangle(0, 0, displayWidth, displayHeight);
            }
        } catch (Exception e) {
            Point size = new Point();
            // getSize excludes system decorations, so this fallback can be smaller than the
            // physical panel.
            player.getWindowManager().getDefaultDisplay().getSize(size);

            m = new Rectangle(0, 0, size.x, size.y);
        }

        return m;
    }

    protected ArrayList<Layout> overlays = new ArrayList<>();

    public void onEventAsync(ExternalScreenShotEvent event) {
        // An event with a null or empty path is reported and not loaded.
        if (Strings.isNullOrEmpty(event.getPath())) {
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, tag, "External ScreenShot Event without Path"));
            return;
        }

        try {
            TaskDispatcher.submitScreenShotTask(new ScreenShotTask(getContext(), event.loadBitmap()));

        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, tag, "Failed to capture external screenshot: " + e.getMessage()));
        }
    }

    // Run a schedule update
    public void onEventBackgroundThread(ScheduleUpdateEvent event) {
        runScheduleUpdate(event.getEnabled());
    }

    /*
     * On main thread
     */
    @SuppressLint("WrongConstant")
    public void onEventMainThread(ScreenShotRequestEvent message) {
        // The pending request is cleared before capture starts, whichever capture path is taken.
        AppSettings.clearScreenShotRequest(getContext());

        // Capture the screen
        if (AppState.isTpvDevice()) {
            // TPV
            String shotLocation = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";
            Intent intent = new Intent();
            intent.setAction("php.intent.action.TAKE_SCREENSHOT");
            intent.putExtra("filePath", shotLocation);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Also deliver to receivers in the background
                intent.addFlags(16777216);
            }

            player.sendBroadcast(intent);

            new Handler().postDelayed(() -> EventBus.getDefault().post(new ExternalScreenShotEvent(shotLocation)), 10000);

        } else if (!Strings.isNullOrEmpty(AppSettings.getScreenShotIntent()) && AppSettings.getScreenShotIntent().equalsIgnoreCase("screencap")) {
            // Run the Linux command
            String shotLocation = Environment.getExternalStorageDirectory().getPath() + File.separator + "screen.jpg";
            TaskDispatcher.submitCommand(new RunnableCommand(getContext(), "/system/bin/screencap -p " + shotLocation));
            new Handler().postDelayed(() -> EventBus.getDefault().post(new ExternalScreenShotEvent(shotLocation)), 10000);

        } else if (!Strings.isNullOrEmpty(AppSettings.getScreenShotIntent())) {
            Intent intent = new Intent();
            intent.setAction(AppSettings.getScreenShotIntent());

            // With a custom intent nothing is read back here. The broadcast receiver has to
            // deliver the image itself.
            player.sendBroadcast(intent);

        } else {
            // Use a system feature to capture bitmap from the view
            View v1 = player.findViewById(android.R.id.content).getRootView();
            // The fallback draws this app's root view into an ARGB_8888 bitmap the size of the
            // view.
            Bitmap bm = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            v1.draw(c);

            TaskDispatcher.submitScreenShotTask(new ScreenShotTask(getContext(), bm));
        }
    }

    // The action to take to change the Screenshot request interval.
    public void onEventBackgroundThread(ScreenShotIntervalChangedEvent message) {
        // Screen Shot Alarm
        if (AppSettings.getScreenShotRequestInterval() == 0) {
            ScreenShotReceiver.cancelScreenShot(getContext());
        } else {
            ScreenShotReceiver.scheduleScreenShot(getContext());
        }
    }

    // Get the Info Screen and notify the StatusUpdate Dispatcher to pick it up as the text is scraped.
    public void onEventAsync(InfoScreenRequestEvent message) {
        try {
            if (player.infoScreen != null) {
                TaskDispatcher.submitStatusUpdate(new StatusUpdateDispatch(getContext(), "statusDialog", player.infoScreen.getStatus()));
            }
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(getContext(), LogEntry.TYPE_AUDIT, tag, "Unable to scrape info screen. " + e.getMessage()));
        }
    }

    // This is not on the main thread, it's on the background thread !!!
    public void onEventBackgroundThread(ScheduleChangeNotifyEvent event) {
        Logger.forTag(tag).info("ScheduleChangeNotifyEvent");

        // These two fields are set before the lock and before the running check, so they change
        // even when the display manager is stopped.
        scheduledLayouts = event.scheduledLayouts;
        forceReload = event.fullRefresh;

        try {
            // scheduleLock keeps schedule replacement, sync registration and the overlay list swap
            // together as one step against other schedule changes.
            synchronized (scheduleLock) {
                boolean currentStillScheduled = layoutController.replaceSchedule(event.layouts);

                if (AppSettings.isSyncEnabled()) {
                    ArrayList<String> syncEvents = new ArrayList<>();
                    for (ScheduleItem i : layoutController.getSchedule()) {
                        // Sync event names are gathered without duplicates, and null or empty
                        // names are skipped, before they are registered.
                        if (!Strings.isNullOrEmpty(i.syncEvent) && !syncEvents.contains(i.syncEvent)) {
                            syncEvents.add(i.syncEvent);
                        }
                    }
                    syncManager.registerSyncEvents(syncEvents);
                }

                scheduledOverlays.clear();
                // scheduledOverlays becomes a copy of event.overlays, so later changes to the event's
                // list do not reach it. The overlay pass reads this list.
                scheduledOverlays = (ArrayList<ScheduleItem>) event.overlays.clone();

                // The schedule and layout list are still updated while stopped; only the overlay
                // refresh and layout change are skipped.
                if (!running) {
                    Logger.forTag(tag).info("ScheduleChangeNotifyEvent: display manager not running.");
                    return;
                }

                // Update the Overlays
                EventBus.getDefault().post(new OverlayManageEvent());

                // When replaceSchedule returns true, nothing more happens and the current layout
                // is left as it is. Only a false result posts a LayoutStartNextEvent to start the next
                // layout.
                if (currentStillScheduled) {
                    Logger.forTag(tag).info("ScheduleChangeNotifyEvent: Everything is still scheduled, so we leave it all where it was");
                    return;
                }

                Logger.forTag(tag).info("ScheduleChangeNotifyEvent: current normal layout is no longer in the schedule. Removing it.");
                EventBus.getDefault().post(new LayoutStartNextEvent());
            }

        } catch (Exception e) {
            Logger.forTag(tag).error("ScheduleChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    public void onEventAsync(PrepareNextLayoutMessage message) {
        try {
            // Prepare the next layout
            layoutController.setNextLayout();
        } catch (NullPointerException e) {
            Log.e("onEventBackgroundThread", "Unable to prepareNextLayout");
        }
    }

    // Record when the next schedule check is due
    public void onEventAsync(TimeMessage event) {
        nextScheduleCheck = event.getTime();
    }

    // Start up XMDS
    public void onEventAsync(XmdsStartEvent message) {
        Intent intent = new Intent(player.getApplicationContext(), XmdsService.class);
        player.getApplicationContext().startService(intent);
    }

    public void onEventAsync(InstallApkEvent message) {
        // Install the APK at the given location
        Intent intent = new Intent(player.getApplicationContext(), InstallService.class);
        intent.putExtra("apkLocation", message.getApkPath());
        player.getApplicationContext().startService(intent);
    }

    // Communication for restart the XMR Subscriber Service
    public void onEventAsync(XmrReconfigureEvent message) {
        Logger.forTag(tag).warn("XmrReconfigureEvent: XmrService is %s. Heartbeat timeout is %s", (xmrBound ? "bound" : "not bound"), message.isHeartbeatTimeout());

        // XMR is always stopped first, so with XMR enabled this is a full restart, and with it
        // disabled it just stays stopped.
        if (AppSettings.isXmrEnabled()) {
            this.stopXmr();
            this.startXmr();
        } else {
            this.stopXmr();
        }
    }

    public void onEventAsync(LicenceCheckEvent message) {
        boolean ok = false;

        try {
            // The local check runs only when the remote check returned false or threw. The result
            // is stored in both cases.
            ok = LicenceChecker.requestRemoteLicence(getContext());

        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(getContext(), LogEntry.TYPE_ERROR, "LicenceCheck - Remote", e.getMessage()));
        }

        try {
            if (!ok) {
                ok = LicenceChecker.requestLocalLicence(getContext());
            }
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(getContext(), LogEntry.TYPE_ERROR, "LicenceCheck - Local", e.getMessage()));
        }

        AppState.storeLicensed(getContext(), ok);
        AppState.checkLicensed(getContext());

        // Three outcomes are reported: fully licensed, trial when the licence type just stored is
        // "trial", and not licensed otherwise.
        String result = ok ? "Licensed fully" : (AppState.getLicenceType().equals("trial") ? "Trial" : "Not licenced");
        TaskDispatcher.submitStatusUpdate(new StatusUpdateDispatch(getContext(), "licenceResult", result));
    }

    public void onEventMainThread(AnchorPosition message) {
        Rectangle m = computeRegion(true);

        // 100 or more keeps the full screen. Smaller values scale both sides by that percent.
        // Division comes first, so a width of 1920 at 50 becomes 19 * 50 = 950.
        if (message.getPosition() < 100) {
            int width = m.width;
            int height = m.height;

            m.width = width / 100 * message.getPosition();
            m.height = m.height / 100 * message.getPosition();

            // Anchor to the right and/or the bottom
            if (message.getAnchor().endsWith("-right")) {
                // "-right" anchors use the unscaled width to push the region to the right edge.
                // With 1920 and 950 that gives left = 970.
                m.left = width - m.width;
            }

            if (message.getAnchor().startsWith("bottom-")) {
                m.top = height - m.height;
            }
        }

        // Store the new region
        setRegion(m);

        // Send to the Layout Manager
        layoutController.updateLayouts(m);
    }

    // On the background thread
    public void onEventBackgroundThread(ScheduleDefaultChangeNotifyEvent event) {
        // New default layout has arrived
        try {
            defaultLayout = event.widget;
        } catch (Exception e) {
            Logger.forTag(tag).error("Exception in ScheduleDefaultChangeNotifyEvent: e = %s", e.getMessage());
        }
    }

    // Called when a layout has expired
    public void onEventBackgroundThread(LayoutExpiredEvent event) {
        Logger.forTag(tag).info("Layout expired: " + event.getLayout().priority);

        // An event of an overlay is ignored here.
        if (event.isOverlay()) {
            return;
        }

        if (event.hasChecksum()) {
            // The event was an override
            for (ScheduledLayoutItem aQueue : overrideQueue) {
                if (aQueue.layoutId == event.getLayoutId() && aQueue.uuid.equals(event.getChecksum())) {
                    Logger.forTag(tag).info("LayoutExpiredEvent: Removing action and calling for assessing schedule.");
                    // The list is changed inside the for-each, but the method returns straight
                    // after, so iteration never continues over the modified list.
                    overrideQueue.remove(aQueue);
                    this.updateSchedule();
                    return;
                }
            }

            // Reached only when an override expired that matches no queued entry. The whole queue
            // is dropped so the schedule can be rebuilt from nothing.
            Logger.forTag(tag).error("LayoutExpiredEvent: Lost track of an override Layout. Clearing entire queue to recover.");
            overrideQueue.clear();
            this.updateSchedule();

        } else {
            layoutController.scheduleNextLayoutChange();
        }
    }

    // Schedule the XMDS alarm
    public void onEventAsync(XmdsAlarmEvent message) {
        XmdsServiceReceiver.scheduleXmdsService(getContext());
    }

    public void onEventAsync(CleanupEvent message) {
        TaskDispatcher.submitStatCleaner(new StatCleaner(getContext()));
        TaskDispatcher.submitLogCleaner(new LogCleaner(getContext()));
    }

    // Run a command requested by an action
    public void onEventAsync(CommandActionEvent event) {
        // A command name with no matching entry is reported as unknown, not run.
        try {
            TaskDispatcher.submitCommand(new RunnableCommand(getContext(), AppSettings.findCommand(event.commandCode)));
        } catch (NoSuchElementException e) {
            // No element found.
            TaskDispatcher.reportError(new LogEntry(getContext(), LogEntry.TYPE_ERROR, tag, "CommandActionEvent: Unknown Command"));
        }
    }

    public void onEventAsync(HeartBeatEvent event) {
        TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, tag, "HeartBeatEvent: Received at " + DateTime.now().toString()));
        // Recorded on every heartbeat. The interlock handler compares against this to detect a
        // missed beat.
        lastHeartBeat = LocalDateTime.now();

        boolean networkState = WifiHelper.isNetworkConnected(getContext());
        boolean xmds = XmdsBase.checkCmsReachable(getContext());
        boolean xmrTooQuiet;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            xmrTooQuiet = Xibo.getLastXmrHeartbeat().plusMinutes(15).isBefore(DateTime.now());
        } else {
            xmrTooQuiet = Xibo.getLastXmrHeartbeat().plusMillis(event.interval).isBefore(DateTime.now());
        }

        // A reconfigure is requested only when the network and the CMS are both reachable. An
        // offline device logs the outage instead of restarting XMR repeatedly.
        if (AppSettings.isXmrEnabled() && xmrTooQuiet && networkState && xmds) {
            Period p = new Period(Xibo.getLastXmrHeartbeat(), DateTime.now());
            // Too long since the last heartbeat - ask for a reconfigure
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, tag, "HeartBeatEvent: XMR unresponsive, issue reconfigure. Last HeartBeat: " + org.joda.time.format.PeriodFormat.getDefault().print(p)));
            EventBus.getDefault().post(new XmrReconfigureEvent(true));

        } else if (!networkState) {
            Period p = WifiHelper.getDisconnectedPeriod();
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, tag, "HeartBeatEvent: Network currently down " + (p != null ? p.toString(org.joda.time.format.PeriodFormat.getDefault()) : "")));

        } else if (!xmds) {
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, tag, "HeartBeatEvent: XMDS not available."));
        }

        // The web server is restarted when it was never created or when its status URL does not
        // answer with success.
        if (webServer == null) {
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, tag, "HeartBeatEvent: Local Web Server isn't running (it is null). Start again."));
            startWebServer();
        } else {
            // Port is running, try for a status check of the port
            Request r = new Request.Builder().url(AppSettings.getLocalServerUrl() + "status").build();
            try {
                Response response = AppState.httpClient.newCall(r).execute();
                if (!response.isSuccessful()) {
                    throw new Exception("Web Server status return unsuccessful");
                }
                // The response body is closed so the HTTP client can release the connection.
                if (response.body() != null) {
                    response.body().close();
                }
            } catch (Exception e) {
                TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, tag, "HeartBeatEvent: Local Web Server isnt running. e = " + e.getMessage()));
                stopWebServer();
                startWebServer();
            }
        }

        syncManager.checkAndStartSync();

        if (nextScheduleCheck != null && LocalDateTime.now().minusMinutes(15).isAfter(nextScheduleCheck)) {
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, tag, "HeartBeatEvent: We have missed our schedule check, start one manually. Next update set for: " + nextScheduleCheck.toString(org.joda.time.format.DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"))));
            EventBus.getDefault().post(new ScheduleUpdateEvent(true));
        }
    }

    public void onEventMainThread(LocationUpdateEvent message) {
        // Notify the last known location
        geoManager.notifyLocation(geoManager.fetchLastKnownLocation());
    }

    public void onEventMainThread(LayoutStartNextEvent message) {
        // start the next layout in the schedule
        try {
            if (message.isForced()) {
                Logger.forTag(tag).info("LayoutStartNextEvent: Yielding until %s", message.getDeadline());
                // postAtTime reads the deadline on the uptime clock, not wall-clock time, so the
                // deadline must be an uptime value.
                new Handler().postAtTime(layoutController.startNextLayoutRunnable, message.getDeadline());
            } else {
                Logger.forTag(tag).info("LayoutStartNextEvent: call normal layout startNextLayout");
                new Handler().post(layoutController.startNextLayoutRunnable);
            }
        } catch (Exception e) {
            Logger.forTag(tag).error("LayoutStartNextEvent: " + e.getMessage());
        }
        // Every layout change also runs the heartbeat interlock check.
        EventBus.getDefault().post(new HeartBeatInterlockEvent());
    }

    // The message handler for main layout stops
    public void onEventBackgroundThread(LayoutModifiedEvent message) {
        try {
            if (running) {
                // Ignored after stop, and any exception here is swallowed. Overlays are
                // re-assessed only when some exist.
                layoutController.onLayoutRemoved(message.getLayoutId());
                if (overlays.size() > 0) {
                    EventBus.getDefault().post(new OverlayManageEvent());
                }
            }
        } catch (Exception ignore) {
        }
    }

    public void onEventMainThread(LayoutStopEvent msz) {
        // Stopping a layout from this event is not supported
        Logger.forTag(tag).error("onEventMainThread: Unable to Stop Layout, npe");
    }

    // A Trigger has marked that we should consider an override
    public void onEventBackgroundThread(ScheduledLayoutItem message) {
        synchronized (actionLock) {
            if (message.changeMode.equals("replace")) {
                // A replace type clears the current stack
                overrideQueue.clear();
            }
            // Add it to the queue
            overrideQueue.add(message);
            // Overrides that need a download start the XMDS service. The others trigger an immediate
            // schedule assessment.
            if (message.downloadRequired) {
                // Start the XMDS service
                EventBus.getDefault().post(new XmdsStartEvent());
            } else {
                this.updateSchedule();
            }
        }
    }

    /*
     * Listen for a new overlay to open
     */
    public void onEventMainThread(OverlayStartEvent message) {
        Logger.forTag(tag).info("OverlayStartEvent: layoutId is ", message.target.getLayoutId());
        try {
            // Only overlays with no active region are started. Either way they are made visible
            // and the root layout is re-measured.
            if (!message.target.hasActiveRegion()) {
                message.target.start();
            }
            message.target.notifyRegionsVisible(false);
            rootLayout.requestLayout();

        } catch (Exception e) {
            Logger.forTag(tag).error("OverlayStartEvent: e=", e.getMessage());
        }
    }


    /*
     * An overlay has finished, what needs to happen next.
     */
    public void onEventMainThread(OverlayEndEvent message) {
        Logger.forTag(tag).info("OverlayStartEvent: layoutId is ", message.target.getLayoutId());
        try {
            // An overlay with an active region has its stopping flag cleared and is stopped, which
            // ends its proof of play, then destroyed.
            if (message.target.hasActiveRegion()) {
                message.target.setStopping(false);
                message.target.stop(false);
            }
            if (message.target.isStopping()) {
                Logger.forTag(tag).info("OverlayStartEvent: layout still stopping");
                // While the overlay is still stopping, this same message is re-posted every 500 ms
                // until it can be destroyed.
                new Handler().postDelayed(() -> EventBus.getDefault().post(message), 500);
            } else {
                message.target.destroy();
            }

        } catch (Exception e) {
            Logger.forTag(tag).error("OverlayEndEvent: e=", e.getMessage());
        }
    }

    // Deactivate all overrides so that the normal schedule can take precedence
    public void onEventBackgroundThread(DeactivateOverridesEvent event) {
        if (overrideQueue.size() > 0) {
            for (ScheduledLayoutItem li : overrideQueue) {
                // Overrides stay queued with no download required, so the reassessment can schedule
                // them.
                li.downloadRequired = false;
            }
            this.updateSchedule();
        }
    }

    public void onEventBackgroundThread(ClearOverridesEvent event) {
        if (overrideQueue.size() > 0) {
            overrideQueue.clear();
            this.updateSchedule();
        }
    }

    // This is just triggered when one of the overlays might be out of date
    // Instruct the old ones to go away and bring in the new ones.
    public void onEventBackgroundThread(OverlayManageEvent message) {
        // Both passes walk the overlays against the scheduledOverlays list. The first pass drops
        // overlays that are no longer listed or whose file changed on disk. The second pass starts
        // listed items that have no overlay yet.
        try {
            // Remove closed scheduled ones
            nextOverlay:
            for (int i = 0; i < overlays.size(); i++) {
                Layout l = overlays.get(i);

                for (ScheduleItem li : scheduledOverlays) {
                    // If this item exists in the new schedule file and the timestamp has not changed
                    long lastModified = FileManager.getFile(player, li.fileName).lastModified();
                    // An overlay is kept only if its layout info matches and the file's
                    // lastModified equals the value it was built from. A re-downloaded file
                    // therefore forces a rebuild even when the schedule entry is the same.
                    if (li.equals(l.getLayoutInfo()) && lastModified == l.lastModified) {
                        // Yes.. Bring it visible if it was killed now it's back on
                        EventBus.getDefault().post(new OverlayStartEvent(l));
                        // It's good, we can just continue testing the next old overlay
                        continue nextOverlay;
                    }
                }

                // This no longer exists at all in the new schedule or is changed, so Remove the old one.
                EventBus.getDefault().post(new OverlayEndEvent(l));
                // Removing at index i shifts the next overlay into i, so the i-- after this keeps
                // the loop from skipping it. With overlays [A, B, C] and A removed, B is checked
                // next at index 0.
                overlays.remove(l);
                // The next overlay has moved into this index
                i--;
            }

            // Check the new schedule because anything that isn't in the old schedule needs to start
            nextItem:
            for (ScheduleItem li : scheduledOverlays) {
                // Check the overlays for this layout
                for (Layout l : overlays) {
                    if (li.equals(l.getLayoutInfo())) {
                        // We got this one, lets set it back to visible and keep checking
                        if (!l.hasActiveRegion()) {
                            EventBus.getDefault().post(new OverlayStartEvent(l));
                        }
                        continue nextItem;
                    }
                }

                // It doesn't exist, so lets add it in
                Layout l = new Layout(player, getCurrentRegion(), li, rootLayout);
                l.constructFromFile();
                // An overlay whose regions are not all ready is destroyed and marked not included,
                // so it is never added to overlays. The next OverlayManageEvent will try it again.
                if (l.allRegionsReady()) {
                    li.setIncluded(true);
                    overlays.add(l);
                    EventBus.getDefault().post(new OverlayStartEvent(l));
                } else {
                    // Mark the overlay item as not included and discard it
                    li.setIncluded(false);
                    l.destroy();
                }
            }
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(getContext(), LogEntry.TYPE_ERROR, "DisplayManager - OverlayManageEvent Event", e.getMessage()));
        }
    }

    /*
     * Something has switched a Video Widget or Region, bring the current layout and overlays to the front
     */
    public void onEventMainThread(RegionMediaSwitchedEvent event) {
        try {
            layoutController.bringToFront(false);
            for (Layout l : overlays) {
                l.notifyRegionsVisible(false);
            }
            // After changing the Z Order we need to call RequestLayout
            rootLayout.requestLayout();

        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(getContext(), "XFA:DisplayManager", "RegionMediaSwitchedEvent: Cannot bring overlays on top: " + e.getMessage()));
        }
    }

    public void onEventMainThread(TempClearEvent event) {
        FileManager.getInstance(getContext()).clearTempEntries();
    }

    // Not on the main thread
    // Timed Interlocks to ensure that the heartbeat is up and running
    public void onEventAsync(HeartBeatInterlockEvent message) {
        boolean doEvent = false;

        // Have we missed our heartbeat?
        if (lastHeartBeat != null && LocalDateTime.now().minusMillis(HeartBeatReceiver.getHeartBeatInterval()).minusMinutes(5).isAfter(lastHeartBeat)) {
            doEvent = true;
        }

        if (doEvent) {
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, tag, "HeartBeatInterlockEvent: We have missed our heart beat, try to restart that."));
            // Issue the local Event
            EventBus.getDefault().post(new HeartBeatEvent(HeartBeatReceiver.getHeartBeatInterval()));
            // Issue another alarm
            HeartBeatReceiver.scheduleHeartBeat(getContext());
        }
    }

    public void onEventMainThread(SyncSubWidgetStartEvent message) {
        // Sync sub-widget starts are dropped when no layout is running.
        if (layoutController.isCurrentLayoutRunning()) {
            layoutController.handleSyncSubWidgetStart(message);
        }
    }

    /*
     * On main thread
     */
    public void onEventMainThread(WebHookTriggerActionEvent event) {
        // This trigger requests that we "do" something to an object
        if (layoutController == null || !layoutController.hasSchedule() || !layoutController.isCurrentLayoutRunning() || !layoutController.hasCurrentWidgets()) {
            Logger.forTag(tag).warn("WebHookTriggerActionEvent: Ignored as no running Layout");
            return;
        }

        for (Action a : layoutController.getCurrentWidgets()) {
            if (a.triggerType.equals("webhook") && event.getTriggerCode().equals(a.triggerCode)) {
                // A source id of 0 in the event matches every action. Any other value must match
                // the action's sourceId exactly.
                if (event.getSourceId() == 0 || a.sourceId == event.getSourceId()) {
                    if (!a.source.equals("widget") || layoutController.hasLayoutElement("" + a.sourceId)) {
                        new Handler().postDelayed(() -> EventBus.getDefault().post(new ExecuteActionEvent(a)), 20);
                        // Same stop rule as touch: the first match with triggered false ends the
                        // scan.
                        if (!a.triggered) {
                            break;
                        }
                    }
                }
            }
        }
    }

    public void onEventAsync(LayoutEvent event) {
        // Stats events arriving after stop are dropped because the recorder is null then.
        if (statsRecorder != null) {
            statsRecorder.handlePlaybackStateChange(event);
        }
    }

    // Pass a stat record to the stats recorder
    public void onEventAsync(StatEvent message) {
        if (statsRecorder != null) {
            statsRecorder.onStatEvent(message);
        }
    }

    public void onEventMainThread(WebHookDurationActionEvent event) {
        // This trigger requests that we "do" something to an object
        if (layoutController == null || !layoutController.hasSchedule() || !layoutController.isCurrentLayoutRunning()) {
            Logger.forTag(tag).warn("WebHookDurationActionEvent: Ignored as no running Layout");
            return;
        }

        // Only "set", "extend" and "expire" are acted on. Any other type is logged.
        switch (event.getType()) {
            case "set":
                layoutController.forwardPositionToLayout(event.getWidgetId(), event.getOrder());
                break;
            case "extend":
                layoutController.extendRegionMedia(event.getWidgetId(), event.getOrder());
                break;
            case "expire":
                layoutController.nextRegionMedia(event.getWidgetId());
                break;
            default:
                Logger.forTag(tag).info("WebHookDurationActionEvent: unmatched trigger: %s", event.getType());
        }
    }


    // Handle a change to the timing of a scheduled event
    public void onEventBackgroundThread(ResetEvent event) {
        // The event tick is combined with the player's time offset before being used as the new
        // deadline.
        long fromDt = event.getTick() + Xibo.getTimeOffset();

        // Is this event related to the current layout?
        if (layoutController.getCurrentLayoutId() == event.getLayoutId()) {
            // Prepare the next layout
            layoutController.prepareNextLayout();
            // Change the schedule for the current layout to this new deadline
            EventBus.getDefault().post(new LayoutStartNextEvent(true, fromDt));

        } else {
            // Do the event directly, changing the schedule in the process.
            layoutController.resetToEvent(event.getEventType(), event.getScheduleId(), event.getLayoutId(), fromDt);
        }
    }

    // This is a run on the main thread triggered by the clicking of a UI element that maps to an IAction object.
    public void onEventMainThread(ExecuteActionEvent event) {
        // Holds actionLock, the same lock the override handler uses, so an action and an override
        // change never interleave.
        synchronized (actionLock) {
            // The expected behaviour of this class when there is no layout or the current layout is not running, is to do nothing.
            if (layoutController == null || !layoutController.isCurrentLayoutRunning()) {
                Logger.forTag(tag).warn("ExecuteActionEvent: layout not running");
                return;
            }

            if (actionBusy) {
                Logger.forTag(tag).warn("ExecuteActionEvent: prior action still being handled.");
                return;
            }

            // While actionBusy is set, every further action is dropped rather than queued. The
            // flag is cleared 1500 ms later no matter how the action ended, so two taps 1 s apart
            // run only the first.
            actionBusy = true;

            try {
                Action iAction = event.getAction();

                // Target Types
                // region / media - a region or media contained within the layout with a known targetId
                // screen - the current screen

                switch (iAction.actionType) {
                    case "next":
                        if (iAction.target.equals("screen")) {
                            // Tells our current layout hub to show the next layout
                            new Handler().post(layoutController.startNextLayoutRunnable);
                        } else {
                            // Forward to the running layout
                            layoutController.nextRegionMedia(iAction.targetId);
                        }
                        break;

                    case "previous":
                        if (iAction.target.equals("screen")) {
                            layoutController.layoutPrevious();
                        } else {
                            layoutController.previousRegionMedia(iAction.targetId);
                        }
                        break;

                    case "navLayout":
                        // A lookup result of 0 means the layout code is unknown, and no navigation
                        // happens.
                        int layoutId = FileManager.getInstance(getContext()).getLayoutIdForCode(iAction.layoutCode);
                        if (layoutId != 0) {
                            layoutController.changeLayoutTo(layoutId);
                        } else {
                            Logger.forTag(tag).warn("ExecuteActionEvent: layout code %s not found", iAction.layoutCode);
                        }
                        break;

                    case "navWidget":
                        // We are trying to forward on this event to the widget describe by this action
                        if (iAction.target.equals("screen")) {
                            layoutController.handleLayoutEvent(iAction.widgetId);
                        } else {
                            layoutController.showWidgetInRegion(iAction.targetId, iAction.widgetId);
                        }
                        break;

                    default:
                        Logger.forTag(tag).warn("ExecuteActionEvent: unknown action type %s", iAction.actionType);
                }
            } catch (Exception e) {
                Logger.forTag(tag).error("ExecuteActionEvent: exception = %s", e.getMessage());
            }

            // Retrigger another handler to reset the local variable
            new Handler().postDelayed(() -> clearActionBusy(), 1500);
        }
    }
} // End of Class
