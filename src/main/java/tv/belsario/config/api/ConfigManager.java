package tv.belsario.config.api;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tv.belsario.config.controller.IDUtils;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;

/**
 * The SDK's config: fetched from the config service for the app id, it gives the SDK mode, the
 * feature flags, the optional cloud sync channel, where the sync relay and the metrics backend
 * are, and this network's external IPv4 address (asked from the service, then cached).
 *
 * Only a proxy host can be reached from this build; the production and staging services have no
 * address here, and a fetch for them fails.
 */
public class ConfigManager {

    private static final String TAG = "VZBSDK_ConfigManager";
    private static final int TIMEOUT_MS = 5000;
    private static final String DEVICE_TYPE = "firetv";

    private static ConfigManager instance;

    private Context context;
    private String appId;
    private URLMode urlMode = URLMode.PRODUCTION;
    private String proxyHost;

    private volatile SDKMode sdkMode;
    private volatile Map<String, Boolean> features = new HashMap<>();
    private volatile SyncChannelConfig syncChannelConfig;
    private volatile String syncHost;
    private volatile String metricsUrl;
    private volatile String externalIPV4Address;
    private volatile String ipv6Address;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public static synchronized void removeInstance() {
        instance = null;
    }

    /**
     * Keeps what the fetch needs without fetching. The two flags are accepted as the API takes
     * them and change nothing here.
     */
    public void initWithoutFetch(Context context, String appId, boolean unusedFlag1, boolean unusedFlag2,
                                 URLMode mode, String proxyHost) {
        this.context = context;
        this.appId = appId;
        this.urlMode = mode;
        this.proxyHost = proxyHost;
    }

    /** Fetches the config and the external IP in the background; the callback runs on the main thread. */
    public void fetchConfigInfo(final ICommandCallback<SDKMode> callback) {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String base = serviceBaseUrl();
                    JSONObject config = new JSONObject(get(base + "/belsario/config?appId="
                            + URLEncoder.encode(appId, "UTF-8") + "&deviceType=" + DEVICE_TYPE));
                    Map<String, Boolean> flags = new HashMap<>();
                    JSONObject featureJson = config.optJSONObject("features");
                    if (featureJson != null) {
                        for (Iterator<String> keys = featureJson.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            flags.put(key, featureJson.getBoolean(key));
                        }
                    }
                    String channelId = config.optString("syncChannelId", "");
                    externalIPV4Address = get(base + "/belsario/ip").trim();
                    features = flags;
                    syncChannelConfig = TextUtils.isEmpty(channelId) ? null : new SyncChannelConfig(channelId);
                    syncHost = config.optString("syncHost", null);
                    metricsUrl = config.optString("metricsUrl", null);
                    sdkMode = SDKMode.valueOf(config.getString("mode"));
                    final SDKMode mode = sdkMode;
                    AsyncManager.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(mode);
                        }
                    });
                } catch (final Exception e) {
                    Logger.w(TAG, "Config fetch failed: " + e);
                    AsyncManager.runOnUI(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(BelsarioError.newError("CONFIG_FETCH_FAILED", String.valueOf(e.getMessage())));
                        }
                    });
                }
            }
        });
    }

    private String serviceBaseUrl() throws IOException {
        if (urlMode != URLMode.PROXY_HOST || TextUtils.isEmpty(proxyHost)) {
            throw new IOException("No config service address for " + urlMode);
        }
        return proxyHost.contains("://") ? proxyHost : "http://" + proxyHost;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Keeps this device's IPv6 address on the discovery network, if it has one. */
    public void fetchIPv6Address() {
        NetworkInterface nif = new NetworkUtils().getNetworkInterface();
        if (nif == null) return;
        for (InetAddress address : Collections.list(nif.getInetAddresses())) {
            if (address instanceof Inet6Address && !address.isLinkLocalAddress()) {
                ipv6Address = address.getHostAddress();
            }
        }
    }

    public String getIPV6Address() {
        return ipv6Address;
    }

    public String getInternalIPV4Address() {
        return new NetworkUtils().getIPV4Address();
    }

    /** The cached address from the last fetch; no network call. */
    public String getExternalIPV4Address() {
        return externalIPV4Address;
    }

    public String getAppID() {
        return appId;
    }

    public String getDeviceType() {
        return DEVICE_TYPE;
    }

    public String getDeviceID() {
        return IDUtils.getMyDeviceID();
    }

    /** The hex MD5 of appId|deviceType|rendezvous: senders that know the same three find the channel. */
    public String getChannelIDWithMD5Hash(String appId, String deviceType, String rendezvous) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((appId + "|" + deviceType + "|" + rendezvous).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isActiveMode() {
        return sdkMode == SDKMode.ACTIVE;
    }

    public boolean getFeatureBooleanConfig(String key, boolean defaultValue) {
        Boolean value = features.get(key);
        return value == null ? defaultValue : value;
    }

    public SyncChannelConfig getSyncChannelConfig() {
        return syncChannelConfig;
    }

    /** host:port of the sync relay, as the config gives it. */
    public String getSyncHost() {
        return syncHost;
    }

    public String getMetricsUrl() {
        return metricsUrl;
    }
}
