package tv.belsario.config.api;

/**
 * A sync channel given by the cloud config. Its id may hold {key} placeholders that the device's
 * own data fills in.
 */
public class SyncChannelConfig {

    private final String channelId;

    public SyncChannelConfig(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
