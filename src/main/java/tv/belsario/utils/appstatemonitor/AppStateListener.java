/*
 * Hears the app move to the foreground and to the background.
 */
package tv.belsario.utils.appstatemonitor;

public interface AppStateListener {

    void onForeground();

    void onBackground();
}
