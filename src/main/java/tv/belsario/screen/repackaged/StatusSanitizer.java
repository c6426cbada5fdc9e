package tv.belsario.screen.repackaged;

import tv.belsario.screen.api.messages.VideoStatus;

/**
 * VideoSession calls this for each status that matches the current video, before copying the
 * status. Returning false drops it.
 */
public interface StatusSanitizer {

    /**
     * Sanitizes VideoStatus
     * @param status The original status object
     * @return true if the sanitized event should be kept
     */
    boolean sanitize(VideoStatus status, boolean adPlaying, boolean inAdPod, boolean dvrSupported);

    /**
     * Generate tag
     */
    static String createTag() {
        return "d";
    }

    String TAG = createTag();

}
