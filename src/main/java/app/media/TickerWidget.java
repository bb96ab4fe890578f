package app.media;

import app.galrivio.data.LogEntry;
import app.rss.FeedFetcher;
import app.rss.FeedItem;

import java.io.File;
import java.io.IOException;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.xmds.AppState;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * A ticker widget. On XMDS 4 and above the content is cached from the CMS; before that the RSS
 * feed named by the uri is read and its items are rendered by the legacy text render script.
 */
public class TickerWidget extends WebMedia {
  public final String tickerTag = "XFA:Ticker";
  private String tickerFileName;

  /**
   * One item per feed entry, from the "template" option with [Title], [Description], [Link] and
   * [Date] filled in.
   */
  private String buildItems() throws Exception {
    String template = this.options.getStringOr("template", "[Title]");
    StringBuilder items = new StringBuilder();

    for (FeedItem item : new FeedFetcher(player, this.options.getRawValue("uri")).fetch()) {
      items.append("<div class='item'>")
          .append(template
              .replace("[Title]", item.getTitle() == null ? "" : item.getTitle())
              .replace("[Description]", item.getDescription() == null ? "" : item.getDescription())
              .replace("[Link]", item.getLink() == null ? "" : item.getLink())
              .replace("[Date]", item.getPubDate() == null ? "" : item.getPubDate()))
          .append("</div>");
    }
    return items.toString();
  }

  private void writeTickerHtml() {
    String html;
    try {
      html = readTemplate();
    } catch (IOException ignored) {
      html = "<html></html>";
    }

    String items;
    try {
      items = buildItems();
    } catch (Exception e) {
      TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, tickerTag, "Unable to read the feed for " + mediaId + ". E = " + e.getMessage()));
      setInitialised(false);
      return;
    }

    this.tickerFileName = region.layout.getLayoutId() + "_" + region.regionId + "_" + this.mediaId + ".html";

    html = html.replace("[[JavaScript]]", buildScriptTags() + buildRenderScript("ticker"));
    html = html.replace("[[HeadContent]]", "");
    html = html.replace("[[BodyContent]]", items);
    html = html.replace("[[Width]]", this.width + "");
    html = html.replace("[[Height]]", this.height + "");
    html = html.replace("[[ViewPortWidth]]", this.width + "");

    saveToFile(this.tickerFileName, html);

    // Point the URI option at the saved file
    this.options.put("uri", "file://" + FileManager.getStorageDir(this.player) + File.separator + this.tickerFileName);
    setInitialised(true);
  }

  @Override
  public void markInitialised() {
    super.markInitialised();

    this.transparent = this.options.getInt("transparency", 1) == 1;

    // XMDS 4 and above uses content cached from the CMS; older versions build the page locally.
    if (AppState.getXmdsVersion(player.getApplicationContext(), false) >= 4) {
      cacheWithDefaultInterval();
    } else {
      writeTickerHtml();
    }
  }

  @Override
  public void dispose() {
    this.tickerFileName = null;
    super.dispose();
  }

  @Override
  public boolean isAvailable() {
    return isInitialised();
  }
}
