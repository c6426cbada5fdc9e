// Stand-in for a mobile sender app of the second-screen SDK: joins a sync channel on the relay
// and exchanges message bodies (the SDK's SyncMessages JSON) with the screen. Loopback only.
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInSender implements Closeable {

    private final Socket socket;
    private final Writer out;
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    /** Joins the channel as a sender with the given id. */
    public StandInSender(int relayPort, String channel, String id) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), relayPort);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        line("JOIN " + channel + " " + id + " sender");
        Thread reader = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.startsWith("MSG ")) received.add(line.substring(4));
                }
            } catch (IOException ignored) {
                // The channel closed.
            }
        }, "stand-in-sender");
        reader.setDaemon(true);
        reader.start();
    }

    /** Sends one message body (JSON) to the channel. */
    public void send(String body) throws IOException {
        line("MSG " + body);
    }

    /** The message bodies received so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private synchronized void line(String line) throws IOException {
        out.write(line + "\n");
        out.flush();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
