package com.ralvonex.ballylive.feature.presentation.navigation

import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaSession

/**
 * Plays the system's side of a media session, which Robolectric leaves out: it keeps what the app
 * hands the session (callback, state, active flag) so that media commands can be delivered to it.
 */
@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
    var callback: MediaSession.Callback? = null
    var state: PlaybackState? = null
    var activeNow = false

    @Implementation
    fun setCallback(callback: MediaSession.Callback?, handler: Handler?) {
        this.callback = callback
    }

    @Implementation
    fun setPlaybackState(state: PlaybackState?) {
        this.state = state
    }

    @Implementation
    fun setActive(active: Boolean) {
        activeNow = active
    }

    companion object {
        /** The system's side of the activity's media session. */
        fun of(activity: MainActivity): RecordingMediaSession =
            Shadow.extract(MainActivity::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(activity))
    }
}
