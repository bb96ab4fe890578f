/*
 * Builds an embedded HTML widget that the inherited WebView shows. On initialise it reads the
 * transparency and cache settings. When the stored XMDS version is 4 or more, it caches the page
 * through cacheWithDefaultInterval. Otherwise it fills the asset template with script tags, the
 * head and body options and the widget size, saves the result, and points the uri option at the
 * saved file.
 */
package app.media;

import java.io.File;
import java.io.IOException;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.AppState;

/**
 * An embedded media widget.
 */
public class EmbeddedMedia extends WebMedia {
  public final String embeddedTag = "XFA:Embedded";
  private String embedFileName;

  private void writeEmbeddedHtml() {
    String embedded;
    try {
      // If the template asset can't be read, an empty page is used, so the placeholders below find
      // nothing to replace.
      embedded = readTemplate();
    } catch (IOException ignored) {
      embedded = "<html></html>";
    }

    // Build up the embedded content from our various components
    this.embedFileName = region.layout.getLayoutId() + "_" + region.regionId + "_" + this.mediaId + ".html";

    String scripts = buildScriptTags();
    embedded = embedded.replace("[[JavaScript]]", scripts);
    embedded = embedded.replace("[[HeadContent]]", this.options.getStringOr("embedScript", ""));
    embedded = embedded.replace("[[BodyContent]]", this.options.getStringOr("embedHtml", ""));
    // [[Width]] and [[ViewPortWidth]] both get the widget width; a width of 800 puts 800 in both.
    embedded = embedded.replace("[[Width]]", this.width + "");
    embedded = embedded.replace("[[Height]]", this.height + "");
    embedded = embedded.replace("[[ViewPortWidth]]", this.width + "");

    // Save the embedded content to a file
    saveToFile(this.embedFileName, embedded);

    // Point the URI option at the saved file
    this.options.put("uri", "file://" + FileManager.getStorageDir(this.player) + File.separator + this.embedFileName);
    setInitialised(true);
  }

  @Override
  public void markInitialised() {
    super.markInitialised();

    this.transparent = this.options.getInt("transparency", 1) == 1;
    this.useCache = AppSettings.isWebCacheEnabled();

    // At version 4 or above the page comes from the download cache, and no template file is
    // written.
    if (AppState.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
      cacheWithDefaultInterval();
    } else {
      writeEmbeddedHtml();
    }
  }

  @Override
  public void dispose() {
    try {
      this.embedFileName = null;
    } catch (Exception ignored) {
    }

    super.dispose();
  }

  @Override
  public boolean isAvailable() {
    return isInitialised();
  }
}
