package com.ralvonex.ballylive.feature.presentation.player

import android.content.Context
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.presentation.common.resolveAdConfig
import com.ralvonex.ballylive.feature.presentation.common.resolvePlaybackUrl
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.ads.ima.GoogleImaConfiguration
import com.valsafen.android.api.source.GoogleDaiTypedSource
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.ssai.dai.GoogleDaiLiveConfiguration
import com.valsafen.android.internal.ads.dai.GoogleDaiIntegrationImpl
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.PlayerImpl
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the player is playing, stalled, or has anything loaded at all. */
data class PlaybackSessionState(val isPlaying: Boolean, val isBuffering: Boolean, val isActive: Boolean)

/**
 * The app's one player, kept across screens: it plays an item's stream, through Google DAI when
 * the item's ads are DAI.
 */
@Singleton
class BackgroundValsaFenController @Inject constructor(@ApplicationContext context: Context) {
    /** The player's view, to be shown by the player screen. */
    val view = ValsaFenView(context)
    private val player: ContentPlayer = (view.player as PlayerImpl).contentPlayer
    private var dai: GoogleDaiIntegrationImpl? = null

    private val _playbackSessionState = MutableStateFlow(PlaybackSessionState(isPlaying = false, isBuffering = false, isActive = false))
    val playbackSessionState: StateFlow<PlaybackSessionState> = _playbackSessionState.asStateFlow()

    /** Where playback runs: the DAI integration while an item plays through it, else the player. */
    private val route: ContentPlayer get() = dai ?: player

    /** The playable length (the DVR window of a live stream) in seconds; 0 while unknown. */
    val durationSec: Double get() = route.duration.takeIf { it.isFinite() && it > 0 } ?: 0.0

    val currentTimeSec: Double get() = route.currentTime

    /** The volume, a fraction of 1. */
    var volume: Double
        get() = route.volume
        set(value) {
            route.volume = value
        }

    /** The DAI integration playing the current item, if its ads are DAI. */
    val daiIntegration: GoogleDaiIntegrationImpl? get() = dai

    fun isPlayingNow(): Boolean = _playbackSessionState.value.isPlaying

    fun isBufferingNow(): Boolean = _playbackSessionState.value.isBuffering

    /** A sender's start in seconds for the item with the id; the next play takes it in place of its own. */
    var requestedStart: Pair<String, Double>? = null

    /** Plays the item's stream from startSec, or from a start requested for it; false when it has nothing to play. */
    fun play(item: ContentItem, startSec: Double = 0.0): Boolean {
        val url = resolvePlaybackUrl(item) ?: return false
        val start = requestedStart?.takeIf { it.first == item.id }?.second ?: startSec
        requestedStart = null
        releaseDai()
        when (val ads = resolveAdConfig(item)) {
            // Buffering until IMA hands the stream over, then playing from there.
            is AdConfig.Dai -> {
                publish(playing = false, buffering = true)
                dai = GoogleDaiIntegrationImpl(view, GoogleImaConfiguration(ImaSdkFactory.getInstance().createImaSdkSettings()))
                    .also { integration ->
                        integration.backingPlayer = player
                        integration.setup()
                        val source = SourceDescription.Builder(GoogleDaiTypedSource(GoogleDaiLiveConfiguration(ads.adAssetKey))).build()
                        integration.setSource(source, ValsaFenConfig()) {
                            player.currentTime = start
                            integration.play()
                            publish(playing = true)
                        }
                    }
            }
            AdConfig.None -> {
                player.source = SourceDescription.Builder(url).build()
                player.currentTime = start
                publish(playing = true)
            }
        }
        route.play()
        return true
    }

    /** Plays again after a pause, if something is loaded. */
    fun resumeIfPossible() {
        if (!_playbackSessionState.value.isActive) return
        route.play()
        publish(playing = true)
    }

    fun pause() {
        if (!_playbackSessionState.value.isActive) return
        route.pause()
        publish(playing = false)
    }

    fun seekTo(seconds: Double) {
        route.currentTime = seconds
    }

    fun mute() {
        route.isMuted = true
    }

    fun stop() {
        route.pause()
        releaseDai()
        player.source = null
        _playbackSessionState.value = PlaybackSessionState(isPlaying = false, isBuffering = false, isActive = false)
    }

    private fun releaseDai() {
        dai?.destroy(false, null)
        dai = null
    }

    private fun publish(playing: Boolean, buffering: Boolean = false) {
        _playbackSessionState.value = PlaybackSessionState(isPlaying = playing, isBuffering = buffering, isActive = true)
    }
}
