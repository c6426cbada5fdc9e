/*
 * Runs a GET on the background pool and hands the outcome to the response handler on that pool's
 * thread. A 2xx status passes the whole body, decoded as UTF-8, to the handler's handle, which
 * parses it before onSuccess. Any other status, or any exception along the way, goes to onFailure.
 * One shared instance serves every caller, and the connection is closed on every path.
 */
package tv.belsario.utils.Async;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * HTTP GETs off the main thread. The handler is called on the background thread.
 */
public class AsyncHttp {

    /**
     * Used both for connecting and for each wait on a read, so a slow host fails after about 2000
     * ms at either step.
     */
    private static final int FAST_TIMEOUT_MS = 2000;

    private static final AsyncHttp instance = new AsyncHttp();

    public static AsyncHttp getInstance() {
        return instance;
    }

    /** A GET with short timeouts, for descriptions on the local network. */
    public void getFast(final String url, final AsyncXMLHttpResponseHandler<?> handler) {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(FAST_TIMEOUT_MS);
                    connection.setReadTimeout(FAST_TIMEOUT_MS);
                    // getResponseCode sends the request and waits for the reply, so the timeouts
                    // must be set before it.
                    int status = connection.getResponseCode();
                    Header[] headers = headersOf(connection);
                    // A status such as 404 or 500 fails with the real status and headers, and the
                    // body is not read.
                    if (status < 200 || status > 299) {
                        handler.onFailure(status, headers, new IOException("HTTP " + status));
                        return;
                    }
                    handler.handle(status, headers, read(connection.getInputStream()));
                } catch (Exception e) {
                    // Status 0 and null headers mean no usable HTTP reply, e.g. a timeout or a
                    // malformed URL; an exception thrown by the handler's own callbacks also ends
                    // up here.
                    handler.onFailure(0, null, e);
                } finally {
                    // Runs after both the failure return and the success path, so each call
                    // releases its connection.
                    if (connection != null) connection.disconnect();
                }
            }
        });
    }

    private static Header[] headersOf(HttpURLConnection connection) {
        List<Header> headers = new ArrayList<>();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key; skipping it keeps every
            // Header named.
            if (field.getKey() == null) continue;
            // A header sent with several values becomes one Header per value.
            for (String value : field.getValue()) {
                headers.add(new Header(field.getKey(), value));
            }
        }
        return headers.toArray(new Header[0]);
    }

    static String read(InputStream in) throws IOException {
        // try-with-resources closes the response stream even when a read throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The Content-Type charset is ignored; every body is decoded as UTF-8.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
