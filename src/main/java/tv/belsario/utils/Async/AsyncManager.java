package tv.belsario.utils.Async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs work on the main thread or on a background pool. The pool grows as needed, since the SSDP
 * scanner parks several never-ending loops on it at once.
 */
public class AsyncManager {

    private static final ExecutorService background = Executors.newCachedThreadPool();

    private AsyncManager() {
    }

    public static void runOnUI(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static Future runInBackground(Runnable runnable) {
        return background.submit(runnable);
    }
}
