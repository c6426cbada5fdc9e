/*
 * Holds the record of one initialization chain, shared by every delegate that
 * InitDelegateFactory.build creates together. Writes go only through InitStateRecorder or the
 * package-private setters, while the getters are public. The zero timestamps and null app states
 * mean "not yet recorded". DeferredInitDelegate relies on this, recording the trigger only while
 * the trigger app state is still null, so only the first initialize call is kept as the trigger.
 */
package tv.belsario.screen.repackaged;

import tv.belsario.utils.appstatemonitor.base.BaseAppStateMonitor;

/*
This encapsulates all the information around
Belsario Init Delegates.
 */
public class InitDelegateState {

    /*
    Private members
     */
    // Flag to remember belsario is initialized or not
    private boolean initialized = false;

    // App state when init was triggered
    private long initTriggerTimeStamp = 0;
    /**
     * Stays null until a trigger is recorded; a non-null value stops later trigger recording.
     */
    private BaseAppStateMonitor.AppState initTriggerAppState = null;

    // App state when init delegates were called
    private long initExecutionTimeStamp = 0;
    /**
     * Overwritten each time CoreInitDelegate runs its full initialize, so it reflects the latest
     * execution.
     */
    private BaseAppStateMonitor.AppState initExecutionAppState = null;

    // Number of duplicate init calls
    private int initDuplicateCount = 0;

    /**
     * The recorder gets this state object and writes to it through the package-private setters
     * below.
     */
    private final InitStateRecorder stateRecorder =
        new InitStateRecorder(this);

    public InitDelegateState() {
    }

    // Getter / Setter

    /** {@code true} if Belsario has already been initialized, {@code false} otherwise. */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * One-way: no method in this class sets the flag back to false.
     */
    void markInitialized() {
        this.initialized = true;
    }

    public int getInitDuplicateCount() {
        return initDuplicateCount;
    }

    /**
     * Callers normally go through InitStateRecorder.incrementDuplicateCount rather than setting a
     * value directly.
     */
    void setInitDuplicateCount(int initDuplicateCount) {
        this.initDuplicateCount = initDuplicateCount;
    }

    void setInitExecutionTimeStamp(long initExecutionTimeStamp) {
        this.initExecutionTimeStamp = initExecutionTimeStamp;
    }

    void setInitExecutionAppState(BaseAppStateMonitor.AppState initExecutionAppState) {
        this.initExecutionAppState = initExecutionAppState;
    }

    public BaseAppStateMonitor.AppState getInitExecutionAppState() {
        return initExecutionAppState;
    }

    void setInitTriggerTimeStamp(long initTriggerTimeStamp) {
        this.initTriggerTimeStamp = initTriggerTimeStamp;
    }

    void setInitTriggerAppState(BaseAppStateMonitor.AppState initTriggerAppState) {
        this.initTriggerAppState = initTriggerAppState;
    }

    public long getInitExecutionTimeStamp() {
        return initExecutionTimeStamp;
    }

    public BaseAppStateMonitor.AppState getInitTriggerAppState() {
        return initTriggerAppState;
    }

    public long getInitTriggerTimeStamp() {
        return initTriggerTimeStamp;
    }

    public InitStateRecorder getStateRecorder() {
        return stateRecorder;
    }

    @Override
    public String toString() {
        return "BelsarioInitDelegateState{" +
                "isBelsarioInitialized=" + initialized +
                ", initTriggerTimeStamp=" + initTriggerTimeStamp +
                ", initTriggerAppState=" + initTriggerAppState +
                ", initExecutionTimeStamp=" + initExecutionTimeStamp +
                ", initExecutionAppState=" + initExecutionAppState +
                ", initDuplicateCount=" + initDuplicateCount +
                '}';
    }
}
