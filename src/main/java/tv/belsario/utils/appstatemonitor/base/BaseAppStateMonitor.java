package tv.belsario.utils.appstatemonitor.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import tv.belsario.utils.appstatemonitor.AppStateListener;
import tv.belsario.utils.appstatemonitor.AppStateListenerV2;

/**
 * Follows the app's activities: the app is in the foreground while one of them is started, and
 * the resumed one is the visible activity.
 */
public class BaseAppStateMonitor implements Application.ActivityLifecycleCallbacks {

    public enum AppState {
        UNKNOWN,
        FOREGROUND,
        BACKGROUND
    }

    /** A set, so a listener added twice hears each change once. */
    protected final Set<AppStateListener> listeners = new CopyOnWriteArraySet<>();

    private int startedActivities = 0;
    private WeakReference<Activity> visibleActivity = new WeakReference<>(null);
    private volatile AppState appState = AppState.UNKNOWN;
    private volatile long foregroundedTime = 0;

    public AppState getAppState() {
        return appState;
    }

    public boolean isAppInForeground() {
        return appState == AppState.FOREGROUND;
    }

    public Activity getVisibleActivity() {
        return visibleActivity.get();
    }

    /** Wall-clock ms of the last move to the foreground, 0 if none. */
    public long appForegroundedTime() {
        return foregroundedTime;
    }

    /** How long the app has been in the foreground, or Long.MAX_VALUE when it is not. */
    public long timeSinceAppForegrounded() {
        return isAppInForeground() ? System.currentTimeMillis() - foregroundedTime : Long.MAX_VALUE;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0) {
            foregroundedTime = System.currentTimeMillis();
            appState = AppState.FOREGROUND;
            for (AppStateListener listener : listeners) {
                listener.onForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0) {
            appState = AppState.BACKGROUND;
            for (AppStateListener listener : listeners) {
                listener.onBackground();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        visibleActivity = new WeakReference<>(activity);
        for (AppStateListener listener : listeners) {
            if (listener instanceof AppStateListenerV2) ((AppStateListenerV2) listener).onResume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (visibleActivity.get() == activity) {
            visibleActivity = new WeakReference<>(null);
        }
        for (AppStateListener listener : listeners) {
            if (listener instanceof AppStateListenerV2) ((AppStateListenerV2) listener).onPause();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
