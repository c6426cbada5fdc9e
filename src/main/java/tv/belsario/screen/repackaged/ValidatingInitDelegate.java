package tv.belsario.screen.repackaged;

import android.app.Application;
import android.text.TextUtils;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.utils.Logger;

/**
 * The outermost link: refuses an init without application, app id, options or logging
 * preference, and counts a second init as a duplicate instead of forwarding it. An init that was
 * only deferred already counts.
 */
public class ValidatingInitDelegate extends InitDelegateWrapper {

    public ValidatingInitDelegate(InitDelegate wrapped, InitDelegateState state) {
        super(wrapped, state);
    }

    @Override
    public void initialize(Application application, String appId, IAppAdapter appAdapter, BelsarioOptions options) {
        if (application == null || TextUtils.isEmpty(appId) || options == null || options.getLoggingPreference() == null) {
            Logger.e(TAG, "Refusing init: application, app id, options and logging preference are required");
            return;
        }
        if (state.isInitialized()) {
            state.getStateRecorder().incrementDuplicateCount();
            Logger.w(TAG, "Ignoring duplicate init " + state.getInitDuplicateCount());
            return;
        }
        state.getStateRecorder().markInitialized();
        super.initialize(application, appId, appAdapter, options);
    }
}
