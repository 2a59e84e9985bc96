/*
 * Blocking HTTP requests for the billing screens, and an asynchronous GET built on them. `query`
 * adds the encoded parameters to the URL for GET or writes them (or the given body) as the request
 * body, applies the timeouts and headers, and reads the whole response. A status of 400 or more,
 * or any exception, leaves the body as "". `getAsync` runs `query` on a new thread and posts the
 * result to the main looper.
 */
package game.syronor.billing;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP calls for the billing screens. A failed call gives an empty body, never null.
 */
public class HttpUtil {
    /**
     * Each of the connect and read steps may wait up to ten seconds; the read limit applies per
     * read, not to the whole transfer.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    public interface HttpCallback {
        void callback(HttpResult result);
    }

    public static class HttpResult {
        public String body = "";
    }

    /** URL-encoded k=v pairs joined by '&'. */
    public static String encodePostParam(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // A `null` map gives "", so `query` then adds no query string and sends an empty body.
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                // A `null` value encodes as an empty value; for example, {a: "x y"} gives "a=x+y",
                // since `URLEncoder` turns spaces into '+'.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * One synchronous request. GET sends the params as query string; any other method sends
     * body, or else the encoded params, as the request body.
     */
    public static HttpResult query(String method, String url, Map<String, String> headers,
                                   Map<String, String> params, String body) {
        HttpResult result = new HttpResult();
        HttpURLConnection con = null;
        try {
            String query = encodePostParam(params);
            boolean get = "GET".equals(method);
            if (get && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    con.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (!get) {
                con.setDoOutput(true);
                OutputStream out = con.getOutputStream();
                // A non-`null` body is sent in place of the parameters, which are then not sent at
                // all.
                out.write((body != null ? body : query).getBytes("UTF-8"));
                out.close();
            }
            // A status of 400 or more skips reading and returns "", the same body as a failure or
            // an empty reply.
            if (con.getResponseCode() < 400) {
                InputStream in = con.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                in.close();
                // The bytes are buffered whole before decoding, so a multi-byte UTF-8 character
                // split across two chunks still decodes correctly.
                result.body = buffer.toString("UTF-8");
            }
        } catch (Exception e) {
            result.body = "";
        } finally {
            if (con != null) {
                // Disconnecting in `finally` releases the connection on success, error status and
                // exception alike.
                con.disconnect();
            }
        }
        return result;
    }

    /** A GET on a background thread; the callback runs on the main thread. */
    public static void getAsync(Context context, final HttpCallback callback, final String url,
                                final Map<String, String> headers, final Map<String, String> params) {
        // The handler is bound to the context's main looper, so the callback runs on the main
        // thread whichever thread calls this.
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                // `query` catches every `Exception` and always returns a result, so the callback
                // never receives `null`.
                final HttpResult result = query("GET", url, headers, params, null);
                handler.post(new Runnable() {
                    public void run() {
                        callback.callback(result);
                    }
                });
            }
        }).start();
    }
}
