package tv.belsario.config.api;

/** Which config service to ask. */
public enum URLMode {
    PRODUCTION,
    STAGING,
    PROXY_HOST
}
