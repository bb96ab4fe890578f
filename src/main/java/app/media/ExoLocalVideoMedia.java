package app.media;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.org.galrivio.player.FileManager;

/**
 * A video widget for locally added files.
 */
public class ExoLocalVideoMedia extends ExoPlayerMedia {
  public final String exoLocalTag = "XFA:ExoLocalVideo";

  @Override
  public void markInitialised() {
    super.markInitialised();

    try {
      // The uri is stored decoded and marks the widget initialised without checking the file.
      // isAvailable looks the blacklist up with the raw option.
      uri = Uri.parse(URLDecoder.decode(this.options.getRawValue("uri"), "UTF-8"));
      setInitialised(true);
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      setInitialised(false);
    }
  }

  @Override
  public boolean isAvailable() {
    if (!isInitialised()) return false;

    // If we are a locally added file, then we will be available, as long as we are not temporarily blacklisted
    return !FileManager.getInstance(player).hasTempEntry(options.getRawValue("uri"));
  }
}
