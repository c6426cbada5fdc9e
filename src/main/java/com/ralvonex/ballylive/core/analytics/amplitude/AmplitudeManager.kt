/*
 * Sends analytics events to Amplitude as the app's AnalyticsTracker, with one client shared
 * app-wide through the singleton. initialize must run first: it builds the client only when the
 * build flag is on, the cutoff has not passed and the API key is usable, and otherwise leaves it
 * null. track, setUserId and reset then return early when the flag is off or the expired flag is
 * set, and forward to the client only if one exists. In debug builds each tracked event is also
 * logged with the device and session ids.
 */
package com.ralvonex.ballylive.core.analytics.amplitude

import android.content.Context
import android.util.Log

import com.amplitude.android.Amplitude
import com.amplitude.android.Configuration
import com.amplitude.android.TrackingOptions
import com.ralvonex.ballylive.BuildConfig
import com.ralvonex.ballylive.core.analytics.AnalyticsTracker
import com.ralvonex.ballylive.core.analytics.event.AnalyticsEvent

import dagger.hilt.android.qualifiers.ApplicationContext

import java.util.Calendar
import java.util.TimeZone

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

@Singleton
class AmplitudeManager @Inject constructor(
    @ApplicationContext private val context: Context,
    @Named("amplitudeApiKey") private val apiKey: String,
) : AnalyticsTracker {

    companion object {
        private const val TAG = "AmplitudeManager"
        private const val PAYLOAD_TAG = "AmplitudePayload"

        // Contract period ends Jul 1 2026 00:00:00 UTC.
        // After this time, tracking calls are no-ops even if AMPLITUDE_ENABLED=true.
        private val AMPLITUDE_CUTOFF_UTC_MS: Long = Calendar.getInstance(TimeZone.getTimeZone("UTC")).run {
            set(2026, Calendar.JULY, 1, 0, 0, 0)
            set(Calendar.MILLISECOND, 0)
            // Milliseconds are zeroed too, so the value is the exact epoch time of that UTC
            // midnight whatever the device time zone.
            timeInMillis
        }
    }

    /**
     * Stays null until initialize succeeds, so calls made before it, or after a skipped
     * initialization, are dropped.
     */
    private var amplitude: Amplitude? = null
    /**
     * Only initialize sets this, so the cutoff is compared against the clock once, when initialize
     * runs.
     */
    private var amplitudeExpired = false

    fun initialize() {
        if (!BuildConfig.AMPLITUDE_ENABLED) {
            Log.d(TAG, "Amplitude disabled via BuildConfig — skipping initialization")
            return
        }
        if (System.currentTimeMillis() >= AMPLITUDE_CUTOFF_UTC_MS) {
            amplitudeExpired = true
            Log.d(TAG, "Amplitude contract period ended — skipping initialization")
            return
        }
        // A blank key or exactly this literal leaves the client null, so later track calls only
        // log a warning.
        if (apiKey.isBlank() || apiKey == "YOUR_AMPLITUDE_API_KEY") {
            Log.w(TAG, "Amplitude API key not configured — skipping initialization")
            return
        }
        // Default configuration, with ADID and App Set ID tracking disabled.
        val config = Configuration(
            apiKey = apiKey,
            context = context,
            trackingOptions = TrackingOptions()
                .disableAdid()
                .disableAppSetId(),
        )
        amplitude = Amplitude(config)
        Log.d(TAG, "Amplitude initialized")
    }

    override fun track(event: AnalyticsEvent) {
        if (!BuildConfig.AMPLITUDE_ENABLED || amplitudeExpired) return
        val amp = amplitude ?: run {
            Log.w(TAG, "track(${event.name}): Amplitude not initialized")
            return
        }
        // Drop null props so we don't send explicit nulls to Amplitude or to the debug log.
        val props = event.properties.filterValues { it != null } as Map<String, Any>
        if (BuildConfig.DEBUG) logPayloadToLocal(event.name, props)
        // A map left empty by the filter uses the name-only overload; for example {a=null} sends
        // the bare event.
        if (props.isEmpty()) amp.track(event.name) else amp.track(event.name, props)
        Log.d(TAG, "track: ${event.name}")
    }

    // Debug-only dump of the event name, device, session and event_properties being sent.
    private fun logPayloadToLocal(eventName: String, properties: Map<String, Any?>) {
        val payload = buildString {
            append("event_name=\"$eventName\"")
            // Shows a dash when there is no client, since deviceId is then null.
            append(" | device_id=\"${deviceId ?: "—"}\"")
            append(" | session_id=$sessionId")
            if (properties.isNotEmpty()) {
                append(" | event_properties=")
                append(properties.entries.joinToString(", ") { (k, v) -> "$k=$v" })
            }
        }
        Log.d(PAYLOAD_TAG, payload)
    }

    override fun setUserId(userId: String?) {
        if (!BuildConfig.AMPLITUDE_ENABLED || amplitudeExpired) return
        amplitude?.setUserId(userId)
    }

    override fun reset() {
        if (!BuildConfig.AMPLITUDE_ENABLED || amplitudeExpired) return
        amplitude?.reset()
    }

    val deviceId: String? get() = amplitude?.getDeviceId()

    /**
     * -1 stands for "no client" rather than a real session.
     */
    val sessionId: Long get() = amplitude?.sessionId ?: -1L
}
