package com.ralvonex.ballylive.core.analytics.datadog

import com.ralvonex.ballylive.feature.data.preferences.DebugPreferences
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds the current trace sampling rate. Starts at 20% and is updated
 * from the remote source; always clamped to 0..[MAX_RATE].
 */
@Singleton
class TraceSampleRateProvider @Inject constructor(
    debugPreferences: DebugPreferences,
    remoteSource: RemoteTraceSampleRateSource,
) {

    private companion object {
        const val MAX_RATE = 100f
    }

    /**
     * Volatile so a rate set by the background collector is seen by callers of current() on other
     * threads. The 20% default already lies in range, so the clamp leaves it unchanged.
     */
    @Volatile private var rate: Float = 20f.coerceIn(0f, MAX_RATE)

    init {
        // Apply rates from the remote source in the background
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            remoteSource.collectRemoteRate(this@TraceSampleRateProvider)
        }
    }

    fun current(): Float = rate

    /** Sets the rate, clamped to 0..[MAX_RATE]. */
    fun setRate(newRate: Float) {
        // Out-of-range input is clamped, not rejected: 150 becomes 100 and -5 becomes 0.
        rate = newRate.coerceIn(0f, MAX_RATE)
    }
}
