package app.media;

import java.io.File;
import java.io.IOException;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppState;

/**
 * A text widget. The text is rendered by the legacy text render script, or the content is cached
 * from the CMS.
 */
public class TextWidget extends WebMedia {
  public final String textTag = "XFA:Text";
  private String textFileName;

  /**
   * Fills the asset template with the text and the render script, and saves the result as a local
   * file.
   */
  private void writeTextHtml(String text) {
    String html;
    try {
      html = readTemplate();
    } catch (IOException ignored) {
      html = "<html></html>";
    }

    this.textFileName = region.layout.getLayoutId() + "_" + region.regionId + "_" + this.mediaId + ".html";

    html = html.replace("[[JavaScript]]", buildScriptTags() + buildRenderScript("text"));
    html = html.replace("[[HeadContent]]", "");
    html = html.replace("[[BodyContent]]", text);
    html = html.replace("[[Width]]", this.width + "");
    html = html.replace("[[Height]]", this.height + "");
    html = html.replace("[[ViewPortWidth]]", this.width + "");

    saveToFile(this.textFileName, html);

    // Point the URI option at the saved file
    this.options.put("uri", "file://" + FileManager.getStorageDir(this.player) + File.separator + this.textFileName);
    setInitialised(true);
  }

  @Override
  public void markInitialised() {
    super.markInitialised();

    this.transparent = this.options.getInt("transparency", 1) == 1;

    // Text given in the options (e.g. the licence notice) has no CMS resource, so it is always
    // built locally; XMDS 4 and above otherwise uses content cached from the CMS.
    String text = this.options.getRawValue("text");
    if (text != null || AppState.getXmdsVersion(player.getApplicationContext(), false) < 4) {
      writeTextHtml(text == null ? "" : text);
    } else {
      cacheWithDefaultInterval();
    }
  }

  @Override
  public void dispose() {
    this.textFileName = null;
    super.dispose();
  }

  @Override
  public boolean isAvailable() {
    return isInitialised();
  }
}
