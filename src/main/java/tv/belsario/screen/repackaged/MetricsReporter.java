/*
 * Collects the screen's metric events as JSON objects, adds the app's custom attributes, and posts
 * each event on a background task to the URL that ConfigManager gives. The pending queue, the
 * attribute map and the URL are only touched under the class lock, because every method that reads
 * or writes them is static synchronized or is called only from such a method. Until
 * initAdapterPostConfig finds a URL, events queue in order, and that call flushes them. Events
 * tracked before initAdapter carry no custom attributes, because attributes are added when an
 * event is tracked, not when it is sent.
 */
package tv.belsario.screen.repackaged;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.Logger;

/**
 * Sends the screen's metrics to the metrics backend that the config names, one JSON object per
 * POST: {"event": name, …properties, …the app's custom attributes}. Events from before the config
 * wait and go out once it is known.
 */
public class MetricsReporter {

    private static final String TAG = "VZBSDK_MetricsReporter";
    private static final int TIMEOUT_MS = 5000;

    /**
     * Events tracked before a metrics URL is known, oldest first. The list has no size limit and
     * is cleared only when a URL arrives.
     */
    private static final List<JSONObject> pending = new ArrayList<>();
    private static Map<String, String> customAttributes = new HashMap<>();
    private static String metricsUrl;

    private MetricsReporter() {
    }

    public static synchronized void initAdapter(Map<String, String> attributes) {
        // Copies the map, so later changes by the caller do not reach events; null means no
        // attributes.
        customAttributes = attributes == null ? new HashMap<String, String>() : new HashMap<>(attributes);
    }

    /** The config is known: send what waited. */
    public static synchronized void initAdapterPostConfig() {
        // The URL is read again on each call, so a later call can pick up a URL that was null
        // before and flush the queue then.
        metricsUrl = ConfigManager.getInstance().getMetricsUrl();
        if (metricsUrl != null) {
            for (JSONObject event : pending) post(event);
            pending.clear();
        }
    }

    public static void trackScreenTVSignin(SigninEvent event) {
        track(event("screenTVSignin").put("userId", event.getUserId()).put("userLogin", event.getUserLogin()));
    }

    /** False until the metrics backend is known, so the caller keeps the remote info for later. */
    public static synchronized boolean trackScreenRemoteConnected(JSONObject remoteInfo) {
        // Unlike other events, this one is not queued before the config is known. The false result
        // leaves the remote info with the caller.
        if (metricsUrl == null) {
            return false;
        }
        track(event("screenRemoteConnected").put("remoteInfo", remoteInfo));
        return true;
    }

    public static void trackScreenTVViewStart(String sessionId, String guid, String title, long durationMs, boolean isLive) {
        track(event("screenTVViewStart").put("sessionId", sessionId).put("guid", guid).put("title", title)
                .put("durationMs", durationMs).put("isLive", isLive));
    }

    public static void trackScreenTVViewDuration(String sessionId, String guid, String title, boolean isLive, long positionMs,
                                                 long minutesPlayed, long durationMs, long playedMs, long lastMinute) {
        track(event("screenTVViewDuration").put("sessionId", sessionId).put("guid", guid).put("title", title)
                .put("isLive", isLive).put("positionMs", positionMs).put("minutesPlayed", minutesPlayed)
                .put("durationMs", durationMs).put("playedMs", playedMs).put("minute", lastMinute));
    }

    public static void trackScreenAdView(String sessionId, String guid, String title, long positionMs, long durationMs,
                                         boolean isLive, String adId, long eventTimeMs) {
        track(event("screenAdView").put("sessionId", sessionId).put("guid", guid).put("title", title)
                .put("positionMs", positionMs).put("durationMs", durationMs).put("isLive", isLive)
                .put("adId", adId).put("eventTimeMs", eventTimeMs));
    }

    public static void trackScreenLaunched(boolean launchedFromBelsario, String vzbParam) {
        track(event("screenLaunched").put("launchedFromBelsario", launchedFromBelsario).put("vzb", vzbParam));
    }

    private static Event event(String name) {
        return new Event(name);
    }

    private static synchronized void track(Event event) {
        // Attributes go in after the event's own keys, so an attribute with the same name as a
        // property, such as "guid" or even "event", replaces that property's value.
        for (Map.Entry<String, String> attribute : customAttributes.entrySet()) {
            event.put(attribute.getKey(), attribute.getValue());
        }
        if (metricsUrl == null) {
            pending.add(event.json);
        } else {
            post(event.json);
        }
    }

    private static void post(final JSONObject event) {
        // The URL is read into a final local while the lock is held, so the background task posts
        // to the URL that was current when the event was tracked.
        final String url = metricsUrl;
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(event.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int status = connection.getResponseCode();
                    connection.disconnect();
                    // Any code outside 200 to 299 is only logged: 204 passes, while 404 or 500
                    // gives a warning. The event is not retried.
                    if (status / 100 != 2) Logger.w(TAG, "Metrics backend answered " + status);
                } catch (IOException e) {
                    // Network failures are logged together with the event's JSON, and the event is
                    // dropped. IOException is the only exception caught here.
                    Logger.w(TAG, "Could not send metric " + event + ": " + e.getMessage());
                }
            }
        });
    }

    /** A metric under construction. */
    private static final class Event {
        private final JSONObject json = new JSONObject();

        Event(String name) {
            put("event", name);
        }

        Event put(String key, Object value) {
            try {
                // Null values become JSONObject.NULL, so the key stays in the object with a JSON
                // null instead of being left out.
                json.put(key, value == null ? JSONObject.NULL : value);
            } catch (JSONException e) {
                // Turns a JSONException into an unchecked exception, so the chained put calls need
                // no try block.
                throw new IllegalArgumentException(e);
            }
            return this;
        }
    }
}
