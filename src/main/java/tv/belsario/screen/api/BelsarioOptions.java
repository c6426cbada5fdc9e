/*
 * Immutable settings the app hands to Belsario.initialize, put together through the nested
 * Builder, whose build copies each builder field into the final fields here. The defaults come
 * from the Builder: production on, logging DISABLED, no proxy host, background init and the IP
 * sync channel off, and no custom attributes. The custom attribute map is copied and made
 * read-only at build time, so one Builder can keep changing and build further options without
 * touching those already built.
 */
package tv.belsario.screen.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** How the app wants the SDK to run. Built with {@link Builder}. */
public class BelsarioOptions {

    public enum LoggingPreference {
        DISABLED,
        ENABLE_INFO_LEVEL,
        ENABLE_VERBOSE_LEVEL
    }

    private final boolean production;
    private final String configServiceProxyHost;
    private final LoggingPreference loggingPreference;
    private final boolean initInBackground;
    private final boolean deviceIPSyncChannel;
    private final Map<String, String> customMetricsAttributes;

    private BelsarioOptions(Builder builder) {
        production = builder.production;
        configServiceProxyHost = builder.configServiceProxyHost;
        loggingPreference = builder.loggingPreference;
        initInBackground = builder.initInBackground;
        deviceIPSyncChannel = builder.deviceIPSyncChannel;
        // Copying before wrapping detaches these options from the builder's map, so a put into
        // that map after build is not seen here. If a null map was set on the builder, this copy
        // throws NullPointerException.
        customMetricsAttributes = Collections.unmodifiableMap(new HashMap<>(builder.customMetricsAttributes));
    }

    public boolean isProduction() {
        return production;
    }

    /** host:port of a config service to use instead of production or staging, or null. */
    public String getConfigServiceProxyHost() {
        return configServiceProxyHost;
    }

    public LoggingPreference getLoggingPreference() {
        return loggingPreference;
    }

    public boolean shouldInitInBackground() {
        return initInBackground;
    }

    /** Meet senders on a channel named by this network's IP addresses instead of the device id. */
    public boolean useDeviceIPSyncChannel() {
        return deviceIPSyncChannel;
    }

    /** Attributes added to every metric. */
    public Map<String, String> getCustomMetricsAttributes() {
        return customMetricsAttributes;
    }

    @Override
    public String toString() {
        // Custom metrics attributes are left out of this string.
        return "BelsarioOptions{production=" + production + ", proxyHost=" + configServiceProxyHost
                + ", logging=" + loggingPreference + ", initInBackground=" + initInBackground
                + ", deviceIPSyncChannel=" + deviceIPSyncChannel + "}";
    }

    /**
     * Each setter returns the builder for chaining. build may be called more than once, and each
     * call gives separate options.
     */
    public static class Builder {
        /**
         * Production is the only switch that starts out true.
         */
        private boolean production = true;
        private String configServiceProxyHost;
        private LoggingPreference loggingPreference = LoggingPreference.DISABLED;
        private boolean initInBackground;
        private boolean deviceIPSyncChannel;
        private Map<String, String> customMetricsAttributes = new HashMap<>();

        public Builder setProduction(boolean production) {
            this.production = production;
            return this;
        }

        public Builder setConfigServiceProxyHost(String configServiceProxyHost) {
            this.configServiceProxyHost = configServiceProxyHost;
            return this;
        }

        public Builder setLoggingPreference(LoggingPreference loggingPreference) {
            this.loggingPreference = loggingPreference;
            return this;
        }

        public Builder setInitInBackground(boolean initInBackground) {
            this.initInBackground = initInBackground;
            return this;
        }

        public Builder setDeviceIPSyncChannel(boolean deviceIPSyncChannel) {
            this.deviceIPSyncChannel = deviceIPSyncChannel;
            return this;
        }

        public Builder setCustomMetricsAttributes(Map<String, String> customMetricsAttributes) {
            // Stores the caller's map itself, not a copy. It is read only when build runs.
            this.customMetricsAttributes = customMetricsAttributes;
            return this;
        }

        public BelsarioOptions build() {
            return new BelsarioOptions(this);
        }
    }
}
