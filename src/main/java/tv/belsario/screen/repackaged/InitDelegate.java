package tv.belsario.screen.repackaged;

import android.app.Application;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;

/**
 * Common type for the init chain. The builder passes the same InitDelegateState to every link, so
 * all of them read and write one state.
 */
public abstract class InitDelegate {
    protected static final String TAG = "VZBSDK_BelsarioInitDelegate";

    // State shared across delegates
    protected InitDelegateState state;

    public InitDelegate(InitDelegateState state) {
        this.state = state;
    }

    /*
        This method returns the registered app adapter.
     */
    public abstract IAppAdapter getAppAdapter();

    // Initialize application instance
    public abstract void initialize(Application application);

    // Initialize using app id, app adapter and options
    public abstract void initialize(Application application,
                                    String appId,
                                    IAppAdapter appAdapter,
                                    BelsarioOptions options);

    public InitDelegateState getState() {
        return state;
    }

}
