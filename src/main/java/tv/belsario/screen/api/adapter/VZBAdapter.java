/*
 * Abstract player that the SDK drives. Commands such as play, seek and volume go in, and state
 * comes back through getVideoStatus, getAdStatus and the three listeners handed to the setters.
 * Belsario holds one adapter, a NoOpAdapter until the app sets its own, and EventManager routes
 * each custom event from a sender to onEvent.
 */
package tv.belsario.screen.api.adapter;

import tv.belsario.screen.api.messages.AdStatus;
import tv.belsario.screen.api.messages.CustomEvent;
import tv.belsario.screen.api.messages.VideoStatus;
import tv.belsario.screen.api.messages.VideoTrackInfo;

/**
 * The app's video player as the SDK drives it. Times are ms, the volume a fraction of 1.
 */
public abstract class VZBAdapter {

    /**
     * Protected so a subclass can keep the listeners it receives in its setters and call them as
     * playback, ads or volume change.
     */
    protected IVideoStatusListener mVideoStatusListener;
    protected IAdStatusListener mAdStatusListener;
    protected IVolumeStatusListener mVolumeStatusListener;

    public abstract void play();

    public abstract void pause();

    public abstract void skipNext();

    public abstract void skipPrev();

    public abstract void stop();

    public abstract void stop(int stopPlaybackReason);

    /**
     * The two seek overloads take an int or a long position in ms, and a subclass must implement
     * both.
     */
    public abstract void seek(int seekTime);

    public abstract void seek(long seekTime);

    public abstract VideoTrackInfo getActiveTrackInfo();

    public abstract void setActiveTrackInfo(VideoTrackInfo videoTrackInfo);

    public abstract IVideoStatusListener getVideoStatusListener();

    public abstract void setVideoStatusListener(IVideoStatusListener videoStatusListener);

    public abstract VideoStatus getVideoStatus();

    public abstract AdStatus getAdStatus();

    public abstract IAdStatusListener getAdStatusListener();

    public abstract void setAdStatusListener(IAdStatusListener adStatusListener);

    /** A custom event from a sender. */
    public abstract void onEvent(CustomEvent customEvent);

    public abstract void ccOn();

    public abstract void ccOff();

    public abstract IVolumeStatusListener getVolumeStatusListener();

    public abstract void setVolumeStatusListener(IVolumeStatusListener volumeStatusListener);

    public abstract void setVolume(float volume);

    public abstract float getVolume();

    public abstract void setMute();

    public abstract void onSelectActiveTrackInfo(VideoTrackInfo activeTrackInfo);
}
