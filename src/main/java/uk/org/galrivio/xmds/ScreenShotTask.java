/*
 * Compresses a captured bitmap to JPEG at quality 90 and submits it through the XMDS client from a
 * worker thread. When a screenshot size is set, the bitmap is first scaled so that its longer side
 * equals that size, with the aspect ratio kept. Nothing is sent if the server configuration has
 * changed or if the client reports version 3. setQueue must be called before run, because
 * setThread locks on the queue.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import app.galrivio.data.LogEntry;
import app.zalsanex.soap.XmdsBase;
import app.zalsanex.soap.XmdsClientFactory;

public class ScreenShotTask implements Runnable
{
    private final String tag = "XFA:ScreenShotDispatch";
    private Context context;
    private Bitmap screenshot;

    private TaskDispatcher queue;
    private Thread thread;

    public ScreenShotTask(Context context, Bitmap bmp)
    {
        this.context = context;
        this.screenshot = bmp;
    }

    public void setQueue(TaskDispatcher queue)
    {
        this.queue = queue;
    }

    public void setThread(Thread t)
    {
        synchronized (this.queue) {
            this.thread = t;
        }
    }

    @Override
    public void run()
    {
        try {
            this.setThread(Thread.currentThread());

            // Validate whether we should be talking to the server or not.
            if (AppSettings.isServerConfigChanged())
                return;

            XmdsBase client = XmdsClientFactory.createClient(context);

            // Not submitted for version 3
            if (client.getVersion() != 3) {

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // With size 480, a 1920x1080 landscape gives ratio 1.778 and height
                // (int)(480/1.778) = 270, so 480x270; a 1080x1920 portrait gives ratio 0.5625 and
                // width 270, so 270x480.
                if (AppSettings.getScreenShotSize() != 0) {
                    // Scale the image to the appropriate size
                    int dstWidth = AppSettings.getScreenShotSize();
                    int dstHeight = AppSettings.getScreenShotSize();

                    if (this.screenshot.getWidth() > this.screenshot.getHeight()) {
                        // Landscape
                        float currentRatio = (float)this.screenshot.getWidth() / (float)this.screenshot.getHeight();
                        dstHeight = (int)(dstWidth / currentRatio);
                    } else {
                        // Portrait (or square)
                        float currentRatio = (float)this.screenshot.getWidth() / (float)this.screenshot.getHeight();
                        dstWidth = (int)(dstHeight * currentRatio);
                    }

                    // Scale the image
                    Bitmap scaled = Bitmap.createScaledBitmap(this.screenshot, dstWidth, dstHeight, true);
                    scaled.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                    // The scaled copy is recycled once compressed; the source bitmap is recycled
                    // below, either after submission or when version 3 skips it.
                    scaled.recycle();
                } else {
                    this.screenshot.compress(Bitmap.CompressFormat.JPEG, 90, bos);
                }

                client.submitScreenshot(bos.toByteArray());
            }

            // Reached both after submitting and when version 3 skips submission; an exception
            // above skips this recycle.
            this.screenshot.recycle();
            this.screenshot = null;

        } catch (Exception e) {
            TaskDispatcher.reportError(new LogEntry(this.context, "XFA:ScreenShotDispatch - Run", e.getMessage()));
        }
    }
}
