// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.internal.player;

import com.valsafen.android.api.event.EventListener;
import com.valsafen.android.api.event.EventType;
import com.valsafen.android.api.player.track.texttrack.TextTrackList;
import com.valsafen.android.api.source.SourceDescription;
import com.valsafen.android.api.timerange.TimeRanges;

/** The player that plays the content. Times are in seconds, the volume a fraction of 1. */
public interface ContentPlayer {
    SourceDescription getSource();

    void setSource(SourceDescription source);

    double getCurrentTime();

    void setCurrentTime(double currentTime);

    double getDuration();

    double getVolume();

    void setVolume(double volume);

    boolean isMuted();

    void setMuted(boolean muted);

    boolean isPaused();

    void play();

    void pause();

    TimeRanges getSeekable();

    TextTrackList getTextTracks();

    <E> void addEventListener(EventType<E> type, EventListener<E> listener);

    <E> void removeEventListener(EventType<E> type, EventListener<E> listener);
}
