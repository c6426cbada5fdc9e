/*
 * Exercises the DAI integration under Robolectric the way the player SDK loads it. The host side
 * is real: a view and its placeholder content player. IMA's side is driven by calling the
 * controller's listener methods directly, with Mockito doubles for the ads loader, the stream
 * manager and the stream player callback. Setup reaches into private fields by reflection to swap
 * the SDK factory for a spy that returns the mocked loader, so every stream request lands on the
 * mock, where requested() can capture it. A typical test sets a source, captures the request, lets
 * imaAnswers hand back the stream manager and URL, then checks the player's source, time mapping,
 * ad state or the events collected by listeners added in setup.
 */
package com.valsafen.android.internal.ads.dai

import android.os.Looper
import android.widget.FrameLayout
import com.google.ads.interactivemedia.v3.api.Ad
import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.FriendlyObstructionPurpose
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.StreamDisplayContainer
import com.google.ads.interactivemedia.v3.api.StreamManager
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate
import com.google.ads.interactivemedia.v3.api.player.VideoStreamPlayer.VideoStreamPlayerCallback
import com.valsafen.android.ads.dai.R
import com.valsafen.android.api.ValsaFenConfig
import com.valsafen.android.api.ValsaFenView
import com.valsafen.android.api.ads.OmidFriendlyObstruction
import com.valsafen.android.api.ads.OmidFriendlyObstructionPurpose
import com.valsafen.android.api.ads.ima.GoogleImaConfiguration
import com.valsafen.android.api.error.ErrorCode
import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.event.track.texttrack.EnterCueEvent
import com.valsafen.android.api.player.track.texttrack.TextTrackCue
import com.valsafen.android.api.player.track.texttrack.TextTrackType
import com.valsafen.android.api.source.GoogleDaiTypedSource
import com.valsafen.android.api.source.SourceDescription
import com.valsafen.android.api.source.SourceType
import com.valsafen.android.api.source.ssai.dai.GoogleDaiLiveConfiguration
import com.valsafen.android.api.source.ssai.dai.GoogleDaiVodConfiguration
import com.valsafen.android.internal.ads.AdsImpl
import com.valsafen.android.internal.ads.ima.ImaAd
import com.valsafen.android.internal.event.ads.AdBreakAddedEvent
import com.valsafen.android.internal.event.ads.AdBreakPassedEvent
import com.valsafen.android.internal.event.ads.AdErrorEvent as PlayerAdErrorEvent
import com.valsafen.android.internal.event.ads.AdStartedEvent
import com.valsafen.android.internal.event.ads.AdsEvent
import com.valsafen.android.internal.event.ads.GoogleImaAdEvent
import com.valsafen.android.internal.event.player.PlayerErrorEvent
import com.valsafen.android.internal.player.PlaceholderPlayer
import com.valsafen.android.internal.player.PlayerImpl
import com.valsafen.android.internal.player.TextTrackImpl
import com.valsafen.android.internal.timerange.TimeRange
import com.valsafen.android.internal.timerange.TimeRanges
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.any
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.spy
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The DAI integration as the player SDK loads it: the host's part (a ValsaFenView, the integration
 * over its player, setup) is played here; IMA's side is driven through the listener methods the
 * controller implements, with doubles of IMA's own interfaces for its loader and stream manager.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleDaiIntegrationTest {
    private lateinit var view: ValsaFenView
    private lateinit var player: PlaceholderPlayer
    private lateinit var dai: GoogleDaiIntegrationImpl
    private lateinit var factory: ImaSdkFactory
    /**
     * Mockito doubles made fresh for every test instance; setup routes the factory's loader to
     * this one, and imaAnswers hands this stream manager to the controller.
     */
    private val loader: AdsLoader = mock(AdsLoader::class.java)
    private val manager: StreamManager = mock(StreamManager::class.java)
    private val callback: VideoStreamPlayerCallback = mock(VideoStreamPlayerCallback::class.java)
    /**
     * Filled by the listeners added in setup: player error events from the integration and ad
     * events from the player's ads.
     */
    private val errors = mutableListOf<PlayerErrorEvent>()
    private val adEvents = mutableListOf<AdsEvent>()

    @Before
    fun host() {
        // Robolectric's application gives the view a real context.
        view = ValsaFenView(RuntimeEnvironment.getApplication())
        dai = GoogleDaiIntegrationImpl(view, GoogleImaConfiguration(ImaSdkFactory.getInstance().createImaSdkSettings()))
        // The view's content player is a PlaceholderPlayer with no media of its own, and the tests
        // read and set its times directly.
        player = (view.player as PlayerImpl).contentPlayer as PlaceholderPlayer
        // The backing player is given before setup, which builds the controller that the helpers
        // below reach by reflection.
        dai.backingPlayer = player
        dai.setup()
        // Wraps the factory the controller holds in a spy and writes it back, so loaders it
        // creates from now on are the mocked one; doReturn stubs the spy without calling the real
        // createAdsLoader.
        factory = spy(field(controller(), "imaSdkFactory") as ImaSdkFactory)
        doReturn(loader).`when`(factory).createAdsLoader(any(), any(), any<StreamDisplayContainer>())
        setField(controller(), "imaSdkFactory", factory)
        // Collects every player error the integration reports.
        dai.addEventListener(EventType(PlayerErrorEvent::class.java)) { errors += it }
        ((view.player as PlayerImpl).ads as AdsImpl).addEventListener(EventType(AdsEvent::class.java)) { adEvents += it }
    }

    /**
     * Both helpers read private fields by reflection, so a renamed field fails every test that
     * uses them.
     */
    private fun controller() = field(dai, "adsController") as GoogleDaiController

    private fun streamPlayer() = field(controller(), "streamController") as GoogleDaiVideoStreamPlayer

    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     */
    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun setField(owner: Any, name: String, value: Any?) =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)

    /**
     * Advances Robolectric's main-looper clock by the given seconds and runs what comes due; zero
     * runs only what is due now.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * A live DAI source with every live setting filled in, so the request test can check that each
     * one arrives.
     */
    private fun live(type: SourceType = SourceType.HLS) = SourceDescription.Builder(
        GoogleDaiTypedSource(
            GoogleDaiLiveConfiguration("asset-key", "api-key", "token", "sam-id", mapOf("cust_params" to "a=1")),
            type
        )
    ).build()

    /**
     * verify demands exactly one requestStream call, so this fails if no request or more than one
     * was made.
     */
    private fun requested(): StreamRequest {
        val request = ArgumentCaptor.forClass(StreamRequest::class.java)
        verify(loader).requestStream(request.capture())
        return request.value
    }

    /** IMA's part after a request: the stream manager arrives, then the stream URL. */
    private fun imaAnswers(request: StreamRequest, url: String = URL) {
        // The loaded event carries the request's own userRequestContext alongside the mocked
        // stream manager, as IMA's answer to that request would.
        val loaded = mock(AdsManagerLoadedEvent::class.java)
        `when`(loaded.userRequestContext).thenReturn(request.userRequestContext)
        `when`(loaded.streamManager).thenReturn(manager)
        controller().onAdsManagerLoaded(loaded)
        // loadUrl is the call IMA makes on the stream player to hand over the stream URL; idling
        // then runs the main-looper work that loads it.
        streamPlayer().loadUrl(url, emptyList())
        idle()
    }

    private fun playLive() {
        dai.setSource(live(), ValsaFenConfig(), null)
        imaAnswers(requested())
        // The callback is added after loading, so later verifies see only the transport and text
        // calls made after that point.
        streamPlayer().addCallback(callback)
    }

    /**
     * Every pod reports the ad as the first in its pod; maxDuration defaults to 20 seconds.
     */
    private fun pod(podIndex: Int, offset: Double, maxDuration: Double = 20.0) = mock(AdPodInfo::class.java).also {
        `when`(it.podIndex).thenReturn(podIndex)
        `when`(it.adPosition).thenReturn(1)
        `when`(it.timeOffset).thenReturn(offset)
        `when`(it.maxDuration).thenReturn(maxDuration)
    }

    /**
     * A negative skip offset makes the ad not skippable; every ad lasts 20 seconds.
     */
    private fun ad(pod: AdPodInfo, skipOffset: Double = -1.0) = mock(Ad::class.java).also {
        `when`(it.adPodInfo).thenReturn(pod)
        `when`(it.isSkippable).thenReturn(skipOffset >= 0)
        `when`(it.skipTimeOffset).thenReturn(skipOffset)
        `when`(it.duration).thenReturn(20.0)
    }

    private fun event(type: AdEventType, ad: Ad? = null) = mock(AdEvent::class.java).also {
        `when`(it.type).thenReturn(type)
        `when`(it.ad).thenReturn(ad)
    }

    private fun cuePoint(startMs: Long) = mock(CuePoint::class.java).also {
        `when`(it.startTimeMs).thenReturn(startMs)
    }

    @Test
    fun liveSourceBuildsTheRequestAndLoadsTheStreamImaHandsBack() {
        val done = mutableListOf<Any?>()
        // The completion callback records each call so the test can check that it ran once.
        dai.setSource(live(), ValsaFenConfig()) { done += it }
        val request = requested()
        assertEquals("asset-key", request.assetKey)
        assertEquals("api-key", request.apiKey)
        assertEquals(StreamRequest.StreamFormat.HLS, request.format)
        assertEquals("token", request.authToken)
        assertEquals("sam-id", request.streamActivityMonitorId)
        assertEquals(mapOf("cust_params" to "a=1"), request.adTagParameters)

        imaAnswers(request)

        // The controller initialises the stream manager once it has the stream.
        verify(manager).init(any())
        val loaded = player.source!!.sources.single()
        assertEquals(URL, loaded.src)
        assertEquals(SourceType.HLS, loaded.type)
        // The completion callback ran once, and the ad UI was added to the ads container.
        assertEquals(1, done.size)
        assertEquals(1, view.findViewById<FrameLayout>(R.id.theo_ads_container).childCount)
    }

    @Test
    fun vodSourceRequestsTheContentSourceAndVideo() {
        val vod = GoogleDaiTypedSource(GoogleDaiVodConfiguration("cms-id", "video-id"), SourceType.DASH)
        dai.setSource(SourceDescription.Builder(vod).build(), ValsaFenConfig(), null)

        val request = requested()
        assertEquals("cms-id", request.contentSourceId)
        assertEquals("video-id", request.videoId)
        // VOD requests carry the content source and video ids, and the DASH source type becomes
        // the DASH stream format.
        assertEquals(StreamRequest.StreamFormat.DASH, request.format)
        imaAnswers(request)
        assertEquals(SourceType.DASH, player.source!!.sources.single().type)
    }

    @Test
    fun aRequestWithoutUrlInTimeReportsManifestLoadError() {
        dai.setSource(live(), ValsaFenConfig(), null)
        // Nothing is reported after 14 seconds without a URL, but by 16 seconds one manifest load
        // error has been reported and no source is set, so the timeout falls between the two.
        idle(14)
        assertTrue(errors.isEmpty())

        idle(2)
        assertEquals(ErrorCode.MANIFEST_LOAD_ERROR, errors.single().error.code)
        assertNull(player.source)
    }

    @Test
    fun aSecondDaiSourceReplacesThePendingOne() {
        dai.setSource(live(), ValsaFenConfig(), null)
        dai.setSource(live(SourceType.DASH), ValsaFenConfig(), null)
        // Idling past the timeout gives one error and one container child, so the first request
        // left neither its own timeout nor a second ad view behind.
        idle(16)

        assertEquals(1, view.findViewById<FrameLayout>(R.id.theo_ads_container).childCount)
        assertEquals(1, errors.size)
    }

    @Test
    fun requestStreamLoadsThePrebuiltRequest() {
        val request = ImaSdkFactory.getInstance().createVodStreamRequest("cms-id", "video-id", null)
        dai.requestStream(request, null)

        // The prebuilt request reaches the loader unchanged.
        assertSame(request, requested())
        imaAnswers(request)
        assertEquals(URL, player.source!!.sources.single().src)
        // No SourceType was given, so the loaded source has none.
        assertNull(player.source!!.sources.single().type)
    }

    @Test
    fun daiStreamRequestLoadsTheUrlOrReportsTheTimeout() = runTest {
        val source = GoogleDaiTypedSource(GoogleDaiLiveConfiguration("asset-key"))
        val description = SourceDescription.Builder(source).build()
        val results = mutableListOf<Any?>()

        // A deferred that already holds the URL loads it at once as a GoogleDaiTypedSource sharing
        // the original's ssai settings, and the callback hears "loaded".
        DaiStreamRequest(CompletableDeferred(URL), dai, { results += "loaded" }, description, source, ValsaFenConfig()).execute()
        val loaded = player.source!!.sources.single() as GoogleDaiTypedSource
        assertEquals(URL, loaded.src)
        assertSame(source.ssai, loaded.ssai)

        val pending = CompletableDeferred<String?>()
        // A deferred that never completes is cancelled when execute gives up within runTest's
        // virtual time, and the callback gets null after a manifest load error.
        DaiStreamRequest(pending, dai, { results += it }, description, source, ValsaFenConfig()).execute()
        assertTrue(pending.isCancelled)
        assertEquals(ErrorCode.MANIFEST_LOAD_ERROR, errors.single().error.code)
        assertEquals(listOf("loaded", null), results)
    }

    @Test
    fun aForwardSeekPastAnUnplayedBreakPlaysItThenResumesAtTheTarget() {
        playLive()
        val cue = cuePoint(30_000)
        // Unstubbed lookups return null from the mock, so only a seek to 60 seconds finds a cue
        // point behind it.
        `when`(manager.getPreviousCuePointForStreamTimeMs(60_000)).thenReturn(cue)
        player.currentTime = 10.0

        // Seeking from 10 to 60 passes the unplayed break at 30, so the player jumps to 30
        // instead; when the break ends it goes on to 60, and a backward seek to 5 finds no cue and
        // goes straight there.
        dai.currentTime = 60.0
        assertEquals(30.0, player.currentTime, 0.0)

        controller().onAdEvent(event(AdEventType.AD_BREAK_ENDED))
        assertEquals(60.0, player.currentTime, 0.0)

        dai.currentTime = 5.0
        assertEquals(5.0, player.currentTime, 0.0)
    }

    @Test
    fun timesMapThroughTheStreamManagerAndCuePointsComeFromIt() {
        // Before a stream manager exists, stream and content times are the same.
        assertEquals(12.0, dai.streamTimeForContentTime(12.0), 0.0)
        playLive()
        `when`(manager.getStreamTimeMsForContentTimeMs(10_000)).thenReturn(40_000)
        `when`(manager.getContentTimeMsForStreamTimeMs(40_000)).thenReturn(10_000)
        val cues = listOf(cuePoint(30_000))
        `when`(manager.cuePoints).thenReturn(cues)

        // After playLive, seconds go through the manager in milliseconds: 10 s becomes 10,000 ms,
        // which maps to 40,000 ms, or 40 s.
        assertEquals(40.0, dai.streamTimeForContentTime(10.0), 0.0)
        assertEquals(10.0, dai.contentTimeForStreamTime(40.0), 0.0)
        assertEquals(cues, dai.getCuePoints())
        // The stand-in player has no media, so its duration is unknown (NaN): IMA hears "not ready".
        assertSame(VideoProgressUpdate.VIDEO_TIME_NOT_READY, streamPlayer().contentProgress)
    }

    @Test
    fun aLoadedAdSelectsItsBreakAndCanBeSkippedAfterItsOffset() {
        playLive()
        // The pod starts at 30 seconds, and its ad can be skipped 5 seconds in.
        val ad = ad(pod(podIndex = 1, offset = 30.0), skipOffset = 5.0)
        `when`(manager.currentAd).thenReturn(ad)

        // LOADED followed by AD_BREAK_STARTED makes the loaded ad the current ad in the current
        // break.
        controller().onAdEvent(event(AdEventType.LOADED, ad))
        controller().onAdEvent(event(AdEventType.AD_BREAK_STARTED, ad))
        assertTrue(dai.isAdPlaying)
        assertSame(ad, (dai.currentAds.single() as ImaAd).imaAd)
        assertSame(dai.currentAdBreak, (dai.currentAds.single() as ImaAd).adBreak)

        player.currentTime = 33.0
        // At 33 seconds the ad is 3 seconds in, short of its 5-second offset, so skip does
        // nothing; at 35 it skips to 50, which is 20 seconds after the pod's offset of 30.
        dai.skip()
        assertEquals(33.0, player.currentTime, 0.0)
        player.currentTime = 35.0
        dai.skip()
        assertEquals(50.0, player.currentTime, 0.0)

        // Ending the break clears both the playing flag and the current break.
        controller().onAdEvent(event(AdEventType.AD_BREAK_ENDED, ad))
        assertFalse(dai.isAdPlaying)
        assertNull(dai.currentAdBreak)
    }

    @Test
    fun imaEventsBecomeThePlayersAdEvents() {
        playLive()
        val cues = listOf(cuePoint(30_000), cuePoint(90_000))
        `when`(manager.cuePoints).thenReturn(cues)
        // Two identical cue point changes add each break only once, at 30 and 90 seconds.
        controller().onAdEvent(event(AdEventType.CUEPOINTS_CHANGED))
        controller().onAdEvent(event(AdEventType.CUEPOINTS_CHANGED))
        assertEquals(listOf(30.0, 90.0), adEvents.filterIsInstance<AdBreakAddedEvent>().map { (it.adBreak as com.valsafen.android.internal.ads.ima.ImaAdBreak).getStartTime() })

        val ad = ad(pod(podIndex = 0, offset = 30.0))
        controller().onAdEvent(event(AdEventType.STARTED, ad))
        assertSame(ad, (adEvents.filterIsInstance<AdStartedEvent>().single().ad as ImaAd).imaAd)
        // Each of the three IMA events seen so far, two cue point changes and a start, is also
        // passed on as a GoogleImaAdEvent.
        assertEquals(3, adEvents.filterIsInstance<GoogleImaAdEvent>().size)

        val error = mock(AdErrorEvent::class.java)
        `when`(error.error).thenReturn(AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR, "broken"))
        // An IMA ad error becomes the player's ad error event with the same message.
        controller().onAdError(error)
        assertEquals("broken", adEvents.filterIsInstance<PlayerAdErrorEvent>().single().message)
    }

    @Test
    fun passedLiveBreaksExpireOnTimeUpdates() {
        playLive()
        val cues = listOf(cuePoint(30_000))
        `when`(manager.cuePoints).thenReturn(cues)
        controller().onAdEvent(event(AdEventType.CUEPOINTS_CHANGED))
        // The live break starts at 30 seconds and lasts at most 20, so it ends at 50.
        controller().onAdEvent(event(AdEventType.LOADED, ad(pod(podIndex = 0, offset = 30.0, maxDuration = 20.0))))

        // While the seekable window starts at 45, the break's end at 50 is still inside it; once
        // the window starts at 51, the next time update reports the break as passed, once.
        player.setSeekable(TimeRanges(listOf(TimeRange(45.0, 100.0))))
        player.currentTime = 90.0
        assertTrue(adEvents.none { it is AdBreakPassedEvent })

        player.setSeekable(TimeRanges(listOf(TimeRange(51.0, 110.0))))
        player.currentTime = 100.0
        assertEquals(1, adEvents.count { it is AdBreakPassedEvent })
    }

    @Test
    fun transportAndVolumeGoThroughTheStreamOnceOneIsRequested() {
        // With no stream requested, play and pause act on the player directly.
        dai.play()
        assertFalse(player.isPaused)
        dai.pause()
        assertTrue(player.isPaused)

        playLive()
        // Once a stream exists they also reach IMA's callback: volume 0.5 is reported as 50; mute
        // is reported as 0 and also mutes the player; unmute is reported as 50 again, the second
        // such call.
        dai.play()
        verify(callback).onResume()
        assertFalse(player.isPaused)
        dai.pause()
        verify(callback).onPause()
        dai.volume = 0.5
        verify(callback).onVolumeChanged(50)
        dai.isMuted = true
        verify(callback).onVolumeChanged(0)
        assertTrue(player.isMuted)
        dai.isMuted = false
        verify(callback, times(2)).onVolumeChanged(50)
    }

    @Test
    fun id3UserTextReachesImaThroughTheFilter() {
        playLive()
        val track = TextTrackImpl(TextTrackType.ID3)
        // The ID3 track is added after the stream, and its cues pass through the filter before
        // reaching IMA.
        player.textTracks.add(track)

        // A TXXX cue's text is passed to IMA; a PRIV cue and a cue with no content are not, and
        // the empty cue must not throw.
        track.dispatchEvent(EnterCueEvent(TextTrackCue(JSONObject("""{"content":{"id":"TXXX","text":"google_abc"}}"""))))
        track.dispatchEvent(EnterCueEvent(TextTrackCue(JSONObject("""{"content":{"id":"PRIV","text":"other"}}"""))))
        track.dispatchEvent(EnterCueEvent(TextTrackCue(null)))

        verify(callback).onUserTextReceived("google_abc")
        verify(callback, never()).onUserTextReceived("other")
    }

    @Test
    fun friendlyObstructionsAreRegisteredWithTheDisplayContainer() {
        val omid = (view.player as PlayerImpl).ads.omid
        // Adding an obstruction registers it with the factory at once.
        omid.addFriendlyObstruction(OmidFriendlyObstruction(view, OmidFriendlyObstructionPurpose.VIDEO_CONTROLS, "controls"))
        verify(factory).createFriendlyObstruction(view, FriendlyObstructionPurpose.VIDEO_CONTROLS, "controls")

        playLive()
        // Requesting a stream makes a new display container, which registers the existing
        // obstruction again.
        verify(factory, times(2)).createFriendlyObstruction(view, FriendlyObstructionPurpose.VIDEO_CONTROLS, "controls")

        // With the obstructions removed, a further request registers none, so the count stays at
        // two.
        omid.removeAllFriendlyObstructions()
        dai.requestStream(ImaSdkFactory.getInstance().createLiveStreamRequest("asset-key", null), null)
        verify(factory, times(2)).createFriendlyObstruction(any(), any(), any())
    }

    @Test
    fun resetAndDestroyCancelAPendingRequest() {
        dai.setSource(live(), ValsaFenConfig(), null)
        val request = requested()
        val reset = mutableListOf<Any?>()
        // A reset before IMA answers runs its callback with null and cancels the timeout, so no
        // error arrives after 16 seconds.
        dai.reset { reset += it }
        idle(16)
        assertEquals(listOf<Any?>(null), reset)
        assertTrue(errors.isEmpty())

        // A late answer to the cancelled request never initialises the stream manager.
        imaAnswers(request)
        verify(manager, never()).init(any())
        verify(manager, never()).init()

        // Destroy releases the loader and runs its callback; after that, the integration throws on
        // use.
        dai.destroy(false) { reset += it }
        verify(loader).release()
        assertEquals(2, reset.size)
        assertThrows(RuntimeException::class.java) { dai.focus() }
    }

    @Test
    fun useBeforeSetupThrows() {
        // Built but never set up, the integration throws on both property and request calls.
        val fresh = GoogleDaiIntegrationImpl(view, GoogleImaConfiguration(ImaSdkFactory.getInstance().createImaSdkSettings()))
        assertThrows(RuntimeException::class.java) { fresh.enableSnapback = false }
        assertThrows(RuntimeException::class.java) {
            fresh.requestStream(ImaSdkFactory.getInstance().createLiveStreamRequest("asset-key", null), null)
        }
    }

    @Test
    fun aSourceThatIsNotDaiGoesStraightThrough() {
        val plain = SourceDescription.Builder("https://cdn.example/live.m3u8").build()
        // A source with no DAI typed source reaches the player as the same object, and no stream
        // is requested.
        dai.setSource(plain, ValsaFenConfig(), null)

        assertSame(plain, player.source)
        verify(loader, never()).requestStream(any())
    }

    private companion object {
        /**
         * The stream URL that imaAnswers hands back by default.
         */
        const val URL = "https://dai.example/stream/master.m3u8"
    }
}
