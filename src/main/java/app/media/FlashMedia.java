/*
 * Builds a local HTML page that embeds the SWF named by the "uri" option at the widget's width and
 * height, saves it, and points "uri" at that page for the WebMedia base to load. Availability
 * depends only on initialisation.
 */
package app.media;

import uk.org.galrivio.player.FileManager;

import java.io.File;

public class FlashMedia extends WebMedia
{
    public final String tag = "XFA:Flash";
    private String htmlFile;

    public FlashMedia()
    {
    }

    @Override
    public void markInitialised() {
        super.markInitialised();

        this.transparent = false;

        // Create a new file name for the HTML we want to use.
        this.htmlFile = region.layout.getLayoutId() + "_" + region.regionId + "_" + mediaId + ".html";

        String sep = File.separator;
        String href = "file://" + FileManager.getStorageDir(player) + sep + options.getRawValue("uri");
        // Falls back to black when no background colour is set.
        String bgBody = options.getStringOr("background-color", "#000");

        String html = "<html><head><meta name=\"viewport\" content=\"width=" + width + ", user-scalable=no, initial-scale=1.0\" /></head>";
        html += "\t<body style='margin:0; border:0; background-color: " + bgBody + "'>";
        html += "<object width='" + width + "' height='" + height + "'>";
        html += "\t<param name='movie' value='" + href + "' />";
        html += "\t<param name='WMODE' value='transparent' />";
        html += "\t<embed src='" + href + "' wmode='transparent' width='" + width + "' height='" + height + "' type='application/x-shockwave-flash' pluginspage='http://www.macromedia.com/go/getflashplayer' />";
        html += "</object>";
        html += "</body></html>";

        saveToFile(this.htmlFile, html);

        // Overwrite the options stored for uri.
        options.put("uri", "file://" + FileManager.getStorageDir(player) + sep + this.htmlFile);

        setInitialised(true);
    }

    @Override
    public void dispose()
    {
        try {
            htmlFile = null;
        }
        catch (Exception e) {
            // nothing to do
        }

        super.dispose();
    }

    @Override
    public boolean isAvailable() {

        if (!isInitialised())
            return false;

        return true;
    }
}
