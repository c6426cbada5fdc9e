package tv.belsario.utils.appstatemonitor;

import android.app.Application;

import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

/**
 * The process-wide app state monitor, fed by the application's activity lifecycle callbacks.
 */
public class AppStateMonitor extends BaseAppStateMonitor {

    private static AppStateMonitor instance;

    private Application application;

    public static synchronized AppStateMonitor getInstance() {
        if (instance == null) {
            instance = new AppStateMonitor();
        }
        return instance;
    }

    /** Registers for the activity lifecycle once; later calls change nothing. */
    public synchronized void init(Application application) {
        if (this.application == null) {
            this.application = application;
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * A listener added while the app is in the foreground hears onForeground at once, so the
     * foreground session it joins is not missed.
     */
    public void addListener(AppStateListener listener) {
        if (listeners.add(listener) && isAppInForeground()) {
            listener.onForeground();
        }
    }

    public void removeListener(AppStateListener listener) {
        listeners.remove(listener);
    }
}
