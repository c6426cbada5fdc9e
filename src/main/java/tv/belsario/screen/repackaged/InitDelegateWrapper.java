/*
 * Forwards every InitDelegate call to the delegate it wraps, so subclasses can override one
 * method, add their step and call super to keep the chain going. All wrappers in one chain share
 * the same InitDelegateState. logDelegateChain walks the chain from the outermost wrapper inward.
 */
package tv.belsario.screen.repackaged;

import android.app.Application;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.utils.Logger;

public class InitDelegateWrapper extends InitDelegate {

    /**
     * Chains end at a delegate that is not a wrapper, such as CoreInitDelegate.
     */
    public final InitDelegate wrappedDelegate;

    public InitDelegateWrapper(InitDelegate wrappedDelegate,
                               InitDelegateState state) {
        super(state);
        this.wrappedDelegate = wrappedDelegate;
    }

    @Override
    public IAppAdapter getAppAdapter() {
        return wrappedDelegate.getAppAdapter();
    }

    @Override
    public void initialize(Application application) {
        wrappedDelegate.initialize(application);
    }

    @Override
    public void initialize(Application application,
                           String appId,
                           IAppAdapter appAdapter,
                           BelsarioOptions options) {
        wrappedDelegate.initialize(application, appId, appAdapter, options);
    }

    /**
     * For the chain that build makes, this logs the validating, logging and deferred wrappers as
     * extensions in that order, then CoreInitDelegate as the core.
     */
    public void logDelegateChain() {
        Logger.v(InitDelegate.TAG,
                String.format("[Init Delegate Extension] %s", this.getClass().getSimpleName()));
        // Recursively print the wrapped delegate's chain
        if (wrappedDelegate instanceof InitDelegateWrapper) {
            ((InitDelegateWrapper)wrappedDelegate).logDelegateChain();
        } else {
            Logger.v(InitDelegate.TAG,
                    String.format("[Init Delegate Core Impl] %s", wrappedDelegate.getClass().getSimpleName()));
        }
    }
}
