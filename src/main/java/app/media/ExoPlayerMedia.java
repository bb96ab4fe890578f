package app.media;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import app.diagnostics.Logger;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Rectangle;
import uk.org.galrivio.xmds.AppSettings;

/**
 * Video widget that plays one URI. Playback is prepared either early in markReady (multiple
 * decoders) or on demand in start, and the listener's state 3 branch starts it once both
 * preparation and start have happened.
 */
public abstract class ExoPlayerMedia extends MediaWidget
{
    Uri uri;

    private final String exoVideoMediaTag = "XFA:ExoVideoMedia";
    private boolean preloaded = false;
    private boolean viewCreated = false;
    private boolean startRequested = false;
    private boolean videoStarted = false;
    private boolean prepared = false;
    private boolean prepareFailed = false;
    private int duration = 0;

    private Rectangle videoRect;
    private SurfaceView surfaceView;
    private TextureView textureView;
    private SimpleExoPlayer exoPlayer;

    private android.os.Handler startHandler, expiryHandler;
    private final Runnable startedCheck = () -> checkStarted();
    private final Runnable playingCheck = () -> checkPlaying();
    private long seekTo = 0;

    private final Runnable createViewTask = () -> createViewVideo();

    /**
     * Video Event Listener
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Set first so that a start arriving after this failure expires the widget in one
            // second instead of waiting on a player that will not start.
            prepareFailed = true;
            try {
                Logger.tag("XFA:ExoVideoMedia").error("mOnErrorListener: %s", describe());

                // Handle errors
                String finalMessage;
                boolean blacklist;

                switch (error.type) {

                    case ExoPlaybackException.TYPE_SOURCE:
                        finalMessage = error.getSourceException().getMessage();
                        blacklist = true;
                        break;
                    case ExoPlaybackException.TYPE_RENDERER:
                        finalMessage = error.getRendererException().getMessage();
                        blacklist = true;
                        break;

                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        finalMessage = error.getUnexpectedException().getMessage();
                        blacklist = false;
                        break;

                    case ExoPlaybackException.TYPE_REMOTE:
                        // Remote Error.
                        finalMessage = "Remote";
                        blacklist = false;
                        break;

                    default:
                        // Unknown error.
                        finalMessage = "Unknown";
                        blacklist = false;
                        break;
                }

                Logger.tag("XFA:ExoVideoMedia").warn("Cannot display video. Uri=%s. Error=%s. Underlying Error=%s.", uri, error.getMessage(), finalMessage);

                // Only error codes 0 and 1 record an entry, keyed by the raw "uri" option.
                // HlsMedia.isAvailable reads the same key.
                if (blacklist && AppSettings.isBlacklistVideo()) {
                    // Add black list entry
                    FileManager.getInstance(player).putTempEntry(options.getRawValue("uri"), "Unsupported Video. Error: " + error.getMessage() + ", Detail: " + finalMessage + ".");
                }

                // Without a pending start, nothing is scheduled here; start sees prepareFailed
                // and schedules the tick itself.
                if (startRequested) {
                    handler.postDelayed(tickTask, 1000);
                }
            } catch (Exception e) {

                Logger.tag("XFA:ExoVideoMedia").error("Exception in onError: %s", e.getMessage());
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            try {
                if (state == Player.STATE_ENDED) {
                    // Looping applies only with a fixed widget duration, which then ends the
                    // widget. With durationSeconds 0 the video's own end is the widget's end. A
                    // fixed duration without loop leaves the widget timer to end it.
                    if (durationSeconds > 0 && options.getStringOr("loop", "0").equals("1")) {
                        exoPlayer.seekTo(0L);
                        if (!exoPlayer.isPlaying()) {
                            applyMute();
                            exoPlayer.play();
                        }
                    } else if (durationSeconds == 0) {
                        player.runOnUiThread(tickTask);
                    }
                } else if (state == Player.STATE_READY) {
                    // State 3 computes the display rectangle and marks the widget prepared. It may
                    // start playback at once.
                    View videoView = getView();
                    if (videoView == null)
                        throw new Exception("VideoView is null");

                    // Always set our video duration
                    duration = (int) exoPlayer.getDuration();

                    // Mute as stated
                    applyMute();

                    // Work out the correct start dimensions / position.
                    int localWidth = width;
                    int localHeight = height;
                    int localTop = top;
                    int localLeft = left;

                    // In the case of aspect, we should adjust these now to ensure
                    // we don't take the whole bounds
                    if (options.getStringOr("scaleType", "aspect").equals("aspect")) {
                        // If we are scaling aspect
                        Format videoFormat = exoPlayer.getVideoFormat();
                        if (videoFormat != null) {

                            // Example: a 1920x1080 region (ratio 1.78) with an aspect of 2.0 fits
                            // to width, so height = 1920 / 2.0 = 960 and "middle" adds (1080 -
                            // 960) / 2 = 60 to top. An aspect of 1.5 fits to height, so width =
                            // 1.5 * 1080 = 1620 and "center" adds 150 to left.
                            float videoAspect = (float) videoFormat.width / videoFormat.height;

                            // Should we fit to width or height
                            if (videoAspect > (float) localWidth / localHeight) {
                                // Fit to width
                                localHeight = (int) (width / videoAspect);

                                // Should we align up, center or down?
                                String valign = options.getStringOr("valign", "middle");

                                if (valign.equals("middle")) {
                                    int adjust = (height - localHeight) / 2;
                                    localTop += adjust;
                                } else if (valign.equals("bottom")) {
                                    int adjust = height - localHeight;
                                    localTop += adjust;
                                }
                            } else {
                                // Fit to height
                                localWidth = (int) (videoAspect * height);

                                // Should we align left, center or right?
                                String align = options.getStringOr("align", "center");

                                if (align.equals("center")) {
                                    int adjust = (width - localWidth) / 2;
                                    localLeft += adjust;
                                } else if (align.equals("right")) {
                                    int adjust = width - localWidth;
                                    localLeft += adjust;
                                }
                            }
                        } else {
                            throw new Exception("No video playing");
                        }
                    }

                    // Other scale types keep the full region bounds.
                    videoRect = new Rectangle(localTop, localLeft, localWidth, localHeight);

                    // We have prepared fine.
                    prepared = true;

                    // Start the video.
                    // When we are using multiple decoders, we need to wait until start is called
                    // READY comes again after every seek or rebuffer; only the first one starts.
                    if ((!AppSettings.isMultipleDecodersEnabled() || startRequested) && !videoStarted)
                        startVideo(videoView);
                }
            } catch (Exception e) {

                Logger.tag("XFA:ExoVideoMedia").error("onPlaybackStateChanged: %s, state: %s, e: %s", describe(), state, e.getMessage());

                // If there is an error, still need to finish: a preloaded widget not yet started
                // ends its own turn when start sees prepareFailed
                if (state == Player.STATE_READY && player != null) {
                    prepareFailed = true;
                    if (tickTask != null && startRequested)
                        handler.postDelayed(tickTask, 1000);
                }
            }
        }
    };

    /**
     * Callers must have set videoRect and seekTo first. videoRect is set in the state 3 branch.
     */
    private void startVideo(View videoView) throws Exception {
        Logger.tag("XFA:ExoVideoMedia").debug("startVideo called: %s", describe());

        // Flip the flag so we don't call start again.
        videoStarted = true;

        // Set up a check to make sure we end the video if all playing goes wrong.
        if (durationSeconds == 0) {
            expiryHandler = new android.os.Handler();
            expiryHandler.postDelayed(playingCheck, duration + 20000 + getRepeatInterval());
        }

        // Transition
        boolean animateStarted = false;
        if (hasTransitionIn()) {
            // Use the animation helper
            try {
                Rectangle inRegion = new Rectangle(top, left, width, height);
                options.animateIn(region.layout.display, videoView, inRegion).start();

                animateStarted = true;
            } catch (Exception ignored) {
                // Ignored.
            }
        }

        // if no animation started, change the layout params
        if (!animateStarted)
            videoView.setLayoutParams(new AbsoluteLayout.LayoutParams(videoRect.width, videoRect.height, videoRect.left, videoRect.top));

        startVideoView(videoView);

        // Set up events for completing.
        if (durationSeconds == 0) {
            long currentTime = SystemClock.uptimeMillis();
            // duration is measured against uptime milliseconds here. Example: duration 30000 and
            // seekTo 5000 end the window 25000 ms from now; an offset past the end plays from 0.
            setTimeWindow(currentTime, currentTime + duration - (seekTo > duration ? 0 : seekTo));

            postStartEvent();
            startChildren();
        } else {
            super.start((int) seekTo);
        }
    }

    private void startVideoView(View videoView) {
        Logger.tag("XFA:ExoVideoMedia").debug("startVideoView: %s, seekTo: %s, video duration: %s", describe(), this.seekTo, duration);
        long seekTo = this.seekTo;
        // An offset past the end of the video is dropped, and playback starts from the beginning.
        if (seekTo > 0 && seekTo > duration) {
            Logger.tag("XFA:ExoVideoMedia").debug("startVideoView: %s, reset seekTo greater than video duration", describe());
            seekTo = 0;
        }

        // Set the layout
        if (!videoView.isInLayout())
            videoView.requestLayout();

        if (seekTo > 0)
            exoPlayer.seekTo(seekTo);

        exoPlayer.play();
    }

    private void checkStarted() {
        // Runs 5000 ms after start. It only acts if playback never began and the widget has not
        // expired.
        if (!videoStarted && !isElapsed() && player != null) {
            Logger.tag("XFA:ExoVideoMedia").warn("StartedCheck. We should have started by now, force expiring.");
            player.runOnUiThread(tickTask);
        }
    }

    private void createViewVideo() {
        Logger.tag("XFA:ExoVideoMedia").debug("createViewVideo: %s", describe());

        // Runs posted on the UI thread, so the widget may have been torn down in between.
        if (!isInitialised()) {
            Logger.tag("XFA:ExoVideoMedia").error("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }

        if (viewCreated)
            Logger.tag("XFA:ExoVideoMedia").error("createViewVideo: %s, already finished", describe());

        ensureHandler();

        // Create the player
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(player.getApplicationContext());

        // Set the scale type for the video view
        if (options.getStringOr("scaleType", "aspect").equals("aspect"))
            builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        else
            builder.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);


        exoPlayer = builder.build();

        // Assign a SurfaceView
        if (AppSettings.isUseSurfaceVideoView()) {
            surfaceView = new SurfaceView(player.getApplicationContext());

            exoPlayer.setVideoSurfaceView(surfaceView);
            moveOffScreen();
        } else {
            // Use a textureView.
            textureView = new TextureView(player.getApplicationContext());
            exoPlayer.setVideoTextureView(textureView);
        }

        exoPlayer.setPlayWhenReady(false);
        exoPlayer.addListener(playerListener);

        // Create the media source.
        MediaItem mediaItem = MediaItem.fromUri(uri);

        exoPlayer.setMediaItem(mediaItem);
        exoPlayer.prepare();

        addViewToScene();

        // This flag is only logged on entry and does not block a second creation.
        viewCreated = true;
    }

    /**
     * Pending checks are cleared first so they cannot fire tickTask after the player is gone.
     */
    private void stopPlayer() {
        try {
            if (startHandler != null) {
                startHandler.removeCallbacks(startedCheck);
                startHandler = null;
            }

            if (expiryHandler != null) {
                expiryHandler.removeCallbacks(playingCheck);
                expiryHandler = null;
            }

            removeViewFromScene();

            if (exoPlayer != null) {
                exoPlayer.removeListener(playerListener);
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
            }
            if (surfaceView != null) {
                surfaceView = null;
            }
            if (textureView != null) {
                textureView = null;
            }
        } catch (Exception e) {
            Log.e(exoVideoMediaTag, "Unknown error in stop. " + describe() + ", e = " + e.getMessage());
        }
    }

    private void checkPlaying() {
        if (!isElapsed() && player != null) {
            Logger.tag("XFA:ExoVideoMedia").warn("PlayingCheck. We should have expired by now, force expiring.");
            player.runOnUiThread(tickTask);
        }
    }

    /**
     * seekTo is not reset here. prepared is, as each new player reports its own READY.
     */
    private void resetFlags() {
        startRequested = false;
        preloaded = false;
        viewCreated = false;
        videoStarted = false;
        prepareFailed = false;
        prepared = false;
    }

    private void applyMute() {
        if (options.getStringOr("mute", "0").equals("1"))
            exoPlayer.setVolume(0);
    }

    @Override
    public void markInitialised() {
        super.markInitialised();

        // Swap our region if we are showFullScreen
        if (getOptions().getStringOr("showFullScreen", "0").equals("1")) {
            Rectangle bounds = this.region.layout.getBounds();
            this.left = bounds.left;
            this.top = bounds.top;
            this.width = bounds.width;
            this.height = bounds.height;
        }
    }

    @Override
    public void dispose() {
        Logger.tag("XFA:ExoVideoMedia").debug("preDestroy: %s", describe());

        stopPlayer();

        super.dispose();
    }

    @Override
    public void markReady() {
        Logger.tag("XFA:ExoVideoMedia").debug("preLoad: %s", describe());

        // While the previous use is still stopping, preload is requested again rather than reusing
        // the player.
        if (isOverlay()) {
            Logger.tag("XFA:ExoVideoMedia").debug("preLoad: still stopping %s", describe());
            requestPreload();
        } else {
            // Always reset the flags
            resetFlags();

            if (AppSettings.isMultipleDecodersEnabled()) {
                // Flip the preload flag
                preloaded = true;

                // Call preload create view.
                Logger.tag("XFA:ExoVideoMedia").debug("preLoad: use multiple decoders, calling create video. %s", describe());

                // Without multiple decoders the view is created later, inside start.
                player.runOnUiThread(createViewTask);
            } else {
                Logger.tag("XFA:ExoVideoMedia").debug("preLoad: do not use multiple decoders. %s", describe());
            }

            super.markReady();
        }
    }

    @Override
    public void start(int seekTo) throws Exception {
        Logger.tag("XFA:ExoVideoMedia").debug("start: Video %s start on position %s", describe(), seekTo);

        startRequested = true;

        // If we have failed to prepare, then expire shortly
        if (prepareFailed) {
            Logger.tag("XFA:ExoVideoMedia").error("start: %s, prepare has already failed, so expire forthwith", describe());

            handler.postDelayed(super.tickTask, 1000);
            return;
        }

        this.seekTo = seekTo;

        // Not preloaded: creation happens now, and the listener starts playback because
        // startRequested is already true.
        if (!preloaded) {
            createViewVideo();
        } else if (prepared && !videoStarted) {
            startVideo(getView());
        } else {
            Logger.tag("XFA:ExoVideoMedia").debug("start: Waiting for onPrepare to finish: %s", describe());
            // Will get called once the player reports it is ready
        }

        // Start remove check
        startHandler = new android.os.Handler();
        startHandler.postDelayed(startedCheck, 5000);
    }

    @Override
    public void stop() {
        Logger.tag("XFA:ExoVideoMedia").debug("stop: %s", describe());
        resetFlags();
        stopPlayer();
        super.stop();
    }

    @Override
    public View getView() {
        // Returns null until createViewVideo has run or after stopPlayer.
        return (AppSettings.isUseSurfaceVideoView()) ? surfaceView : textureView;
    }

    @Override
    public boolean supportsTransitionOut() {
        // Transition out is only possible once a view exists.
        return getView() != null;
    }
}
