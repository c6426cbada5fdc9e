package tv.belsario.metrics;

/** Names of metric properties; the remote keys are also the field names of a sender's remoteinfo. */
public class MetricsProperties {

    public enum Key {
        REMOTE_FRIENDLY_NAME("remoteFriendlyName"),
        REMOTE_DEVICE_ID("remoteDeviceId"),
        REMOTE_DEVICE_TYPE("remoteDeviceType"),
        REMOTE_NETWORK_SESSION_ID("remoteNetworkSessionId");

        private final String name;

        Key(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private MetricsProperties() {
    }
}
