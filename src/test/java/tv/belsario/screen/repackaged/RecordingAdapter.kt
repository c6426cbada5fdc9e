/*
 * A test video adapter whose reported playback state and ad status are set by the test. Each
 * transport, volume and mute call the SDK makes is recorded as text in calls, and each custom
 * event is kept in events, so a test can check what reached the player and in what order.
 */
package tv.belsario.screen.repackaged

import tv.belsario.screen.api.adapter.IAdStatusListener
import tv.belsario.screen.api.adapter.NoOpAdapter
import tv.belsario.screen.api.messages.AdStatus
import tv.belsario.screen.api.messages.CustomEvent
import tv.belsario.screen.api.messages.PlaybackStatus
import tv.belsario.screen.api.messages.VideoStatus

/** A video adapter double: a player whose status the test sets, recording what the SDK asks of it. */
class RecordingAdapter : NoOpAdapter() {
    val calls = mutableListOf<String>()
    val events = mutableListOf<CustomEvent>()
    var state = PlaybackStatus.PLAYING
    var ad: AdStatus? = null
    private var position = 10_000

    /**
     * Each poll reports the stored position and then moves it on by 500, so the first poll sees
     * 10000 and the next 10500. A test can therefore tell whether polling is still running.
     */
    override fun getVideoStatus() = VideoStatus().apply {
        mPlaybackStatus = state
        duration = 600_000
        position = this@RecordingAdapter.position.also { this@RecordingAdapter.position += 500 }
    }

    override fun getAdStatus() = ad
    /**
     * Exposes the listener held by the base class, so a test can fire ad callbacks such as
     * onAdStart directly.
     */
    val adListener: IAdStatusListener? get() = mAdStatusListener

    override fun play() { calls += "play" }
    override fun pause() { calls += "pause" }
    override fun stop() { calls += "stop" }
    override fun stop(stopPlaybackReason: Int) { calls += "stop $stopPlaybackReason" }
    override fun seek(seekTime: Int) { calls += "seek int $seekTime" }
    override fun seek(seekTime: Long) { calls += "seek long $seekTime" }
    override fun getVolume() = 0.5f
    override fun setVolume(v: Float) { calls += "volume %.1f".format(v) }
    override fun setMute() { calls += "mute" }
    override fun onEvent(customEvent: CustomEvent) { events += customEvent }
}
