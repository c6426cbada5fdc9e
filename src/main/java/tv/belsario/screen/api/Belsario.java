package tv.belsario.screen.api;

import android.app.Application;

import tv.belsario.screen.api.adapter.IAppAdapter;
import tv.belsario.screen.api.adapter.NoOpAdapter;
import tv.belsario.screen.api.adapter.VZBAdapter;
import tv.belsario.screen.repackaged.InitDelegate;
import tv.belsario.screen.repackaged.InitDelegateFactory;
import tv.belsario.screen.repackaged.ScreenController;

/**
 * The screen SDK's entry point. initialize starts it through the init chain (validation, logging,
 * deferral until the app is in the foreground, then the core).
 */
public class Belsario {

    private static Belsario instance;

    private InitDelegate initDelegate;
    private VZBAdapter videoAdapter = new NoOpAdapter();
    private final EventManager eventManager = new EventManager();

    private Belsario() {
    }

    public static synchronized Belsario getInstance() {
        if (instance == null) {
            instance = new Belsario();
        }
        return instance;
    }

    public void initialize(Application application, String appId, IAppAdapter appAdapter, BelsarioOptions options) {
        if (initDelegate == null) {
            initDelegate = new InitDelegateFactory().build();
        }
        initDelegate.initialize(application, appId, appAdapter, options);
    }

    /** The app adapter given at init, once the core has run; null before. */
    public IAppAdapter getAppAdapter() {
        return initDelegate == null ? null : initDelegate.getAppAdapter();
    }

    public VZBAdapter getVideoAdapter() {
        return videoAdapter;
    }

    /** The app's player; null restores the no-op adapter. */
    public void setVideoAdapter(VZBAdapter videoAdapter) {
        this.videoAdapter = videoAdapter == null ? new NoOpAdapter() : videoAdapter;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    /** A video that ended keeps reporting ZOMBIED: stop following it. */
    public void onVideoZombied() {
        ScreenController.getInstance().clearSelectedVideo();
    }
}
