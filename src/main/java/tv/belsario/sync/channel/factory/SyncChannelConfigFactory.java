package tv.belsario.sync.channel.factory;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.belsario.config.api.SyncChannelConfig;

/**
 * Fills the {key} placeholders of a cloud channel id with the device's data. A placeholder left
 * without a value gives an empty channel id, so the caller falls back to the SDK's own channel.
 */
public class SyncChannelConfigFactory {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z_]+)\\}");

    public interface ChannelConfigDataProvider {
        Map<String, String> getData();
    }

    public SyncChannelConfigFactory() {
    }

    public SyncChannelConfig getEnrichedSyncChannelConfig(SyncChannelConfig config, ChannelConfigDataProvider provider) {
        Map<String, String> data = provider.getData();
        Matcher matcher = PLACEHOLDER.matcher(config.getChannelId());
        StringBuffer channelId = new StringBuffer();
        while (matcher.find()) {
            String value = data.get(matcher.group(1));
            if (value == null) {
                return new SyncChannelConfig("");
            }
            matcher.appendReplacement(channelId, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(channelId);
        return new SyncChannelConfig(channelId.toString());
    }
}
