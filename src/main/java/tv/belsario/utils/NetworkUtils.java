package tv.belsario.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The network this device discovers on: the interface named by the system property
 * belsario.network.interface, else the first interface that is up, not loopback and has an IPv4
 * address.
 */
public class NetworkUtils {

    public static final String INTERFACE_PROPERTY = "belsario.network.interface";

    public NetworkUtils() {
    }

    public NetworkInterface getNetworkInterface() {
        try {
            String name = System.getProperty(INTERFACE_PROPERTY);
            if (name != null && !name.isEmpty()) {
                return NetworkInterface.getByName(name);
            }
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback() && ipv4Of(nif) != null) {
                    return nif;
                }
            }
        } catch (SocketException e) {
            Logger.w("VZBSDK_NetworkUtils", "Cannot list network interfaces: " + e.getMessage());
        }
        return null;
    }

    /** This device's IPv4 address on that network, or null. */
    public String getIPV4Address() {
        NetworkInterface nif = getNetworkInterface();
        InetAddress address = nif == null ? null : ipv4Of(nif);
        return address == null ? null : address.getHostAddress();
    }

    private static InetAddress ipv4Of(NetworkInterface nif) {
        for (InetAddress address : Collections.list(nif.getInetAddresses())) {
            if (address instanceof Inet4Address) {
                return address;
            }
        }
        return null;
    }
}
