/*
 * Stands in for a player adapter that does nothing: every playback, seek, track, caption, volume
 * and mute call returns at once without effect. Only the three listener pairs keep state, storing
 * and returning the video status, ad status and volume listeners in fields inherited from
 * VZBAdapter. Status and track queries answer null, and the volume query answers a fixed negative
 * value, so callers can tell that no real player is attached.
 */
package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;

/*
   An adapter which makes no-ops for all its methods.
*/
public class NoOpAdapter extends VZBAdapter {

    private static final String TAG = "a";

    @Override
    public void play() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void skipNext() {

    }

    @Override
    public void skipPrev() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void stop(int stopPlaybackReason) {

    }

    @Override
    public void seek(int seekTime) {

    }

    @Override
    public void seek(long seekTime) {

    }

    @Override
    public VideoTrackInfo getActiveTrackInfo() {
        // No track is ever active, so callers must handle null.
        return null;
    }

    @Override
    public void setActiveTrackInfo(VideoTrackInfo videoTrackInfo) {

    }

    @Override
    public IVideoStatusListener getVideoStatusListener() {
        // Returns whatever the last setter call stored, or the inherited field's initial value if
        // the setter was never called.
        return mVideoStatusListener;
    }

    @Override
    public void setVideoStatusListener(IVideoStatusListener videoStatusListener) {
        this.mVideoStatusListener = videoStatusListener;
    }

    @Override
    public VideoStatus getVideoStatus() {
        // No player backs this adapter, so there is no status to report.
        return null;
    }

    @Override
    public AdStatus getAdStatus() {
        return null;
    }

    @Override
    public IAdStatusListener getAdStatusListener() {
        return mAdStatusListener;
    }

    @Override
    public void setAdStatusListener(IAdStatusListener adStatusListener) {
        this.mAdStatusListener = adStatusListener;
    }

    @Override
    public void onEvent(CustomEvent customEvent) {

    }

    @Override
    public void ccOn() {

    }

    @Override
    public void ccOff() {

    }

    @Override
    public IVolumeStatusListener getVolumeStatusListener() {
        return mVolumeStatusListener;
    }

    @Override
    public void setVolumeStatusListener(IVolumeStatusListener volumeStatusListener) {
        this.mVolumeStatusListener = volumeStatusListener;
    }

    @Override
    public void setVolume(float v) {

    }

    @Override
    public float getVolume() {
        // Lies outside any real volume level, which marks the volume as unknown.
        return -1.0f;
    }

    @Override
    public void setMute() {

    }

    @Override
    public void onSelectActiveTrackInfo(VideoTrackInfo activeTrackInfo) {

    }
}
