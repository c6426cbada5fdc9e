// Stand-in for the TV's own DIAL server (part of StandInBackend): answers SSDP searches for DIAL
// on one network interface and describes the device. Meant for the loopback interface.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;

public final class DialResponder implements Closeable {

    private static final String DIAL = "urn:dial-multiscreen-org:service:dial:1";

    private final MulticastSocket socket;
    private final String udn;
    private final int httpPort;

    DialResponder(String interfaceName, String udn, int httpPort) throws IOException {
        this.udn = udn;
        this.httpPort = httpPort;
        NetworkInterface nif = NetworkInterface.getByName(interfaceName);
        socket = new MulticastSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(1900));
        socket.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 1900), nif);
        Thread listener = new Thread(this::answer, "dial-responder");
        listener.setDaemon(true);
        listener.start();
    }

    private void answer() {
        byte[] buffer = new byte[8192];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!request.startsWith("M-SEARCH") || !request.contains(DIAL)) continue;
                byte[] reply = ("HTTP/1.1 200 OK\r\n"
                        + "CACHE-CONTROL: max-age=1800\r\n"
                        + "EXT:\r\n"
                        + "LOCATION: http://127.0.0.1:" + httpPort + "/dial/dd.xml\r\n"
                        + "SERVER: Linux/5.0 UPnP/1.1 StandIn-DIAL/1.0\r\n"
                        + "ST: " + DIAL + "\r\n"
                        + "USN: " + udn + "::" + DIAL + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Only the UDN varies here; the name, maker, model and serial number are fixed for every
     * instance, where a real device reports its own.
     */
    String description() {
        return "<?xml version=\"1.0\"?>\n"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>"
                + "<friendlyName>Stand-in TV</friendlyName><manufacturer>Stand-in</manufacturer>"
                + "<modelName>DIAL responder</modelName><modelNumber>1</modelNumber>"
                + "<modelDescription>Answers DIAL searches for tests</modelDescription>"
                + "<serialNumber>SN-0001</serialNumber><UDN>" + udn + "</UDN></device></root>";
    }

    @Override
    public void close() {
        socket.close();
    }
}
