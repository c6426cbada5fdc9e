package tv.belsario.config.environment;

import android.app.Application;
import android.content.Context;

/** Holds the application context for the SDK's static helpers. */
public class Environment {

    private static volatile Context context;

    private Environment() {
    }

    public static void init(Application application) {
        context = application.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
