/*
 * Writes initialization facts into an InitDelegateState, stamping each with the current wall-clock
 * time and the state the given monitor reports.
 */
package tv.belsario.screen.repackaged;

import tv.belsario.utils.appstatemonitor.AppStateMonitor;
import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

public class InitStateRecorder {

    private final InitDelegateState state;

    public InitStateRecorder(InitDelegateState state) {
        this.state = state;
    }

    /**
     * Reads, then writes: two threads calling at once could both read the same count.
     */
    public void incrementDuplicateCount() {
        int currentInitCount =
            state.getInitDuplicateCount();
        state.setInitDuplicateCount(currentInitCount + 1);
    }

    /**
     * Called on every full core initialize, so repeated calls overwrite earlier execution values.
     */
    public void recordExecution(AppStateMonitor appStateMonitor) {
        BaseAppStateMonitor.AppState lastKnownAppState =
            appStateMonitor.getAppState();
        state.setInitExecutionAppState(lastKnownAppState);

        final long timeStamp = System.currentTimeMillis();
        state.setInitExecutionTimeStamp(timeStamp);
    }


    public void markInitialized() {
        this.state.markInitialized();
    }

    /**
     * Overwrites without checking; callers check first if only the first trigger should stick.
     */
    public void recordTrigger(AppStateMonitor appStateMonitor) {
        BaseAppStateMonitor.AppState lastKnownAppState =
            appStateMonitor.getAppState();
        state.setInitTriggerAppState(lastKnownAppState);

        long timeStamp = System.currentTimeMillis();
        state.setInitTriggerTimeStamp(timeStamp);
    }

}
