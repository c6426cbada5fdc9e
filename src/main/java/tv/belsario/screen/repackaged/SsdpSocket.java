/*
 * Opens two sockets on the discovery interface and turns received SSDP datagrams into service
 * instances. open() must run before send or either receive: send fails on the null socket, and the
 * receives throw "Socket not open". Both receives block, so each belongs in its own loop. close()
 * ends those loops and releases the Wi-Fi multicast lock.
 */
package tv.belsario.screen.repackaged;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import tv.belsario.config.environment.Environment;
import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;

/**
 * SSDP on the discovery network (see NetworkUtils): searches go to the SSDP group, answers come
 * back on the searching socket, and announcements (NOTIFY ssdp:alive) on the group socket. Closing
 * unblocks both receives. The USN of an instance is kept without its "::" service suffix.
 */
public class SsdpSocket {

    private static final String TAG = "VZBSDK_SsdpSocket";
    /**
     * The standard SSDP multicast group and port: searches are sent there, and the group socket
     * listens there for announcements.
     */
    private static final String SSDP_ADDRESS = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    /**
     * Size of the receive buffer; a longer datagram is cut off at 8192 bytes.
     */
    private static final int MAX_PACKET = 8192;

    private MulticastSocket multicastSocket;
    private MulticastSocket unicastSocket;
    private WifiManager.MulticastLock multicastLock;
    private InetAddress group;

    public SsdpSocket() {
    }

    public void open() throws IOException {
        NetworkInterface nif = new NetworkUtils().getNetworkInterface();
        if (nif == null) {
            throw new IOException("No network to discover on");
        }
        group = InetAddress.getByName(SSDP_ADDRESS);
        // Taken before joining the group, since Android Wi-Fi can filter out multicast packets
        // unless a multicast lock is held.
        acquireMulticastLock();
        // Created unbound so that address reuse can be set before binding port 1900, which other
        // SSDP listeners on the device may also hold.
        multicastSocket = new MulticastSocket(null);
        multicastSocket.setReuseAddress(true);
        multicastSocket.bind(new InetSocketAddress(SSDP_PORT));
        multicastSocket.joinGroup(new InetSocketAddress(group, SSDP_PORT), nif);
        // Bound to an ephemeral port because M-SEARCH replies are unicast back to the sender's
        // port, so they arrive here and not on 1900. A TTL of 4 limits how many hops a search can
        // cross.
        unicastSocket = new MulticastSocket(0);
        unicastSocket.setNetworkInterface(nif);
        unicastSocket.setTimeToLive(4);
    }

    private void acquireMulticastLock() {
        Context context = Environment.getContext();
        // With no context the lock is skipped and open goes ahead without it.
        WifiManager wifi = context == null ? null : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            multicastLock = wifi.createMulticastLock(TAG);
            multicastLock.acquire();
        }
    }

    public void send(String searchTarget) throws IOException {
        // MX: 2 asks devices to spread their replies over up to 2 seconds.
        byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP_ADDRESS + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 2\r\n"
                + "ST: " + searchTarget + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        unicastSocket.send(new DatagramPacket(search, search.length, group, SSDP_PORT));
    }

    /** The next alive announcement on the group, or null for any other packet. */
    public SsdpServiceInstance receiveMulticast() throws IOException {
        DatagramPacket packet = receive(multicastSocket);
        Map<String, String> headers = headers(packet);
        // The "" entry is the trimmed start line, so "NOTIFY * HTTP/1.1" passes; ssdp:byebye or a
        // missing NTS returns null.
        if (!headers.get("").startsWith("NOTIFY") || !"ssdp:alive".equalsIgnoreCase(headers.get("NTS"))) {
            return null;
        }
        return instance(packet, headers, headers.get("NT"));
    }

    /** The next answer to a search, or null for any other packet. */
    public SsdpServiceInstance receiveUnicast() throws IOException {
        DatagramPacket packet = receive(unicastSocket);
        Map<String, String> headers = headers(packet);
        // Only a success status line that starts exactly with "HTTP/1.1 200" counts as an answer.
        if (!headers.get("").startsWith("HTTP/1.1 200")) {
            return null;
        }
        return instance(packet, headers, headers.get("ST"));
    }

    private static DatagramPacket receive(MulticastSocket socket) throws IOException {
        if (socket == null) throw new IOException("Socket not open");
        DatagramPacket packet = new DatagramPacket(new byte[MAX_PACKET], MAX_PACKET);
        socket.receive(packet);
        return packet;
    }

    /** Header names upper-cased; the start line under "". */
    private static Map<String, String> headers(DatagramPacket packet) {
        // Splits on CRLF or bare LF, and any body after the blank line is scanned for name: value
        // lines too.
        String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\r?\n");
        Map<String, String> headers = new HashMap<>();
        headers.put("", lines[0].trim());
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toUpperCase(Locale.US), lines[i].substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static SsdpServiceInstance instance(DatagramPacket packet, Map<String, String> headers, String searchTarget) {
        String usn = headers.get("USN");
        if (searchTarget == null || usn == null) {
            Logger.v(TAG, "Ignoring SSDP packet without target or USN");
            return null;
        }
        // For example, "uuid:abc::urn:schemas-upnp-org:device:MediaRenderer:1" is kept as
        // "uuid:abc".
        int suffix = usn.indexOf("::");
        String location = headers.get("LOCATION");
        String server = headers.get("SERVER");
        // The host is the sender's address from the packet, not the one in LOCATION.
        return new SsdpServiceInstance(searchTarget, packet.getAddress().getHostAddress(),
                server == null ? SsdpServiceInstance.UNKNOWN : server,
                suffix < 0 ? usn : usn.substring(0, suffix),
                location == null ? "NONE" : location);
    }

    public void close() {
        // Closing a socket makes its blocked receive throw, which ends the loop waiting on it.
        if (multicastSocket != null) multicastSocket.close();
        if (unicastSocket != null) unicastSocket.close();
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
    }
}
