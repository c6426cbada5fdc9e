/*
 * Copyable snapshot of a video's playback state. The ids and status are public fields, and the
 * times are behind accessors.
 */
package tv.belsario.screen.api.messages;

/** A video's playback state; times in ms. A new status is UNKNOWN, meaning not started. */
public class VideoStatus {

    public String mGUID;
    public String mLUID;
    public PlaybackStatus mPlaybackStatus = PlaybackStatus.UNKNOWN;
    private int duration;
    private int position;

    public VideoStatus() {
    }

    public VideoStatus(VideoStatus other) {
        // Delegates to copy, so a field added to this class must be copied there for both paths to
        // carry it.
        copy(other);
    }

    /** Copies other into this status. */
    public void copy(VideoStatus other) {
        // copy overwrites all five fields, and a null other throws NullPointerException here.
        mGUID = other.mGUID;
        mLUID = other.mLUID;
        mPlaybackStatus = other.mPlaybackStatus;
        duration = other.duration;
        position = other.position;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        return "VideoStatus{guid=" + mGUID + ", luid=" + mLUID + ", status=" + mPlaybackStatus
                + ", position=" + position + ", duration=" + duration + "}";
    }
}
