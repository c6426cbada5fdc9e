/*
 * Immutable description of a sender: its name, device id, device type and session id. These are
 * fixed at construction and attached to a CustomEvent through setSenderInfo.
 */
package tv.belsario.screen.api.messages;

/** The sender a custom event came from. */
public class SenderInfo {

    private final String name;
    private final String deviceId;
    private final String deviceType;
    private final String sessionId;

    /**
     * Any argument may be null, since nothing is checked here. toString then prints null for that
     * field.
     */
    public SenderInfo(String name, String deviceId, String deviceType, String sessionId) {
        this.name = name;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.sessionId = sessionId;
    }

    public String getName() {
        return name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "SenderInfo{name=" + name + ", deviceId=" + deviceId + ", deviceType=" + deviceType
                + ", sessionId=" + sessionId + "}";
    }
}
