/*
 * Shows one image in a layout region, decoded on a background thread and shared through a bitmap
 * cache keyed by uri and region size. markInitialised builds the key. markReady or start then
 * either takes a cached drawable or runs prepareRunnable to decode a downsampled bitmap.
 * prepareRunnable posts setImageRunnable to the UI thread, which builds the view, computes its
 * bounds and adds it to the scene. startImage gives the view its final layout or transition only
 * once both preparation and a start request have happened. stop and dispose release the view and
 * give back the drawable's retain.
 */
package app.media;

import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.google.common.base.Strings;

import app.diagnostics.Logger;
import app.galrivio.data.LogEntry;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import uk.org.galrivio.player.BitmapCache;
import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Rectangle;
import uk.org.galrivio.workaround.RecyclingBitmapDrawable;
import uk.org.galrivio.workaround.SelfRecyclingImageView;
import uk.org.galrivio.xmds.TaskDispatcher;

/**
 * The flags preparing, startRequested, prepareFinished and imageStarted are read and written from
 * the prepare thread, the UI thread and the callers of markReady and start, and together decide
 * which of these steps runs next.
 */
public class ImageElement extends MediaWidget {
    private final String imageTag = "XFA:Image";
    /**
     * Set by setImageRunnable from computeBounds and read by startImage, so startImage needs
     * setImageRunnable to have run first.
     */
    private Rectangle bounds;
    private boolean isBackground;

    private Thread prepareThread = null;
    private boolean preparing = false;
    private boolean startRequested = false;

    private WeakReference<SelfRecyclingImageView> viewRef;
    private boolean prepareFinished = false;
    private boolean imageStarted = false;
    /**
     * Built in markInitialised; if it is still null when prepareRunnable runs, the prepare fails
     * with a general error.
     */
    private String cacheKey = null;

    private RecyclingBitmapDrawable cachedBitmap = null;


    /**
     * For scaleType "center", the image's aspect is kept and the box is fitted into the region and
     * aligned; any other scaleType returns the full region. Example: an 800x600 region and a
     * 1600x900 image give aspects 1.33 and 1.78, so retHeight = 800 / 1.78 = 450, and with valign
     * "middle" top moves down by (600 - 450) / 2 = 75.
     */
    private Rectangle computeBounds(int w, int h) {

        // Start with the full rectangle
        int regionWidth = width;
        int regionHeight = height;
        int retWidth = regionWidth;
        int retHeight = regionHeight;
        int imgTop = top;
        int imgLeft = left;

        // Depending on alignment and scaling
        String scaleType = options.getStringOr("scaleType", "center");

        // Calc retWidth, retHeight, imgTop, imgLeft
        if (scaleType.equals("center")) {

            float aspectImage = (float) w / h;
            float aspectRegion = (float) regionWidth / regionHeight;

            // A wider image fills the region's width and is aligned vertically; otherwise it fills
            // the height and is aligned horizontally. "top" and "left" alignments leave the offset
            // at zero.
            if (aspectImage > aspectRegion) {
                retHeight = (int) (regionWidth / aspectImage);
                String valign = options.getStringOr("valign", "middle");

                if (valign.equals("middle")) {
                    imgTop += (regionHeight - retHeight) / 2;
                } else if (valign.equals("bottom")) {
                    imgTop += regionHeight - retHeight;
                }

            } else {
                retWidth = (int) (aspectImage * regionHeight);
                String align = options.getStringOr("align", "center");

                if (align.equals("center")) {
                    imgLeft += (regionWidth - retWidth) / 2;
                } else if (align.equals("right")) {
                    imgLeft += regionWidth - retWidth;
                }
            }
        }

        return new Rectangle(imgTop, imgLeft, retWidth, retHeight);
    }

    /**
     * Marked started before the initialised check, so start will not start it again even if this
     * returns early.
     */
    private void startImage() {
        boolean transitionStarted = false;
        imageStarted = true;

        Logger.forTag(imageTag).debug("startImage: %s, dimensions: %s", describe(), bounds.toString());

        // abort startImage if widget no longer 'initialised'
        if (!isInitialised()) {
            return;
        }


        // Attempt an animation, if there is one.
        if (hasTransitionIn() && !isBackground) {
            try {
                options.animateIn(region.layout.display, getView(), bounds).start();
                transitionStarted = true;

            } catch (Exception e) {

            }
        }

        // If there is no animation, just show the image at its default location.
        if (!transitionStarted) {
            // AbsoluteLayout.LayoutParams takes width, height, x, y, so the view is placed at the
            // bounds' left/top with the bounds' size.
            getView().setLayoutParams(new AbsoluteLayout.LayoutParams(bounds.width, bounds.height, bounds.left, bounds.top));
        }
    }

    private void releaseImage() {
        SelfRecyclingImageView imageView;

        // Hides the view, removes it from the scene and detaches the drawable before the reference
        // is dropped, so the view no longer draws the shared bitmap.
        if (viewRef != null) {
            imageView = viewRef.get();
            imageView.setVisibility(View.GONE);
            removeViewFromScene();
            imageView.setImageDrawable(null);
            viewRef.clear();
            viewRef = null;
        }

        if (cachedBitmap != null) {
            // Gives back the retain taken when the drawable was obtained, in prepareRunnable or
            // markReady, before recycleIfUnused, so this widget is no longer counted as a user.
            cachedBitmap.release();
            cachedBitmap.recycleIfUnused();
            cachedBitmap = null;
        }
    }

    /**
     * Runs on the thread started by markReady or start. The successful path ends by posting
     * setImageRunnable; every failure path reports an error and releases instead.
     */
    private final Runnable prepareRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                if (!isInitialised()) {
                    return;
                }

                boolean done = true;
                InputStream imgStream = null;
                try {

                    if (cacheKey == null) {
                        throw new Exception("Cache Identifier is Null");
                    }

                    // lookup cache
                    cachedBitmap = BitmapCache.getBitmap(cacheKey);
                    if (cachedBitmap == null) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        String uri = options.getRawValue("uri");

                        imgStream = FileManager.getInstance(player).openFile(player, uri);

                        // Decode shallow to get dimensions.
                        opts.inJustDecodeBounds = true;
                        // This pass only reads the dimensions. The stream is consumed by it, so it
                        // is closed and the file is opened again for the real decode.
                        BitmapFactory.decodeStream(imgStream, null, opts);
                        imgStream.close();

                        // Compute sample size if the image decode if it's over 'window size'
                        int maxImageSize = Math.max(width, height);
                        int largestDimension = Math.max(opts.outHeight, opts.outWidth);
                        int sampleSize = 1;

                        // The sample size is the power of two nearest to largestDimension /
                        // maxImageSize on a log scale. Example: a 3000 px image in a 1000 px
                        // region gives log(1/3)/log(0.5) = 1.58, rounded to 2, so the sample size
                        // is 4 and the decode is about 750 px.
                        if (largestDimension > maxImageSize) {
                            sampleSize = (int) Math.pow(2, (int) Math.round(Math.log(maxImageSize / (double) largestDimension) / Math.log(0.5)));
                        }

                        // Actually decode the image at reduced resolution
                        opts.inJustDecodeBounds = false;
                        opts.inSampleSize = sampleSize;

                        imgStream = FileManager.getInstance(player).openFile(player, uri);

                        try {
                            cachedBitmap = new RecyclingBitmapDrawable(
                                cacheKey,
                                player.getResources(),
                                BitmapFactory.decodeStream(imgStream, null, opts)
                            );
                        } catch (NullPointerException npe) {
                            // Mark Image is Invalid
                            FileManager.getInstance(player).putTempEntry(
                                options.getRawValue("uri"),
                                "Unsupported Image. Unable to decode."
                            );
                            throw new Exception("Unsupported Image. Unable to decode.");
                        }

                        // remember the decoded size for computing the bounds later on
                        cachedBitmap.setTargetSize(opts.outWidth, opts.outHeight);
                        BitmapCache.put(cacheKey, cachedBitmap);
                    }

                    // Taken on both the cache-hit and the fresh-decode path, and matched by the
                    // release in releaseImage.
                    cachedBitmap.retain();

                } catch (OutOfMemoryError e) {
                    // Each failure clears done, so setImageRunnable is not posted, and calls
                    // releaseImage to drop anything partly acquired.
                    done = false;
                    TaskDispatcher.reportError(
                        new LogEntry(
                            player.getApplicationContext(),
                            LogEntry.TYPE_ERROR,
                            imageTag,
                            "Prepare Image - Out of Memory Error for"
                            + options.getRawValue("uri")
                        )
                    );

                    releaseImage();
                } catch (IOException e) {
                    done = false;

                    TaskDispatcher.reportError(
                        new LogEntry(
                            player.getApplicationContext(),
                            LogEntry.TYPE_ERROR,
                            imageTag,
                            "Prepare Image - I/O Exception, please check your selected storage."
                        )
                    );

                    releaseImage();
                } catch (Exception e) {
                    done = false;

                    String message;

                    // An exception without a message, such as the one from a null cache key's
                    // neighbours in BitmapFactory, gets a fixed text; otherwise the message is
                    // included in the report.
                    if (Strings.isNullOrEmpty(e.getMessage())) {
                        message = "Prepare Image - Problem decoding image, likely an issue with the image DPI.";
                    } else {
                        message = "Prepare Image - General Error, message = " + e.getMessage();
                    }

                    TaskDispatcher.reportError(
                        new LogEntry(
                            player.getApplicationContext(),
                            LogEntry.TYPE_ERROR,
                            imageTag,
                            message
                        )
                    );

                    releaseImage();
                } finally {
                    // explicitly close the file
                    if (imgStream != null) {
                        try {
                            imgStream.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // Cleared before the UI post so start may start a new prepare if needed.
                preparing = false;
                // The UI post happens only if the widget is still initialised and the prepare
                // succeeded.
                if (isInitialised()) {
                    if (done) {
                        player.runOnUiThread(setImageRunnable);
                    }
                }
            } catch (NullPointerException npe) {
                Log.e("Runnable", "Unable to prepareImage");
            }
        }

    };

    /**
     * Runs on the UI thread, posted by prepareRunnable, markReady or start.
     */
    private final Runnable setImageRunnable = new Runnable() {
        @Override
        public void run() {
            try {

                Logger.forTag(imageTag).debug("setImage: %s", describe());

                if (!isInitialised()) {
                    return;
                }

                // Both markReady and start can post this runnable; only the first run builds the
                // view.
                if (prepareFinished) {
                    Logger.forTag(imageTag).info("setImage: %s, prepare already finished.", describe());
                    return;
                }

                // A missing or no-longer-valid bitmap is reported through the
                // IllegalArgumentException catch at the end instead of being shown.
                if (cachedBitmap == null || !cachedBitmap.isBitmapValid()) {
                    throw new IllegalArgumentException("Bitmap was not ready when we came to set it");
                }

                final SelfRecyclingImageView imageView = new SelfRecyclingImageView(player.getApplicationContext());
                viewRef = new WeakReference<>(imageView);

                // Compute the location and size of the image.
                bounds = computeBounds(cachedBitmap.getTargetWidth(), cachedBitmap.getTargetHeight());


                // Set up the image.
                ImageView.ScaleType scaleType;
                // "stretch" uses FIT_XY, which fills the full region, because computeBounds leaves
                // the bounds as the whole region for any scaleType other than "center". With
                // "center", FIT_CENTER draws into bounds that already match the image's aspect.
                if (options.getStringOr("scaleType", "center").equals("stretch")) {
                    scaleType = ImageView.ScaleType.FIT_XY;
                } else {
                    scaleType = ImageView.ScaleType.FIT_CENTER;
                }

                imageView.setImageDrawable(cachedBitmap);
                imageView.setScaleType(scaleType);
                // The view enters the scene with positionOffScreen's placement and gets its bounds
                // layout only in startImage.
                positionOffScreen(bounds);

                // Show the image.
                addViewToScene();

                // Set only after the view is in the scene; if start was not yet requested, start
                // calls startImage later.
                prepareFinished = true;

                Logger.forTag(imageTag).debug("setImage: %s, should we call startImage? startCalled: %s.", describe(), startRequested);

                if (startRequested) {
                    startImage();
                }
            } catch (IllegalArgumentException iae) {
                TaskDispatcher.reportError(
                    new LogEntry(
                        player.getApplicationContext(),
                        LogEntry.TYPE_ERROR,
                        "setImage",
                        "Exception setting image: " + iae.getMessage()
                    )
                );
            } catch (NullPointerException npe) {
                Log.e("Runnable", "Unable to setImage");
            }
        }
    };

    /**
     * Leaves cachedBitmap and preparing untouched; those are cleared by releaseImage and by
     * prepareRunnable.
     */
    private void resetState(){
        prepareFinished = false;
        startRequested = false;
        imageStarted = false;
    }

    @Override
    public void markInitialised(){
        super.markInitialised();
        String uri = options.getRawValue("uri");
        // The widget size is part of the key, because the decode is sampled down to it, so the same
        // uri gets separate cache entries per decoded size.
        this.cacheKey = uri + "_" + width + "_" + height;
        this.setInitialised(true);

    }
    @Override
    public void dispose() {
        releaseImage();
        super.dispose();
    }

    @Override
    public void markReady() {
        Logger.forTag(imageTag).debug("preLoad: %s", describe());

        // While the widget is an overlay, no loading is done here; requestPreload is called
        // instead.
        if (this.isOverlay()) {
            Logger.forTag(imageTag).debug("preLoad: %s, still stopping", describe());
            requestPreload();
        } else {
            resetState();

            // Do its file exist in cache?
            this.cachedBitmap = BitmapCache.getBitmap(this.cacheKey);
            if (this.cachedBitmap == null) {
                Logger.forTag(imageTag).warn("Not in Cache: %s, %s", this.cacheKey, describe());
                preparing = true;
                prepareThread = new Thread(prepareRunnable, "PrepareImage"+mediaId);
                prepareThread.setName("PrepareImage" + mediaId);
                prepareThread.start();
            } else {
                Logger.forTag(imageTag).debug("Serve from Cache: %s, %s", this.cacheKey, describe());

                // A cache hit still takes a retain, the same as the prepare path, so
                // releaseImage's release stays balanced.
                cachedBitmap.retain();

                if(player != null) {
                    player.runOnUiThread(setImageRunnable);
                }
            }

            super.markReady();
        }
    }

    @Override
    public void start(int additionalDelayMs) throws Exception {
        startRequested = true;
        // Decides whether startImage skips the in-transition.
        isBackground = mediaId.equals("background");

        // Three cases. With no bitmap, a prepare is started unless one is already running, and its
        // setImageRunnable will call startImage. With a bitmap but no view, setImageRunnable is
        // posted. With the view built but not started, startImage runs directly.
        if (cachedBitmap == null) {
            if (!preparing) {
                preparing = true;
                prepareThread = new Thread(prepareRunnable, "PrepareImage"+mediaId);
                prepareThread.setName("PrepareImage");
                prepareThread.start();
            }
        } else if (!prepareFinished) {
            player.runOnUiThread(setImageRunnable);
        } else if (!imageStarted) {
            startImage();
        }

        super.start(additionalDelayMs);
    }

    @Override
    public void stop() {
        // State flags are cleared before releasing, so a later markReady or start prepares from
        // scratch.
        resetState();
        // Called after resetState. A prepare thread still running then finds the widget's state
        // cleared, but it can still set cachedBitmap.
        releaseImage();
        super.stop();
    }

    @Override
    public boolean isAvailable() {
        // Availability depends only on FileManager's check of the uri, not on whether the image
        // has been decoded or cached.
        return FileManager.getInstance(player).isFileValid(
            player,
            options.getRawValue("uri")
        );
    }

    @Override
    public View getView() {
        if (viewRef != null) {
            // Returns null after releaseImage, or if the weakly held view has already been
            // collected.
            return viewRef.get();
        } else {
            return null;
        }
    }

    @Override
    public boolean supportsTransitionOut() {
        // Out-transitions are offered only while a view reference is held, meaning between
        // setImageRunnable and releaseImage.
        return viewRef != null;
    }

}
