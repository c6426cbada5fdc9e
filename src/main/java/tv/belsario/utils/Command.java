/*
 * Wraps an asynchronous action so each failure it reports starts the action again until the retry
 * count is spent; a success goes straight to the caller's callback. execute starts at attempt
 * zero, and each new attempt gets a fresh inner callback carrying its count.
 */
package tv.belsario.utils;

/**
 * An asynchronous action that is tried again on failure, up to the number of retries set, before
 * the failure reaches the caller.
 */
public abstract class Command<T> {

    protected final String LOG_TAG = "VZBSDK_" + getClass().getSimpleName();

    /**
     * Zero by default, so the action runs once and its first failure is final.
     */
    private int retries = 0;

    protected abstract void action(ICommandCallback<T> callback);

    public Command<T> setRetries(int retries) {
        this.retries = retries;
        return this;
    }

    public void execute(final ICommandCallback<T> callback) {
        attempt(0, callback);
    }

    private void attempt(final int retried, final ICommandCallback<T> callback) {
        action(new ICommandCallback<T>() {
            @Override
            public void onSuccess(T result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(BelsarioError error) {
                // With retries 2, failures one and two start attempts 1 and 2, and the third
                // failure reaches the caller: three runs at most.
                if (retried < retries) {
                    Logger.d(LOG_TAG, "Retrying after failure " + (retried + 1) + " of " + retries);
                    attempt(retried + 1, callback);
                } else {
                    callback.onFailure(error);
                }
            }
        });
    }
}
