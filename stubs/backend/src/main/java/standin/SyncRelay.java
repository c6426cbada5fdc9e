// Stand-in for the second-screen sync relay (part of StandInBackend): channels of members that
// see each other's messages and presence. Loopback only.
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lines of text over TCP. A member sends JOIN &lt;channel&gt; &lt;id&gt; &lt;role&gt;, then MSG &lt;json&gt; lines, and
 * LEAVE. It gets MEMBERS &lt;id&gt;:&lt;role&gt;,… (the others) once joined, PRESENCE JOIN|LEAVE &lt;id&gt; &lt;role&gt;
 * as others come and go, and MSG &lt;json&gt; for every message another member sends.
 */
public final class SyncRelay implements Closeable {

    private final ServerSocket server;
    private final Map<String, List<Member>> channels = new ConcurrentHashMap<>();
    private final List<String> joins = Collections.synchronizedList(new ArrayList<>());

    SyncRelay() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "sync-relay");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Every JOIN so far, as "channel id role". */
    public List<String> joins() {
        synchronized (joins) {
            return new ArrayList<>(joins);
        }
    }

    /** Drops every member's connection, as a relay restart would. */
    public void disconnectAll() {
        for (List<Member> members : channels.values()) {
            for (Member member : members) member.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "sync-relay-member");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Member member = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("JOIN ") && member == null) {
                    String[] parts = line.split(" ");
                    member = new Member(socket, parts[1], parts[2], parts[3]);
                    joins.add(parts[1] + " " + parts[2] + " " + parts[3]);
                    List<Member> channel = channels.computeIfAbsent(member.channel, key -> new CopyOnWriteArrayList<>());
                    List<String> others = new ArrayList<>();
                    for (Member other : channel) others.add(other.id + ":" + other.role);
                    member.send("MEMBERS " + String.join(",", others));
                    channel.add(member);
                    broadcast(member, "PRESENCE JOIN " + member.id + " " + member.role);
                } else if (line.startsWith("MSG ") && member != null) {
                    broadcast(member, line);
                } else if (line.equals("LEAVE")) {
                    break;
                }
            }
        } catch (IOException ignored) {
            // The member went away.
        } finally {
            if (member != null && channels.get(member.channel).remove(member)) {
                broadcast(member, "PRESENCE LEAVE " + member.id + " " + member.role);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }

    private void broadcast(Member from, String line) {
        for (Member member : channels.getOrDefault(from.channel, Collections.emptyList())) {
            if (member != from) member.send(line);
        }
    }

    @Override
    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
            // Closing anyway.
        }
        disconnectAll();
    }

    private static final class Member {
        final Socket socket;
        final String channel;
        final String id;
        final String role;
        final Writer out;

        Member(Socket socket, String channel, String id, String role) throws IOException {
            this.socket = socket;
            this.channel = channel;
            this.id = id;
            this.role = role;
            this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        synchronized void send(String line) {
            try {
                out.write(line + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }
}
