/*
 * Adapts a ContentPlayer to the IMA VideoStreamPlayer interface so that the ads SDK can drive
 * playback and get notified. When the SDK calls loadUrl, listeners are attached and the pending
 * stream request is completed with the URL, which unblocks the waiting request. Pause, resume and
 * seek are forwarded to the player, and volume changes are reported only to the registered
 * callbacks. An ended event can signal content complete, and ID3 TXXX cue text that passes the
 * filter is delivered as user text. Attachment state is tracked so that swapping players or
 * detaching stays consistent.
 */
package com.valsafen.android.internal.ads.dai

import android.util.Log
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer.VideoStreamPlayerCallback
import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.player.EndedEvent
import com.valsafen.android.api.event.player.PlayerEventTypes
import com.valsafen.android.api.event.track.texttrack.EnterCueEvent
import com.valsafen.android.api.event.track.texttrack.TextTrackEventTypes
import com.valsafen.android.api.event.track.texttrack.list.AddTrackEvent
import com.valsafen.android.api.event.track.texttrack.list.TextTrackListEventTypes
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.util.TagLogger
import com.valsafen.android.internal.util.TimeConverter
import kotlinx.coroutines.CompletableDeferred

class GoogleDaiVideoStreamPlayer(
    private var player: ContentPlayer,
    private val id3DataFilter: Id3DataFilter = Id3DataFilter.AcceptAllId3DataFilter(),
    private val contentCompleteOnEnded: Boolean = true,
) : VideoStreamPlayer {

    /**
     * Completed by loadUrl. After reset it is null, so a later loadUrl completes nothing until a
     * new request is set.
     */
    private var streamRequest: CompletableDeferred<String?>? = null

    private val callbacks = mutableListOf<VideoStreamPlayerCallback>()

    /**
     * Guards attach and detach so that repeated calls do not add or remove listeners twice.
     */
    private var listenersAttached: Boolean = false

    /**
     * The last reported volume, replayed to callbacks when playback is unmuted.
     */
    private var volumePercent: Int = 100

    internal fun setStreamRequest(streamRequest: CompletableDeferred<String?>?) {
        this.streamRequest = streamRequest
    }

    override fun addCallback(videoStreamPlayerCallback: VideoStreamPlayerCallback) {
        callbacks.add(videoStreamPlayerCallback)
    }

    internal fun attachListeners() {
        if (listenersAttached) return

        player.addEventListener(PlayerEventTypes.ENDED, endedListener)
        player.textTracks.addEventListener(TextTrackListEventTypes.ADDTRACK, addTrackListener)
        // Only ID3 tracks already present are covered here; tracks added later are picked up by
        // addTrackListener.
        player.textTracks.forEach { if (it.type == TextTrackType.ID3) it.addEventListener(TextTrackEventTypes.ENTERCUE, enterCueListener) }
        listenersAttached = true
    }

    fun reset() {
        // Callbacks hear content complete before they are dropped. Listeners stay attached.
        notifyContentComplete()
        callbacks.clear()
        streamRequest = null
    }

    internal fun getPlayer(): ContentPlayer {
        return player
    }

    internal fun detachListeners() {
        if (!listenersAttached) return

        player.removeEventListener(PlayerEventTypes.ENDED, endedListener)
        player.textTracks.removeEventListener(TextTrackListEventTypes.ADDTRACK, addTrackListener)
        player.textTracks.forEach { if (it.type == TextTrackType.ID3) it.removeEventListener(TextTrackEventTypes.ENTERCUE, enterCueListener) }
        listenersAttached = false
    }

    internal fun destroy() {
        // Unlike reset, callbacks and the stream request are kept.
        notifyContentComplete()
        detachListeners()
    }

    // -----------------------------------------------------------------------------------------
    // Implementation VideoStreamPlayer

    override fun getContentProgress(): VideoProgressUpdate {
        // Reports not ready until the duration is positive (an unknown NaN duration included).
        // Position and duration are converted from seconds to milliseconds.
        return if (!(player.duration > 0)) VideoProgressUpdate.VIDEO_TIME_NOT_READY
        else VideoProgressUpdate(
            TimeConverter.secondsToMs(player.currentTime),
            TimeConverter.secondsToMs(player.duration)
        )
    }

    override fun getVolume(): Int {
        // The player volume is a fraction; for example 0.555 becomes 55.5, which truncates to 55.
        return (100 * player.volume).toInt()
    }

    override fun loadUrl(url: String, subtitles: List<HashMap<String, String>>) {
        if (TagLogger.isTagEnabled(TAG)) {
            val content = "Load Url: $url"
            Log.i(TAG, content)
            TagLogger.dispatchLog(Log.INFO, TAG, content)
        }
        attachListeners()

        // A deferred that is already completed ignores this, so only the first URL counts.
        streamRequest?.complete(url)
    }

    /**
     * Ad break and period notifications need no action from this player.
     */
    override fun onAdBreakEnded() {}
    override fun onAdBreakStarted() {}
    override fun onAdPeriodEnded() {}
    override fun onAdPeriodStarted() {}

    override fun pause() {
        if (TagLogger.isTagEnabled(TAG)) {
            val content = "Pause"
            Log.i(TAG, content)
            TagLogger.dispatchLog(Log.INFO, TAG, content)
        }
        // Callbacks are told before the player itself pauses; resume follows the same order.
        callbacks.forEach { it.onPause() }
        player.pause()
    }

    override fun removeCallback(videoStreamPlayerCallback: VideoStreamPlayerCallback) {
        callbacks.remove(videoStreamPlayerCallback)
    }

    override fun resume() {
        if (TagLogger.isTagEnabled(TAG)) {
            val content = "Resume"
            Log.i(TAG, content)
            TagLogger.dispatchLog(Log.INFO, TAG, content)
        }
        callbacks.forEach { it.onResume() }
        player.play()
    }

    override fun seek(timeMs: Long) {
        if (TagLogger.isTagEnabled(TAG)) {
            val content = "Seek to $timeMs ms"
            Log.i(TAG, content)
            TagLogger.dispatchLog(Log.INFO, TAG, content)
        }
        player.currentTime = TimeConverter.msToSeconds(timeMs)
    }

    // -----------------------------------------------------------------------------------------
    // Internals

    internal fun setPlayer(newPlayer: ContentPlayer) {
        // The new player gets listeners only if the old one had them, so the attached state
        // carries over the swap.
        val wasAttached = listenersAttached
        if (wasAttached) {
            detachListeners()
        }
        this.player = newPlayer
        if (wasAttached) {
            attachListeners()
        }
    }

    fun setVolumePercent(percent: Int) {
        // Stored so that unmuting can report it again.
        volumePercent = percent
        callbacks.forEach { it.onVolumeChanged(percent) }
    }

    fun setMuted(muted: Boolean) {
        // Only callbacks are notified: muted reports 0 and unmuted reports the stored percent. The
        // player volume is not changed here.
        callbacks.forEach { if (muted) it.onVolumeChanged(0) else it.onVolumeChanged(volumePercent) }
    }

    internal fun notifyContentComplete() {
        callbacks.forEach { it.onContentComplete() }
    }

    private val endedListener = EventListener<EndedEvent> { event ->
        if (contentCompleteOnEnded) {
            notifyContentComplete()
        }
    }

    private val addTrackListener = EventListener<AddTrackEvent> { event: AddTrackEvent ->
        if (event.track.type == TextTrackType.ID3) {
            event.track.addEventListener(TextTrackEventTypes.ENTERCUE, enterCueListener)
        }
    }

    private val enterCueListener = EventListener<EnterCueEvent> { event: EnterCueEvent ->
        val content = event.cue.content?.optJSONObject("content")
        val id3Type = content?.optString("id")
        if (id3Type?.equals("TXXX") == true) {
            // The content is non-null here because id3Type came from it. A missing "text" yields
            // an empty string, which is still passed to the filter.
            val id3Data = content!!.optString("text")
            if (TagLogger.isTagEnabled(TAG)) {
                val content = "EnterCueEvent: $content"
                Log.i(TAG, content)
                TagLogger.dispatchLog(Log.INFO, TAG, content)
            }

            // Rejected payloads are only logged.
            if (id3DataFilter.accepts(id3Data)) {
                callbacks.forEach { it.onUserTextReceived(id3Data) }
            } else {
                if (TagLogger.isTagEnabled(TAG)) {
                    val content = "Ignore Id3Data: $id3Data"
                    Log.i(TAG, content)
                    TagLogger.dispatchLog(Log.INFO, TAG, content)
                }
            }
        }
    }

    internal companion object {
        /**
         * Also gates logging through TagLogger.isTagEnabled.
         */
        const val TAG = "THEO_GoogleDAI"
    }

}
