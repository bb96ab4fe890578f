/*
 * Caches the page through the default interval on initialisation and sets ready, so a later
 * markReady returns at once.
 */
package app.media;

public class DataSetMedia extends WebMedia {
  public final String dataSetTag = "XFA:DataSet";

  @Override
  public void markInitialised() {
    super.markInitialised();

    cacheWithDefaultInterval();

    this.ready = true;
  }

  @Override
  public void markReady() {
    if (this.ready) return;

    super.markReady();

    cacheWithDefaultInterval();
  }
}
