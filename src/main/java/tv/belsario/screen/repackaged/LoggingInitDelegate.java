/*
 * Adds one step to the initialization chain: before the full initialize is passed on, it sets the
 * global Logger level from the options. The single-argument initialize is inherited and passes
 * straight through.
 */
package tv.belsario.screen.repackaged;

import android.app.Application;

import tv.belsario.screen.api.BelsarioOptions;
import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.utils.Logger;

public class LoggingInitDelegate extends InitDelegateWrapper {

    public LoggingInitDelegate(InitDelegate wrapped,
                               InitDelegateState state) {
        super(wrapped, state);
    }

    /**
     * Only the two listed preferences enable output; any other preference value turns logging off
     * with NONE.
     */
    private void applyLoggingPreference(BelsarioOptions.LoggingPreference loggingPreference) {
        Logger.TYPE logLevel;
        switch (loggingPreference) {
            case ENABLE_INFO_LEVEL:
                logLevel = Logger.TYPE.INFO;
                break;
            case ENABLE_VERBOSE_LEVEL:
                logLevel = Logger.TYPE.VERBOSE;
                break;
            default:
                logLevel = Logger.TYPE.NONE;
                break;
        }

        // Set before the wrapped delegates run, so their log calls already use the new level.
        Logger.setLogLevel(logLevel);
    }

    @Override
    public void initialize(Application application,
                           String appId,
                           IAppAdapter appAdapter,
                           BelsarioOptions options) {
        /*
         * Apply the log level set by the client/app.
         */
        applyLoggingPreference(options.getLoggingPreference());

        // Call for wrapped delegate
        super.initialize(application, appId, appAdapter, options);
    }
}
