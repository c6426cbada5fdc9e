/*
 * Finds this device's own DIAL service over SSDP so the app learns its id and service instance,
 * and hands that instance to waiting callers. init loads any cached id and starts an SsdpScanner
 * for the DIAL target. The scan listener compares each found or failed service's IP with the local
 * IPv4 address; the first match stops the scan, records selfInstance and fires all callbacks
 * queued by whenDeviceIdReady. whenDeviceIdReady answers at once when selfInstance is set and
 * queues the callback otherwise, under the same lock the broadcast takes.
 */
package tv.belsario.screen.repackaged;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.utils.Logger;
import tv.belsario.utils.NetworkUtils;
import tv.belsario.utils.BelsarioError;

public class SsdpIdManager {
    // Shared preferences for cached ID
    private static final String PREFS_NAME = "belsario_ssdp_id_manager";
    private static final String PREF_DEVICE_ID = "belsario_device_id";

    private static final String TAG = "SSDPIDManager";

    public interface DeviceIdCallback {
        void onDeviceReady(SsdpServiceInstance deviceInstance);
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built manager.
     */
    private static volatile SsdpIdManager instance;

    private Application application;
    /**
     * Holds the cached id from preferences until this device's service is found and replaces it.
     */
    private volatile String deviceId;
    private SsdpScanner scanner;
    private SsdpServiceInstance selfInstance;
    private CopyOnWriteArraySet<DeviceIdCallback> pendingListeners;
    /**
     * Set by init and used only for the elapsed times in log lines.
     */
    private long startTime;

    public static SsdpIdManager getInstance() {
        if (instance == null) {
            synchronized (SsdpIdManager.class) {
                if (instance == null) {
                    instance = new SsdpIdManager();
                }
            }
        }

        return instance;
    }

    private long elapsedMs() {
        return System.currentTimeMillis() - startTime;
    }

    private SsdpScanner.ScanListener scanListener = new SsdpScanner.ScanListener() {
        @Override
        public void onServiceFound(SsdpServiceInstance serviceInstance) {
            Logger.d(TAG, "Service detected: " + serviceInstance.internalIp);

            NetworkUtils networkUtils = new NetworkUtils();
            String localIp = networkUtils.getIPV4Address();

            // Only a response from the local IPv4 address counts; other devices' services are
            // ignored, and a null local address matches nothing.
            if (localIp != null && localIp.equals(serviceInstance.internalIp)) {
                // getUuid can return "NONE" for a short USN, and that value is saved like any
                // other.
                deviceId = serviceInstance.getUuid();
                selfInstance = serviceInstance;
                Logger.d(TAG, String.format(Locale.US,
                        "This device's service found!\n\tIP = %s\n\tID = %s\n\tDiscovered in: %dms",
                        serviceInstance.internalIp, deviceId, elapsedMs()));

                // Save for future starts
                saveDeviceId(deviceId);

                // Stop service scanner and remove listener
                scanner.stopScan();
                // Removing this listener while SsdpScanner is iterating its listeners works
                // because CopyOnWriteArraySet iterates a snapshot.
                scanner.removeListener(this);

                // Broadcast ID, holding the lock whenDeviceIdReady takes, so no callback is queued
                // between the broadcast and the clear
                synchronized (SsdpIdManager.this) {
                    if (pendingListeners != null) {
                        for (DeviceIdCallback listener : pendingListeners) {
                            listener.onDeviceReady(serviceInstance);
                        }
                        pendingListeners.clear();
                    }
                }
            }
        }

        @Override
        public void onServiceFailed(SsdpServiceInstance serviceInstance, BelsarioError belsarioError) {
            Logger.d(TAG, "Service detection failed for " + serviceInstance.internalIp);

            NetworkUtils networkUtils = new NetworkUtils();
            String localIp = networkUtils.getIPV4Address();
            // When the description fetch fails for this device, it still becomes selfInstance,
            // with a locally resolved friendly name; deviceId is neither updated nor saved on this
            // path.
            if (localIp != null && localIp.equals(serviceInstance.internalIp)) {
                selfInstance = serviceInstance;
                String friendlyName = resolveFriendlyName();
                selfInstance.friendlyName = friendlyName;
                Logger.d(TAG, String.format(Locale.US, "Device instance created as service detection failed!\n\tIP = %s\n\tFriendly Name = %s\n\tDiscovered in: %dms", serviceInstance.internalIp, friendlyName, elapsedMs()));

                // Stop service scanner and remove listener
                scanner.stopScan();
                scanner.removeListener(this);

                // Broadcast ID
                synchronized (SsdpIdManager.this) {
                    if (pendingListeners != null) {
                        for (DeviceIdCallback listener : pendingListeners) {
                            if (listener != null) {
                                listener.onDeviceReady(serviceInstance);
                            }
                        }
                        pendingListeners.clear();
                    }
                }
            }
        }

    };

    /**
     * State is set up before the scanner starts, so listener callbacks find pendingListeners
     * ready. Calling init again replaces pendingListeners, dropping any queued callbacks, and
     * starts a new scanner.
     */
    public void init(Application application) {
        this.application = application;
        this.pendingListeners = new CopyOnWriteArraySet<>();
        this.startTime = System.currentTimeMillis();

        deviceId = loadDeviceId();
        Logger.d(TAG, String.format("Reading initial device id from storage: %s in %dms",
                deviceId, elapsedMs()));

        scanner = new SsdpScanner();
        scanner.addListener(scanListener);
        scanner.addDialTarget();
        scanner.startScan();
    }

    /**
     * Shares the manager's lock with the broadcast, so a callback is either answered here or
     * queued before the broadcast clears the queue.
     */
    public synchronized void whenDeviceIdReady(DeviceIdCallback callback) {
        if (selfInstance != null) {
            Logger.d(TAG, "Device available! " + selfInstance);
            if (callback != null) {
                callback.onDeviceReady(selfInstance);
            }
        } else {
            Logger.d(TAG, "DeviceId not available, waiting for update...");
            // pendingListeners is created by init, so init must run before a callback can be
            // queued.
            pendingListeners.add(callback);
        }
    }

    /**
     * Prefers the Bluetooth adapter name when the BLUETOOTH permission is granted and the name is
     * non-empty, then the global DEVICE_NAME setting; anything else, including an exception,
     * yields "UNKNOWN".
     */
    private String resolveFriendlyName() {
        if (application == null) {
            return "UNKNOWN";
        }

        String friendlyName = "UNKNOWN";
        try {
            if (ContextCompat.checkSelfPermission(application, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
                String bluetoothName = BluetoothAdapter.getDefaultAdapter().getName();
                Logger.d(TAG, "Friendly name from Bluetooth = " + bluetoothName);
                if (!TextUtils.isEmpty(bluetoothName)) {
                    return bluetoothName;
                }
            }

            String name = Settings.Global.getString(application.getContentResolver(), Settings.Global.DEVICE_NAME);

            Logger.i(TAG, "Friendly name from Settings = " + name);
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception while trying to find friendly name", e);
        }

        return friendlyName;
    }

    private String loadDeviceId() {
        // Reads through ScreenController's context rather than the application field, so that
        // context must be set before init.
        SharedPreferences prefs = ScreenController.getInstance().context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PREF_DEVICE_ID, null);
    }

    private void saveDeviceId(String uuid) {
        SharedPreferences prefs = ScreenController.getInstance().context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, on whichever thread delivered the scan result.
        editor.putString(PREF_DEVICE_ID, uuid).commit();
    }
}
