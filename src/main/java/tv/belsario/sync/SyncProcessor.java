/*
 * connect runs the whole session on one background task: it opens the TCP socket, sends JOIN, then
 * reads lines until the relay closes or something throws, passing each line's effect to the main
 * thread. sendMsgWithBody and disconnect run on their own background tasks and write through the
 * synchronized write, sharing the socket and writer fields with the session. disconnect sets
 * closing so that the end of the session it causes is not reported as a failure.
 */
package tv.belsario.sync;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.belsario.config.api.ConfigManager;
import tv.belsario.sync.presence.Device;
import tv.belsario.sync.presence.PresenceEvent;
import tv.belsario.sync.presence.PresenceEventResult;
import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.BelsarioError;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;

/**
 * The screen's client of the sync relay whose host:port the config gives. The relay speaks lines
 * of text over TCP:
 * <pre>
 * to the relay:   JOIN &lt;channel&gt; &lt;memberId&gt; &lt;role&gt;  |  MSG &lt;json&gt;  |  LEAVE
 * from the relay: MEMBERS &lt;id&gt;:&lt;role&gt;,…  |  PRESENCE JOIN|LEAVE &lt;id&gt; &lt;role&gt;  |  MSG &lt;json&gt;
 * </pre>
 * The channel is the channel id and the namespace, "id/ns". Status, presence and messages reach
 * their callbacks on the main thread, and the member list changes there too, so a presence
 * callback counts the members as they are right after its event. The screen joins with role
 * "screen"; its members are the other members, the senders.
 */
public class SyncProcessor implements IChannelProvider {

    private static final String TAG = "VZBSDK_SyncProcessor";
    private static final String ROLE = "screen";

    private final IChannelProvider.IPresenceCallback presenceCallback;
    /**
     * Copy-on-write so getMembers can copy it from any thread while the main thread changes it;
     * the session task clears it directly when it ends.
     */
    private final List<Device> members = new CopyOnWriteArrayList<>();

    /**
     * Volatile because the connect task writes these and the send and disconnect tasks read them.
     */
    private volatile Socket socket;
    private volatile Writer writer;
    private volatile boolean closing;

    public SyncProcessor(IChannelProvider.IPresenceCallback presenceCallback) {
        this.presenceCallback = presenceCallback;
    }

    @Override
    public void connect(final String channelId, final String ns, final ISyncBodyProcessor processor,
                        final IChannelStatusCallback callback) {
        final String host = ConfigManager.getInstance().getSyncHost();
        final String selfId = ConfigManager.getInstance().getDeviceID();
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Becomes true at the first MEMBERS line and decides whether an ending is reported
                // as a failed connection or as a disconnection.
                boolean joined = false;
                try {
                    int colon = host.lastIndexOf(':');
                    socket = new Socket(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                    write("JOIN " + channelId + "/" + ns + " " + selfId + " " + ROLE);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("MEMBERS")) {
                            // For example "MEMBERS a:sender,b:sender" gives two devices, while a
                            // bare "MEMBERS" splits into one empty entry that the colon check
                            // skips.
                            final String[] others = line.substring("MEMBERS".length()).trim().split(",");
                            joined = true;
                            onMain(new Runnable() {
                                @Override
                                public void run() {
                                    for (String member : others) {
                                        if (member.contains(":")) members.add(device(member.split(":", 2)));
                                    }
                                    callback.onConnectionSuccess();
                                }
                            });
                        } else if (line.startsWith("PRESENCE ")) {
                            // Expects "PRESENCE JOIN id role". An unknown event name or too few
                            // parts throws, which ends the session.
                            String[] parts = line.split(" ");
                            final PresenceEvent event = PresenceEvent.valueOf(parts[1]);
                            final Device device = device(new String[]{parts[2], parts[3]});
                            onMain(new Runnable() {
                                @Override
                                public void run() {
                                    // remove uses Device.equals, so a LEAVE drops a member only if
                                    // it equals the device added on its JOIN.
                                    if (event == PresenceEvent.JOIN) members.add(device); else members.remove(device);
                                    presenceCallback.onPresenceChanged(new PresenceEventResult(event, device));
                                }
                            });
                        } else if (line.startsWith("MSG ")) {
                            // Malformed JSON throws JSONException, which ends the session like a
                            // network error.
                            final JSONObject body = new JSONObject(line.substring(4));
                            onMain(new Runnable() {
                                @Override
                                public void run() {
                                    processor.processMessageBody(body);
                                }
                            });
                        }
                    }
                    // A clean end of stream becomes an exception so that the same catch reports
                    // it.
                    throw new IOException("Relay closed the channel");
                } catch (final Exception e) {
                    // Cleared on this background thread, unlike the main-thread changes, and
                    // cleared even when closing.
                    members.clear();
                    if (closing) return;
                    Logger.w(TAG, "Sync channel ended: " + e);
                    final boolean wasJoined = joined;
                    onMain(new Runnable() {
                        @Override
                        public void run() {
                            // String.valueOf turns a null exception message into "null".
                            BelsarioError error = BelsarioError.newError("SYNC_CHANNEL", String.valueOf(e.getMessage()));
                            if (wasJoined) callback.onDisconnection(error); else callback.onConnectionFailure(error);
                        }
                    });
                }
            }
        });
    }

    private static Device device(String[] idAndRole) {
        return new Device(idAndRole[0], idAndRole[1]);
    }

    private static void onMain(Runnable runnable) {
        AsyncManager.runOnUI(runnable);
    }

    /**
     * Synchronized so that lines from concurrent tasks never interleave; flushing after each line
     * sends it at once.
     */
    private synchronized void write(String line) throws IOException {
        if (writer == null) throw new IOException("Not connected");
        writer.write(line + "\n");
        writer.flush();
    }

    @Override
    public void disconnect(String channelId, String ns) {
        // Set before the socket is closed so the read loop, which that close ends, returns without
        // calling back.
        closing = true;
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sending LEAVE fails with "Not connected" if connect never opened the writer.
                    write("LEAVE");
                } catch (IOException ignored) {
                    // The channel is being closed anyway.
                }
                try {
                    if (socket != null) socket.close();
                } catch (IOException ignored) {
                    // Nothing left to release.
                }
            }
        });
    }

    /**
     * Convenience overload that is not part of IChannelProvider.
     */
    public void sendMsgWithBody(JSONObject body, ICommandCallback<Boolean> callback) {
        sendMsgWithBody(false, body, callback);
    }

    /** The relay delivers every message to the whole channel, so isLocal changes nothing here. */
    @Override
    public void sendMsgWithBody(boolean isLocal, final JSONObject body, final ICommandCallback<Boolean> callback) {
        AsyncManager.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null body reports failure instead of sending "MSG null".
                    if (body == null) throw new IOException("Null body");
                    write("MSG " + body);
                    // Success means the line was flushed to the socket, not that any member
                    // received it; both callbacks run on this background thread, not on the main
                    // thread.
                    if (callback != null) callback.onSuccess(true);
                } catch (IOException e) {
                    if (callback != null) callback.onFailure(BelsarioError.newError("SEND_FAILED", e.getMessage()));
                }
            }
        });
    }

    @Override
    public List<Device> getMembers() {
        // Returns a copy, so callers cannot change the list and later changes do not show in it.
        return new ArrayList<>(members);
    }
}
