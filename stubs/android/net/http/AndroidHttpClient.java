/*
 * Stand-in for android.net.http.AndroidHttpClient (outside code that this project calls; gone
 * from Android 35); written from the project's call sites. It hands each request on to Apache
 * HttpClient 4.0, the line the platform's own copy comes from: there InputStreamEntity's
 * consumeContent closes its stream, which is how the receiver handler stops a cancelled upload.
 * Only http is registered: android-all carries its own copies of a few org.apache.http classes,
 * which the Robolectric sandbox loads first; they match 4.0 except the SSL socket factory.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

public final class AndroidHttpClient {
    private final HttpClient mClient;

    private AndroidHttpClient(HttpClient client) {
        mClient = client;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        return new AndroidHttpClient(new DefaultHttpClient(
                new ThreadSafeClientConnManager(params, schemeRegistry), params));
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    public void close() {
        mClient.getConnectionManager().shutdown();
    }
}
