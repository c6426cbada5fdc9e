package tv.belsario.config.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.regex.Pattern;

import tv.belsario.config.environment.Environment;
import tv.belsario.screen.repackaged.SdkIdStore;

/** Network state and the checks that ids and addresses pass before they go into a channel. */
public class IDUtils {

    private static final Pattern IPV4 =
            Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern SERIAL_NUMBER = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");
    /** What SsdpServiceInstance.getUuid makes of a DIAL USN: "uuid:" and the uuid's last 12 hex digits. */
    private static final Pattern SHORT_USN = Pattern.compile("^uuid:[0-9A-Fa-f]{12}$");
    private static final String UNKNOWN = "UNKNOWN";

    private IDUtils() {
    }

    /** True while the active network is Wi-Fi or Ethernet and connected. */
    public static boolean isConnectedToLAN() {
        Context context = Environment.getContext();
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected()
                && (network.getType() == ConnectivityManager.TYPE_WIFI || network.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    public static boolean isValidIPv4(String address) {
        return address != null && IPV4.matcher(address).matches();
    }

    public static boolean isValidSerialNumber(String serialNumber) {
        return serialNumber != null && !UNKNOWN.equals(serialNumber) && SERIAL_NUMBER.matcher(serialNumber).matches();
    }

    public static boolean isValidFriendlyName(String friendlyName) {
        return friendlyName != null && !UNKNOWN.equals(friendlyName)
                && !friendlyName.trim().isEmpty() && friendlyName.length() <= 128;
    }

    public static boolean isValidShortUSN(String shortUsn) {
        return shortUsn != null && SHORT_USN.matcher(shortUsn).matches();
    }

    /** This install's SDK id. */
    public static String getMyDeviceID() {
        return SdkIdStore.INSTANCE.get(Environment.getContext());
    }
}
