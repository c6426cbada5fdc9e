/*
 * Fetches an SSDP service's description over HTTP and completes a callback with the updated
 * instance or an error. fetchServiceInfo wraps each request in a Command whose retry count is set
 * to maxRetries, then executes it. The command's action issues the GET with an XML response
 * handler built around a ServiceXml of the same instance. On success it rejects DIAL entries still
 * lacking manufacturer and model, copies the DIAL Application-URL header into controlUrl, and
 * passes the same instance object on.
 */
package tv.belsario.screen.repackaged;

import tv.belsario.utils.Async.AsyncHttp;
import tv.belsario.utils.Async.AsyncXMLHttpResponseHandler;
import tv.belsario.utils.Async.Header;
import tv.belsario.utils.Command;
import tv.belsario.utils.ICommandCallback;
import tv.belsario.utils.Logger;
import tv.belsario.utils.BelsarioError;

public class ServiceInfoFetcher {

    public static final String TAG = "o";

    private final int maxRetries = 2;

    public ServiceInfoFetcher() {
    }

    public void fetchServiceInfo(String url, SsdpServiceInstance serviceInstance, ICommandCallback<SsdpServiceInstance> callback) {
        ServiceInfoCommand cmd = new ServiceInfoCommand(serviceInstance, url);
        // setRetries returns the command, so the retry count and execution chain in one
        // expression.
        cmd.setRetries(maxRetries).execute(callback);
    }

    private class ServiceInfoCommand extends Command<SsdpServiceInstance> {

        private SsdpServiceInstance instance;
        private String url;

        public ServiceInfoCommand(SsdpServiceInstance instance, String url) {
            this.instance = instance;
            this.url = url;
        }

        @Override
        protected void action(final ICommandCallback<SsdpServiceInstance> callback) {
            // The request start time is used only to log how long a failure took.
            final long timeISO = System.currentTimeMillis();
            ServiceXml xml = new ServiceXml(this.instance);
            AsyncHttp.getInstance().getFast(url, new AsyncXMLHttpResponseHandler<ServiceXml>(xml) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable error) {
                    // A null error still gives the callback a message.
                    String errorMsg = error != null ? error.getLocalizedMessage()
                            : "Unknown error getting SSDP service info";
                    long totalTime = System.currentTimeMillis() - timeISO;
                    Logger.v(ServiceInfoCommand.this.LOG_TAG, "onFailure in " + totalTime + " mServiceInstance:" + instance.toString());
                    Logger.v(ServiceInfoCommand.this.LOG_TAG, "FAILED get to URL=" + url + " with status=" + statusCode + " and error=" + errorMsg + " mServiceInstance:" + instance.toString());
                    callback.onFailure(BelsarioError.newError("COMMAND_FAILED", errorMsg));
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers) {
                    long time = System.currentTimeMillis();

                    // This check runs after the XML handler has seen the response; a DIAL entry
                    // whose manufacturer and model both remain at the "UNKNOWN" default is
                    // reported as a failure, so it never reaches scanner listeners as found.
                    if ((instance.searchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) &&
                            (instance.manufacturer.equalsIgnoreCase("UNKNOWN")) &&
                            (instance.modelName.equalsIgnoreCase("UNKNOWN"))) {
                        callback.onFailure(BelsarioError.newError("COMMAND_FAILED", "Incomplete DIAL service"));
                        return;
                    }

                    if (instance.searchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1")) {
                        if (headers != null) {
                            for (Header h : headers) {
                                // The header name is matched case-insensitively, and if it appears
                                // more than once the last value wins.
                                if (h.getName().equalsIgnoreCase("Application-URL")) {
                                    instance.controlUrl = h.getValue();
                                }
                            }
                        }
                        Logger.v(ServiceInfoCommand.this.LOG_TAG, "Found DIAL service");
                        Logger.v(ServiceInfoCommand.this.LOG_TAG, instance.toString());
                    }
                    // The callback receives the very instance passed to fetchServiceInfo, now
                    // mutated, not a copy.
                    callback.onSuccess(instance);
                }
            });
        }
    }
}
