package tv.belsario.screen.repackaged;

import java.util.Calendar;

import tv.belsario.screen.api.messages.PlaybackStatus;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.utils.Logger;

/**
 * Sanitizer that fills in missing position and duration values and derives
 * a consistent playback status from the player state.
 */
public class VideoStatusSanitizer implements StatusSanitizer {

    private VideoStatus lastStatus = new VideoStatus();
    private int lastPosition = -1;
    private int lastDuration = -1;
    private long lastPositionTime = Calendar.getInstance().getTimeInMillis();

    /**
     * Sanitizes a VideoStatus object in place.
     *
     * @param video          the video
     * @param isAdPlaying    if player is playing an ad
     * @param isInAdPod      if an ad pod has started and not ended; read as buffering
     * @param isDvrSupported not used by this sanitizer
     * @return false if the status update is dropped
     */
    @Override
    public boolean sanitize(VideoStatus video, boolean isAdPlaying, boolean isInAdPod, boolean isDvrSupported) {
        Logger.v(TAG, "BEFORE sanitizing video = " + video.toString());

        // Drop INTERRUPTED or FINISHED updates while the video has not started yet
        if (video.mPlaybackStatus == PlaybackStatus.INTERRUPTED || video.mPlaybackStatus == PlaybackStatus.FINISHED) {
            // Once any update is copied in, lastStatus is never UNKNOWN, because UNKNOWN is
            // rewritten to PLAYING below and the terminal branch stores a terminal status. So
            // UNKNOWN here means nothing has been accepted yet. A FAILED update is not dropped.
            if (lastStatus.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
                // Video is not started
                Logger.v(TAG, "AFTER sanitizing video = " + "DROPPED ");
                return false;
            }
        }

        // Returns before lastStatus is updated, so after one terminal status every later update
        // stays ZOMBIED for the life of this instance.
        if (lastStatus != null && (
                lastStatus.mPlaybackStatus == PlaybackStatus.INTERRUPTED ||
                        lastStatus.mPlaybackStatus == PlaybackStatus.FINISHED ||
                        lastStatus.mPlaybackStatus == PlaybackStatus.FAILED)) {
            // Video status should be locked
            video.mPlaybackStatus = PlaybackStatus.ZOMBIED;

            Logger.v(TAG, "AFTER sanitizing video = " + video.toString());
            return true;
        }

        if (((video.mPlaybackStatus != PlaybackStatus.INTERRUPTED)
                && (video.mPlaybackStatus != PlaybackStatus.FINISHED)
                && (video.mPlaybackStatus != PlaybackStatus.FAILED))) {
            // Replace a missing position with the last known one
            if (video.getPosition() > 0) {
                if (video.getPosition() != lastPosition) {
                    lastPositionTime = java.util.Calendar.getInstance().getTimeInMillis();
                }
                lastPosition = video.getPosition();
            } else {
                // Before any positive position has been seen this writes -1, which forces LOADING
                // below.
                video.setPosition(lastPosition);
            }

            // Duration should not be 0
            if (video.getDuration() > 0) {
                lastDuration = video.getDuration();
            } else {
                video.setDuration(lastDuration);
            }

            // For example, position 90000 and duration 60000 both become -1. A missing duration
            // (-1) with a known position also lands here.
            if (video.getPosition() > video.getDuration()) {
                video.setDuration(-1);
                video.setPosition(-1);
            }


            // Replace Unknown status with Playing status
            if (video.mPlaybackStatus == PlaybackStatus.UNKNOWN) {
                video.mPlaybackStatus = PlaybackStatus.PLAYING;
            }

            // Status = BUFFERING
            if (isInAdPod && !isAdPlaying && PlaybackStatus.PAUSED_BY_AD != video.mPlaybackStatus) {
                // Later steps can still override this, for example an ad, LOADING or FINISHED.
                video.mPlaybackStatus = PlaybackStatus.BUFFERING;
            }

            // Status = PAUSED_BY_AD
            if (isAdPlaying) {
                if (PlaybackStatus.PAUSED_BY_AD != video.mPlaybackStatus) {
                    video.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
                }
            }

            // Status = PAUSED
            if (isAdPlaying == false && PlaybackStatus.PAUSED_BY_UNKNOWN == video.mPlaybackStatus) {
                video.mPlaybackStatus = PlaybackStatus.PAUSED_BY_USER;
            }

            // Status = LOADING
            if (video.getDuration() == -1 || video.getPosition() == -1) {
                if (isAdPlaying) {
                    if (PlaybackStatus.PAUSED_BY_AD != video.mPlaybackStatus) {
                        video.mPlaybackStatus = PlaybackStatus.PAUSED_BY_AD;
                    }
                } else {
                    if (PlaybackStatus.LOADING != video.mPlaybackStatus) {
                        video.mPlaybackStatus = PlaybackStatus.LOADING;
                    }
                }
            }

            // Status = FINISHED
            if (lastStatus != null) {
                if (video.getPosition() != -1) {
                    // if the video finish and the state does't update to FINISHED
                    int width = 2000;
                    // For example, duration 60000 and position 58500 give 60500 >= 60000, so
                    // FINISHED. That also locks every later update as ZOMBIED.
                    if (video.getPosition() + width >= video.getDuration()) {
                        video.mPlaybackStatus = PlaybackStatus.FINISHED;
                    }
                    // Status = BUFFERING
                    else if (lastStatus.getPosition() == video.getPosition()) {
                        // lastPositionTime is refreshed only when a positive position changes, so
                        // this means no progress for over 3000 ms.
                        if (Calendar.getInstance().getTimeInMillis() - lastPositionTime > 3000) {
                            if (!isAdPlaying) { // If AD playing, this video position is not incrementing
                                if (video.mPlaybackStatus != PlaybackStatus.PAUSED_BY_USER
                                        && video.mPlaybackStatus != PlaybackStatus.BUFFERING
                                        && video.mPlaybackStatus != PlaybackStatus.FINISHED
                                        && video.mPlaybackStatus != PlaybackStatus.INTERRUPTED) {
                                    video.mPlaybackStatus = PlaybackStatus.BUFFERING;
                                }
                            }
                        }
                    }
                }
            }

            if (lastStatus != null) {
                // Must run after the stall check, which reads the previous position.
                lastStatus.copy(video);
            }
        } else {
            // If playback stopped near the end of the video, change it to FINISHED
            if (video.getPosition() != -1 && video.getDuration() != -1)
            {
                // This window is wider than the 2000 used for live updates. With duration 60000, a
                // stop at 45000 or later counts as FINISHED.
                int width = 15000;
                if (video.getPosition() + width >= video.getDuration())
                    video.mPlaybackStatus = PlaybackStatus.FINISHED;
            }

            if (lastStatus != null) {
                lastStatus.copy(video);
            }
        }

        Logger.v(TAG, "AFTER sanitizing video = " + video.toString());
        return true;
    }
}
