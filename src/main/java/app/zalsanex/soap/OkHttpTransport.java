/*
 * A ksoap2 HTTP transport whose connections are backed by OkHttp: getServiceConnection gives the
 * inherited proxy, url and timeout to a new OkHttpServiceConnection each time a call needs one.
 */
package app.zalsanex.soap;

import java.net.MalformedURLException;

import okhttp3.OkHttpClient;

import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;

public class OkHttpTransport extends HttpTransportSE {
  protected final OkHttpClient httpClient = null;

  public OkHttpTransport(String url) {
    super(url);
  }

  @Override
  public ServiceConnection getServiceConnection() throws MalformedURLException {
    return (this.httpClient == null)
      ? new OkHttpServiceConnection(proxy, url, timeout)
      : new OkHttpServiceConnection(httpClient, proxy, url, timeout);
  }
}
