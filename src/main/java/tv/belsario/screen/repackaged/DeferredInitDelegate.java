package tv.belsario.screen.repackaged;

import android.app.Application;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/**
 * Holds back core init while the app is in the background, unless the options allow background
 * init. It then replays the saved call on the next foreground event.
 */
public class DeferredInitDelegate extends InitDelegateWrapper  implements AppStateListener {

    private boolean initRequested; // set once the AppStateMonitor is initialized
    private InitParams savedInitParams;

    private final AppStateMonitor appStateMonitor;

    public DeferredInitDelegate(InitDelegate wrapped,
                                InitDelegateState state,
                                AppStateMonitor appStateMonitor) {
        super(wrapped, state);
        this.appStateMonitor = appStateMonitor;
    }

    @Override
    public void initialize(Application application) {
        // Guarded so that AppStateMonitor.init runs once per delegate, however often initialize is
        // called.
        if (!initRequested) {
            initRequested = true;

            Logger.i(TAG, "Initializing AppStateMonitor");
            appStateMonitor.init(application);
        }

        // Call for wrapped delegate
        super.initialize(application);
    }

    /**
     * options must not be null, because shouldInitInBackground is read on it.
     */
    @Override
    public void initialize(Application application,
                           String appId,
                           IAppAdapter appAdapter,
                           BelsarioOptions options) {
        // Ensure set
        initialize(application);

        // If trigger state app state is not set, then record as it is triggered
        if (state.getInitTriggerAppState() == null) {
            // Only the first trigger is kept. A replay from onForeground finds it set and leaves
            // it unchanged.
            state.getStateRecorder().recordTrigger(appStateMonitor);
        }

        // Delegate now only if allowed in background or app is in foreground
        if (options.shouldInitInBackground() || appStateMonitor.isAppInForeground()) {
            // Can proceed directly
            this.savedInitParams = null;
            appStateMonitor.removeListener(this);
            // The saved params were cleared and the listener removed just above, so later
            // foreground events find nothing to replay.
            super.initialize(application, appId, appAdapter, options);
        } else  {
            Logger.w(TAG, "App is NOT in foreground, saving init params.");
            // Delegate only on foreground
            savedInitParams = new InitParams(application, appId, appAdapter, options);
            // A later background call replaces the saved params, so the last one wins. The replay
            // happens through onForeground.
            appStateMonitor.addListener(this);
        }
    }

    @Override
    public void onBackground() {
        // Do nothing
        Logger.d(TAG, "onBackground: do nothing");
    }

    @Override
    public void onForeground() {
        Logger.d(TAG, "onForeground: savedInitParams = " + savedInitParams);

        // When foreground, replay
        if (savedInitParams != null) {
            // Replays through the full initialize, so the foreground check runs again. If it
            // passes, the call is forwarded and the saved params are cleared.
            initialize(savedInitParams.application,
                    savedInitParams.appId,
                    savedInitParams.appAdapter,
                    savedInitParams.options);
        }
    }

    /**
     * Container to hold Belsario init parameters.
     *
     * This is used when deferring initialization until the
     * app's foreground event.
     */
    private static class InitParams {
        Application application;
        String appId;
        IAppAdapter appAdapter;
        BelsarioOptions options;

        public InitParams(Application application,
                          String appId,
                          IAppAdapter appAdapter,
                          BelsarioOptions options) {
            this.application = application;
            this.appId = appId;
            this.appAdapter = appAdapter;
            this.options = options;
        }

        @Override
        public String toString() {
            return "InitParams{" +
                    "application=" + application +
                    ", appId='" + appId + '\'' +
                    ", appAdapter=" + appAdapter +
                    ", belsarioOptions=" + options +
                    '}';
        }
    }
}
