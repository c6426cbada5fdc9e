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
    private String belsarioParam;

    public boolean isLaunchedFromBelsario() {
        return this.launchedFromBelsario;
    }

    public MetricsDispatcher() {
        belsarioParam = "NOT_FOUND";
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

                    // A pair with no '=' throws on index 1, so the catch runs and vzbParam stays
                    // "NOT_FOUND" even if "vzb" came earlier; "a=b=c" stores only "b".
                    String[] keyValuePair = paramsArray[i].split("=");

                    dialParamsMap.put(keyValuePair[0], keyValuePair[1]);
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

        // The timer task reads these fields when it runs, not now, so another call within 2 s
        // changes what the earlier report sends.
        this.launchedFromBelsario = dialParamsFound;
        this.belsarioParam = vzbParam;

        // Report the launch to the metrics adapter after a 2 second delay
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Logger.i(TAG,
                        "Invoking trackScreenLaunched on MetricsAdapter launchedFromBelsario = " + launchedFromBelsario);
                MetricsReporter.trackScreenLaunched(launchedFromBelsario, belsarioParam);
            }
        }, 2000);
    }
}
