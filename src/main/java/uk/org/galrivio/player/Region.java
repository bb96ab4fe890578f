/*
 * Holds the ordered media widgets for one rectangle of a layout and plays them in turn. The
 * widgets are built from XML media nodes by setRegionData and processNode, or added through init
 * and addWidget. start() creates a view stub and starts the first widget. Each mediaExpired call
 * then advances through switchMedia and startCurrent and preloads the following widget. The index
 * state is shared by every path: sequence, pendingSequence (a jump requested by changeToSequence)
 * and navWidget (a widget shown out of turn by showWidget, which overrides currentWidget). Expiry
 * and exit are reported back to the owning Layout, and destroy drops all references, so it must
 * come last.
 */
package uk.org.galrivio.player;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewStub;
import android.widget.AbsoluteLayout;

import de.greenrobot.event.EventBus;

import com.google.common.base.Strings;

import action.Action;
import app.galrivio.data.LogEntry;
import app.diagnostics.Logger;
import app.media.AudioMedia;
import app.media.MediaOption;
import app.media.MediaWidget;
import app.messages.RegionMediaSwitchedEvent;
import app.messages.StartWidgetMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.org.galrivio.workaround.XmlUtils;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

public class Region {
	/**
	 * The region ID
	 */
	public String regionId;
	/**
	 * Play order of the region; sequence indexes into it. regionExit clears it and destroy sets it
	 * to null.
	 */
	private ArrayList<MediaWidget> widgets;
	private MediaOption options;
	private ViewStub viewStub;

	private Player player;

	private String layoutName;
	/**
	 * We need a reference to the layout to say when
	 * we've expired
	 */
	public Layout layout;
	private int top;
	private int left;
	/**
	 * Widget shown out of turn by showWidget. While set, currentWidget returns it instead of
	 * widgets[sequence], and mediaExpired skips the region-expiry checks.
	 */
	private MediaWidget navWidget;
	public final String logTag = "XFA:Region";
	/**
	 * When true, setRegionData does not preload the first widget; the flag is also passed on to
	 * Action.createFromNodeList.
	 */
	private boolean skipPreload = false;

	private Boolean running = false;
	private Boolean expired = false;
	/** Currently shown media */
	private int sequence = -1;
	/** The sequence to switch to next, or -1 */
	private int pendingSequence = -1;

	/**
	 * True when the layout info has a non-empty syncEvent; startNext then posts a
	 * StartWidgetMessage before starting each widget.
	 */
	private Boolean syncEnabled = false;
	/**
	 * A non-zero value sends startNext down the plain start path even when sync is enabled.
	 */
	private int startDelay = 0;

	/**
	 * Child position in container where the region's view stub is inserted.
	 */
	private int viewIndex = 0;

	private final AbsoluteLayout container;

	public String describe() {
		return layoutName + ", regionId: " + regionId;
	}

	void setSkipPreload(boolean skipPreload) {
		this.skipPreload = skipPreload;
	}

	/**
	 * Bounds are pushed to every widget. Only the current widget is re-laid out, and only when the
	 * region is running, because before start sequence is -1 and currentWidget would fail.
	 */
	public void resize(int width, int height, int top, int left) {
		this.width = width;
		this.height = height;
		this.top = top;
		this.left = left;
		try {
			for (MediaWidget widget : widgets) {
				widget.setBounds(width, height, top, left);
			}
			if (running && (currentWidget().supportsTransitionOut())) {
				currentWidget().applyLayoutParams();
				container.requestLayout();
			}
		} catch (Exception ex) {
			// Any failure here is reported as an audit entry and the new bounds stay stored on the
			// region.
			TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "resize: " + ex.getMessage()));
		}
	}

	/**
	 * Only widgets already in the list get the interval, so this has to run after the widgets are
	 * parsed or added.
	 */
	public void setStartDelay(int startDelay) {
		this.startDelay = startDelay;
		for (MediaWidget widget : widgets) {
			widget.setRepeatInterval(startDelay);
		}
	}

	void setViewIndex(int viewIndex) {
		this.viewIndex = viewIndex;
	}

	private int width = 0;
	private int height = 0;
	private int zIndex = 1;
	/**
	 * Set from widgets.size() before the loop clone is added, so a looping single-widget region
	 * has two entries but a count of 1; addWidget increments it.
	 */
	private int widgetCount = 0;
	private final ArrayList<Action> actions;

	Region(Player applicationContext, AbsoluteLayout absoluteLayout) {
		widgets = new ArrayList<>();
		actions = new ArrayList<>();
		player = applicationContext;
		container = absoluteLayout;
	}

	public void setExpired(Boolean expired) {
		this.expired = expired;
	}

	/**
	 * Sets geometry and empty options without parsing any media; widgets for this path come
	 * through addWidget.
	 */
	void init(Layout layout, String regionId, int width, int height, int top, int left, int zIndex) {
		this.layoutName = layout.describe();
		this.regionId = regionId;
		this.layout = layout;
		this.width = width;
		this.height = height;
		this.top = top;
		this.left = left;
		this.zIndex = zIndex;
		this.options = new MediaOption();
	}

	/** Set region data */
	void setRegionData(Layout layout,
					   String regionId,
					   int width,
					   int height,
					   int top,
					   int left,
					   int zIndex,
					   NodeList mediaList,
					   NodeList optionList,
					   int pLayoutWidth,
					   int pLayoutHeight) {

		this.layoutName = layout.describe();
		this.regionId = regionId;
		this.layout = layout;
		this.width = width;
		this.height = height;
		this.top = top;
		this.left = left;
		this.zIndex = zIndex;
		this.syncEnabled = !Strings.isNullOrEmpty(layout.getLayoutInfo().syncEvent);

		if (optionList.getLength() > 0) {
			this.options = MediaOption.parseRegionOptions(optionList);
		} else {
			this.options = new MediaOption();
		}

		for (int i = 0; i < mediaList.getLength(); i++) {
			processNode(mediaList, pLayoutWidth, pLayoutHeight, i, false);
		}

		// Captured before the clone below, which keeps switchMedia and mediaExpired treating the
		// region as having one widget.
		widgetCount = widgets.size();
		if (widgetCount > 0 && !skipPreload) {
			// start pre loading the first one
			preLoadNextForced(true);
		}

		// A single looping widget is duplicated so that switching always has a distinct next
		// widget to start. clone=true stops its actions from being added a second time.
		if (widgetCount == 1 && isLooping()) {
			Logger.forTag(logTag).info("set_regionData: %s, Region Loop is enabled and only 1 node is present. Cloning it.", describe());
			processNode(mediaList, pLayoutWidth, pLayoutHeight, 0, true);
		}

	}

	private void processNode(NodeList mediaList,
							 int pLayoutWidth,
							 int pLayoutHeight,
							 int nodeIndex,
							 boolean clone) {

		Node mediaNode = mediaList.item(nodeIndex);
		// Non-element children, such as whitespace text nodes, are skipped without adding a
		// widget.
		if (!(mediaNode instanceof Element)) return;

		Element media = (Element) mediaNode;

		String type = media.getAttribute("type");
		String render = media.getAttribute("render");
		String mId = media.getAttribute("id");

		// A missing or non-numeric duration throws NumberFormatException out of processNode and
		// setRegionData.
		int duration = Integer.parseInt(media.getAttribute("duration"));

		// A missing id becomes "x" plus a random long; findWidget's numeric lookup never matches
		// such ids.
		mId = Strings.isNullOrEmpty(mId) ? "x" + new Random().nextLong() : mId;
		// Stats are on unless enableStat is exactly "0", and are always off for the default
		// layout.
		boolean em = !media.hasAttribute("enableStat") || !media.getAttribute("enableStat").equals("0");
		em = !layout.isDefaultLayout() && em;

		// RegionOptions
		Node optionsNode = media.getElementsByTagName("options").item(0);
		Node rawNode = media.getElementsByTagName("raw").item(0);
		// Both an options and a raw child element are expected; item(0) returns null when either
		// is absent.
		MediaOption options = MediaOption.parseNodePair(optionsNode.getChildNodes(), rawNode.getChildNodes());

		options.put("scaleFactor", "" + layout.scaleFactor);
		options.put("background-color", layout.bgColor);
		options.put("background-image", layout.bgImage);
		options.put("originalWidth", "" + pLayoutWidth);
		options.put("originalHeight", "" + pLayoutHeight);

		if (media.hasAttribute("fileId")) {
			options.put("fileId", media.getAttribute("fileId"));
		}

		List<MediaOption> audiosNodes = MediaOption.parseAudioList(media.getElementsByTagName("audio"));
		MediaWidget mediaToAdd;
		try {
			// An unknown render/type combination drops this node silently.
			mediaToAdd = MediaWidget.createMedia(render, type);
		} catch (Exception ex) {
			return;
		}

		mediaToAdd.setPlayerAndScene(this.player, this.container);
		mediaToAdd.initialize(this,
			mId,
			type,
			width,
			height,
			top,
			left,
			zIndex,
			duration,
			em,
			options);

		// Schedule dates use the pattern yyyy-MM-dd HH:mm:ss; a date that fails to parse is
		// reported and left unset on the widget.
		final DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		if (media.hasAttribute("fromDt")) {
			try {
				mediaToAdd.setFromTime(DateTime.parse(media.getAttribute("fromDt"), formatter));
			} catch (Exception ex) {
				TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "setRegionData: Unable to parse fromDt: " + ex.getMessage()));
			}
		}

		if (media.hasAttribute("toDt")) {
			try {
				mediaToAdd.setToTime(DateTime.parse(media.getAttribute("toDt"), formatter));
			} catch (Exception ex) {
				TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "setRegionData: Unable to parse toDt: " + ex.getMessage()));
			}
		}

		// The schedule check runs after both dates are applied, so an out-of-date widget is
		// discarded before its actions are collected.
		if (!mediaToAdd.isWithinSchedule()) {
			TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "setRegionData: media " + mId + " not in date, skipping."));
			return;
		}

		if (!clone) {
			try {
				NodeList actionsNodes = XmlUtils.findChildren("action", media);
				ArrayList<Action> mediaActions = Action.createFromNodeList(actionsNodes, top, left, width, height, skipPreload);
				actions.addAll(mediaActions);
			} catch (Exception ex) {
				Logger.forTag(logTag).info("processNode: failed to parse actions. e = %s", ex.getMessage());
			}
		}

		// markInitialised decides readiness; a widget that fails it is disposed.
		mediaToAdd.markInitialised();
		if (!mediaToAdd.isInitialised()) {
			mediaToAdd.dispose();
		}

		// Each audio node becomes a child of this widget; children that fail initialisation are
		// reported and left out.
		for (int j = 0; j < audiosNodes.size(); j++) {
			AudioMedia audioToAdd = new AudioMedia();
			audioToAdd.setPlayerAndScene(this.player, this.container);
			audioToAdd.initAsChild(mediaToAdd, audiosNodes.get(j));
			audioToAdd.markInitialised();
			if (audioToAdd.isInitialised()) {
				mediaToAdd.addChild(audioToAdd);
			} else {
				TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, "Region - setRegionData", "Child Audio Media not initialised. Parent: " + mId));
			}
		}

		audiosNodes.clear(); // de reference children options.
		widgets.add(mediaToAdd);
	}

	/**
	 * Only acts while the region is running.
	 */
	private void preLoadNext() {
		preLoadSequence(false, sequence + 1);
	}

	/**
	 * Ignores the running flag, so the first widget can be readied during parsing before start().
	 */
	private void preLoadNextForced(boolean onForeground) {
		preLoadSequence(onForeground, sequence + 1);
	}

	/**
	 * Creates the view stub on the UI thread, wraps the index, and marks the widget ready if it
	 * initialised. Errors are reported rather than thrown.
	 */
	private void preLoadSequence(boolean force, int nextSequence) {
		try {
			Logger.forTag(logTag).debug("preLoadNext: %s, sequence = %s. force = %s", describe(), nextSequence, force);
			if (!running && !force) return;
			player.runOnUiThread(() -> {
				preLoadViewStub();
			});
			// Wraps past the end: with 3 widgets, nextSequence 3 becomes 0.
			if (nextSequence + 1 > widgets.size()) {
				nextSequence = 0;
			}
			if (!widgets.get(nextSequence).isInitialised()) {
				Logger.forTag(logTag).debug("preLoadNext: %s, media not initialised.", describe());
			} else {
				widgets.get(nextSequence).markReady();
			}
		} catch (Exception ex) {
			TaskDispatcher.reportError(new LogEntry(
				player.getApplicationContext(),
				LogEntry.TYPE_AUDIT,
				logTag,
				"Exception pre-loading media: " + ex.getMessage()));
		}
	}

	/** Should the outgoing and incoming widgets overlap when switching between them. */
	private boolean shouldUseGapLess() {
		// Overlap needs multiple decoders and is never used when returning from a navigated
		// widget.
		if (!AppSettings.isMultipleDecodersEnabled()) return false;
		if (navWidget != null) return false; // replacing a widget.
		try {
			// Looks at the widget that startCurrent will pick next, with the same wrap to 0.
			MediaWidget widget =
				widgets.get(sequence + 1 >= widgets.size() ? 0 : sequence + 1);
			return widget.hasTransitionIn()
				|| widget.getWidgetType().equals("video")
				|| widget.getWidgetType().equals("image");
		} catch (Exception ex) {
			Logger.forTag(logTag).debug("shouldUseGapLess: defaulting true, e = " + ex.getMessage());
			// default to gap less.
			return true;
		}
	}

	/**
	 * With sync on and no start delay, the first widget of a non-expired region starts immediately
	 * and every other start is delayed by Xibo.getLongDelay(). The absolute uptime start is
	 * broadcast so that listeners can align to the same moment.
	 */
	private void startNext(MediaWidget widget) throws Exception {
		if (syncEnabled && startDelay == 0) {
			long delay = 0L;
			if (isExpired() || sequence != 0) {
				delay = Xibo.getLongDelay();
			}

			final long startTime = SystemClock.uptimeMillis() + delay;
			Logger.forTag(logTag).debug("startNext: start at %s %s", SystemClock.uptimeMillis(), startDelay == 0 ? " we will delay " + delay : "we won't delay");
			try {
				EventBus.getDefault().post(new StartWidgetMessage(layout.getLayoutInfo().syncEvent,
					layout.getScheduleId(),
					layout.getLayoutId(),
					regionId,
					sequence,
					startTime));
			} catch (NumberFormatException nfe) {
				// Posting fails with NumberFormatException when ids cannot be read as numbers; the
				// widget is still started.
				TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "Cant sync event with a string based mediaId"));
			}

			if (delay > 0L) {
				widget.startDelayed(delay);
			} else {
				widget.start(0);
			}
		} else {
			widget.start(0);
		}
	}

	/**
	 * Advances sequence with a wrap to 0, honours a pending jump, and retries on failure. i counts
	 * attempts, and a failure on a list of one or fewer counts twice. With 3 widgets that all
	 * throw, the fourth failure makes i = 4 > 3, so the layout is told the region expired and the
	 * loop ends.
	 */
	private void startCurrent() {
		boolean startedWell = false;
		int i = 0; // avoid endless loop
		while (!startedWell) {
			sequence++;
			if (sequence + 1 > widgets.size()) {
				sequence = 0;
			}

			if (pendingSequence != -1) {
				sequence = pendingSequence;
				pendingSequence = -1;
			}

			try {
				startNext(currentWidget());
				i++;
				startedWell = true;
			} catch (Exception ex) {
				TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, logTag, "Exception starting media: " + ex.getMessage()));
				if (widgets.size() <= 1) {
					i++;
				}

				i++;
			}

			if (i > widgets.size()) {
				layout.notifyRegionExpired();
				startedWell = true;
			}

		}
	}

	/**
	 * Without an out-transition the widget just stops. Otherwise it is marked overlay so
	 * switchMedia will not stop it, switchTask runs 10 ms after the animation begins so the next
	 * widget starts under it, and stop runs at animation end.
	 */
	private void stopWithTransition(final MediaWidget widget) throws Exception {
		if (!widget.hasTransitionOut()) {
			widget.stop(); // do the non transition way.
			return;
		}

		widget.setOverlay(true);

		AnimatorSet set = widget.getOptions().buildAnimation(layout.display,
			widget.getView(),
			null,
			"transOut",
			"transOutDuration",
			"transOutDirection");
		set.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				new Handler().postDelayed(switchTask, 10);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				try {
					Logger.forTag(logTag).info("stopWithTransition: Animation ended calling stop. %s", describe());
					widget.stop();
				} catch (Exception ex) {
					Logger.forTag(logTag).error("Exception calling stop on Animation End. Possible Memory Leak. e = %s", ex.getMessage());
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) { }

			@Override
			public void onAnimationRepeat(Animator animation) { }
		});
		set.start();
	}

	final Runnable switchTask = this::switchMedia;

	/**
	 * Marks the region expired and notifies the layout if switching throws.
	 */
	private void switchMedia() {
		try {
			Logger.forTag(logTag).debug("switchMedia: %s", describe());
			MediaWidget nearlyExpired = currentWidget();
			// showWidget leaves sequence unchanged, so stepping back one lets startCurrent's
			// increment land on the same index. With sequence 2 it goes to 1 and then back to 2,
			// so play resumes where navigation interrupted.
			if (navWidget != null) {
				sequence--; // remove one.
			}
			navWidget = null;

			startCurrent();

			// Overlay widgets are stopped elsewhere, by the transition listener or the gap-less
			// timer.
			if (!nearlyExpired.isOverlay()) {
				nearlyExpired.stop();
			}

			if (widgetCount > 1) {
				Logger.forTag(logTag).debug("switchMedia: %s, current swapped, calling preLoadNext", describe());
				preLoadNext();
			} else {
				Logger.forTag(logTag).debug("switchMedia: %s, current swapped, cannot preLoadNext as only 1 Widget in Region", describe());
			}

			// Posted after every successful switch, including the single-widget case.
			EventBus.getDefault().post(new RegionMediaSwitchedEvent());
		} catch (Exception ex) {
			TaskDispatcher.reportError(new LogEntry(
				player.getApplicationContext(),
				LogEntry.TYPE_AUDIT,
				logTag,
				"Exception switching media at sequence: " + sequence + ". " + ex.getMessage()));
			setExpired(true);
			layout.notifyRegionExpired();
		}
	}

	/**
	 * Synchronized so that overlapping expiry callbacks cannot advance sequence twice. The region
	 * counts as expired when the last index finishes: with widgetCount 3, sequence 2 gives 2+2 >
	 * 3. A pending jump suppresses this check. If the layout reports itself fully expired nothing
	 * more happens; otherwise the region keeps cycling.
	 */
	public synchronized void mediaExpired() throws Exception {
		if (navWidget == null) {
			Logger.forTag(logTag).debug("mediaExpired: %s, sequence is %s", describe(), sequence);
			if (widgetCount == 1 && !isLooping()) {
				setExpired(true);
				layout.notifyRegionExpired();
				return;
			} else if (sequence + 2 > widgetCount && pendingSequence == -1) {
				Logger.forTag(logTag).debug("mediaExpired: %s, this Region has expired.", describe());
				setExpired(true);
				if (layout.notifyRegionExpired()) {
					Logger.forTag(logTag).debug("mediaExpired: %s, the whole Layout has expired, doing nothing.", describe());
					return;
				}
				Logger.forTag(logTag).debug("mediaExpired: %s, the Layout has not expired, will continue.", describe());
			}
		} else {
			Logger.forTag(logTag).debug("mediaExpired: %s, navigated widgetId: %s", describe(), navWidget.getMediaId());
		}

		MediaWidget widget = currentWidget();

		// if the current widget has a transition.
		if (widget.hasTransitionOut()) {
			stopWithTransition(widget);
		} else {
			try {
				// Gap-less switching keeps the outgoing widget visible as an overlay for 300 ms
				// while switchMedia starts the next one, so the two overlap.
				if (shouldUseGapLess()) {
					widget.setOverlay(true);
					new Handler().postDelayed(() -> widget.stop(), 300L); // stop 1/3 of a second later.
				}
				switchMedia();
			} catch (Exception ex) {
				Logger.forTag(logTag).error("Exception calling stop. e = %s", ex.getMessage());
			}
		}
	}

	private boolean isLooping() {
		// Looping is on only for the region option loop = "1".
		String loop = options.getStringOr("loop", "0"); // We default to 0.
		return loop.equals("1");
	}

	private MediaWidget currentWidget() {
		if (navWidget != null) return navWidget;
		// Throws while sequence is -1, that is before startCurrent has run.
		return widgets.get(sequence);
	}

	public ArrayList<Action> getActions() {
		return actions;
	}

	public int getSequence() {
		return sequence;
	}

	public String getCurrentWidgetId() {
		return currentWidget().getMediaId();
	}

	public Rectangle getRect() {
		return new Rectangle(top, left, width, height);
	}

	/**
	 * Last valid index, or -1 for an empty region.
	 */
	public int getMaxSequence() {
		return widgets.size() - 1;
	}

	/**
	 * When not shutting down and the region has a transitionType effect that the current widget
	 * supports, the region animates out and regionExit runs 200 ms after the animation ends. With
	 * multiple decoders the exit is only delayed by 200 ms. Shutting down exits at once.
	 */
	public void stop(boolean shuttingDown) throws Exception {
		final MediaWidget widget = currentWidget();
		boolean willOverLap = widget.isOverlay();

		if (!shuttingDown && options.hasEffect("transitionType")
			&& widget.supportsTransitionOut()) {

			// callback done in listener if they are any.
			AnimatorSet set = options.buildAnimation(layout.display,
				widget.getView(),
				null,
				"transitionType",
				"transitionDuration",
				"transitionDirection");
			set.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					widget.setOverlay(true);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					widget.setOverlay(false);
					new Handler().postDelayed(exitTask, 200L);
				}

				@Override
				public void onAnimationCancel(Animator animation) { }

				@Override
				public void onAnimationRepeat(Animator animation) { }
			});

			set.start();
		} else {
			if (!shuttingDown && AppSettings.isMultipleDecodersEnabled()) {
				new Handler().postDelayed(exitTask, 200L);
			} else {
				regionExit();
			}
		}
	}

	private final Runnable exitTask = this::regionExit;

	public void exit() {
		regionExit();
	}

	/**
	 * Stops the current widget only if the region is running, then disposes and clears all
	 * widgets, clears running and tells the layout the region exited. A failure while reporting a
	 * stop error returns early, and everything else is swallowed by the outer catch.
	 */
	private void regionExit() {
		try {
			// stop the last widget.
			if (running) {
				try {
					currentWidget().stop();
				} catch (Exception e) {
					try {
						TaskDispatcher.reportError(new LogEntry(
							player.getApplicationContext(),
							LogEntry.TYPE_AUDIT,
							logTag,
							"Exception stopping media in reqion exit at sequence: " + sequence + ". " + e.getMessage()));
					} catch (Exception ex) {
						return; // unrecoverable exception.
					}
				}
			}

			for (MediaWidget widget : widgets) {
				try {
					widget.dispose();
				} catch (Exception e) {
					TaskDispatcher.reportError(new LogEntry(
						player.getApplicationContext(),
						LogEntry.TYPE_AUDIT,
						logTag,
						"Exception cleaning up media in regionExit: " + e.getMessage()));
				}
			}

			if (widgets != null) widgets.clear();
			running = false;
			layout.notifyRegionExited();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Only widgets that support transition out have their view raised; failures are logged and
	 * ignored.
	 */
	public void bringToFront(boolean requestLayout) {
		if (running) {
			Logger.forTag(logTag).debug("bringToFront: %s, requestLayout: %s", describe(), requestLayout);
			try {
				if (currentWidget().supportsTransitionOut()) {
					currentWidget().getView().bringToFront();
					if (requestLayout) container.requestLayout();
				}
			} catch (Exception ex) {
				Logger.forTag(logTag).info("bringToFront: %s, e: ", describe(), ex.getMessage());
			}
		}
	}

	/**
	 * Every unavailable widget is reported before false is returned, not just the first one found.
	 */
	public Boolean canRun() {
		if (widgets.size() == 0) {
			TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(),
				LogEntry.TYPE_AUDIT,
				logTag,
				"Layout " + layout.getLayoutId() + " cannot run as it has a region without any media assigned"));
			return false;
		}

		boolean result = true;
		for (MediaWidget mediaWidget : widgets) {
			if (!mediaWidget.isAvailable()) {
				TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(),
					LogEntry.TYPE_AUDIT,
					"canRun",
					mediaWidget.getMediaId() + " in region " + regionId + " failed its \"Can Run\" test. It is a " + mediaWidget.getWidgetType()));
				result = false;
			}
		}

		return result;
	}

	/**
	 * Gives the stub's live position once it exists and falls back to the configured viewIndex
	 * before then.
	 */
	public int getViewStubIndex() {
		if (this.viewStub == null) {
			return getViewIndex();
		}
		return this.container.indexOfChild(this.viewStub);
	}

	/**
	 * Matches by string form, so mediaId 12 matches only the id "12".
	 */
	MediaWidget findWidget(int mediaId) {
		for (MediaWidget widget : widgets) {
			if (widget.getMediaId().equals("" + mediaId)) {
				return widget;
			}
		}
		return null;
	}

	/** Show a widget */
	void showWidget(final MediaWidget widget) {
		// Sizes the widget to this region and starts it out of turn, after which it becomes
		// navWidget. It then stops the previous widget unless that one is already
		// overlay-stopping, readies the widget at the current sequence where play resumes, and
		// announces the switch. A widget that is already showing is ignored.
		try {
			Logger.forTag(logTag).debug("showWidget: %s. widgetId: %s", describe(), widget.getMediaId());
			widget.setRegion(this);
			widget.setBoundsFrom(getRect());
			MediaWidget old = currentWidget(); // current widget.
			if (old.getMediaId().equals(widget.getMediaId())) {
				Logger.forTag(logTag).debug("showWidget: %s. widget already showing, ignoring.", describe(), widget.getMediaId());
				return;
			}
			startNext(widget);
			navWidget = widget;
			if (!old.isOverlay()) {
				Logger.forTag(logTag).debug("showWidget: %s. stopping widgetId: %s", describe(), old.getMediaId());
				old.stop();
			} else {
				Logger.forTag(logTag).info("showWidget: %s. existing widget already stopping: %s", describe(), old.getMediaId());
			}
			preLoadSequence(false, sequence);
			EventBus.getDefault().post(new RegionMediaSwitchedEvent());
		} catch (Exception ex) {
			Logger.forTag(logTag).error("showWidget: failed to show widgetId %s, e = %s", widget.getMediaId(), ex.getMessage());
		}
	}

	/**
	 * running must be set before startCurrent so that preLoadNext, which checks it, actually
	 * preloads.
	 */
	public void start() {
		running = true;
		Logger.forTag(logTag).debug("start: %s, view index is %s", describe(), getViewIndex());
		createViewStub("region_start");
		startCurrent();
		if (widgets.size() > 1) {
			preLoadNext();
		}
	}

	/**
	 * When the region is not yet expired, elapsed flags are cleared from the target onward, and a
	 * jump to 0 while already at 0 is ignored. The target is stored as pendingSequence, which
	 * startCurrent will consume. The current widget is then expired at totalElapsed to trigger the
	 * switch. If expiring throws, the jump is cancelled.
	 */
	public void changeToSequence(int sequence, long totalElapsed) {
		Logger.forTag(logTag).debug("changeToSequence: %s. Sequence: %s, tick: %s", describe(), sequence, totalElapsed);

		if (!isExpired()) {
			for (int i = sequence; i < widgets.size(); i++) {
				widgets.get(i).setElapsed(false);
			}

			if (this.sequence == 0 && sequence == 0) return;
		} else {
			Logger.forTag(logTag).info("changeToSequence: sequence is " + sequence + ", region already expired.");
		}

		pendingSequence = sequence;
		if (this.sequence != sequence) {
			preLoadSequence(false, sequence);
		}

		try {
			currentWidget().expireAt(totalElapsed);
		} catch (Exception ex) {
			TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, logTag, "changeToSequence: Exception expiring media: " + ex.getMessage()));
			pendingSequence = -1;
		}
	}

	public int getViewIndex() {
		return viewIndex;
	}

	void reserved(int sequence) {
	}

	/**
	 * Disposes widgets and removes the view stub, then nulls the player, layout and collections;
	 * the region cannot be used afterwards.
	 */
	void destroy() {
		if (widgets != null) {
			for (MediaWidget widget : widgets) {
				try {
					widget.dispose();
				} catch (Exception ex) {
					Log.e(logTag, "destroy: Possible Memory Leak, unable to Destroy Media: " + ex.getMessage());
				}
			}
			widgets.clear();
		}

		if (actions != null) {
			actions.clear();
		}

		try {
			Logger.forTag("Scene").debug("destroy: removeViewStub: %s, children: %s", describe(), container.getChildCount());
			if (viewStub != null) {
				container.removeView(viewStub);
				viewStub = null;
			}
		} catch (Exception ignored) {
		}


		player = null;
		regionId = null;
		layout = null;
		widgets = null;
		navWidget = null;
		widgetCount = 0;
		// options is still set here from init or setRegionData, so it is cleared before being
		// dropped.
		options.clear();
		options = null;
	}

	void refreshCurrent(int duration) {
		MediaWidget mw = currentWidget();
	}

	public int getZIndex() {
		return zIndex;
	}

	/**
	 * A widget that fails markInitialised is disposed, but it is still appended and counted.
	 */
	void addWidget(MediaWidget widgetToAdd) {
		widgetToAdd.markInitialised();
		if (!widgetToAdd.isInitialised()) {
			widgetToAdd.dispose();
		}
		widgets.add(widgetToAdd);
		widgetCount++;
	}

	public boolean isExpired() {
		return expired;
	}

	/** Will the current widget expire within the given number of milliseconds. */
	public boolean isNearlyExpired(long spilloverCheck) {
		// True when less time remains than the spillover window: 500 ms remaining with a 1000 ms
		// check gives -500 < 0, so true.
		MediaWidget widget = currentWidget();

		long remaining = widget.getRemainingMillis();
		final boolean nearlyExpired = remaining - spilloverCheck < 0L;
		Logger.forTag(logTag).debug("isNearlyExpired: %s, remaining: %s", nearlyExpired, remaining);
		return nearlyExpired;
	}

	public Boolean getRunning() {
		return running;
	}

	/**
	 * The stub is created only once and only while a player is attached. If viewIndex is past the
	 * child count it is appended, so with 2 children and viewIndex 5 it goes at the end; otherwise
	 * it is inserted at viewIndex.
	 */
	private void createViewStub(String reason) {
		if (viewStub == null && player != null) {
			Logger.forTag("Scene").debug("createAndAddViewStub: %s, trigger: %s, children: %s", describe(), reason, container.getChildCount());
			viewStub = new ViewStub(player.getApplicationContext());
			if (container.getChildCount() < getViewIndex()) {
				container.addView(viewStub);
			} else {
				container.addView(viewStub, getViewIndex());
			}
		}
	}

	/**
	 * Reached from preLoadSequence on the UI thread; it is a no-op once the stub exists.
	 */
	private void preLoadViewStub() {
		createViewStub("pre_load");
	}
}
