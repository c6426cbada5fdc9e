package tv.belsario.screen.repackaged;

import android.app.Application;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.utils.Logger;
import tv.belsario.utils.appstatemonitor.AppStateMonitor;

/*
    This is the core/base implementation of the BelsarioInitDelegate. Init
    will be delegated immediately to Belsario classes.
 */
public class CoreInitDelegate extends InitDelegate {

    private ScreenController core;

    private final AppStateMonitor appStateMonitor;

    /**
     * Null until the full initialize has run. Each later call replaces it.
     */
    private IAppAdapter appAdapter;

    public CoreInitDelegate(InitDelegateState state,
                            AppStateMonitor appStateMonitor) {
        super(state);
        this.appStateMonitor = appStateMonitor;
    }

    @Override
    public IAppAdapter getAppAdapter() {
        return appAdapter;
    }

    @Override
    public void initialize(Application application) {
        // Do nothing here. The AppStateMonitor is initialized
        // separately by DeferredInitDelegate
    }

    @Override
    public void initialize(Application application,
                           String appId,
                           IAppAdapter appAdapter,
                           BelsarioOptions options) {
        Logger.d(TAG, "Init core impl invoked with application = "
                + application + ", appId = " + appId + ", appAdapter = " + appAdapter + ", options = " + options);

        // Execution is recorded first, so the state holds the time the core actually ran, even
        // when the call was deferred.
        state.getStateRecorder().recordExecution(appStateMonitor);

        /*
        Initialize internal Sdk id store before the core
         */
        SdkIdStore.INSTANCE.get(application);

        // Record the appAdapter used
        this.appAdapter = appAdapter;

        // If ScreenController hasn't been set yet
        if (core == null) {
            // A core injected through setCore is kept. The singleton is fetched only if none was
            // set.
            core = ScreenController.getInstance();
        }

        // Now initialize actual core
        core.init(application, appId, options);
    }

    /**
     * Only a core set before initialize receives the init call.
     */
    public void setCore(ScreenController core) {
        this.core = core;
    }

    public ScreenController getCore() { return core; }
}
