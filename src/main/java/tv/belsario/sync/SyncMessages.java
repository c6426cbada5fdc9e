/*
 * Builds and reads the cmd object of sync bodies with org.json. createBodyWithCmd makes a new
 * body, addHelloStatus adds to an existing one, and the getCmd readers take single fields back
 * out. JSON errors while writing become IllegalArgumentException, so callers need no checked
 * handling.
 */
package tv.belsario.sync;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync wire format shared with the senders. A message body is
 * {"cmd":{"ns":…,"name":…,"type":…,"param":…}}, plus "hellostatus":{"id","type","vip"} on hello
 * and olleh, and the payload objects (vinfo, vstatus, einfo, remoteinfo …) beside "cmd".
 */
public class SyncMessages {

    private static final String CMD = "cmd";

    private SyncMessages() {
    }

    public static class HelloStatus {
        public String id;
        public String type;
        public String vip;

        public HelloStatus() {
        }
    }

    public static JSONObject createBodyWithCmd(String ns, String name, String type, String param) {
        JSONObject body = new JSONObject();
        try {
            JSONObject cmd = new JSONObject();
            cmd.put("ns", ns);
            cmd.put("name", name);
            cmd.put("type", type);
            // In org.json, putting null removes the key, so a body built with a null param reads
            // back null from getCmdParam.
            cmd.put("param", param);
            body.put(CMD, cmd);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    /**
     * Changes msg in place, and a second call replaces the earlier hellostatus.
     */
    public static void addHelloStatus(JSONObject msg, HelloStatus helloStatus) {
        try {
            JSONObject status = new JSONObject();
            status.put("id", helloStatus.id);
            status.put("type", helloStatus.type);
            status.put("vip", helloStatus.vip);
            msg.put("hellostatus", status);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String getCmdNS(JSONObject msg) {
        return cmdField(msg, "ns");
    }

    public static String getCmdName(JSONObject msg) {
        return cmdField(msg, "name");
    }

    public static String getCmdType(JSONObject msg) {
        return cmdField(msg, "type");
    }

    public static String getCmdParam(JSONObject msg) {
        return cmdField(msg, "param");
    }

    private static String cmdField(JSONObject msg, String field) {
        JSONObject cmd = msg == null ? null : msg.optJSONObject(CMD);
        // A null body, a missing cmd, a missing field and JSON null all read as null. Otherwise
        // optString turns a number or boolean into text, so 3 reads as "3".
        if (cmd == null || !cmd.has(field) || cmd.isNull(field)) {
            return null;
        }
        return cmd.optString(field);
    }
}
