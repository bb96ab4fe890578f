package app.media;

import android.net.Uri;

import uk.org.galrivio.player.FileManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HlsMedia extends ExoPlayerMedia {
    public final String tag = "XFA:Hls";

    @Override
    public void markInitialised()
    {
        super.markInitialised();

        try {
            // The decoded value is used for playback. The blacklist lookup below uses the raw
            // value, matching the key written on player errors.
            uri = Uri.parse(URLDecoder.decode(options.getRawValue("uri"), "UTF-8"));
            setInitialised(true);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // If we cannot understand the URI then we are not initialised.
            setInitialised(false);
        }
    }

    @Override
    public boolean isAvailable()
    {
        if (!isInitialised())
            return false;

        // Is there a blacklist entry for this uri?
        return !FileManager.getInstance(player).hasTempEntry(options.getRawValue("uri"));
    }
}
