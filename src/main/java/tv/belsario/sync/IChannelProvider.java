/*
 * Contract for a message channel keyed by channel id and namespace. connect reports through
 * IChannelStatusCallback and passes each received body to the ISyncBodyProcessor. Arrivals and
 * departures go to an IPresenceCallback, and getMembers lists the current other members.
 */
package tv.belsario.sync;

import org.json.JSONObject;

import java.util.List;

import tv.belsario.sync.presence.Device;
import tv.belsario.sync.presence.PresenceEventResult;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;

/** A channel shared with the senders: join it, send to it, and hear who comes and goes. */
public interface IChannelProvider {

    interface IPresenceCallback {
        void onPresenceChanged(PresenceEventResult result);
    }

    interface IChannelStatusCallback {
        void onConnectionSuccess();

        void onConnectionFailure(BelsarioError error);

        void onDisconnection(BelsarioError error);
    }

    void connect(String channelId, String ns, ISyncBodyProcessor processor, IChannelStatusCallback callback);

    void disconnect(String channelId, String ns);

    void sendMsgWithBody(boolean isLocal, JSONObject body, ICommandCallback<Boolean> callback);

    List<Device> getMembers();
}
