/*
 * Adapts ksoap2's connection interface to OkHttp. Header values and the method are stored, and the
 * body is gathered in memory. One blocking request goes out the first time connect or any response
 * getter runs. After a response arrives, later calls reuse it, so bytes written to the body after
 * that point are never sent. disconnect closes that response.
 */
package app.zalsanex.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.ksoap2.HeaderProperty;
import org.ksoap2.transport.ServiceConnection;

import uk.org.galrivio.xmds.AppState;

/**
 * A ksoap2 ServiceConnection over OkHttp. The request body written to openOutputStream() is
 * buffered and sent on connect().
 */
public class OkHttpServiceConnection implements ServiceConnection {
  private final OkHttpClient client;
  private final String url;
  private final Map<String, String> requestProperties = new LinkedHashMap<>();
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private String method = "POST";
  private Response response;

  public OkHttpServiceConnection(Proxy proxy, String url, int timeout) throws MalformedURLException {
    this(AppState.createHttpClientBuilder().build(), proxy, url, timeout);
  }

  public OkHttpServiceConnection(OkHttpClient client, Proxy proxy, String url, int timeout) throws MalformedURLException {
    // HttpUrl.parse returns null for anything that is not an http or https URL, so a bad address
    // fails here rather than at connect.
    if (HttpUrl.parse(url) == null) {
      throw new MalformedURLException("Not an http(s) URL: " + url);
    }
    // The same timeout in milliseconds applies to both connecting and reading; for example, 20000
    // allows 20 s for each.
    OkHttpClient.Builder builder = client.newBuilder()
      .connectTimeout(timeout, TimeUnit.MILLISECONDS)
      .readTimeout(timeout, TimeUnit.MILLISECONDS);
    if (proxy != null) {
      builder.proxy(proxy);
    }
    this.client = builder.build();
    this.url = url;
  }

  @Override
  public void setRequestProperty(String name, String value) {
    // Setting a name again replaces its value, and insertion order is kept for the headers.
    requestProperties.put(name, value);
  }

  @Override
  public void setRequestMethod(String method) {
    this.method = method;
  }

  @Override
  public OutputStream openOutputStream() {
    return body;
  }

  @Override
  public void connect() throws IOException {
    if (response != null) {
      return;
    }
    // The body is typed from the stored Content-Type, or left untyped if none was set. That
    // property is skipped in the header loop below because the body already carries it.
    String contentType = requestProperties.get("Content-Type");
    Request.Builder request = new Request.Builder()
      .url(url)
      .method(method, RequestBody.create(contentType == null ? null : MediaType.parse(contentType), body.toByteArray()));
    for (Map.Entry<String, String> property : requestProperties.entrySet()) {
      if (!property.getKey().equalsIgnoreCase("Content-Type")) {
        request.header(property.getKey(), property.getValue());
      }
    }
    response = client.newCall(request.build()).execute();
  }

  @Override
  public int getResponseCode() throws IOException {
    // connect returns at once after a response is stored, so the getters may be called in any
    // order.
    connect();
    return response.code();
  }

  @Override
  public List<HeaderProperty> getResponseProperties() throws IOException {
    connect();
    List<HeaderProperty> headers = new ArrayList<>();
    for (int i = 0; i < response.headers().size(); i++) {
      headers.add(new HeaderProperty(response.headers().name(i), response.headers().value(i)));
    }
    return headers;
  }

  @Override
  public InputStream openInputStream() throws IOException {
    connect();
    return response.body().byteStream();
  }

  @Override
  public InputStream getErrorStream() {
    // Returns null before any request, on a successful response, or when there is no body; unlike
    // the other getters, it never sends the request.
    return (response == null || response.isSuccessful() || response.body() == null) ? null : response.body().byteStream();
  }

  @Override
  public void disconnect() {
    if (response != null) {
      response.close();
    }
  }
}
