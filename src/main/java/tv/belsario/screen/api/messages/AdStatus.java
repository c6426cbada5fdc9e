/*
 * Plain holder for the current ad's state, read through VZBAdapter.getAdStatus. GUID, status and
 * quartile are public fields, while position and duration go through accessors.
 */
package tv.belsario.screen.api.messages;

/** The playing ad's state; times in ms, the quartile 0 to 4. */
public class AdStatus {

    public String mGUID;
    /**
     * Starts as UNKNOWN, as VideoStatus does, until the player reports a state.
     */
    public PlaybackStatus mPlaybackStatus = PlaybackStatus.UNKNOWN;
    public int mQuartile;
    private int duration;
    private int position;

    public AdStatus() {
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
        return "AdStatus{guid=" + mGUID + ", status=" + mPlaybackStatus + ", quartile=" + mQuartile
                + ", position=" + position + ", duration=" + duration + "}";
    }
}
