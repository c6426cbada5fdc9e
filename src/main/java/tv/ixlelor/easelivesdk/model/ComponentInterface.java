package tv.ixlelor.easelivesdk.model;

/**
 * Basic interface for components (like plugins) that need to be created/destroyed, and loaded/paused.
 */
public interface ComponentInterface {

    /**
     * This interface enforces no order among these calls.
     */
    void create();

    void load();

    void pause();

    void destroy();
}
