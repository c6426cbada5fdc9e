package com.ralvonex.ballylive.belsario

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.ralvonex.ballylive.R
import com.ralvonex.ballylive.feature.data.di.PlayerEntryPoint
import com.ralvonex.ballylive.feature.presentation.player.BackgroundValsaFenController
import dagger.hilt.android.EntryPointAccessors
import tv.belsario.screen.api.Belsario
import tv.belsario.screen.api.BelsarioOptions
import tv.belsario.screen.api.adapter.IAdStatusListener
import tv.belsario.screen.api.adapter.IAppAdapter
import tv.belsario.screen.api.adapter.IVideoStatusListener
import tv.belsario.screen.api.adapter.IVolumeStatusListener
import tv.belsario.screen.api.adapter.VZBAdapter
import tv.belsario.screen.api.messages.AdStatus
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.screen.api.messages.PlaybackStatus
import tv.belsario.screen.api.messages.VideoInfo
import tv.belsario.screen.api.messages.VideoStatus
import tv.belsario.screen.api.messages.VideoTrackInfo
import tv.belsario.screen.repackaged.ScreenController

/**
 * Starts the second-screen SDK for the app: senders on the same network can then open videos on
 * the TV and drive the app's player. The SDK asks the config service at the host of
 * R.string.belsario_config_host.
 */
object BelsarioWrapper {

    private const val TAG = "BelsarioWrapper"

    /** The app's id at the second-screen service. */
    private const val APP_ID = "YOUR_BELSARIO_APP_ID"

    /** The scheme of the app's deep links, which MainActivity reads. */
    const val DEEP_LINK_SCHEME = "ballylive"

    fun initialize(application: Application) {
        val options = BelsarioOptions.Builder()
            .setConfigServiceProxyHost(application.getString(R.string.belsario_config_host))
            .setLoggingPreference(BelsarioOptions.LoggingPreference.ENABLE_INFO_LEVEL)
            .build()
        val player = EntryPointAccessors.fromApplication(application, PlayerEntryPoint::class.java).backgroundValsaFenController()
        Belsario.getInstance().setVideoAdapter(VideoAdapter(player))
        Belsario.getInstance().initialize(application, APP_ID, AppAdapter(application, player), options)
    }

    /**
     * Opens a sender's video through the app's own deep link to the program and selects it, so the
     * SDK reports its status to the senders. The link carries no position: the player is asked to
     * start the video at the sender's position.
     */
    private class AppAdapter(private val application: Application, private val player: BackgroundValsaFenController) : IAppAdapter {

        override fun start(visibleActivity: Activity?, videoInfo: VideoInfo, positionMs: Int) {
            player.requestedStart = videoInfo.guid to positionMs / 1000.0
            val link = Uri.parse("$DEEP_LINK_SCHEME://play?programId=${Uri.encode(videoInfo.guid)}")
            val intent = Intent(Intent.ACTION_VIEW, link).setPackage(application.packageName)
            val context: Context = visibleActivity ?: application.also { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            context.startActivity(intent)
            ScreenController.getInstance().setSelectedVideo(videoInfo)
        }

        override fun onSendersActive() {
            Log.i(TAG, "Senders joined")
        }

        override fun onSendersInactive() {
            Log.i(TAG, "Senders left")
        }
    }

    /**
     * The app's one player as the senders drive it: times in ms, the volume a fraction of 1. What
     * the player has nothing behind (skipping, tracks, captions) is left empty.
     */
    private class VideoAdapter(private val player: BackgroundValsaFenController) : VZBAdapter() {

        override fun play() = player.resumeIfPossible()

        override fun pause() = player.pause()

        override fun skipNext() {}

        override fun skipPrev() {}

        override fun stop() = player.stop()

        override fun stop(stopPlaybackReason: Int) = player.stop()

        override fun seek(seekTime: Int) = seek(seekTime.toLong())

        override fun seek(seekTime: Long) = player.seekTo(seekTime / 1000.0)

        override fun getActiveTrackInfo(): VideoTrackInfo? = null

        override fun setActiveTrackInfo(videoTrackInfo: VideoTrackInfo?) {}

        override fun getVideoStatusListener(): IVideoStatusListener? = mVideoStatusListener

        override fun setVideoStatusListener(videoStatusListener: IVideoStatusListener?) {
            mVideoStatusListener = videoStatusListener
        }

        /** The selected video with the player's position, length and state. */
        override fun getVideoStatus() = VideoStatus().apply {
            mGUID = ScreenController.getInstance().playbackSession.videoInfo?.guid
            position = (player.currentTimeSec * 1000).toInt()
            duration = (player.durationSec * 1000).toInt()
            val state = player.playbackSessionState.value
            mPlaybackStatus = when {
                !state.isActive -> PlaybackStatus.INTERRUPTED
                state.isPlaying -> PlaybackStatus.PLAYING
                state.isBuffering -> PlaybackStatus.BUFFERING
                else -> PlaybackStatus.PAUSED_BY_USER
            }
        }

        override fun getAdStatus(): AdStatus? = null

        override fun getAdStatusListener(): IAdStatusListener? = mAdStatusListener

        override fun setAdStatusListener(adStatusListener: IAdStatusListener?) {
            mAdStatusListener = adStatusListener
        }

        override fun onEvent(customEvent: CustomEvent) {
            Log.i(TAG, "Event from a sender: $customEvent")
        }

        override fun ccOn() {}

        override fun ccOff() {}

        override fun getVolumeStatusListener(): IVolumeStatusListener? = mVolumeStatusListener

        override fun setVolumeStatusListener(volumeStatusListener: IVolumeStatusListener?) {
            mVolumeStatusListener = volumeStatusListener
        }

        override fun setVolume(volume: Float) {
            player.volume = volume.toDouble()
        }

        override fun getVolume() = player.volume.toFloat()

        override fun setMute() = player.mute()

        override fun onSelectActiveTrackInfo(activeTrackInfo: VideoTrackInfo?) {}
    }
}
