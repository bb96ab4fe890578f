package app.media;

import android.net.Uri;

import java.io.File;

import uk.org.galrivio.player.FileManager;

/**
 * A video widget for library files, played through the Android video views.
 */
public class VideoWidget extends VideoMedia {
    public final String videoTag = "XFA:Video";

    @Override
    public void markInitialised() {
        super.markInitialised();

        File f = FileManager.getFile(player, options.getRawValue("uri"));

        // The file must exist when the widget is initialised; isAvailable checks it again.
        if (!f.exists() || !f.isFile()) {
            this.setInitialised(false);
        } else {
            videoUri = Uri.parse("file://" + f.getAbsolutePath());
            this.setInitialised(true);
        }
    }

    @Override
    public boolean isAvailable() {
        if (!isInitialised()) {
            return false;
        }

        // If the file is still available to us, then we are able to render
        return FileManager.getInstance(player).isFileValid(player, options.getRawValue("uri"));
    }
}
