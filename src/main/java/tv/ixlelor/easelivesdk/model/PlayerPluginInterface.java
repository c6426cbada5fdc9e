package tv.ixlelor.easelivesdk.model;

/**
 * Interface for a "plugin" that integrates with an ixlelor player implementation.
 */
public interface PlayerPluginInterface extends ComponentInterface {

    /**
     * There is no matching getter here, unlike the view plugin interface.
     */
    void setUrl(String url);
}
