// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.internal.player

import com.valsafen.android.api.Player
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.TimeUpdateEvent
import com.valsafen.android.api.event.track.texttrack.list.AddTrackEvent
import com.valsafen.android.api.player.track.texttrack.TextTrack
import com.valsafen.android.api.player.track.texttrack.TextTrackList
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.internal.ads.AdsImpl
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.timerange.TimeRanges
import com.valsafen.android.internal.util.ResultCallback
import java.util.Date
import com.valsafen.android.api.timerange.TimeRanges as ApiTimeRanges

class PlayerImpl(val config: ValsaFenConfig = ValsaFenConfig()) : Player {
    val ads: Ads = AdsImpl()
    val contentPlayer: ContentPlayer = PlaceholderPlayer()
}

/** Keeps a player's state (source, time, duration, pause, volume, mute, seekable range) and plays nothing. */
open class PlaceholderPlayer : EventDispatcher(), ContentPlayer {
    private var source: SourceDescription? = null
    private var currentTime = 0.0
    private var duration = Double.NaN
    private var volume = 1.0
    private var muted = false
    private var paused = true
    private var seekable: ApiTimeRanges = TimeRanges(emptyList())
    private val textTracks = TextTrackListImpl()

    override fun getSource() = source
    override fun setSource(source: SourceDescription?) {
        this.source = source
        currentTime = 0.0
        paused = true
    }

    override fun getCurrentTime() = currentTime
    override fun setCurrentTime(currentTime: Double) {
        this.currentTime = currentTime
        dispatchEvent(TimeUpdateEvent(Date(), currentTime))
    }

    /** Unknown (NaN) until the stream's length, or a live stream's DVR window, is set. */
    override fun getDuration() = duration
    fun setDuration(duration: Double) {
        this.duration = duration
    }

    override fun getVolume() = volume
    override fun setVolume(volume: Double) {
        this.volume = volume.coerceIn(0.0, 1.0)
    }

    override fun isMuted() = muted
    override fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    override fun isPaused() = paused
    override fun play() {
        paused = false
    }

    override fun pause() {
        paused = true
    }

    override fun getSeekable() = seekable
    fun setSeekable(seekable: ApiTimeRanges) {
        this.seekable = seekable
    }

    override fun getTextTracks(): TextTrackListImpl = textTracks
}

class TextTrackImpl(override val type: TextTrackType) : EventDispatcher(), TextTrack

class TextTrackListImpl : EventDispatcher(), TextTrackList {
    private val tracks = mutableListOf<TextTrack>()

    fun add(track: TextTrack) {
        tracks.add(track)
        dispatchEvent(AddTrackEvent(track))
    }

    override fun iterator() = tracks.toList().iterator()
}

/**
 * Forwards every call to its backing player, and the backing player's events to its own listeners
 * unless handleForwardedPlayerEvent takes them.
 */
abstract class ForwardingContentPlayer(private var player: ContentPlayer) : EventDispatcher(), ContentPlayer {
    private val forwarder = EventListener<PlayerEvent<*>> { if (!handleForwardedPlayerEvent(it)) dispatchEvent(it) }

    init {
        player.addEventListener(PLAYER_EVENTS, forwarder)
    }

    open var backingPlayer: ContentPlayer
        get() = activePlayer()
        set(value) = swapPlayer(value)

    protected fun activePlayer() = player

    protected fun swapPlayer(newPlayer: ContentPlayer) {
        player.removeEventListener(PLAYER_EVENTS, forwarder)
        player = newPlayer
        newPlayer.addEventListener(PLAYER_EVENTS, forwarder)
    }

    open fun handleForwardedPlayerEvent(event: PlayerEvent<*>) = false

    open fun setSource(source: SourceDescription?, config: ValsaFenConfig, callback: ResultCallback<Void>?) {
        player.source = source
        callback?.onResult(null)
    }

    open fun reset(callback: ResultCallback<Void>?) {
        player.source = null
        callback?.onResult(null)
    }

    open fun destroy(detachOnly: Boolean, callback: ResultCallback<Void>?) {
        if (!detachOnly) player.source = null
        callback?.onResult(null)
    }

    override fun getSource(): SourceDescription? = player.source
    override fun setSource(source: SourceDescription?) = setSource(source, ValsaFenConfig(), null)
    override fun getCurrentTime() = player.currentTime
    override fun setCurrentTime(currentTime: Double) {
        player.currentTime = currentTime
    }

    override fun getDuration() = player.duration
    override fun getVolume() = player.volume
    override fun setVolume(volume: Double) {
        player.volume = volume
    }

    override fun isMuted() = player.isMuted
    override fun setMuted(muted: Boolean) {
        player.isMuted = muted
    }

    override fun isPaused() = player.isPaused
    override fun play() = player.play()
    override fun pause() = player.pause()
    override fun getSeekable(): ApiTimeRanges = player.seekable
    override fun getTextTracks(): TextTrackList = player.textTracks

    private companion object {
        val PLAYER_EVENTS = EventType(PlayerEvent::class.java)
    }
}
