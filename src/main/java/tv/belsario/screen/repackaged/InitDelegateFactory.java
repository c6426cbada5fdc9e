package tv.belsario.screen.repackaged;

import tv.belsario.utils.appstatemonitor.AppStateMonitor;

public class InitDelegateFactory {

    private AppStateMonitor appStateMonitor;
    private InitDelegate delegate;

    public InitDelegateFactory() {
    }

    /**
     * Builds the chain from outside in: Validating, then Logging, then Deferred, then the core. So
     * validation wraps everything, and the log level is applied before any deferral. One new state
     * is shared by every link.
     */
    public InitDelegate build() {
        // Shared state across delegates
        InitDelegateState state = new InitDelegateState();

        // Use the default monitor if none was set
        if (appStateMonitor == null) {
            // The default is stored in the field, so later builds reuse it.
            appStateMonitor = AppStateMonitor.getInstance();
        }

        // Create core impl if none was set; it is not kept, so each build's core has that build's state
        InitDelegate core = delegate;
        if (core == null) {
            core = new CoreInitDelegate(state, appStateMonitor);
        }

        // Some global initialization, while defined here, is done on a deferred
        // basis.
        InitDelegate wrapped = new DeferredInitDelegate(core, state, appStateMonitor);

        // Add some extensions
        wrapped = new LoggingInitDelegate(wrapped, state);
        InitDelegateWrapper validated = new ValidatingInitDelegate(wrapped, state);

        // Now log it to sanity test
        validated.logDelegateChain();

        return validated;
    }

    public void setDelegate(InitDelegate delegate) {
        this.delegate = delegate;
    }

    public void setAppStateMonitor(AppStateMonitor appStateMonitor) {
        this.appStateMonitor = appStateMonitor;
    }
}
