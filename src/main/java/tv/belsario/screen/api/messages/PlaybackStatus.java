/*
 * States shared by VideoStatus and AdStatus; both start at UNKNOWN.
 */
package tv.belsario.screen.api.messages;

public enum PlaybackStatus {
    UNKNOWN,
    LOADING,
    PLAYING,
    BUFFERING,
    PAUSED_BY_USER,
    PAUSED_BY_AD,
    PAUSED_BY_UNKNOWN,
    FINISHED,
    INTERRUPTED,
    FAILED,
    ZOMBIED
}
