package tv.ixlelor.easelivesdk.view;

import android.view.View;
import android.webkit.ValueCallback;

import tv.ixlelor.easelivesdk.model.ComponentInterface;

/**
 * Interface for a "plugin" that integrates with an ixlelor view.
 */
public interface ViewPluginInterface extends ComponentInterface {

    void setUrl(String url);

    String getUrl();

    View getView();


    boolean hasInjectedBridge();

    /**
     * The result comes back through the callback, not as a return value.
     */
    void injectScript(String script, ValueCallback<String> resultCallback);
}
