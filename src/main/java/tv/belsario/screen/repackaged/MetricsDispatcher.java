package tv.belsario.screen.repackaged;

import android.app.Activity;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.belsario.utils.Logger;

/**
 * Reads the DIAL launch parameter from the launching activity's intent, then reports the launch to
 * MetricsReporter after a delay.
 */
public class MetricsDispatcher {

    private static final String TAG = "VZBSDK_MetricsDispat";

    private boolean launchedFromBelsario;

    public boolean isLaunchedFromBelsario() {
        return this.launchedFromBelsario;
    }

    public MetricsDispatcher() {
    }

    /**
     * The DIAL extra is removed once read, so a second call for the same intent finds nothing and
     * reports a launch not from Belsario.
     */
    public void checkDialParams(Activity activity) {
        boolean dialParamsFound = false;
        String dialParamsString = "NOT_FOUND";
        String vzbParam = "NOT_FOUND";

        if (activity != null && activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            dialParamsFound = activity.getIntent().getExtras().containsKey("com.amazon.extra.DIAL_PARAM");
            dialParamsString = activity.getIntent().getStringExtra("com.amazon.extra.DIAL_PARAM");
            Logger.i(TAG, "contains dial param = " + dialParamsFound + " dial param string = NOT_FOUND");

            // Remove the DIAL_PARAM from intent
            activity.getIntent().removeExtra("com.amazon.extra.DIAL_PARAM");
        }

        if (dialParamsFound) {
            Logger.i(TAG, "Found activity with DIAL parameters = " + dialParamsString);

            try {
                // The whole string is decoded before splitting, so an encoded '&' or '=' inside a
                // value becomes a separator.
                String dialDecoded = URLDecoder.decode(dialParamsString, "UTF-8");

                Map<String, String> dialParamsMap = new HashMap<>();

                String[] paramsArray = dialDecoded.split("&");
                for (int i = 0; i < paramsArray.length; i++) {

                    // A pair with no '=' is skipped; "a=" stores "" and "a=b=c" stores "b=c".
                    String[] keyValuePair = paramsArray[i].split("=", 2);

                    if (keyValuePair.length == 2) {
                        dialParamsMap.put(keyValuePair[0], keyValuePair[1]);
                    }
                }

                if (dialParamsMap.containsKey("vzb")) {
                    vzbParam = dialParamsMap.get("vzb");
                }
            } catch (Exception e) {
                Logger.e(TAG, "Could not decode DIAL params!");
            }

            // Turn on TV and remove screen saver if launched
            CecTvControl.turnOnTv();
            CecTvControl.removeScreenSaver(activity);
        }

        this.launchedFromBelsario = dialParamsFound;

        // The timer task reports this call's values, whatever a later call sets meanwhile.
        final boolean launched = dialParamsFound;
        final String param = vzbParam;

        // Report the launch to the metrics adapter after a 2 second delay, then end the timer's
        // thread
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.i(TAG,
                        "Invoking trackScreenLaunched on MetricsAdapter launchedFromBelsario = " + launched);
                MetricsReporter.trackScreenLaunched(launched, param);
                timer.cancel();
            }
        }, 2000);
    }
}
