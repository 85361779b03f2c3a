/*
 * Sends asynchronous GET requests through one shared AsyncHttpClient, optionally tagged with an
 * int id so that cancel can stop them later. It also offers a blocking lookup of the address a URL
 * finally redirects to.
 */
package app.support;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Http的请求
 */
public class HttpHelper {
    public static final String tag = "h.b.a.a.k.h";
    public static AsyncHttpClient client = new AsyncHttpClient();

    static {
        // Timeout in milliseconds (45 s), applied to every request made through the shared client.
        client.setTimeout(45000);
        client.setEnableRedirects(true);
    }

    public static String resolveUrl(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Reading the response code sends the request and follows redirects, so getURL
            // afterwards yields the final address. A malformed URL or any other IOException gives
            // null instead.
            conn.getResponseCode();
            return conn.getURL().toString();
        } catch (IOException ex) {
            ex.printStackTrace();

            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public static void request(String url, AsyncHttpResponseHandler handler) {
        AppLog.verbose(tag, url);

        try {
            client.get(url, handler);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void requestWithParams(String url, RequestParams params, AsyncHttpResponseHandler handler, int id) {
        AppLog.verbose(tag, url);

        try {
            // Tagging the returned handle with id lets cancel(id) stop every request registered
            // under that id.
            client.get(url, params, handler).setTag(id);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void cancel(int id) {
        AppLog.verbose(tag, "cancel");

        try {
            // true allows requests that are already running to be interrupted.
            client.cancelRequestsByTAG(id, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
