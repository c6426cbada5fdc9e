package tv.ixlelor.easelivesdk.bridge;

import tv.ixlelor.easelivesdk.model.ComponentInterface;

/**
 * Interface for an easelivebridge.js "plugin", which allows for prescribing routines for the creation
 * and destruction of bridge components as well as the ability to receive messages.
 *
 */
public interface BridgePluginInterface extends ComponentInterface {

    /**
     * The message arrives as one string, and this interface fixes no format for it.
     */
    void onMessage(String message);

    void send(String action, String data);
}
