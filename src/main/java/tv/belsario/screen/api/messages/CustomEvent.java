/*
 * Custom event parsed from a sender's JSON by fromJSON. The sending SenderInfo is attached
 * separately through setSenderInfo, and EventManager passes the event to the app's
 * VZBAdapter.onEvent.
 */
package tv.belsario.screen.api.messages;

import org.json.JSONException;
import org.json.JSONObject;

/** An app-defined event exchanged with senders: a type and its data. */
public class CustomEvent {

    private String eventType;
    private JSONObject eventData;
    private SenderInfo senderInfo;

    public CustomEvent() {
    }

    /** Reads {"type": …, "data": {…}}; the type is required. */
    public void fromJSON(JSONObject eventInfo) throws JSONException {
        // getString throws JSONException when "type" is absent, and both fields then keep their
        // old values. optJSONObject gives null when "data" is missing or is not an object.
        eventType = eventInfo.getString("type");
        eventData = eventInfo.optJSONObject("data");
    }

    public String getEventType() {
        return eventType;
    }

    public JSONObject getEventData() {
        return eventData;
    }

    public SenderInfo getSenderInfo() {
        return senderInfo;
    }

    public void setSenderInfo(SenderInfo senderInfo) {
        this.senderInfo = senderInfo;
    }

    @Override
    public String toString() {
        return "CustomEvent{type=" + eventType + ", data=" + eventData + ", sender=" + senderInfo + "}";
    }
}
