/*
 * Callbacks the player fires as a video loads, buffers, pauses, finishes or fails.
 */
package tv.belsario.screen.api.adapter;

public interface IVideoStatusListener {

    void onLoadEvent();

    void onBufferingEvent();

    void onPausedEvent();

    void onFinishedEvent();

    void onFailedEvent();
}
