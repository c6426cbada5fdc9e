/*
 * Tracks the video currently being played, plus a pending switch target. setVideoInfo starts a
 * session with a fresh status, a fresh ad status and a sanitizer chosen for that video.
 * updateVideoStatus then accepts incoming statuses that belong to the same video and that the
 * sanitizer keeps. resetCurrentVideoInfo ends the session and resetSwitchVideoInfo clears the
 * switch target; reset does both.
 */
package tv.belsario.screen.repackaged;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoInfo;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

public class VideoSession {

    private static final String TAG = "a0";

    // Video info on which we will operate
    private VideoInfo videoInfo;
    // Video info to switch to and its position
    public VideoInfo switchVideoInfo;
    /**
     * Reset to 0 whenever the switch target is cleared.
     */
    public int switchPosition;
    // This is the synthesized video status on which we will operate
    private VideoStatus videoStatus;
    // This is the synthesized ad status on which we will operate
    public AdStatus adStatus = null;
    // State variables passed to the sanitizer
    public boolean active;
    /**
     * Passed to the sanitizer on each update; cleared at session start and reset, and changed only
     * by outside code.
     */
    public boolean inAdPod;
    public boolean adPlaying;
    private StatusSanitizer statusSanitizer;

    /**
     * The check ignores case, but that makes no difference when comparing with an empty string.
     */
    private boolean isNonEmpty(String str) {
        return str != null && !str.equalsIgnoreCase("");
    }

    /**
     * Two empty or null values never count as a match, so a video with no LUID cannot match a
     * status with no LUID.
     */
    private boolean valuesMatch(String string1, String string2) {
        if (!isNonEmpty(string1) || !isNonEmpty(string2)) {
            return false;
        }

        return string1.equals(string2);
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        // A null video leaves the current session untouched.
        if (videoInfo == null)
            return;

        Logger.v(TAG, String.format("Setting video info to %s", videoInfo.getTitle()));

        this.videoInfo = videoInfo;
        this.videoStatus = new VideoStatus();
        this.videoStatus.mGUID = this.videoInfo.getGUID();
        this.adStatus = new AdStatus();

        active = true;
        inAdPod = false;
        adPlaying = false;

        // Each new video gets its own sanitizer.
        statusSanitizer = StatusSanitizerFactory.create(this.videoInfo);
    }

    /**
     * The arguments are not used; this clears the same fields as resetSwitchVideoInfo, without
     * logging.
     */
    public void clearSwitchVideoInfo(VideoInfo videoInfo, int position) {
        this.switchVideoInfo = null;
        this.switchPosition = 0;
    }

    public void updateVideoStatus(VideoStatus st) {
        if (st == null)
            return;

        // Returning here also keeps the sanitizer, which is null after a reset, from being used.
        if (videoInfo == null) {
            Logger.w(TAG, "Setting video status when video info is null!");
            return;
        }

        // Accept the status if it carries no ids or if its GUID or LUID matches
        if (!(isNonEmpty(st.mGUID) || isNonEmpty(st.mLUID))
                || valuesMatch(videoInfo.getGUID(), st.mGUID)
                || valuesMatch(videoInfo.getLUID(), st.mLUID)) {

            // Example: if the video's GUID is "g1", a status with no GUID and no LUID, or with
            // GUID "g1", reaches this line; a status with GUID "g2" and no matching LUID goes to
            // the else branch.
            boolean keep = statusSanitizer.sanitize(st, adPlaying, inAdPod, videoInfo.isDVRSupported());
            if (!keep) {
                Logger.w(TAG, "Dropped per sanitizer");
                return;
            }

            this.videoStatus = new VideoStatus(st);
            // A status matched by LUID or by no ID at all is still stored under the session's
            // GUID.
            this.videoStatus.mGUID = videoInfo.getGUID();

        } else {
            String loggerTag = TAG;
            Logger.w(loggerTag, "Neither GUIDs nor LUIDs match");
            Logger.w(loggerTag, "VideoInfo = " + videoInfo.toString());
            Logger.w(loggerTag, "VideoStatus = " + st.toString());
        }
    }

    public VideoStatus getVideoStatus() {
        if (videoInfo != null) {
            return this.videoStatus;
        }
        // Gives null between a reset and the next setVideoInfo.
        return null;
    }

    public void setSwitchVideoInfo(VideoInfo videoInfo, int position) {
        Logger.v(TAG, String.format("Switching video info to %s @ %d", videoInfo.getTitle(), position));

        this.switchVideoInfo = videoInfo;
        this.switchPosition = position;
    }

    public boolean isPlaying() {
        if (videoInfo != null) {
            if (videoStatus != null) {
                PlaybackStatus playbackStatus = videoStatus.mPlaybackStatus;
                // A null playback status, or any value other than these two, counts as playing.
                return (playbackStatus != PlaybackStatus.INTERRUPTED &&
                        playbackStatus != PlaybackStatus.FINISHED);
            }
        }

        return false;
    }

    /**
     * A session runs from setVideoInfo until the current video is reset.
     */
    public boolean isInSession() {
        // True from setVideoInfo until resetCurrentVideoInfo; reset alone never ends a session.
        return active;
    }


    public void reset() {
        resetCurrentVideoInfo();
        resetSwitchVideoInfo();
    }

    public void resetCurrentVideoInfo() {
        Logger.v(TAG, String.format("Resetting current video info"));

        this.videoInfo = null;
        this.videoStatus = null;
        this.adStatus = null;
        this.active = false;
        this.inAdPod = false;
        this.adPlaying = false;

        // Cleanup after using the sanitizer
        this.statusSanitizer = null;
    }

    public void resetSwitchVideoInfo() {
        Logger.v(TAG, String.format("Resetting switch video info"));

        this.switchVideoInfo = null;
        this.switchPosition = 0;
    }

}
