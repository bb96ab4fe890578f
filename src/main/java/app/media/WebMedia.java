/*
 * Shows web content in a WebView that is created on the UI thread and kept off-screen until start,
 * which then navigates it and places or animates it into the widget's rectangle. markReady clears
 * the cycle flags and posts the build. start either starts an existing view or records the request
 * for the build to act on. stop and dispose both destroy the view. The utility methods serve
 * subclasses in two ways: they cache a page downloaded per layout, region and media id, read a
 * duration marker from it and point the uri option at the local server URL; or they build HTML
 * from a template asset and save it to storage.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import app.error.InvalidLayoutException;
import app.galrivio.data.LogEntry;
import app.diagnostics.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Rectangle;
import uk.org.galrivio.xmds.AppSettings;
import uk.org.galrivio.xmds.ResourceDownloader;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * Shows a page in a WebView. markReady builds the view on the UI thread, and start may arrive
 * before or after that. startRequested and initialiseFinished make sure the page is started
 * exactly once in either order.
 */
public class WebMedia extends MediaWidget {
  public final String webViewTag = "XFA:WebView";
  /**
   * Set by subclasses; when true the view gets a transparent background and, unless hardware
   * acceleration mode is 1, a software layer.
   */
  boolean transparent;
  /**
   * Picks the WebView cache mode: LOAD_DEFAULT when true, LOAD_NO_CACHE when false.
   */
  boolean useCache;
  private WebView webView;
  /**
   * Set by start; if the view is built afterwards, initialiseWebView both navigates and starts it.
   */
  private boolean startRequested;
  /**
   * Set by markReady before it posts the build, so a start that follows does not build a second
   * view itself.
   */
  private boolean initialiseStarted;
  /**
   * True only once the view exists and is in the scene; start relies on it to know startWebView
   * has a view to work on.
   */
  private boolean initialiseFinished;
  /**
   * Read from the isPreNavigate option; when 1 the page loads while still off-screen, before
   * start.
   */
  private boolean preNavigate;
  /**
   * Keeps loadUrl to one call per cycle, whether the page loaded at build time or in startWebView;
   * cleared by resetState.
   */
  private boolean navigated;

  private boolean cacheRequested;

  public WebMedia() {
    transparent = true;
    useCache = true;
    startRequested = false;
    initialiseStarted = false;
    initialiseFinished = false;
    preNavigate = false;
    navigated = false;
    cacheRequested = false;
  }

  /**
   * Does nothing when no view exists, so stop and dispose can both call it. The view leaves the
   * scene before it is destroyed, and below API level P it first loads about:blank.
   */
  private void releaseWebView() {
    if (webView != null) {
      removeViewFromScene();
      if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P) webView.loadUrl("about:blank");

      webView.removeAllViews();
      webView.destroy();
      webView = null;
    }
  }

  /**
   * Adds the widget width as a query parameter, using & when the uri already has a query: page?a=1
   * with width 800 gives page?a=1&width=800, and page gives page?width=800.
   */
  private String buildUrl() {
    String url = this.options.getRawValue("uri");
    String result;

    if (url.contains("?")) result = url + "&width=" + width;
    else result = url + "?width=" + width;

    return result;
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void initialiseWebView() {
    Logger.forTag(webViewTag).debug("initialiseWebView: %s", describe());

    // If the widget has stopped being initialised by the time this runs, no view is built.
    if (!isInitialised()) {
      Logger.forTag(webViewTag).warn("initialiseWebView: %s, Media no longer initialised.", describe());
      return;
    }

    // A view already built in this cycle is kept; this returns without making another.
    if (initialiseFinished) {
      Logger.forTag(webViewTag).warn("initialiseWebView: %s, already finished.", describe());
      return;
    }

    webView = new WebView(player);

    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setPluginState(AppSettings.getWebViewPluginState());
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

    if (useCache) webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    else webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

    webSettings.setDomStorageEnabled(true);
    webSettings.setAllowFileAccess(true);
    webSettings.setSavePassword(false);

    webSettings.setUseWideViewPort(true);
    webSettings.setBuiltInZoomControls(false);
    webSettings.setSupportZoom(false);
    webSettings.setNeedInitialFocus(false);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    webSettings.setLoadsImagesAutomatically(true);

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setAcceptCookie(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      cookieManager.acceptThirdPartyCookies(webView);
    }

    // Lets pages start audio or video without a user gesture.
    webSettings.setMediaPlaybackRequiresUserGesture(false);

    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);

    // Layer choice: a transparent view uses a software layer unless the mode is 1, and an opaque
    // view uses one only when the mode is 0. With mode 2, a transparent view gets a software layer
    // and an opaque view keeps the default.
    if (transparent) {
      webView.setBackgroundColor(Color.TRANSPARENT);

      // Use a software layer unless hardware acceleration is fully on.
      if (AppSettings.getHardwareAccelerateMode() != 1) webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    else if (AppSettings.getHardwareAccelerateMode() == 0) {
      // We should enable software layer as our global setting is off.
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    webView.setWebChromeClient(new WebChromeClient());

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false makes the WebView load every link itself rather than handing it to
        // another app.
        return false;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        Logger.forTag(webViewTag).debug("onPageFinished: %s, url: %s", describe(), url);
      }

      @Override
      public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        try {
          // Credentials come from the username and password options, which WebPageMedia fills from
          // the URI user info.
          String username = options.getRawValue("username");
          String password = options.getRawValue("password");

          // This only goes ahead if all the components were provided, otherwise fails
          if (!username.isEmpty() && !password.isEmpty()) {
            handler.proceed(username, password);
          }
        } catch (NullPointerException ignored) {
        }
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.forTag(webViewTag).error("onReceivedError: %s, Code = %s, Description = %s", failingUrl, errorCode, description);

        // If we were showing the webView, get rid of it.
        if (webView != null) {
          Logger.forTag("Scene").debug("onReceivedError: removing view on web view error.");
          // The view is only taken out of the scene here; it is not destroyed, so stop or dispose
          // still releases it.
          scene.removeView(webView);
        }
      }
    });

    // Make sure our widget is off-screen
    moveOffScreen();

    // The view is added while off-screen so the page can load before it shows; startWebView later
    // gives it the real position.
    addViewToScene();

    // Navigates now if preNavigate asks for it or start has already come in; setting navigated
    // first stops startWebView from loading the page a second time.
    if (preNavigate || startRequested) {
      navigated = true;
      webView.loadUrl(buildUrl());
    }

    // start came in before the view existed, so the start it asked for happens here.
    if (startRequested) startWebView();

    // Set only once webView exists, so start calls startWebView directly only when there is a
    // view to start.
    initialiseFinished = true;
  }

  /**
   * Clears the per-cycle flags; preNavigate is left as it is, because markReady sets it again from
   * the options.
   */
  private void resetState() {
    startRequested = false;
    initialiseStarted = false;
    initialiseFinished = false;
    navigated = false;
  }

  /**
   * Needs webView to be non-null; callers reach this only after initialiseWebView has built the
   * view.
   */
  private void startWebView() {
    Logger.forTag(webViewTag).debug("startWebView: %s", describe());

    // Loads the page now unless preNavigate or an earlier start already did.
    if (!navigated) {
      Logger.forTag(webViewTag).debug("startWebView: %s, loading %s", describe(), options.getRawValue("uri"));
      navigated = true;
      webView.loadUrl(buildUrl());
    }

    boolean animated = false;
    // If the in-transition can't be built or started, the exception is swallowed and the view is
    // placed directly at the widget rectangle.
    if (hasTransitionIn()) {
      try {
        Rectangle currentRegion = new Rectangle(top, left, width, height);
        options.animateIn(region.layout.display, webView, currentRegion).start();
        animated = true;
      } catch (Exception ignored) {
      }
    }

    if (!animated) webView.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
  }

  @Override
  public void dispose() {
    Logger.forTag(webViewTag).debug("preDestroy: %s", describe());
    releaseWebView();
    super.dispose();
  }

  @Override
  public void markReady() {
    Logger.forTag(webViewTag).debug("preLoad: %s", describe());

    // While isOverlay is true, the preload is put off through requestPreload, and the flags and
    // view are left as they are.
    if (isOverlay()) {
      Logger.forTag(webViewTag).debug("preLoad: %s, still stopping", describe());
      requestPreload();
      return;
    }

    // Flags are cleared first, so state from an earlier cycle can't mark this one as finished or
    // navigated.
    resetState();

    initialiseStarted = true;
    preNavigate = getOptions().getInt("isPreNavigate", 0) == 1;

    // WebView must be created on the UI thread, so the build is posted; markReady returns before
    // the build runs.
    player.runOnUiThread(this::initialiseWebView);

    // This will report the widget as ready.
    super.markReady();
  }

  @Override
  public void start(int timeOffset) throws Exception {
    Logger.forTag(webViewTag).debug("start: %s, preNavigate: %s, initialiseStarted: %s, initialiseFinished: %s, navigated: %s", describe(), preNavigate, initialiseStarted, initialiseFinished, navigated);
    // The view already exists, so it starts now; otherwise startRequested lets initialiseWebView
    // start it when the build finishes.
    if (initialiseFinished) {
      startWebView();
    }

    // Set before the direct build below, so that build sees the request and starts the view
    // itself.
    startRequested = true;

    // If markReady never ran, the view is built here on the calling thread.
    if (!initialiseStarted) initialiseWebView();

    super.start(timeOffset);
  }

  @Override
  public void stop() {
    Logger.forTag(webViewTag).debug("stop: %s", describe());
    // Flags are cleared so the next markReady or start begins a fresh cycle.
    resetState();
    releaseWebView();
    super.stop();
  }

  @Override
  public View getView() {
    return this.webView;
  }

  //------------------------------------------------------------------ Utility methods

  void cacheWithDefaultInterval() {
    // Uses a refresh interval of 5 minutes when the updateInterval option is absent.
    cacheContent(5);
  }

  /**
   * The cached file is named layoutId_regionId_mediaId.html in storage. The uri option is switched
   * to the local server URL with that name, so the WebView reads the local copy.
   */
  void cacheContent(int defaultInterval) {
    cacheRequested = true;

    String fileName = region.layout.getLayoutId() + "_" + region.regionId + "_" + this.mediaId + ".html";
    this.options.put("cacheFilePath", FileManager.getStorageDir(player) + File.separator + fileName);
    this.options.put("uri", AppSettings.getLocalServerUrl() + fileName);

    boolean update = false;

    try {
      File cachedFile = FileManager.getFile(player, fileName);
      // updateInterval is in minutes; a value that is not a number throws and is caught below,
      // leaving the widget uninitialised.
      int interval = Integer.parseInt(this.options.getStringOr("updateInterval", defaultInterval + ""));

      Date currentTime = new Date();

      // With the file present and a non-zero interval, an update is queued when the file is older
      // than the layout change or the interval. With interval 5, a file written 6 minutes ago
      // gives written+300000 < now. With no file, or with interval 0, a download is submitted at
      // once.
      if (cachedFile.exists() && interval != 0) {
        // If we have a date modified that is less than the time at which the layout was modified
        // then schedule an update task now
        if (cachedFile.lastModified() < region.layout.lastModified) update = true;

          // Only if update interval is > 0
        else if ((cachedFile.lastModified() + (interval * 60 * 1000)) < currentTime.getTime()) update = true;
      } else {
        // Submit download request
        try {
          ResourceDownloader downloadThread = new ResourceDownloader(
              player.getApplicationContext(),
              region.layout.getLayoutId(), region.regionId, this.mediaId, fileName);

          TaskDispatcher.submitRequest(downloadThread);
        }
        catch (InvalidLayoutException e) {
          LogEntry entry = new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, webViewTag, e.getMessage());
          TaskDispatcher.reportError(entry);
        }

        // A missing file fails initialisation now, although the download just submitted stays
        // queued.
        if (!cachedFile.exists()) {
          throw new Exception("File does not exist");
        }
      }

      // Get the duration from the cached file.
      String contents;

      // Both branches read the file as UTF-8; only the Guava call changes with the API level.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
        contents = com.google.common.io.Files.asCharSource(cachedFile, StandardCharsets.UTF_8).read();
      else
        contents = com.google.common.io.Files.toString(cachedFile, Charsets.UTF_8);

      try {
        // A marker such as <!-- DURATION=30 --> sets durationSeconds to 30; a marker that is not a
        // number is reported, and the cached page is still used.
        Pattern pattern = Pattern.compile("<!-- DURATION=(.*?) -->");

        Matcher matcher = pattern.matcher(contents);

        if (matcher.find()) {
          this.durationSeconds = Integer.parseInt(matcher.group(1));
        }
      }
      catch (Exception e) {
        LogEntry entry = new LogEntry(player.getApplicationContext(), LogEntry.TYPE_ERROR, webViewTag, "Unable to extract duration. Ex = " + e.getMessage());
        TaskDispatcher.reportError(entry);
      }
    } catch (Exception e) {
      setInitialised(false);
      return;
    }

    // The update is queued after the current copy has been read, so this cycle uses the copy
    // already on disk.
    if (update) {
      try {
        ResourceDownloader downloadThread = new ResourceDownloader(
            player.getApplicationContext(),
            region.layout.getLayoutId(), region.regionId, this.mediaId, fileName);

        TaskDispatcher.submitRequest(downloadThread);
      }
      catch (InvalidLayoutException e) {
        LogEntry entry = new LogEntry(player.getApplicationContext(), LogEntry.TYPE_AUDIT, webViewTag, e.getMessage());
        TaskDispatcher.reportError(entry);
      }
    }

    setInitialised(true);
  }

  /**
   * Lines are joined with no separator, so the template's line breaks are lost.
   */
  String readTemplate() throws IOException {
    AssetManager assetManager = player.getAssets();
    InputStream fileInputStream = assetManager.open("xibo.html");

    InputStreamReader isr = new InputStreamReader(fileInputStream, "UTF-8");
    BufferedReader rd = new BufferedReader(isr);
    StringBuilder content = new StringBuilder();
    String line;

    while ((line = rd.readLine()) != null) {
      content.append(line);
    }

    rd.close();
    isr.close();
    fileInputStream.close();
    return content.toString();
  }

  /**
   * Builds inline script that calls xiboRender on #innerContent. A fitText value of 1 gives
   * fitText true and scaleText false, and any other value gives the reverse. numItems is always 0,
   * and a scaleFactor that is not a number throws before any script is built.
   */
  String buildRenderScript(String sourceId) {
    boolean fitText = this.options.getStringOr("fitText", "0").equals("1");
    double scaleFactor = Double.parseDouble(this.options.getRawValue("scaleFactor"));

    return "<script type='text/javascript'>"
        + "   function init() { "
        + "       $('#innerContent').xiboRender({ "
        + "           type: '" + sourceId + "',"
        + "           direction: '" + this.options.getStringOr("direction", "none") + "',"
        + "           duration: " + this.durationSeconds + ","
        + "           durationIsPerItem: " + (this.options.getStringOr("durationIsPerItem", "0").equals("1") ? "true" : "false") + ","
        + "           numItems: " + 0 + ","
        + "           width: " + this.width + ","
        + "           height: " + this.height + ","
        + "           originalWidth: " + this.options.getRawValue("originalWidth") + ","
        + "           originalHeight: " + this.options.getRawValue("originalHeight") + ","
        + "           scrollSpeed: " + this.options.getStringOr("scrollSpeed", "1") + ","
        + "           fitText: " + (fitText ? "true" : "false") + ","
        + "           scaleText: " + (fitText ? "false" : "true") + ","
        + "           scaleFactor: " + scaleFactor
        + "       });"
        + "   } "
        + "</script>";
  }

  /**
   * Script tags point at files in the app files directory; jQuery comes first and the renderer
   * last, and pages run them in that order.
   */
  String buildScriptTags() {
    File rootDir = player.getFilesDir();

    String scriptJquery = "<script type=\"text/javascript\" src=\"" + rootDir + "/legacy_jquery.min.js\"></script>";
    String scriptCycle = "<script type=\"text/javascript\" src=\"" + rootDir + "/legacy_jquery-cycle.min.js\"></script>";
    String scriptMarquee = "<script type=\"text/javascript\" src=\"" + rootDir + "/legacy_jquery.marquee.js\"></script>";
    String scriptFitText = "<script type=\"text/javascript\" src=\"" + rootDir + "/legacy_jquery.fittext.js\"></script>";
    String scriptRender = "<script type=\"text/javascript\" src=\"" + rootDir + "/legacy_xibo-text-render.js\"></script>";

    return scriptJquery
        + scriptCycle
        + scriptMarquee
        + scriptFitText
        + scriptRender;
  }

  /**
   * getBytes uses the platform default charset, and a write failure is reported rather than
   * thrown.
   */
  void saveToFile(String fileName, String contents) {
    try {
      File xiboFile = FileManager.getFile(player, fileName);
      com.google.common.io.Files.write(contents.getBytes(), xiboFile);
    } catch (Exception e) {
      TaskDispatcher.reportError(new LogEntry(player.getApplicationContext(), webViewTag, "Unable to save the temporary file to disk for " + mediaId));
    }
  }

  @Override
  public boolean isAvailable() {
    // Always available here; the subclasses shown replace this with isInitialised.
    return true;
  }

  @Override
  public boolean supportsTransitionOut() {
    return true;
  }
}
