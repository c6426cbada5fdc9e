package tv.belsario.utils.appstatemonitor;

/** Also hears the visible activity pause and resume. */
public interface AppStateListenerV2 extends AppStateListener {

    void onPause();

    void onResume();
}
