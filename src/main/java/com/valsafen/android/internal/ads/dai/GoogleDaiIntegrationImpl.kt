/*
 * Plays Google DAI streams by wrapping the view's content player and resolving a DAI source into a
 * real stream manifest before loading it. A setup call creates one GoogleDaiController, and most
 * DAI calls throw until it exists. setSource and requestStream build or take an IMA stream request
 * and attach a CompletableDeferred to it as the user request context. A main-thread coroutine then
 * waits up to 15 seconds for the manifest URL and passes it to the plain source loading path. Once
 * a stream has been requested, play, pause and seek go through the controller, and reset and
 * destroy cancel the pending deferred.
 */
package com.valsafen.android.internal.ads.dai

import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.valsafen.android.ads.dai.R
import com.valsafen.android.api.IntegrationType
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.dai.GoogleDaiIntegration
import com.valsafen.android.api.ads.ima.GoogleImaConfiguration
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEvent
import com.valsafen.android.api.event.player.TimeUpdateEvent
import com.valsafen.android.api.source.GoogleDaiTypedSource
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.TypedSource
import com.valsafen.android.api.source.addescription.AdDescription
import com.valsafen.android.api.source.ssai.dai.GoogleDaiLiveConfiguration
import com.valsafen.android.api.source.ssai.dai.GoogleDaiVodConfiguration
import com.valsafen.android.internal.ads.AdsIntegration
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.integration.RoutableIntegration
import com.valsafen.android.internal.player.ContentPlayer
import com.valsafen.android.internal.player.ForwardingContentPlayer
import com.valsafen.android.internal.player.PlaceholderPlayer
import com.valsafen.android.internal.player.PlayerImpl
import com.valsafen.android.internal.util.ResultCallback
import com.valsafen.android.internal.util.TimeConverter
import java.util.Date
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class GoogleDaiIntegrationImpl(
    private val valsafenView: ValsaFenView,
    private val googleImaConfiguration: GoogleImaConfiguration,
) : ForwardingContentPlayer(PlaceholderPlayer()), GoogleDaiIntegration, AdsIntegration, RoutableIntegration {

    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * Holds at most one pending stream request; a new request, reset or destroy cancels it, which
     * ends the coroutine still awaiting the old one without loading or reporting anything.
     */
    private var streamDeferred: CompletableDeferred<String?>? = null
    private var isSetUp = false
    private var renderingSettings: AdsRenderingSettings? = null
    private var adsController: GoogleDaiController? = null

    override var backingPlayer: ContentPlayer
        get() = activePlayer()
        set(value) {
            // The controller is told first, so it already points at the new player when the swap
            // happens.
            adsController?.contentPlayer = value
            swapPlayer(value)
        }

    /**
     * Callers asking for the content player get this wrapper, so their calls pass through the
     * routing overrides below.
     */
    override val contentPlayer: ContentPlayer
        get() = this

    override val type: IntegrationType
        get() = IntegrationType.GOOGLE_DAI

    /**
     * The view's player must be a PlayerImpl, or constructing this class throws
     * ClassCastException.
     */
    private val player: PlayerImpl = valsafenView.player as PlayerImpl
    private val adsContainer: FrameLayout = valsafenView.findViewById(R.id.theo_ads_container)

    override var enableSnapback: Boolean
        get() {
            checkSetUp()
            return adsController?.isCuePointSeekEnabled ?: false
        }
        set(value) {
            checkSetUp()
            adsController?.isCuePointSeekEnabled = value
        }

    override fun setup() {
        // Repeated calls keep the first controller; only destroy clears isSetUp so a fresh
        // controller can be built.
        if (!isSetUp) {
            isSetUp = true
            adsController = GoogleDaiController(
                valsafenView.context,
                player,
                backingPlayer,
                adsContainer,
                googleImaConfiguration.imaSdkSettings
            )
        }
    }

    override fun streamTimeForContentTime(contentTime: Double): Double {
        checkSetUp()
        // Seconds become milliseconds and back, so 12.5 s is looked up as 12500 ms; if the
        // controller gives no value, the input is returned unchanged.
        return adsController?.getStreamTimeMs(TimeConverter.secondsToMs(contentTime))?.let {
            TimeConverter.msToSeconds(it)
        } ?: contentTime
    }

    override fun contentTimeForStreamTime(streamTime: Double): Double {
        checkSetUp()
        return adsController?.getContentTimeMs(TimeConverter.secondsToMs(streamTime))?.let {
            TimeConverter.msToSeconds(it)
        } ?: streamTime
    }

    override fun getCuePoints(): MutableList<CuePoint> {
        // Returns a copy, so callers can change the list without touching the controller's cue
        // points.
        return adsController?.cuePoints?.toMutableList() ?: mutableListOf()
    }

    override fun skip() {
        adsController?.skipAd()
    }

    override val currentAds: List<Ad>
        get() = adsController?.currentAdBreak?.ads ?: listOf()

    override val scheduledAds: List<Ad>
        get() = emptyList()

    override var adsRenderingSettings: AdsRenderingSettings?
        get() = renderingSettings
        set(value) {
            renderingSettings = value
        }

    override val currentAdBreak: AdBreak?
        get() = adsController?.currentAdBreak

    override val isAdPlaying: Boolean
        get() = adsController?.inAdBreak ?: false

    override fun handleForwardedPlayerEvent(event: PlayerEvent<*>): Boolean {
        if (event is TimeUpdateEvent) {
            // Each time update prunes ad breaks the playhead has passed, then the event is
            // forwarded as usual.
            adsController?.removeStaleAdBreaks()
        }
        return super.handleForwardedPlayerEvent(event)
    }

    override fun setSource(
        source: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void>?
    ) {
        // Only the first entry of the source list decides whether DAI handling applies.
        val typedSource = source?.sources?.firstOrNull()
        if (typedSource is GoogleDaiTypedSource) {
            val controller = typedSource.ssai

            // Without user settings, ads before the backing player's current time are skipped, so
            // resuming at 30 s does not replay earlier breaks.
            val settings = adsRenderingSettings ?: ImaSdkFactory.getInstance()
                .createAdsRenderingSettings().apply {
                    setPlayAdsAfterTime(backingPlayer.currentTime)
                }

            // Create the request.
            val request = when (controller) {
                is GoogleDaiVodConfiguration -> ImaSdkFactory.getInstance()
                    .createVodStreamRequest(
                        controller.contentSourceID,
                        controller.videoID,
                        controller.apiKey
                    )

                is GoogleDaiLiveConfiguration ->
                    ImaSdkFactory.getInstance()
                        .createLiveStreamRequest(controller.assetKey, controller.apiKey)

                else -> {
                    // A DAI source with neither a VOD nor a live configuration is loaded as given,
                    // with no ad stream request.
                    super.setSource(source, config, callback)
                    return
                }
            }

            // Other source types leave the format at the IMA default.
            when (typedSource.type) {
                SourceType.HLS -> request.format = StreamRequest.StreamFormat.HLS
                SourceType.DASH -> request.format = StreamRequest.StreamFormat.DASH
                else -> {}
            }

            // Each optional field is copied only when present, so IMA defaults are kept for absent
            // ones.
            controller.authToken?.let {
                request.authToken = it
            }
            controller.streamActivityMonitorID?.let {
                request.streamActivityMonitorId = it
            }
            controller.adTagParameters?.let {
                request.adTagParameters = it
            }

            // A new DAI source replaces a pending or playing one, as requestStream's reset does.
            this.streamDeferred?.cancel()
            adsController?.reset()

            // The deferred is stored before the request is sent, so a later reset or new source
            // can cancel this exact request.
            val streamDeferred = CompletableDeferred<String?>().also {
                this.streamDeferred = it
            }
            request.userRequestContext = streamDeferred
            adsController?.requestStream(request, settings)
            scope.launch {
                // Wait for the ads loader to deliver the stream URL, then load it.
                val manifest: String? = withTimeoutOrNull(15000L) {
                    streamDeferred.await()
                }
                if (manifest != null) {
                    // The resolved manifest keeps the original source type, so an HLS DAI source
                    // is loaded as HLS.
                    val streamSource = TypedSource.Builder(manifest).type(typedSource.type).build()
                    setSourceDirect(SourceDescription.Builder(streamSource).build(), config, callback)
                } else if (!streamDeferred.isCancelled) {
                    streamDeferred.cancel()
                    dispatchEvent(
                        PlayerErrorEvent(
                            Date(),
                            ValsaFenException(
                                ErrorCode.MANIFEST_LOAD_ERROR,
                                "Failed to request the stream from ads loader."
                            )
                        )
                    )
                }
            }
        } else {
            super.setSource(source, config, callback)
        }
    }

    override fun requestStream(
        request: StreamRequest,
        adsRenderingSettings: AdsRenderingSettings?
    ) {
        checkSetUp()
        // Settings are chosen in order: the argument, then the stored adsRenderingSettings, then
        // fresh settings starting at the current time.
        val settings = adsRenderingSettings ?: renderingSettings
        ?: ImaSdkFactory.getInstance().createAdsRenderingSettings().apply {
            setPlayAdsAfterTime(backingPlayer.currentTime)
        }
        // The work runs as reset's callback, so reset's cancel hits the previous deferred, never
        // the one created here.
        reset {
            val streamDeferred = CompletableDeferred<String?>().also {
                this.streamDeferred = it
            }
            request.userRequestContext = streamDeferred
            adsController?.requestStream(request, settings)
            scope.launch {
                val manifest: String? = withTimeoutOrNull(15000L) {
                    streamDeferred.await()
                }
                if (manifest != null) {
                    // Unlike setSource, the manifest gets no explicit source type, and the
                    // player's own config is used with no caller callback.
                    val sd = SourceDescription.Builder(manifest).build()
                    setSourceDirect(sd, player.config, null)
                } else {
                    if (!streamDeferred.isCancelled) {
                        streamDeferred.cancel()
                        dispatchEvent(
                            PlayerErrorEvent(
                                Date(),
                                ValsaFenException(
                                    ErrorCode.MANIFEST_LOAD_ERROR,
                                    "Failed to request the stream from ads loader."
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    override fun getCurrentTime(): Double {
        return super.getCurrentTime()
    }

    override fun setCurrentTime(currentTime: Double) {
        val controller = adsController
        // After a stream request, seeks go to the controller instead of straight to the backing
        // player.
        if (controller != null && controller.streamRequested) {
            controller.seek(currentTime)
        } else {
            super.setCurrentTime(currentTime)
        }
    }

    override fun isMuted(): Boolean {
        return super.isMuted()
    }

    override fun getVolume(): Double {
        return super.getVolume()
    }

    override fun setMuted(muted: Boolean) {
        super.setMuted(muted)
        adsController?.setMuted(muted)
    }

    override fun setVolume(volume: Double) {
        super.setVolume(volume)
        // super runs first so the backing player already holds the new level, which the controller
        // gets as a percentage: 0.75 becomes 75, and 0.333 truncates to 33.
        adsController?.setVolume((backingPlayer.volume * 100).toInt())
    }

    override fun play() {
        val controller = adsController
        // Playback control goes to the controller only once a stream was requested; before that
        // the backing player handles it.
        if (controller != null && controller.streamRequested) {
            controller.resumeStream()
        } else {
            super.play()
        }
    }

    override fun pause() {
        val controller = adsController
        if (controller != null && controller.streamRequested) {
            controller.pauseStream()
        } else {
            super.pause()
        }
    }

    override fun focus() {
        checkSetUp()
        adsController?.focusStream()
    }

    override fun reset(callback: ResultCallback<Void>?) {
        // The pending deferred is cancelled before the controller resets, so a manifest that
        // arrives late is not loaded over the reset player.
        streamDeferred?.cancel()
        adsController?.reset()
        super.reset(callback)
    }

    override fun destroy(detachOnly: Boolean, callback: ResultCallback<Void>?) {
        streamDeferred?.cancel()
        streamDeferred = null
        // Clearing isSetUp makes DAI calls throw again until setup is called and builds a new
        // controller.
        isSetUp = false
        renderingSettings = null
        adsController?.release()
        adsController = null
        super.destroy(detachOnly, callback)
    }

    /**
     * Skips the DAI handling in setSource; the request coroutines use it to load the resolved
     * manifest without starting another stream request.
     */
    internal fun setSourceDirect(
        source: SourceDescription?,
        config: ValsaFenConfig,
        callback: ResultCallback<Void>?
    ) {
        super.setSource(source, config, callback)
    }

    private fun checkSetUp() {
        if (!isSetUp) {
            throw RuntimeException("Trying to use GoogleDaiIntegration before it's setup, did you forgot to call addIntegration(GoogleDaiIntegration) ?")
        }
    }

    /**
     * Client-side ad scheduling is not supported here, which matches scheduledAds always being
     * empty.
     */
    override fun schedule(adDescription: AdDescription) {
        // ignore
    }
}
