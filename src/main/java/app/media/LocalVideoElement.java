package app.media;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.org.galrivio.player.FileManager;

public class LocalVideoElement extends VideoMedia {
    public final String localVideoTag = "XFA:LocalVideo";

    @Override
    public void markInitialised(){
        super.markInitialised();
        try {
            // The uri is URL-decoded before parsing; if decoding fails (e.g. a '%' not followed by
            // two hex digits), the widget is marked not initialised.
            videoUri = Uri.parse(URLDecoder.decode(options.getRawValue("uri"), "UTF-8"));
            this.setInitialised(true);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            this.setInitialised(false);
        }
    }

    @Override
    public boolean isAvailable() {
        if (!isInitialised()) {
            return false;
        } else {
            // A temp entry against the uri marks a recorded failure for this file.
            return !FileManager.getInstance(player).hasTempEntry(
                options.getRawValue("uri")
            );
        }
    }
}
