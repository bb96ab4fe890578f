package app.media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import app.galrivio.data.LogEntry;

import java.io.File;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * A widget for audio
 */
public class AudioMedia extends MediaWidget {
  public final String audioTag = "XFA:Audio";
  protected MediaPlayer mediaPlayer;
  protected Uri mediaUri;

  @Override
  public void markInitialised() {
    super.markInitialised();

    String path = this.options.getRawValue("uri");

    // the media file is downloaded from the CMS into private storage
    File f = FileManager.getFile(player, path);

    // The file must be valid for FileManager, exist, and be a regular file.
    if (!FileManager.getInstance(player).isFileValid(player, path) || !f.exists() || !f.isFile()) {
      setInitialised(false);
    } else {
      this.mediaUri = Uri.parse("file://" + f.getAbsolutePath());
      setInitialised(true);
    }
  }

  @Override
  public View getView() {
    // Audio has no view.
    return null;
  }

  @Override
  public void start(int timeOffset) throws Exception {
    // A looping widget without a region takes its parent's duration.
    if (this.region == null
        && this.parent != null
        && this.options.getInt("loop", 0) == 1) {
      this.durationSeconds = this.parent.durationSeconds;
    }

    this.mediaPlayer = MediaPlayer.create(this.player.getApplicationContext(), this.mediaUri);

    // The platform cannot prepare this file: it is listed as an error would list it, and the
    // callers report the failure and move on.
    if (this.mediaPlayer == null) {
      if (AppSettings.isBlacklistVideo()) {
        FileManager.getInstance(player).putTempEntry(options.getRawValue("uri"), "Unsupported Audio. Cannot prepare.");
      }
      throw new Exception("Cannot play audio. Uri=" + mediaUri + ".");
    }

    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      public boolean onError(MediaPlayer mp, int what, int extra) {
        try {
          TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), audioTag, "Cannot play audio. Uri=" + mediaUri + ". What=" + what + ". Extra=" + extra + "."));

          // Server-died errors are not put in the unsupported list. Other errors are listed only
          // if blacklisting is enabled.
          if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            if (AppSettings.isBlacklistVideo()) {
              // Write this file into our unsupported file list
              FileManager.getInstance(player).putTempEntry(options.getRawValue("uri"), "Unsupported Audio. What=" + what + ". Extra=" + extra + ".");
            }
          }

          // Ticks after one second so the widget moves on.
          handler.postDelayed(tickTask, 1000);
        } catch (Exception e) {
          TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, audioTag, "Exception in onError: " + e.getMessage()));
        }

        // Returning true marks the error as handled, so the completion listener is not called as
        // well.
        return true;
      }
    });

    // A duration of 0 means play to the end. Completion then ticks on the UI thread, and
    // super.start is skipped, so only the start event is posted and the children are started.
    if (this.durationSeconds == 0) {
      this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          try {
            player.runOnUiThread(tickTask);
          } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, audioTag, "Exception in onCompletion: " + e.getMessage()));
          }
        }
      });

      postStartEvent();
      startChildren();
    } else {
      super.start(timeOffset);
    }

    ensureHandler();

    // Set looping for media defined with a duration
    if (this.durationSeconds > 0 && this.options.getStringOr("loop", "0").equals("1"))
      this.mediaPlayer.setLooping(true);

    Float volume = this.options.getFloat("volume", 1.0f);
    // The same volume goes to both channels; it defaults to 1.0.
    this.mediaPlayer.setVolume(volume, volume);
    this.mediaPlayer.start();
  }

  /**
   * Stop
   */
  @Override
  public void stop() {
    // Errors while stopping are swallowed so that super.stop always runs.
    try {
      if (null != this.mediaPlayer) {
        if (this.mediaPlayer.isPlaying())
          this.mediaPlayer.stop();

        this.mediaPlayer.reset();
        this.mediaPlayer.release();
        this.mediaPlayer = null;
      }
    } catch (Exception e) {
      // Do nothing
    }

    super.stop();
  }

  @Override
  public boolean isAvailable() {
    return isInitialised();
  }

  @Override
  public boolean supportsTransitionOut() {
    return false;
  }
}
