/*
 * Starts the app process by bringing up auth, monitoring, analytics and media SDKs in a fixed
 * order inside onCreate, then hands slower work to coroutines on an IO-backed scope and a posted
 * main-thread task. Hilt singletons are fetched through entry points resolved from the
 * application. A counter over activity start and stop callbacks decides when the viewer-count
 * WebSocket runs, so it follows the app moving between foreground and background. The class also
 * serves as Coil's ImageLoaderFactory, building the shared loader on an injected OkHttp client.
 */
package com.ralvonex.ballylive

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.SvgDecoder
import com.ralvonex.ballylive.core.DeviceCapabilities
import com.ralvonex.ballylive.core.analytics.event.AppInitialized
import com.ralvonex.ballylive.feature.data.di.AnalyticsEntryPoint
import com.ralvonex.ballylive.feature.data.di.BlurTimerEntryPoint
import com.ralvonex.ballylive.feature.data.di.CoilEntryPoint
import com.ralvonex.ballylive.feature.data.di.MonitoringEntryPoint
import com.ralvonex.ballylive.feature.data.di.RemoteConfigEntryPoint
import com.ralvonex.ballylive.feature.data.di.ViewerCountWebSocketEntryPoint
import com.ralvonex.ballylive.feature.data.websocket.ViewerCountWebSocketManager
import com.ralvonex.ballylive.feature.domain.model.AuthState
import com.ralvonex.ballylive.belsario.BelsarioWrapper
import com.clerk.api.Clerk
import com.datadog.android.Datadog
import com.datadog.android.DatadogSite
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.privacy.TrackingConsent
import com.datadog.android.rum.RumConfiguration
import com.datadog.android.trace.TraceConfiguration
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltAndroidApp(Application::class)
class TvApp : Hilt_TvApp(), ImageLoaderFactory {

    /**
     * The SupervisorJob keeps a failure in one launched coroutine (blur timer or remote config)
     * from cancelling the other; nothing here cancels this scope, so it lives as long as the
     * process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()

        // Initialize Clerk authentication SDK
        Clerk.initialize(context = this, publishableKey = "YOUR_CLERK_PUBLISHABLE_KEY")

        // Initialize Datadog RUM (20% session sample rate)
        initDatadog()

        // Initialize Belsario media routing
        BelsarioWrapper.initialize(this)

        // Initialize Mixpanel analytics + track initial app open.
        val analyticsEp = EntryPointAccessors.fromApplication(this, AnalyticsEntryPoint::class.java)
        val mixpanelManager = analyticsEp.mixpanelManager()
        // Both analytics SDKs are initialized before the AppInitialized event below, so the
        // tracker sends it through ready clients.
        mixpanelManager.initialize()
        analyticsEp.amplitudeManager().initialize()

        // Track AppInitialized immediately after SDK initialize()
        val tracker = analyticsEp.analyticsTracker()
        tracker.track(AppInitialized)

        // Flush immediately after track
        mixpanelManager.flush()

        // Record blur timer start on first unauthenticated launch.
        // Uses an EntryPoint so the coroutine can access Hilt-injected singletons
        // from Application.onCreate() without an Activity.
        val blurEp = EntryPointAccessors.fromApplication(this, BlurTimerEntryPoint::class.java)
        // Runs on the IO dispatcher alongside the rest of onCreate, which does not wait for it.
        appScope.launch {
            // first() reads only the current auth state; later sign-ins or sign-outs do not rerun
            // this block.
            val authState = blurEp.authRepository().authState.first()
            if (authState is AuthState.Unauthenticated) {
                val prefs = blurEp.debugPreferences()
                val existing = prefs.blurTimerStartMs.first()
                // Zero means no start time was ever stored, so only the first unauthenticated
                // launch writes one; a second launch reads the stored value and leaves it
                // unchanged.
                if (existing == 0L) {
                    prefs.setBlurTimerStartMs(System.currentTimeMillis())
                }
            }
        }

        // Register WebSocket lifecycle hooks for foreground/background management
        val wsEp = EntryPointAccessors.fromApplication(this, ViewerCountWebSocketEntryPoint::class.java)
        val wsManager = wsEp.viewerCountWebSocketManager()
        // Registered during onCreate, before any activity starts, so the first onActivityStarted
        // is counted.
        registerViewerCountWebSocketLifecycle(wsManager)

        refreshRemoteConfig()

        preWarmWebView()
    }

    private fun refreshRemoteConfig() {
        val ep = EntryPointAccessors.fromApplication(
            this,
            RemoteConfigEntryPoint::class.java
        )
        val remoteConfigRepository = ep.remoteConfigRepository()
        appScope.launch {
            // The refresh result and the resulting config values are only logged, and only in
            // debug builds.
            val refreshed = remoteConfigRepository.refresh()
            if (BuildConfig.DEBUG) {
                Log.d(
                    TAG,
                    "RemoteConfig refresh=$refreshed min_version_code=${remoteConfigRepository.minVersionCode()} " +
                        "watch_session_id_enabled=${remoteConfigRepository.isWatchSessionIdEnabled()} env=prod"
                )
            }
        }
    }

    private fun preWarmWebView() {
        // Posting defers the work until after onCreate returns and runs it on the main thread,
        // where a WebView must be created; building and destroying one throwaway WebView loads the
        // WebView implementation once so later WebViews avoid that cost.
        Handler(Looper.getMainLooper()).post {
            try {
                WebView(this).destroy()
            } catch (e: Exception) {
                Log.w(TAG, "WebView pre-warm failed — device may lack WebView", e)
                // The inner catch takes any Throwable so a failing diagnostic logger cannot crash
                // the main thread inside this posted task.
                try {
                    EntryPointAccessors
                        .fromApplication(this, MonitoringEntryPoint::class.java)
                        .diagnosticLogger()
                        .warn(
                            "WebView pre-warm failed — device may lack WebView",
                            e,
                            mapOf("component" to "webview")
                        )
                } catch (_: Throwable) {
                    // Failures of the diagnostic logger are ignored.
                }
            }
        }
    }

    private fun initDatadog() {
        val datadogToken = "YOUR_DATADOG_CLIENT_TOKEN"
        // A blank token skips every Datadog feature below, including Trace, Logs and RUM.
        if (datadogToken.isBlank()) {
            Log.w(TAG, "Datadog client token not configured — skipping initialization")
            return
        }

        val config = Configuration.Builder(
            clientToken = datadogToken,
            env = "local",
            variant = "prodFiretv"
        )
            .useSite(DatadogSite.US1)
            .build()

        // Core Datadog must be initialized before Trace, Logs and RUM are enabled on it.
        Datadog.initialize(this, config, TrackingConsent.GRANTED)

        // Enable Datadog Trace SDK
        com.datadog.android.trace.Trace.enable(
            TraceConfiguration.Builder().build()
        )

        // Enable Datadog Logs SDK
        com.datadog.android.log.Logs.enable(
            com.datadog.android.log.LogsConfiguration.Builder().build()
        )

        // Datadog RUM — 20% session sampling; OkHttp cancellation errors are dropped.
        val reduceLoad = DeviceCapabilities.shouldReduceLoad(this)
        // Only main-thread tasks longer than the threshold are reported; a 300 ms task is reported
        // on a normal device but not on one that reduces load.
        val longTaskThresholdMs = if (reduceLoad) 500L else 250L
        com.datadog.android.rum.Rum.enable(
            RumConfiguration.Builder("YOUR_DATADOG_APPLICATION_ID")
                .trackUserInteractions()
                .trackLongTasks(longTaskThresholdMs)
                .useViewTrackingStrategy(null)
                .setSessionSampleRate(20f)
                .setErrorEventMapper { rumEvent ->
                    val error = rumEvent.error
                    // All three checks must match: a network-sourced IOException whose stack
                    // starts with the cancellation message. A network IOException with a timeout
                    // message is still sent, and returning null drops only the matched event.
                    val isOkHttpCancel = error.source ==
                        com.datadog.android.rum.model.ErrorEvent.ErrorSource.NETWORK &&
                        error.type == "java.io.IOException" &&
                        error.stack?.startsWith("java.io.IOException: Canceled") == true
                    if (isOkHttpCancel) null else rumEvent
                }
                .build()
        )

        Log.d(TAG, "Datadog RUM+Trace initialized (env=local, reduceLoad=$reduceLoad, traceSampleRate=20.0)")
    }

    /**
     * Coil calls this once, when the app-wide image loader is first needed, so every image request
     * shares the injected OkHttp client.
     */
    override fun newImageLoader(): ImageLoader {
        val entryPoint = EntryPointAccessors.fromApplication(
            this,
            CoilEntryPoint::class.java
        )
        return ImageLoader.Builder(this)
            .okHttpClient(entryPoint.coilOkHttpClient())
            .crossfade(true)
            .components {
                // Adds SVG decoding alongside Coil's default decoders.
                add(SvgDecoder.Factory())
            }
            .build()
    }

    private fun registerViewerCountWebSocketLifecycle(wsManager: ViewerCountWebSocketManager) {
        // Captured by the callback object below; activity lifecycle callbacks are delivered on the
        // main thread, so the counter is updated from one thread.
        var startedActivities = 0
        registerActivityLifecycleCallbacks(
            object : ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) {
                    // The postfix increment compares the old value, so only the transition from
                    // zero starts the socket: A starts (0 to 1, start), then B starts before A
                    // stops (1 to 2, no call).
                    if (startedActivities++ == 0) wsManager.start()
                }

                override fun onActivityStopped(activity: Activity) {
                    // Clamping at zero keeps a stop without a matching start from driving the
                    // count negative; the socket stops once every started activity has stopped.
                    startedActivities = (startedActivities - 1).coerceAtLeast(0)
                    if (startedActivities == 0) wsManager.stop()
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

                override fun onActivityResumed(activity: Activity) {}

                override fun onActivityPaused(activity: Activity) {}

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

                override fun onActivityDestroyed(activity: Activity) {}
            }
        )
    }

    companion object {
        private const val TAG = "TvApp"
    }
}
