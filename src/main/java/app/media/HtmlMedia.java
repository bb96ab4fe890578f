/*
 * Web widget that is transparent unless the "transparency" option is something other than 1;
 * initialisation caches the page and sets ready, so a later markReady returns at once.
 */
package app.media;

public class HtmlMedia extends WebMedia
{
    public final String tag = "XFA:Html";

    @Override
    public void markInitialised() {

        super.markInitialised();

        this.transparent = (options.getInt("transparency", 1) == 1);

        cacheWithDefaultInterval();
        this.ready = true;
    }

    @Override
    public void markReady()
    {
        if (this.ready) return;

        super.markReady();
        cacheWithDefaultInterval();
    }

    @Override
    public boolean isAvailable() {
        return this.isInitialised();
    }
}
