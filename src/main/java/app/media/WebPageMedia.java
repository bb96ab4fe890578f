/*
 * Shows a web page, taking credentials for HTTP authentication from the URI user info. After the
 * uri option is decoded, a page in mode 1 with no offset and 100 scaling is loaded as it is. When
 * the xmds option is off and the stored XMDS version is below 4, an iframe wrapper that applies
 * zoom and offsets is saved locally and the uri points at it. In the remaining cases the page is
 * cached through cacheWithDefaultInterval.
 */
package app.media;

import app.galrivio.data.LogEntry;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

public class WebPageMedia extends WebMedia {
  public final String webPageTag = "XFA:WebPage";

  private String cacheFileName;

  private void writeIframeHtml() {
    this.transparent = this.options.getInt("transparency", 1) == 1;
    this.useCache = AppSettings.isWebCacheEnabled();
    int modeId = Integer.parseInt(this.options.getStringOr("modeid", "1"));
    int offsetLeft = Integer.parseInt(this.options.getStringOr("offsetLeft", "0"));
    int offsetTop = Integer.parseInt(this.options.getStringOr("offsetTop", "0"));
    double scaling = Double.parseDouble(this.options.getStringOr("scaling", "100"));
    boolean xmds = this.options.getStringOr("xmds", "0").equals("1");

    // If mode is 1, scaling is 100, and offsetLeft and offsetTop are 0
    // then use the URL as-is.
    if (modeId == 1 && offsetLeft == 0 && offsetTop == 0 && scaling == 100) {
      setInitialised(true);
      return;
    }

    if (!xmds && AppState.getXmdsVersion(player.getApplicationContext(), false) < 4) {
      // Make a local file reference using an iframe.
      String iframe = "<html><head>"
          + "<meta name=\"viewport\" content=\"width=" + this.width + ", user-scalable=no, initial-scale=1.0\" />"
          + "</head><body style='margin:0; border:0;'>";

      String zoomStyle = "";

      // Offsets are added to the frame size and removed again by negative margins. With width 800
      // and offsetLeft 100 the frame is 900px wide and shifted 100px left, so its first 100px are
      // hidden.
      double scaledWidth = this.width;
      double scaledHeight = this.height;

      // A scaling of 50 gives zoom: 0.5 and doubles the frame size, so an 800x600 widget gets a
      // 1600x1200 frame that zooms back down to fill it.
      if (scaling != 100) {
        zoomStyle = "zoom: " + (scaling / 100) + ";";
        scaledWidth *= 1.0 / (scaling / 100);
        scaledHeight *= 1.0 / (scaling / 100);
      }

      // Negative margins apply the offsets
      iframe += "<iframe style='border:0;margin-left:-" + offsetLeft + "px; margin-top:-" + offsetTop + "px;" + zoomStyle + "' scrolling=\"no\" width=\""
          + (scaledWidth + offsetLeft) + "px\" height=\""
          + (scaledHeight + offsetTop) + "px\" src=\""
          + this.options.getRawValue("uri") + "\">";

      iframe += "</body></html>";

      // Save the iframe to a file
      this.cacheFileName = region.layout.getLayoutId() + "_" + region.regionId + "_" + this.mediaId + ".html";
      saveToFile(this.cacheFileName, iframe);

      // Point the URI option at the saved file
      this.options.put("uri", "file://" + FileManager.getStorageDir(this.player) + File.separator + this.cacheFileName);
      setInitialised(true);
    } else {
      cacheWithDefaultInterval();
    }
  }

  @Override
  public void markInitialised() {
    super.markInitialised();

    try {
      // The value is decoded before parsing, so user info such as user:pass is found and stored as
      // the username and password options that the WebView auth handler reads.
      this.options.put("uri", URLDecoder.decode(this.options.getRawValue("uri"), "UTF-8"));

      URI theUri = new URI(this.options.getRawValue("uri"));
      String userInfo = theUri.getUserInfo();

      if (userInfo != null) {
        // Only the first two colon parts are used; user info without a colon throws, which is
        // caught and reported, and the rest of initialisation is skipped.
        String[] authParts = userInfo.split(":");
        this.options.put("username", authParts[0]);
        this.options.put("password", authParts[1]);
      }
    } catch (Exception e) {
      TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, "WebPage", "Initialize error due to bad encoding of URI for MediaId " + this.getMediaId()));
      return;
    }

    writeIframeHtml();
  }

  @Override
  public void dispose() {
    try {
      this.cacheFileName = null;
    } catch (Exception e) {
      TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), webPageTag, "Exception in predestroy: " + e.getMessage()));
    }

    super.dispose();
  }

  @Override
  public boolean isAvailable() {
    return isInitialised();
  }
}
