/*
 * Connects the IMA dynamic ad insertion SDK to the player's ad event model. The first
 * requestStream call builds the ad layout, the GoogleDaiVideoStreamPlayer wrapper around the
 * content player, a display container and an AdsLoader; onAdsManagerLoaded then keeps the
 * StreamManager and subscribes this object to its ad and error events. onAdEvent turns IMA ads
 * into ImaAd and ImaAdBreak objects held in adBreaks and dispatches the matching player events.
 * Seeking, pausing and volume calls reach the stream wrapper only after a StreamManager exists.
 * reset clears the per-stream state for a new request, and release also frees the loader and the
 * OMID listener.
 */
package com.valsafen.android.internal.ads.dai

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.valsafen.android.ads.dai.R
import com.valsafen.android.api.ads.OmidFriendlyObstruction
import com.valsafen.android.api.event.ads.AdIntegrationKind
import com.valsafen.android.internal.ads.AdsImpl
import com.valsafen.android.internal.ads.ima.ImaAdBreak
import com.valsafen.android.internal.ads.ima.AdEventDispatcher
import com.valsafen.android.internal.ads.ima.ImaAd
import com.valsafen.android.internal.event.ads.AdAddedEvent
import com.valsafen.android.internal.event.ads.AdBreakAddedEvent
import com.valsafen.android.internal.event.ads.AdBreakPassedEvent
import com.valsafen.android.internal.event.ads.AdBreakRemovedEvent
import com.valsafen.android.internal.event.ads.AdBreakSelectedEvent
import com.valsafen.android.internal.event.ads.AdClickedEvent
import com.valsafen.android.internal.event.ads.AdCompletedEvent
import com.valsafen.android.internal.event.ads.AdFirstQuartileEvent
import com.valsafen.android.internal.event.ads.AdLoadedEvent
import com.valsafen.android.internal.event.ads.AdMidpointEvent
import com.valsafen.android.internal.event.ads.AdSkippedEvent
import com.valsafen.android.internal.event.ads.AdStartedEvent
import com.valsafen.android.internal.event.ads.AdTappedEvent
import com.valsafen.android.internal.event.ads.AdThirdQuartileEvent
import com.valsafen.android.internal.omid.OmidImpl
import com.valsafen.android.internal.omid.OmidListener
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.PlayerImpl
import com.valsafen.android.internal.timerange.TimeRanges
import com.valsafen.android.internal.util.TagLogger
import com.valsafen.android.internal.util.TimeConverter
import java.util.Date
import kotlinx.coroutines.CompletableDeferred

internal class GoogleDaiController(
    context: Context,
    playerImpl: PlayerImpl,
    player: ContentPlayer,
    private val adsContainer: FrameLayout,
    private val imaSdkSettings: ImaSdkSettings
) : AdsLoader.AdsLoadedListener, AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, OmidListener {
    /**
     * The SDK factory is initialized once per controller with the given context and settings,
     * before any loader or obstruction is created from it.
     */
    private val imaSdkFactory = ImaSdkFactory.getInstance().apply {
        initialize(context, imaSdkSettings)
    }
    /**
     * Every ad, ad break and error event this controller produces goes to the player's ads API
     * through this dispatcher.
     */
    private val eventDispatcher = AdEventDispatcher(playerImpl.ads as AdsImpl)
    /**
     * Obstructions are kept here so that a display container built later in requestStream can
     * register those reported before it existed.
     */
    private val friendlyObstructions: MutableList<OmidFriendlyObstruction> = ArrayList()
    /**
     * Known ad breaks, created either from cue points or from ads as they arrive; they are matched
     * by pod index or by a start time within 0.001 seconds.
     */
    private val adBreaks: MutableList<ImaAdBreak> = ArrayList()
    private val omid = playerImpl.ads.omid as OmidImpl

    private var adsLoader: AdsLoader? = null
    private var adsLayout: FrameLayout? = null
    private var streamController: GoogleDaiVideoStreamPlayer? = null
    private var displayContainer: StreamDisplayContainer? = null
    private var streamManager: StreamManager? = null
    private var renderingSettings: AdsRenderingSettings? = null
    /**
     * True when the last stream request had no content source id; this changes how start times are
     * picked for new breaks and turns on stale break removal.
     */
    private var noContentSource = false
    /**
     * Stream time the user asked for while a forward seek was redirected to an unplayed ad break;
     * it is applied and cleared at AD_BREAK_ENDED.
     */
    private var pendingSeekMs: Long? = null
    var currentAdBreak: ImaAdBreak? = null
        set(value) {
            // Events fire only on a real change: the old break gets a removed event, then the new
            // one a selected event, and assigning null sends only the removed event.
            if (field != value) {
                field?.let { eventDispatcher.dispatch(AdBreakRemovedEvent(Date(), it)) }
                field = value
                field?.let { eventDispatcher.dispatch(AdBreakSelectedEvent(Date(), it)) }
            }
        }
    var contentPlayer: ContentPlayer = player
        set(value) {
            field = value
            // The stream wrapper is pointed at the new player too, so playback commands follow the
            // swap.
            streamController?.setPlayer(value)
        }
    var streamRequested = false
        private set
    var inAdBreak = false
        private set
    var isCuePointSeekEnabled: Boolean = true
    /**
     * Start of the first seekable range as last seen; a change in it means the live window has
     * moved.
     */
    var seekableStart: Double = 0.0

    init {
        // Registers for friendly obstruction callbacks; release is the only place that
        // unregisters.
        omid.addListener(this)
    }

    val cuePoints: List<CuePoint>
        get() {
            // Empty before a stream manager has loaded.
            return streamManager?.cuePoints ?: ArrayList()
        }

    /**
     * Applies only to streams without a content source that already have breaks, and only when the
     * start of the first seekable range differs from the stored one. Breaks that ended before the
     * new start are dropped with a passed event; for example a break at 30 s lasting 15 s ends at
     * 45 s and is removed once the range starts at 50 s.
     */
    fun removeStaleAdBreaks() {
        streamManager?.let { streamManager ->
            if (noContentSource && adBreaks.isNotEmpty()) {
                TimeRanges.toInternal(contentPlayer.seekable).firstRange()?.let { start ->
                    if (seekableStart != start.start) {
                        seekableStart = start.start
                        adBreaks.removeAll {
                            expireAdBreakIfPassed(
                                seekableStart,
                                this,
                                it
                            )
                        }
                    }
                }
            }
        }
    }

    fun pauseStream() {
        streamManager?.let {
            streamController?.pause()
        }
    }

    fun resumeStream() {
        streamManager?.let {
            streamController?.resume()
        }
    }

    /**
     * The loader, the wrapper object and the layout reference are kept, so the next requestStream
     * reuses them and only re-adds the layout. Clearing adBreaks sends no events, but setting
     * currentAdBreak to null below sends a removed event for the current break.
     */
    fun reset() {
        adBreaks.clear()

        streamController?.destroy()
        streamManager?.let {
            it.removeAdErrorListener(this)
            it.removeAdEventListener(this)
            it.destroy()
            streamManager = null
        }

        adsLayout?.let { adsContainer.removeView(it) }
        streamRequested = false
        pendingSeekMs = null
        currentAdBreak = null
        inAdBreak = false
        noContentSource = false
        seekableStart = 0.0
    }

    /**
     * Acts only on a skippable ad once the playhead is past the pod offset plus the skip offset,
     * then seeks to the ad's end. Example: offset 120 s, skip offset 5 s, duration 30 s; from 125
     * s on, a skip seeks to 150000 ms.
     */
    fun skipAd() {
        streamManager?.let { streamManager ->
            streamManager.currentAd?.let { ad ->
                if (ad.isSkippable) {
                    val timeOffset = ad.adPodInfo.timeOffset
                    val skipTimeOffset = ad.skipTimeOffset
                    if (contentPlayer.currentTime >= timeOffset + skipTimeOffset) {
                        streamController?.seek(TimeConverter.secondsToMs(timeOffset + ad.duration))
                    }
                }
            }
        }
    }

    /**
     * The error is logged only when the tag is enabled, but it is always dispatched, with no ad or
     * break attached.
     */
    override fun onAdError(adErrorEvent: AdErrorEvent) {
        if (TagLogger.isTagEnabled("THEO_GoogleDAI")) {
            val message = "onAdError - errorCode: ${adErrorEvent.error.errorCode} | message: ${adErrorEvent.error.message}"
            Log.e("THEO_GoogleDAI", message)
            TagLogger.dispatchLog(Log.ERROR, "THEO_GoogleDAI", message)
        }

        eventDispatcher.dispatchError(adErrorEvent.error, null, null)
    }

    override fun onAdEvent(adEvent: AdEvent) {
        if (TagLogger.isTagEnabled("THEO_GoogleDAI")) {
            val message = "onAdEvent - type: ${adEvent.type} | ad: ${adEvent.ad}"
            Log.i("THEO_GoogleDAI", message)
            TagLogger.dispatchLog(Log.INFO, "THEO_GoogleDAI", message)
        }

        // Each event carrying an ad makes sure an ImaAd exists in its break at the zero-based slot
        // adPosition minus one, so position 2 fills slot 1. When findOrCreateAdBreak has just
        // created the break it also placed the ad there, so getOrNull finds it and no second added
        // event is sent.
        val ad = adEvent.ad?.let {
            val adBreak = findOrCreateAdBreak(it)
            val existingAd = adBreak.ads.getOrNull(it.adPodInfo.adPosition - 1)

            existingAd ?: run {
                val newAd = ImaAd(it, adBreak, AdIntegrationKind.GOOGLE_DAI)
                adBreak.setAdAt(it.adPodInfo.adPosition - 1, newAd)
                eventDispatcher.dispatch(AdAddedEvent(Date(), newAd))
                newAd
            }
        }

        when (adEvent.type) {
            // One break is added per cue point whose start, converted from milliseconds to
            // seconds, matches no known break within 0.001 seconds; breaks missing from the new
            // list are left in place.
            AdEvent.AdEventType.CUEPOINTS_CHANGED -> {
                streamManager?.let { streamManager ->
                    val cuePoints = streamManager.cuePoints
                    for (cuePoint in cuePoints) {
                        val time = TimeConverter.msToSeconds(cuePoint.startTimeMs)
                        val containsAdBreak = adBreaks.any { DaiUtils.isSameTime(it.getStartTime(), time, 0.001) }
                        if (!containsAdBreak) {
                            val newAdBreak = ImaAdBreak(time, AdIntegrationKind.GOOGLE_DAI)
                            adBreaks.add(newAdBreak)
                            eventDispatcher.dispatch(AdBreakAddedEvent(Date(), newAdBreak))
                        }
                    }
                }
            }

            AdEvent.AdEventType.AD_BREAK_STARTED -> {
                inAdBreak = true
            }

            // Repeats the lookup for the event's ad and makes its break current, which sends the
            // selected event before the loaded event.
            AdEvent.AdEventType.LOADED -> {
                val loadedAd: Ad = adEvent.ad
                val adBreak = findOrCreateAdBreak(loadedAd)
                val existingAd = adBreak.ads.getOrNull(loadedAd.adPodInfo.adPosition - 1)

                val loadedImaAd = existingAd ?: run {
                    val newAd = ImaAd(loadedAd, adBreak, AdIntegrationKind.GOOGLE_DAI)
                    adBreak.setAdAt(loadedAd.adPodInfo.adPosition - 1, newAd)
                    eventDispatcher.dispatch(AdAddedEvent(Date(), newAd))
                    newAd
                }

                currentAdBreak = adBreak
                eventDispatcher.dispatch(AdLoadedEvent(Date(), loadedImaAd))
            }

            AdEvent.AdEventType.STARTED -> {
                eventDispatcher.dispatch(AdStartedEvent(Date(), ad))
            }

            AdEvent.AdEventType.SKIPPED -> {
                eventDispatcher.dispatch(AdSkippedEvent(Date(), ad))
            }

            AdEvent.AdEventType.COMPLETED -> {
                eventDispatcher.dispatch(AdCompletedEvent(Date(), ad))
            }

            AdEvent.AdEventType.FIRST_QUARTILE -> {
                eventDispatcher.dispatch(AdFirstQuartileEvent(Date(), ad))
            }

            AdEvent.AdEventType.MIDPOINT -> {
                eventDispatcher.dispatch(AdMidpointEvent(Date(), ad))
            }

            AdEvent.AdEventType.THIRD_QUARTILE -> {
                eventDispatcher.dispatch(AdThirdQuartileEvent(Date(), ad))
            }

            // Ending the break clears the current one, then performs any seek held back by seek so
            // playback lands where the user asked.
            AdEvent.AdEventType.AD_BREAK_ENDED -> {
                inAdBreak = false
                currentAdBreak = null

                pendingSeekMs?.let {
                    streamController?.seek(it)
                }
                pendingSeekMs = null
            }

            AdEvent.AdEventType.TAPPED -> {
                eventDispatcher.dispatch(AdTappedEvent(Date(), ad))
            }

            AdEvent.AdEventType.CLICKED -> {
                eventDispatcher.dispatch(AdClickedEvent(Date(), ad))
            }

            else -> {

            }
        }

        // Every event, handled above or not, is also forwarded with its raw type and data; ad is
        // null when the event had none.
        eventDispatcher.dispatchAdEvent(adEvent.type, ad, adEvent.adData)
    }

    override fun onAdsManagerLoaded(adsManagerLoadedEvent: AdsManagerLoadedEvent) {
        if (TagLogger.isTagEnabled("THEO_GoogleDAI")) {
            Log.i("THEO_GoogleDAI", "StreamManager Loaded")
            TagLogger.dispatchLog(Log.INFO, "THEO_GoogleDAI", "StreamManager Loaded")
        }

        // The request context is expected to be the deferred passed with the stream request; if it
        // was cancelled, the loaded manager is ignored and no listeners are attached. Any other
        // context gives null here and loading goes on.
        @Suppress("UNCHECKED_CAST")
        val streamRequest = adsManagerLoadedEvent.userRequestContext as? CompletableDeferred<String?>
        if (streamRequest?.isCancelled == true) {
            return
        }
        streamController?.setStreamRequest(streamRequest)
        streamManager = adsManagerLoadedEvent.streamManager
        streamManager?.addAdEventListener(this)
        streamManager?.addAdErrorListener(this)

        // Uses the rendering settings saved by requestStream when there are any, otherwise the SDK
        // defaults.
        renderingSettings?.let {
            streamManager?.init(it)
        } ?: streamManager?.init()
    }

    /**
     * The obstruction is registered right away when a display container exists, and always stored
     * so a later container gets it too.
     */
    override fun onFriendlyObstructionAdded(omidFriendlyObstruction: OmidFriendlyObstruction) {
        val obstruction = imaSdkFactory.createFriendlyObstruction(
            omidFriendlyObstruction.view,
            DaiUtils.toImaPurpose(omidFriendlyObstruction.purpose),
            omidFriendlyObstruction.reasonString
        )
        displayContainer?.registerFriendlyObstruction(obstruction)

        friendlyObstructions.add(omidFriendlyObstruction)
    }

    override fun onFriendlyObstructionsRemoved() {
        displayContainer?.unregisterAllFriendlyObstructions()
        friendlyObstructions.clear()
    }

    /**
     * Null until a stream manager has loaded.
     */
    fun getStreamTimeMs(contentTimeMs: Long): Long? {
        return streamManager?.getStreamTimeMsForContentTimeMs(contentTimeMs)
    }

    fun focusStream() {
        streamManager?.focus()
    }

    /**
     * Only the first call, or the first after release, builds the layout, wrapper, container and
     * loader; later calls reuse them and just issue a new request.
     */
    fun requestStream(streamRequest: StreamRequest, adsRenderingSettings: AdsRenderingSettings) {
        if (adsLoader == null) {
            if (TagLogger.isTagEnabled("THEO_GoogleDAI")) {
                Log.i("THEO_GoogleDAI", "Preparing AdsLoader")
                TagLogger.dispatchLog(Log.INFO, "THEO_GoogleDAI", "Preparing AdsLoader")
            }

            adsLayout = FrameLayout(adsContainer.context).apply {
                id = R.id.theo_dai_container
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER
                )
                // Transparent, so the content video underneath stays visible.
                setBackgroundColor(0x00000000)
            }

            streamController = GoogleDaiVideoStreamPlayer(contentPlayer)

            // Binds the ad layout and the stream wrapper that the SDK will use to play the stream.
            displayContainer = ImaSdkFactory.createStreamDisplayContainer(
                adsLayout!!,
                streamController!!
            )
            friendlyObstructions.forEach {
                val obstruction = imaSdkFactory.createFriendlyObstruction(
                    it.view,
                    DaiUtils.toImaPurpose(it.purpose),
                    it.reasonString
                )
                displayContainer?.registerFriendlyObstruction(obstruction)
            }
            // The loader reports loaded stream managers and load errors back to this object.
            adsLoader = imaSdkFactory.createAdsLoader(adsContainer.context, imaSdkSettings, displayContainer!!).also { loader ->
                loader.addAdsLoadedListener(this)
                loader.addAdErrorListener(this)
            }
        }
        // Added on every call; reset removes it again, so reset is expected between requests.
        adsContainer.addView(adsLayout)
        renderingSettings = adsRenderingSettings

        // A request without a content source id marks the stream as one whose ad breaks follow the
        // moving seekable window.
        noContentSource = streamRequest.contentSourceId == null

        if (TagLogger.isTagEnabled("THEO_GoogleDAI")) {
            Log.i("THEO_GoogleDAI", "Requesting Stream")
            TagLogger.dispatchLog(Log.INFO, "THEO_GoogleDAI", "Requesting Stream")
        }

        adsLoader?.requestStream(streamRequest)

        // Only ever set to true here; reset sets it back to false.
        if (!streamRequested) {
            streamRequested = true
        }
    }

    fun getContentTimeMs(timeMs: Long): Long? {
        return streamManager?.getContentTimeMsForStreamTimeMs(timeMs)
    }

    /**
     * Does nothing before a stream manager exists; backward seeks, and all seeks when cue point
     * seeking is off, go straight to the target.
     */
    fun seek(currentTime: Double) {
        streamManager?.let { streamManager ->
            val isForward = currentTime > contentPlayer.currentTime
            val targetMs = TimeConverter.secondsToMs(currentTime)

            // A NullPointerException from the lookup is treated as no cue point. Example: at 100
            // s, seeking to 400 s with an unplayed cue point at 300000 ms plays that break first,
            // and 400000 ms is held in pendingSeekMs.
            val seekPoint = if (isForward && isCuePointSeekEnabled) {
                try {
                    streamManager.getPreviousCuePointForStreamTimeMs(targetMs)
                } catch (ignore: NullPointerException) {
                    null
                }
            } else {
                null
            }

            // Seeking past an unplayed ad break plays it first and resumes at the target afterwards
            val resolvedMs = if (seekPoint != null && seekPoint.isPlayed.not()) {
                pendingSeekMs = targetMs
                seekPoint.startTimeMs
            } else {
                targetMs
            }

            streamController?.seek(resolvedMs)
        }
    }

    /**
     * Ignored until a stream manager exists, like setMuted below.
     */
    fun setVolume(volumePercent: Int) {
        streamManager?.let { streamController?.setVolumePercent(volumePercent) }
    }

    fun setMuted(muted: Boolean) {
        streamManager?.let { streamController?.setMuted(muted) }
    }

    /**
     * Looks first for a break with the same pod index, then for one without a pod index, as made
     * from a cue point, whose start is within 0.001 seconds of the pod offset. A match gets the
     * pod info. Otherwise a new break is made, holding this ad at its position, and events for
     * both the break and the ad are sent.
     */
    private fun findOrCreateAdBreak(ad: Ad): ImaAdBreak {
        var adBreak: ImaAdBreak? = adBreaks.find { it.podIndex == ad.adPodInfo.podIndex }

        if (adBreak == null) {
            adBreak = adBreaks.find {
                it.podIndex == null && DaiUtils.isSameTime(
                    it.getStartTime(),
                    ad.adPodInfo.timeOffset,
                    0.001
                )
            }
        }

        return adBreak?.also { it.setPodInfo(ad.adPodInfo) } ?: run {
            // The pod offset is used unless the stream has no content source and the pod index is
            // above zero; then the current playhead time is the start.
            val startTime = if (!noContentSource || 0 >= ad.adPodInfo.podIndex) {
                ad.adPodInfo.timeOffset
            } else {
                contentPlayer.currentTime
            }

            val newAdBreak = ImaAdBreak(startTime, AdIntegrationKind.GOOGLE_DAI).also {
                it.setPodInfo(ad.adPodInfo)
            }

            val createdAd = ImaAd(ad, newAdBreak, AdIntegrationKind.GOOGLE_DAI)

            newAdBreak.setAdAt(ad.adPodInfo.adPosition - 1, createdAd)
            adBreaks.add(newAdBreak)
            eventDispatcher.dispatch(AdBreakAddedEvent(Date(), newAdBreak))
            eventDispatcher.dispatch(AdAddedEvent(Date(), createdAd))

            newAdBreak
        }
    }

    /**
     * After this, adsLoader is null, so the next requestStream builds everything again.
     */
    fun release() {
        reset()

        adsLayout?.let {
            it.removeAllViews()
            adsContainer.removeView(it)
            adsLayout = null
        }

        adsLoader?.let {
            it.release()
            adsLoader = null
        }

        streamController?.reset()
        streamController = null
        omid.removeListener(this)
        friendlyObstructions.clear()
    }

    companion object {
        /**
         * Returns true when the break should leave the list. A negative start or an unknown
         * duration never expires, and because the test is strictly less than, a break ending
         * exactly at the range start is kept.
         */
        private fun expireAdBreakIfPassed(
            rangeStart: Double,
            controller: GoogleDaiController,
            adBreak: ImaAdBreak
        ): Boolean {
            val startTime = adBreak.getStartTime()

            if (startTime < 0.0) {
                return false
            }

            val duration = adBreak.duration

            return if (duration != null && duration + startTime < rangeStart) {
                controller.eventDispatcher.dispatch(
                    AdBreakPassedEvent(
                        Date(),
                        adBreak
                    )
                )
                true
            } else {
                false
            }
        }
    }
}
