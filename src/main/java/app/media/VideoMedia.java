package app.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.VideoView;

import com.sprylab.android.widget.TextureVideoView;

import app.galrivio.data.LogEntry;
import app.diagnostics.Logger;

import java.lang.ref.WeakReference;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Rectangle;
import uk.org.galrivio.workaround.StretchVideoView;
import uk.org.galrivio.workaround.XiboTextureVideoView;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Widget to render video
 */
public abstract class VideoMedia extends MediaWidget {
    private WeakReference<XiboTextureVideoView> textureViewRef;
    private WeakReference<VideoView> videoViewRef;
    private Rectangle layoutRect;
    private Handler expiryHandler;
    private Handler playingCheckHandler;
    private final String videoMediaTag = "XFA:VideoMedia";
    private boolean preloadStarted = false;
    private boolean viewCreated = false;
    private boolean startRequested = false;
    private boolean videoStarted = false;
    private boolean prepared = false;
    private boolean prepareFailed = false;
    private int duration = 0;

    Uri videoUri;

    private final Runnable startedCheck = this::checkStarted;
    private final Runnable playingCheck = this::checkPlaying;
    private long seekPosition = 0;

    private final MediaPlayer.OnCompletionListener completionListener = mp -> onVideoCompleted(mp);

    private void onVideoCompleted(MediaPlayer mp) {
        try {
            // Looping applies only with a configured duration. With durationSeconds == 0, the
            // video length itself decides expiry.
            if(this.durationSeconds > 0 && this.options.getStringOr("loop", "0").equals("1")) {
                if(!mp.isPlaying()) {
                    this.applyMute(mp);
                    mp.start();
                }

                // Seek back to zero so the next loop plays from the start.
                mp.seekTo(0);
            } else if(this.durationSeconds == 0) {
                // Requesting expire immediately rather than waiting for tick.
                player.runOnUiThread(tickTask);
            }
        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(this.player.getApplicationContext(), LogEntry.TYPE_AUDIT, videoMediaTag,"Exception in onCompletion: " + e.getMessage()));
        }
    }

    @Override
    public void markInitialised() {
        super.markInitialised();

        // Apply showFullScreen.
        String showFullScreen = this.getOptions().getStringOr("showFullScreen", "0");
        if(showFullScreen.equals("1")) {
            // Set a layout rectangle.
            Rectangle rect = region.layout.getBounds();
            // Overrides the widget rectangle before onPrepared fits the video into it.
            this.left = rect.left;
            this.top = rect.top;
            this.width = rect.width;
            this.height = rect.height;
        }
    }

    @Override
    public void dispose() {
        // The views and pending checks are released before the base class disposes.
        this.releaseView();

        super.dispose();
    }

    @Override
    public void markReady() {
        Logger.tag(videoMediaTag).debug("preLoad: %s", describe());
        // An overlay here means the previous run is still being disposed, so the preload is
        // requested again later.
        if(!isOverlay()) {
            resetState();
            // When multiple decoders are enabled, create the video view now.
            if(AppSettings.isMultipleDecodersEnabled()) {
                // Marks the view as created so start does not create a second one.
                preloadStarted = true;
                Logger.tag(videoMediaTag).debug("preLoad: use multiple decoders, calling create video. %s", describe());
                player.runOnUiThread(createViewRunnable);
            } else {
                Logger.tag(videoMediaTag).debug("preLoad: do not use multiple decoders. %s", describe());
            }
            super.markReady();
        } else {
            // We're still disposing, so we just need to wait.
            Logger.tag(videoMediaTag).debug("preLoad: still stopping %s", describe());
            requestPreload();
        }
    }

    @Override
    public void start(int pos) throws Exception {
        Logger.tag(videoMediaTag).debug("start: Video %s start on position %s", describe(), pos);
        startRequested = true;

        if (prepareFailed) {
            Logger.tag(videoMediaTag).warn("start: %s, prepare has already failed, so expire forthwith", describe());
            // prepareFailed, so expire forthwith
            handler.postDelayed(tickTask, 1000);
            return;
        }

        // Stored before the view is created, because startVideo and startVideoView read it,
        // possibly from onPrepared.
        seekPosition = pos;

        // Create the view now, or start it if it is already prepared
        if (!this.preloadStarted) {
            // Either no preload was done, or the view is already started or still preparing and
            // onPrepared will start it.
            createViewVideo();
        } else if(!prepared || videoStarted) {
            Logger.tag(videoMediaTag).debug("start: Waiting for onPrepare to finish: %s", describe());
        } else {
            startVideo(getView());
        }

        // If we're still not started after 5 seconds, then run the tick action.
        expiryHandler = new Handler();
        // startedCheck force-expires the widget if nothing has started by then. releaseView
        // cancels it.
        expiryHandler.postDelayed(startedCheck, 5000);
    }

    private void resetState() {
        startRequested = false;
        preloadStarted = false;
        viewCreated = false;
        videoStarted = false;
        prepareFailed = false;
        // Each new view reports its own onPrepared.
        prepared = false;
    }

    private void applyMute(MediaPlayer mp) {
        // Check if we need to mute the video.
        String mute = options.getStringOr("mute", "0");
        if(mute.equals("1")) {
            mp.setVolume(0f, 0f);
        }
    }

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Set first, so a start that arrives later expires the widget instead of waiting for
            // a prepare that will not come.
            prepareFailed = true;
            try {

                Logger.tag(videoMediaTag).warn("mOnErrorListener: %s", describe());
                Logger.tag(videoMediaTag).error("Cannot display video. Uri=%s. What=%s. Extra=%s",
                        videoUri, whatErrorMessage(what), extraErrorMessage(extra));

                // Blacklist this widget.
                if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED && AppSettings.isBlacklistVideo()) {
                    FileManager.getInstance(VideoMedia.this.player).putTempEntry(
                            VideoMedia.this.options.getRawValue("uri"),
                            "Unsupported Video. Error: " + whatErrorMessage(what) + ", Detail: " + extraErrorMessage(extra) + ".");
                }

                // Without a start request, only prepareFailed is set, and start handles the
                // expiry.
                if(startRequested) {
                    // Tick to expire this widget
                    //  this provides some asynchronicity.
                    handler.postDelayed(tickTask, 1000);
                }
            } catch (Exception e) {
                // No throwing inside this callback
                TaskDispatcher.reportError(new LogEntry(VideoMedia.this.player.getApplicationContext(), LogEntry.TYPE_AUDIT, videoMediaTag,"Exception in onError: " + e.getMessage()));
            }

            // Returning true marks the error as handled.
            return true;
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            Logger.tag(videoMediaTag).debug("onPrepared: %s, region running: %s", describe(), isInitialised());

            if(!isInitialised()) {
                // The media has been stopped whilst we were assembling the views.
                return;
            }

            try {
                View videoView = getView();
                if(videoView == null)
                    throw new Exception("VideoView is null");

                this.onPrepared(videoView, mp);

                // Set only after layoutRect is computed, because start calls startVideo directly
                // once prepared.
                prepared = true;

                // useMultipleDecoders controls whether we load the view during markReady, or if we do it just in time when we create the view.
                if (!AppSettings.isMultipleDecodersEnabled() || startRequested)
                    VideoMedia.this.startVideo(videoView);
            }
            catch (Exception e) {
                // No throwing inside this callback
                Logger.tag(videoMediaTag).warn("onPrepared: %s, e: %s", describe(), e.getMessage());

                // Expire this media.
                if(!(player == null) && tickTask != null){
                    //     this provides some asynchronicity.
                    handler.postDelayed(tickTask, 1000);
                }
            }
        }

        private void onPrepared(final View videoView, MediaPlayer mp) {
            duration = mp.getDuration();

            mp.setLooping(false);
            applyMute(mp);

            int width = VideoMedia.this.width;
            int height = VideoMedia.this.height;

            int top = VideoMedia.this.top;
            int left = VideoMedia.this.left;

            if(options.getStringOr("scaleType", "aspect").equals("aspect")) {

                // Ratios are width over height, so a larger video ratio means the video is wider
                // than the widget and gets letterboxed. For example, a 1920x800 video in a
                // 1920x1080 widget gives 2.4 > 1.78, so height = 800 and a middle valign adds
                // (1080 - 800) / 2 = 140 to top.
                float vRatio = mp.getVideoWidth() / (float)mp.getVideoHeight();
                float aRatio = (float)VideoMedia.this.width / VideoMedia.this.height;

                if(vRatio > aRatio) {
                    height = (int)(width / vRatio);

                    String valign = options.getStringOr("valign", "middle");
                    if (valign.equals("middle")) {
                        // Middle
                        top = top + ((VideoMedia.this.height - height) / 2);
                    } else if (valign.equals("bottom")) {
                        top = top + (VideoMedia.this.height - height);
                    }
                } else {
                    // Narrower video is pillarboxed. For example, a 1080x1920 video in 1920x1080
                    // gives width = 0.5625 * 1080 = 607, and a center align adds (1920 - 607) / 2
                    // = 656 to left.
                    width = (int)(vRatio * height);

                    String halign = options.getStringOr("align", "center");
                    if(halign.equals("center")) {
                        left = left + ((VideoMedia.this.width - width) / 2);
                    } else if(halign.equals("right")) {
                        left = left + (VideoMedia.this.width - width);
                    }
                }
            }

            // With any scaleType other than aspect, this is the full widget rectangle, and the
            // view fills it.
            VideoMedia.this.layoutRect = new Rectangle(top, left, width, height);
        }
    };

    private void startVideo(final View videoView) throws Exception {
        Logger.tag(videoMediaTag).debug("startVideo called: %s", describe());

        videoStarted = true;

        // Handler to call back after the view has played, so that we expire this media
        if (this.durationSeconds == 0) {
            playingCheckHandler = new Handler();
            // postDelayed in millis. Video duration plus a 10 second grace period
            // Millis
            long playingCheckWindow = duration + 10000 + this.getRepeatInterval();
            playingCheckHandler.postDelayed(playingCheck, playingCheckWindow);
        }

        // We might have a transition in, which we start now.
        boolean transitioning = hasTransitionIn();
        if (transitioning) {
            try {
                // The transition animates over the full widget rectangle, not the aspect-fitted
                // layoutRect.
                Rectangle rect = new Rectangle(top, left, width, height);
                options.animateIn(region.layout.display, videoView, rect).start();
            } catch (Exception e) {
                // If the animation fails, fall through to plain layout params so the view is still
                // positioned.
                transitioning = false;
            }
        }

        if (!transitioning) {
            // Then just set the layout
            videoView.setLayoutParams(new AbsoluteLayout.LayoutParams(
                    layoutRect.width, layoutRect.height, layoutRect.left, layoutRect.top));
        }

        // Start the video at the desired position
        startVideoView(videoView);

        // Grab a millis timecode and set the time window
        long now = SystemClock.uptimeMillis();
        if (this.durationSeconds == 0) {
            // The window covers only the part still to play. For example, a 30000 ms video started
            // at 5000 ms ends 25000 ms from now; a start past the end plays from 0.
            setTimeWindow(now, now + duration - (seekPosition > duration ? 0 : seekPosition));

            // Send the event we've started.
            postStartEvent();

            // Start any children we might have
            startChildren();
        }
        else
            super.start((int) seekPosition);
    }

    private void startVideoView(View videoView) {
        Logger.tag(videoMediaTag).debug("startVideoView: %s, seekTo: %s, video duration: %s", describe(), seekPosition, duration);

        long seekTo = seekPosition;
        // A seek past the end is replaced with a start from zero rather than passed to the view.
        if (seekTo > 0 && seekTo > duration) {
            Logger.tag(videoMediaTag).debug("startVideoView: %s, reset seekTo greater than video duration", describe());
            seekTo = 0;
        }

        if (!videoView.isInLayout())
            videoView.requestLayout();

        if (videoView instanceof VideoView) {
            VideoView surfaceVideoView = (VideoView) videoView;

            if (seekTo > 0) surfaceVideoView.seekTo((int) seekTo);
            if (!surfaceVideoView.isPlaying()) surfaceVideoView.start();
        } else {
            // Any view that is not a VideoView is assumed to be the texture view, the only other
            // kind createViewVideo builds.
            TextureVideoView textureVideoView = (XiboTextureVideoView) videoView;
            if (seekTo > 0) textureVideoView.seekTo((int) seekTo);
            if (!textureVideoView.isPlaying()) textureVideoView.start();
        }
    }

    /**
     * Force expiry when the video has not started in time.
     */
    private void checkStarted() {
        // Runs 5 seconds after start and only acts if the video never started and the widget has
        // not already elapsed.
        if(!this.videoStarted && !isElapsed()) {
            if(player != null) {
                // Request the expiry action.
                Logger.tag(videoMediaTag).error("StartedCheck. We should have started by now, force expiring.");
                player.runOnUiThread(tickTask);
            }
        }
    }

    private void checkPlaying() {
        // Fallback for when no completion callback arrives within the playing-check window.
        if(!isElapsed()) {
            if(player != null) {
                // Request the expiry action
                Logger.tag(videoMediaTag).error("PlayingCheck. We should have expired by now, force expiring.");
                player.runOnUiThread(tickTask);
            }
        }
    }

    @Override
    public void stop() {
        Logger.tag(videoMediaTag).debug("stop: %s", describe());

        // State is reset before release, so a later markReady starts from a clean state.
        resetState();

        releaseView();

        super.stop();
    }

    @Override
    public View getView() {
        // The texture view takes precedence. Either reference can yield null once its view is
        // collected.
        if (textureViewRef != null)
            return this.textureViewRef.get();

        if (videoViewRef != null)
            return this.videoViewRef.get();

        return null;
    }

    // True when a texture view or a video view exists
    @Override
    public boolean supportsTransitionOut() {
        return textureViewRef != null || videoViewRef != null;
    }

    private final Runnable createViewRunnable = this::createViewVideo;

    private void createViewVideo() {
        Logger.tag(videoMediaTag).debug("createViewVideo: %s", describe());

        // onPrepared and this method may run after the widget was stopped, so they bail out when
        // it is no longer initialised.
        if (!isInitialised()) {
            Logger.tag(videoMediaTag).warn("createViewVideo: %s, Media no longer initialised", describe());
            return;
        }

        if (viewCreated) {
            Logger.tag(videoMediaTag).warn("createViewVideo: %s, already finished", describe());
        }

        if(AppSettings.isUseSurfaceVideoView()) {
            final VideoView videoView;
            if (options.getStringOr("scaleType", "aspect").equals("aspect")) {
                videoView = new VideoView(player.getApplicationContext());
            } else {
                videoView = new StretchVideoView(player.getApplicationContext());
            }
            videoViewRef = new WeakReference<>(videoView);

            // Set the handler
            ensureHandler();

            // Listeners are attached before setVideoURI, so prepare and error callbacks for this
            // uri reach them.
            videoView.setOnCompletionListener(completionListener);

            videoView.setOnErrorListener(errorListener);

            videoView.setOnPreparedListener(preparedListener);

            videoView.setVideoURI(videoUri);

            // Move the video off scene.. we will add it back in the correct position when we start
            // the video
            moveOffScreen();
        } else {
            // Create a new view.
            final XiboTextureVideoView videoView = new XiboTextureVideoView(player.getApplicationContext(), null);
            textureViewRef = new WeakReference<>(videoView);

            if (!options.getStringOr("scaleType", "aspect").equals("aspect")) {
                // Non-aspect scaling makes the texture view fill its bounds, matching what
                // StretchVideoView does on the surface path.
                videoView.setOverrideOnMeasure(true);
            }

            // Set the handler
            ensureHandler();

            videoView.setOnCompletionListener(completionListener);

            videoView.setOnErrorListener(errorListener);

            videoView.setOnPreparedListener(preparedListener);

            videoView.setVideoURI(videoUri);
        }

        // Add the view to the scene.
        addViewToScene();
        // Set only after the view has been added to the scene.
        viewCreated = true;
    }

    private void releaseView() {
        try {
            if (textureViewRef != null) {
                TextureVideoView videoView = this.textureViewRef.get();
                if (videoView.isPlaying())
                    videoView.stopPlayback();

                this.removeViewFromScene();

                this.textureViewRef.clear();
                this.textureViewRef = null;
            }

            if (videoViewRef != null) {
                VideoView videoView = this.videoViewRef.get();

                if (videoView.isPlaying())
                    videoView.stopPlayback();

                this.removeViewFromScene();

                this.videoViewRef.clear();
                this.videoViewRef = null;
            }

            // Cancel the pending checks
            if (expiryHandler != null) {
                // Removing the callbacks stops a stopped widget from being ticked by a stale
                // check.
                expiryHandler.removeCallbacks(startedCheck);

                expiryHandler = null;
            }

            if (playingCheckHandler != null) {
                playingCheckHandler.removeCallbacks(playingCheck);

                playingCheckHandler = null;
            }
        } catch (Exception e) {
            // Errors are only logged, so stop and dispose always continue to their super calls.
            Log.e(videoMediaTag, "Unknown error in stop. " + describe() + ", e = " + e.getMessage());
        }
    }

    private String whatErrorMessage(int what) {
        String whatMsg;
        switch(what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                whatMsg = "Media Server Died";
                break;
            // Only a server death is named. Every other code reads as unknown.
            default:
                whatMsg = "Unknown Error";
                break;
        }

        return whatMsg;
    }

    private String extraErrorMessage(int extra) {
        String extraMsg;

        switch(extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                extraMsg = "I/O Error";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                extraMsg = "Malformed Video";
                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                extraMsg = "Not valid for progressive playback";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                extraMsg = "Timed out preparing";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                extraMsg = "Unsupported Codec or Container";
                break;
            default:
                // Codes not listed appear as their raw number.
                extraMsg = "Device Dependent Error Code " + extra;
                break;
        }

        return extraMsg;
    }
}
