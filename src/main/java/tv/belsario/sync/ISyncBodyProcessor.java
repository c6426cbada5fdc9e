package tv.belsario.sync;

import org.json.JSONObject;

/** Handles every message body received on a channel. */
public interface ISyncBodyProcessor {

    void processMessageBody(JSONObject body);
}
