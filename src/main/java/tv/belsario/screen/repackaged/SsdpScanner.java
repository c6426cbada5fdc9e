/*
 * Runs SSDP discovery and turns each response into a service description lookup. startScan opens
 * one SsdpSocket and starts up to three background tasks: a sender that sends every search target
 * each round, two seconds apart, and multicast and unicast receivers that pass each parsed
 * response to fetchDetails. fetchDetails fetches the description through ServiceInfoFetcher and
 * notifies every listener of success or failure. stopScan clears the loop flags, cancels the
 * futures and closes the socket; the sender reads searchTargets on every round.
 */
package tv.belsario.screen.repackaged;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Future;

import tv.belsario.utils.Async.AsyncManager;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class SsdpScanner {

    private static final String TAG = "q";
    private static final String PERF_TAG = "SSDPPerformance";

    /**
     * The pause between search rounds: 2 * 1000 = 2000 ms.
     */
    private static final long SCAN_INTERVAL_MS = 2*1000;

    SsdpSocket socket;
    /**
     * Stays at -1 until the first round is sent; receivers measure response times from the most
     * recent send.
     */
    private long lastSendTime = -1;

    /**
     * startScan sets a task's flag as it submits the task, and the task clears it on exit. stopScan
     * clears all three so the loops stop after their current call, or before the first if a task
     * has not begun yet.
     */
    private volatile boolean sending = false;
    private volatile boolean multicasting = false;
    private volatile boolean unicasting = false;

    private boolean multicastEnabled = true;

    private Future sendFuture;
    private Future unicastFuture;
    private Future multicastFuture;

    private ArrayList<String> searchTargets = new ArrayList<>();
    /**
     * CopyOnWriteArraySet lets a listener remove itself from inside a notification.
     */
    private CopyOnWriteArraySet<ScanListener> listeners = new CopyOnWriteArraySet<>();

    public interface ScanListener {
        void onServiceFound(SsdpServiceInstance serviceInstance);
        void onServiceFailed(SsdpServiceInstance serviceInstance, BelsarioError belsarioError);
    }

    public SsdpScanner() {}

    public void addListener(ScanListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(ScanListener listener) {
        this.listeners.remove(listener);
    }

    private void notifyFound(SsdpServiceInstance instance) {
        for(ScanListener listener : listeners) {
            if (listener != null) {
                listener.onServiceFound(instance);
            }
        }
    }

    private void notifyFailed(SsdpServiceInstance instance, BelsarioError error) {
        for(ScanListener listener : listeners) {
            if (listener != null) {
                listener.onServiceFailed(instance, error);
            }
        }
    }

    public void addDialTarget() {
        searchTargets.add("urn:dial-multiscreen-org:service:dial:1");
    }

    public void fetchDetails(final SsdpServiceInstance serviceInstance) {

        // A service whose description URL is "NONE" is dropped with no listener notified.
        if (serviceInstance.xmlUrl.equalsIgnoreCase("NONE")) {
            Logger.v(PERF_TAG, "Service URL is NONE " + serviceInstance.toString());
            return;
        }

        final long timeISO = System.currentTimeMillis();
        Logger.v(PERF_TAG, "---------- REQUEST Instance dump----------");
        Logger.v(PERF_TAG, "Timestamp = " + timeISO);
        Logger.v(PERF_TAG, serviceInstance.toString());
        Logger.v(PERF_TAG, "---------- REQUEST Instance dump----------");
        // This callback runs when the HTTP request completes, not inside fetchDetails.
        ICommandCallback<SsdpServiceInstance> serviceInstanceCb = new ICommandCallback<SsdpServiceInstance>() {
            @Override
            public void onSuccess(SsdpServiceInstance serviceInstance) {
                long time = System.currentTimeMillis();
                Logger.v(PERF_TAG, "---------- SUCCESS Instance dump----------");
                Logger.v(PERF_TAG, "Timestamp = " + time);
                Logger.v(PERF_TAG, serviceInstance.toString());
                Logger.v(PERF_TAG, "----------SUCCESS Instance dump----------");
                notifyFound(serviceInstance);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // Listeners always receive a non-null error.
                if (error == null) {
                    error = BelsarioError.newError("COMMAND_FAILED", "");
                }
                Logger.e(TAG, "GET_SERVICE_INFO cmd failed! " + error.getMessage());
                // Reports the outer serviceInstance, the same object that was handed to the
                // fetcher.
                notifyFailed(serviceInstance, error);
            }
        };

        ServiceInfoFetcher serviceInfoFetcher = new ServiceInfoFetcher();
        serviceInfoFetcher.fetchServiceInfo(serviceInstance.xmlUrl, serviceInstance, serviceInstanceCb);
    }

    public void startScan() {
        Logger.d(TAG, "Starting scan");
        // The socket is reused while non-null; stopScan nulls it so the next start opens a new
        // one. If open throws, no task is started.
        if (this.socket == null) {
            this.socket = new SsdpSocket();
            try {
                this.socket.open();
            } catch (Exception e) {
                Logger.e(TAG,"Failed SSDPSocket init ",e);
                return;
            }
        }

        // Each flag keeps a second task of the same kind from starting while one is still running.
        if (!multicasting && multicastEnabled) {
            multicasting = true;
            multicastFuture = AsyncManager.runInBackground(new MulticastReceiveTask());
        }
        if (!unicasting) {
            unicasting = true;
            unicastFuture = AsyncManager.runInBackground(new UnicastReceiveTask());
        }
        if (!sending) {
            sending = true;
            sendFuture = AsyncManager.runInBackground(new SendSsdpTask());
        }
    }

    public void stopScan() {
        Logger.d(TAG, "Stopping scan");
        sending = false;
        multicasting = false;
        unicasting = false;
        // cancel(true) interrupts the tasks; the sender's sleep then throws InterruptedException
        // and its loop ends.
        if (sendFuture != null) {
            sendFuture.cancel(true);
        }
        if (multicastFuture != null) {
            multicastFuture.cancel(true);
        }
        if (unicastFuture != null) {
            unicastFuture.cancel(true);
        }

        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    // Receive multicast SSDP responses until stopped or an I/O error occurs
    class MulticastReceiveTask implements Runnable {
        @Override
        public void run() {
            while (multicasting) {
                try {
                    SsdpServiceInstance serviceInstance = socket.receiveMulticast();
                    if (serviceInstance != null) {
                        // Measured from the start of the latest send round, not from the send that
                        // drew this reply.
                        long responseTime = System.currentTimeMillis() - lastSendTime;
                        Logger.v(TAG, "SSDP multicast response time=" + Long.toString(responseTime) + " for URL=" + serviceInstance.xmlUrl);
                        fetchDetails(serviceInstance);
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "MulticastRecvSSDPTask IOException");
                    break;
                }
            }
            multicasting = false;
        }
    }

    // Receive unicast SSDP responses until stopped or an I/O error occurs
    class UnicastReceiveTask implements Runnable {
        @Override
        public void run() {
            while (unicasting) {
                try {
                    SsdpServiceInstance serviceInstance = socket.receiveUnicast();
                    if (serviceInstance != null) {
                        long responseTime = System.currentTimeMillis() - lastSendTime;
                        Logger.v(TAG, "SSDP unicast response time=" + Long.toString(responseTime) + " for URL=" + serviceInstance.xmlUrl);
                        // Unicast responses are handed on as copies, while multicast ones go
                        // through as received.
                        fetchDetails(new SsdpServiceInstance(serviceInstance));
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "UnicastRecvSSDPTask IOException");
                    break;
                }
            }
            unicasting = false;
        }
    }

    // Send SSDP searches until stopped, interrupted or an I/O error occurs
    class SendSsdpTask implements Runnable {
        @Override
        public void run() {

            int cycle = 0;
            while (sending) {
                try {
                    cycle++;
                    Logger.d(TAG, "----------------------------------");
                    Logger.d(TAG, "SSDP Scan Round = " + cycle);
                    Logger.d(TAG, "----------------------------------");

                    lastSendTime = System.currentTimeMillis();
                    // Every target is sent once per round; with only addDialTarget called, that is
                    // one search per round.
                    for (String target : searchTargets) {
                        socket.send(target);
                    }

                    Thread.sleep(SCAN_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Logger.e(TAG, "SendSSDPTask sleep failed");
                    break;
                } catch (IOException e) {
                    Logger.e(TAG, "SendSSDPTask IOException");
                    break;
                }
            }
            // Clearing the flag on exit lets a later startScan start a new sender.
            sending = false;
        }
    }

}
