/*
 * Starts the app as Android would under Robolectric, against a local backend opened once for the
 * whole class, and checks what the start and the services it wires up do, from analytics and
 * sign-in to sockets, remote config, images and logging. Tests reach the app's own singletons
 * through Hilt entry points. Background work is awaited with idleUntil, which keeps draining the
 * main looper. Clerk's sign-in state is cleared after each test because it outlives the app
 * instance.
 */
package com.ralvonex.ballylive

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.clerk.api.Clerk
import com.ralvonex.ballylive.core.analytics.amplitude.AmplitudeManager
import com.ralvonex.ballylive.core.analytics.datadog.RemoteTraceSampleRateSource
import com.ralvonex.ballylive.core.analytics.datadog.TraceSampleRateProvider
import com.ralvonex.ballylive.core.analytics.event.AppInitialized
import com.ralvonex.ballylive.core.analytics.event.ChannelSelected
import com.ralvonex.ballylive.core.analytics.mixpanel.MixpanelManager
import com.ralvonex.ballylive.core.analytics.mixpanel.MixpanelSessionUuid
import com.ralvonex.ballylive.feature.data.di.BlurTimerEntryPoint
import com.ralvonex.ballylive.feature.data.di.RemoteConfigEntryPoint
import com.ralvonex.ballylive.feature.data.di.ViewerCountWebSocketEntryPoint
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import standin.StandInBackend

/** The app as Android starts it (TvApp), with the backend stand-in on the app's configured ports. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * Robolectric creates and starts the application before each test, so TvApp's onCreate has
     * already run here.
     */
    private val app = RuntimeEnvironment.getApplication() as TvApp

    /**
     * Returns the instances held by the app's Hilt component, the same ones the app itself uses.
     */
    private fun <T> entryPoint(type: Class<T>): T = EntryPointAccessors.fromApplication(app, type)

    private fun idleUntil(what: String, condition: () -> Boolean) {
        // Ten seconds from now; past it the wait fails with the awaited thing named.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            // Robolectric's main looper runs posted tasks only when idled, so without this any
            // main-thread step the condition needs would never happen.
            shadowOf(Looper.getMainLooper()).idle()
            // Gives background threads time to progress between checks.
            Thread.sleep(20)
        }
    }

    /**
     * Pairs of (tag, message) at one log level, so checks below match both at once.
     */
    private fun logs(level: Int) = ShadowLog.getLogs().filter { it.type == level }.map { it.tag to it.msg }

    /**
     * Clerk keeps its user across tests, so the sign-in in the blur timer test would otherwise
     * change later starts.
     */
    @After
    fun signOut() = Clerk.signOut()

    @Test
    fun theAppStartsAndAppInitializedReachesTheTracker() {
        // Runs the tasks TvApp posted during onCreate, so its startup logging has happened.
        shadowOf(Looper.getMainLooper()).idle()
        // This warning is logged only when track is called with AppInitialized, so its presence
        // shows the event reached MixpanelManager.
        assertTrue("MixpanelManager" to "track(${AppInitialized.name}): Mixpanel not initialized" in logs(android.util.Log.WARN))
        // The key TvApp handed to Clerk during its start.
        assertEquals("YOUR_CLERK_PUBLISHABLE_KEY", Clerk.publishableKey)
    }

    @Test
    fun theBlurTimerIsRecordedOnTheFirstSignedOutLaunchOnly() = runBlocking {
        val prefs = entryPoint(BlurTimerEntryPoint::class.java).debugPreferences()
        // Waits for the first, signed-out launch to store a non-zero start time.
        idleUntil("the blur timer") { runBlocking { prefs.blurTimerStartMs.first() } != 0L }
        val started = prefs.blurTimerStartMs.first()

        // A second onCreate acts as a second launch; after 300 ms the stored time must be
        // unchanged, so only the first launch records it.
        app.onCreate()
        Thread.sleep(300)
        assertEquals(started, prefs.blurTimerStartMs.first())

        // Clearing the value and signing in checks the other rule: a signed-in launch writes
        // nothing, so it stays 0.
        prefs.setBlurTimerStartMs(0)
        Clerk.signIn(Clerk.User("user_2fan"))
        app.onCreate()
        Thread.sleep(300)
        assertEquals(0L, prefs.blurTimerStartMs.first())
    }

    @Test
    fun theViewerCountSocketOpensWithTheFirstActivityAndClosesWithTheLast() {
        val sockets = entryPoint(ViewerCountWebSocketEntryPoint::class.java).viewerCountWebSocketManager()
        // setup creates, starts and resumes each activity, so two activities are started at once.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        // Both activities share one socket: exactly one client at the backend.
        idleUntil("the socket to open") { backend.viewerCounts().clientCount() == 1 }

        // The backend pushes a count for one id, and the app's map must show 4200 for it.
        backend.viewerCounts().setCount("milb_1001", 4_200)
        idleUntil("the count") { sockets.viewerCountById.value["milb_1001"] == 4_200 }

        // One started activity remains, so after 200 ms the socket must still be open.
        first.pause().stop()
        Thread.sleep(200)
        assertEquals(1, backend.viewerCounts().clientCount())
        second.pause().stop()
        // Stopping the last activity closes the socket.
        idleUntil("the socket to close") { backend.viewerCounts().clientCount() == 0 }
    }

    @Test
    fun remoteConfigRefreshReadsTheBackendsValues() = runBlocking {
        val remoteConfig = entryPoint(RemoteConfigEntryPoint::class.java).remoteConfigRepository()
        // refresh reports whether the fetch succeeded; 120 and true are the values the backend
        // serves.
        assertTrue(remoteConfig.refresh())
        assertEquals(120, remoteConfig.minVersionCode())
        assertTrue(remoteConfig.isWatchSessionIdEnabled())
    }

    @Test
    @Config(shadows = [ShadowMissingWebView::class])
    fun aWebViewPreWarmFailureIsReportedToTheDiagnosticLogger() {
        shadowOf(Looper.getMainLooper()).idle()
        val message = "WebView pre-warm failed — device may lack WebView"
        // TvApp logs it itself; the diagnostic logger's Datadog logger mirrors it to logcat under the app's name.
        assertTrue(ShadowLog.getLogsForTag(app.packageName).any { it.type == android.util.Log.WARN && it.msg == message })
    }

    @Test
    fun theImageLoaderDecodesAnSvgFromTheBackend() {
        // The SVG comes from the backend on the port this class opens it on.
        val request = ImageRequest.Builder(app).data("http://127.0.0.1:${StandInBackend.DEFAULT_PORT}/api/images/team-101.svg").build()
        // Uses the app's own loader, so its SVG decoding setup is what gets tested.
        val job = app.newImageLoader().enqueue(request).job
        idleUntil("the image") { job.isCompleted }
        // A failed load yields another result type and the cast fails the test.
        val result = runBlocking { job.await() } as SuccessResult
        // Coil scales the 64x32 SVG to the display; its shape stays.
        assertEquals(2.0, result.drawable.intrinsicWidth.toDouble() / result.drawable.intrinsicHeight, 0.02)
    }

    @Test
    fun mixpanelSessionsRotateAfterThirtyIdleMinutesAndTravelAsASuperProperty() {
        // Each Mixpanel test builds its own manager with its own token and initializes it before
        // use.
        val mixpanel = MixpanelManager(app, "test-token").apply { initialize() }
        val session = mixpanel.getSessionId()
        // The session expiry lives in these preferences, so moving it simulates time passing
        // without waiting 30 minutes.
        val window = app.getSharedPreferences("analytics_session", Context.MODE_PRIVATE)
        // One minute of the 30-minute window is left: the session goes on.
        window.edit().putLong("session_expiry", System.currentTimeMillis() + 60_000).commit()
        assertEquals(session, mixpanel.getSessionId())
        // The window has run out: a new session starts.
        window.edit().putLong("session_expiry", System.currentTimeMillis() - 1).commit()
        // Two milliseconds make sure the new session's embedded time is strictly later than the
        // old one's.
        Thread.sleep(2)
        val rotated = mixpanel.getSessionId()
        assertNotEquals(session, rotated)
        // Session ids carry a creation time in ms, and the rotated one must be newer.
        assertTrue(MixpanelSessionUuid.timestampMillisOrNull(rotated)!! > MixpanelSessionUuid.timestampMillisOrNull(session)!!)

        // Tracking an event shows the rotated id and the platform are registered as super
        // properties and travel with events.
        mixpanel.track(ChannelSelected("ch-1", "One", null))
        val superProperties = superPropertiesOf(mixpanel)
        assertEquals(rotated, superProperties.getString("session_id"))
        assertEquals("bsl_firetv", superProperties.getString("device_platform"))
    }

    private fun superPropertiesOf(mixpanel: MixpanelManager) =
        (MixpanelManager::class.java.getDeclaredField("mixpanel").apply { isAccessible = true }
            .get(mixpanel) as com.mixpanel.android.mpmetrics.MixpanelAPI).superProperties

    @Test
    fun mixpanelIdentifiesResetsAndOptsOutAndIn() {
        val mixpanel = MixpanelManager(app, "test-token-2").apply { initialize() }
        // The id before identification, to compare with the one reset makes.
        val anonymous = mixpanel.getDistinctId()
        mixpanel.setUserId("user-42")
        assertEquals("user-42", mixpanel.getDistinctId())

        mixpanel.reset()
        // reset drops the user and makes a new anonymous id, different from both earlier ids.
        assertNotEquals("user-42", mixpanel.getDistinctId())
        assertNotEquals(anonymous, mixpanel.getDistinctId())
        // The platform super property is set again after reset.
        assertEquals("bsl_firetv", superPropertiesOf(mixpanel).getString("device_platform"))

        val api = MixpanelManager::class.java.getDeclaredField("mixpanel").apply { isAccessible = true }
            .get(mixpanel) as com.mixpanel.android.mpmetrics.MixpanelAPI
        // Disabling analytics opts the library out of tracking and enabling opts it back in.
        mixpanel.setAnalyticsEnabled(false)
        assertTrue(api.hasOptedOutTracking())
        mixpanel.setAnalyticsEnabled(true)
        assertFalse(api.hasOptedOutTracking())
    }

    @Test
    fun amplitudeDoesNothingAfterItsContractCutoff() {
        val amplitude = AmplitudeManager(app, "test-key").apply { initialize() }
        // With initialization skipped, track must do nothing: no device id and a session id of -1.
        amplitude.track(AppInitialized)
        assertNull(amplitude.deviceId)
        assertEquals(-1L, amplitude.sessionId)
        assertTrue(ShadowLog.getLogsForTag("AmplitudeManager").any { it.msg == "Amplitude contract period ended — skipping initialization" })
    }

    @Test
    fun theTraceSampleRateIsClampedAndFollowsTheRemoteValue() = runBlocking {
        val remoteConfig = entryPoint(RemoteConfigEntryPoint::class.java).remoteConfigRepository()
        // The provider takes debug preferences and a remote source, so a rate can come from
        // either.
        val rates = TraceSampleRateProvider(entryPoint(BlurTimerEntryPoint::class.java).debugPreferences(), RemoteTraceSampleRateSource(remoteConfig))

        remoteConfig.refresh()
        // 35 is the rate the backend serves.
        idleUntil("the remote rate") { rates.current() == 35f }
        // Above 100 the rate is clamped: 150 becomes 100.
        backend.remoteConfig["traceSampleRate"] = 150
        try {
            remoteConfig.refresh()
            idleUntil("the clamped rate") { rates.current() == 100f }
        } finally {
            // The backend is shared by every test in the class, so its value is put back even when
            // the wait fails.
            backend.remoteConfig["traceSampleRate"] = 35
        }
        // A rate set directly is clamped too: -5 becomes 0.
        rates.setRate(-5f)
        assertEquals(0f, rates.current())
    }

    /** A device without a WebView provider. */
    @Implements(WebView::class)
    class ShadowMissingWebView {
        /**
         * Robolectric calls this in place of WebView's constructor, so every new WebView(context)
         * throws.
         */
        @Implementation
        @Suppress("FunctionName", "UNUSED_PARAMETER")
        fun __constructor__(context: Context) {
            throw IllegalStateException("No WebView")
        }
    }

    companion object {
        /**
         * Set once before any test and read by all of them.
         */
        lateinit var backend: StandInBackend

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // Opened before each TvApp is created, on the port the app's configured URLs reach.
            backend = StandInBackend.start(StandInBackend.DEFAULT_PORT)
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.close()
    }
}
