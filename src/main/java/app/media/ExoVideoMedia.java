package app.media;

import android.net.Uri;

import java.io.File;

import uk.org.galrivio.player.FileManager;

/**
 * A video widget.
 */
public class ExoVideoMedia extends ExoPlayerMedia {
  public final String exoTag = "XFA:ExoVideo";

  @Override
  public void markInitialised() {
    super.markInitialised();

    File f = FileManager.getFile(player, this.options.getRawValue("uri"));

    // The file must exist when the widget is initialised. isAvailable checks its validity again on
    // every call, so it can become unavailable later.
    if (!f.exists() || !f.isFile()) {
      setInitialised(false);
    } else {
      uri = Uri.parse("file://" + f.getAbsolutePath());
      setInitialised(true);
    }
  }

  @Override
  public boolean isAvailable() {
    if (!isInitialised()) return false;

    // If the file is still available to us, then we are able to render
    return FileManager.getInstance(player).isFileValid(player, this.options.getRawValue("uri"));
  }
}
