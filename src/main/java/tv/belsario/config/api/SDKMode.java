package tv.belsario.config.api;

/** What the config service allows the SDK to do: only ACTIVE connects to senders. */
public enum SDKMode {
    ACTIVE,
    PASSIVE
}
