package com.ralvonex.ballylive.feature.presentation.player

import android.os.Looper
import android.util.Log
import com.ralvonex.ballylive.feature.domain.model.AuthState
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.repository.AuthRepository
import com.ralvonex.ballylive.feature.domain.usecase.ReportProgramWatchUseCase
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tracks one program at a time. While a user is signed in it reports watch progress at start,
 * every HEARTBEAT_INTERVAL_MS, and once more when tracking stops or the program finishes.
 */
@Singleton
class WatchProgressTracker @Inject constructor(
    private val reportProgramWatch: ReportProgramWatchUseCase,
    private val authRepository: AuthRepository,
    private val bgController: BackgroundValsaFenController,
    private val appScope: CoroutineScope
) {
    private var trackedProgramId: String? = null
    private var trackedItem: ContentItem? = null
    private var heartbeatJob: Job? = null
    private var lastKnownOffset: Int? = null

    fun startTracking(programId: String, contentItem: ContentItem) {
        // Re-starting the same program keeps the running heartbeat rather than sending a new
        // initial report.
        if (programId == trackedProgramId) return
        Log.d(RESUME_TAG, "startTracking: new=$programId old=$trackedProgramId isChannel=${contentItem.isChannel}")
        // Sends the previous program's final report first. It must run before trackedItem is
        // replaced, because the offset is computed from it.
        if (trackedProgramId != null) stopTracking()
        trackedProgramId = programId
        trackedItem = contentItem
        lastKnownOffset = null

        heartbeatJob = appScope.launch {
            // Without a signed-in user no progress is reported at all
            if (!isAuthenticated()) return@launch

            // Send an initial report immediately
            try { reportProgramWatch(programId) } catch (_: Throwable) {}
            Log.d(TAG, "startTracking: initial heartbeat for $programId")

            // Ends only when heartbeatJob is cancelled. Signing out only skips reports, so
            // reporting resumes if the user signs in again.
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)
                if (isAuthenticated()) {
                    // Player state is read and lastKnownOffset is written on the main thread.
                    val offset = withContext(Dispatchers.Main) { computeOffsetSeconds() }
                    try { reportProgramWatch(programId, offset) } catch (_: Throwable) {}
                    Log.d(TAG, "heartbeat: programId=$programId offsetSeconds=$offset")
                }
            }
        }
    }

    fun stopTracking() {
        val programId = trackedProgramId ?: return
        heartbeatJob?.cancel()
        heartbeatJob = null

        // Computed before the tracked fields are cleared below, since computeOffsetSeconds reads
        // trackedItem. When dvr and pos are both 0, this call leaves lastKnownOffset unchanged.
        val freshOffset = computeOffsetSeconds("stopTracking")
        // If the player has already switched away (duration and position both 0),
        // use the cached offset instead of the fresh one.
        val offsetSeconds = if (bgController.durationSec == 0.0 && bgController.currentTimeSec == 0.0 && lastKnownOffset != null) {
            Log.d(RESUME_TAG, "stopTracking: player already switched (dvr=0 pos=0), using cached offset=$lastKnownOffset instead of fresh=$freshOffset")
            lastKnownOffset!!
        } else {
            freshOffset
        }
        Log.d(RESUME_TAG, "stopTracking: programId=$programId offset=$offsetSeconds (will send to backend)")

        trackedProgramId = null
        trackedItem = null
        lastKnownOffset = null

        appScope.launch {
            if (!isAuthenticated()) return@launch
            // Once the report has started, cancellation of the launching job does not interrupt
            // it.
            withContext(NonCancellable) {
                try { reportProgramWatch(programId, offsetSeconds) } catch (_: Throwable) {}
            }
        }
    }

    /** Update cached offset without touching the heartbeat loop or backend. */
    fun updateCachedOffset() {
        if (trackedProgramId == null) return
        // Called only for its side effect of refreshing lastKnownOffset; the returned offset is
        // discarded.
        computeOffsetSeconds("seekUpdate")
    }

    fun saveProgressNow() {
        val programId = trackedProgramId ?: return
        val offsetSeconds = computeOffsetSeconds("saveProgressNow")
        Log.d(RESUME_TAG, "saveProgressNow: programId=$programId offset=$offsetSeconds (will send to backend)")
        appScope.launch {
            if (!isAuthenticated()) return@launch
            withContext(NonCancellable) {
                try { reportProgramWatch(programId, offsetSeconds) } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Reports the given programId without an offset, even if another program is tracked. Tracking
     * is cleared either way, but lastKnownOffset is left as it was.
     */
    fun reportFinished(programId: String) {
        heartbeatJob?.cancel()
        heartbeatJob = null
        trackedProgramId = null
        trackedItem = null

        appScope.launch {
            if (!isAuthenticated()) return@launch
            withContext(NonCancellable) {
                try { reportProgramWatch(programId) } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Computes the playback offset in seconds from the start of the tracked content.
     *
     * - For LIVE_NO_END with a start time: (now - startTime) minus the distance behind the live edge
     * - With EPG + DVR: (now - epgStart) - (dvrWindowSec - currentTimeSec)
     * - With EPG but no DVR: (now - epgStart)
     * - Otherwise (VOD or no EPG): currentTimeSec
     *
     * The result is clamped to [0, MAX_OFFSET_SECONDS].
     */
    private fun computeOffsetSeconds(caller: String = "unknown"): Int {
        val item = trackedItem
        val linearWin = item.linearLiveEpgWindowMillis()
        val dvr = bgController.durationSec
        val pos = bgController.currentTimeSec
        // DVR counts only for items with an EPG window and a positive player duration.
        val hasDvr = linearWin != null && dvr > 0
        val isLiveNoEnd = item.isLiveNoEndTime()

        val rawSeconds: Double
        val threadName = if (Looper.myLooper() == Looper.getMainLooper()) "MAIN" else "BG"
        Log.d(RESUME_TAG, "computeOffset[$caller]: thread=$threadName programId=$trackedProgramId isChannel=${item?.isChannel} epgWindow=$linearWin dvrWindowSec=$dvr currentTimeSec=$pos hasDvr=$hasDvr liveNoEnd=$isLiveNoEnd")

        // LIVE_NO_END: base is the show start time, minus how far behind
        // the live edge the player is.
        if (isLiveNoEnd) {
            val startMs = item?.startTime
            if (startMs != null) {
                val elapsed = (System.currentTimeMillis() - startMs) / 1000.0
                val behindLive = (dvr - pos).coerceAtLeast(0.0)
                // Example: the show started 1800 s ago, dvr=600 and pos=540. The player is 60 s
                // behind live, so the offset is 1740.
                rawSeconds = (elapsed - behindLive).coerceAtLeast(0.0)
                Log.d(RESUME_TAG, "computeOffset[$caller]: LIVE_NO_END branch: liveEdgeSec=$elapsed secondsBehindLive=$behindLive -> offset=$rawSeconds")
            } else {
                Log.d(RESUME_TAG, "computeOffset[$caller]: LIVE_NO_END (no startTime) branch: currentTimeSec=$pos")
                rawSeconds = pos.coerceAtLeast(0.0)
            }
        } else if (linearWin != null && hasDvr) {
            // EPG-confirmed DVR mode:
            // Base is show start, subtract how far behind the live edge the player is.
            val (startMs, _) = linearWin
            // Example: epgStart was 3600 s ago, dvr=1200 and pos=900. The result is 3600 - 300 =
            // 3300.
            val liveEdgeSec = (System.currentTimeMillis() - startMs) / 1000.0
            val secondsBehindLive = (dvr - pos).coerceAtLeast(0.0)
            rawSeconds = (liveEdgeSec - secondsBehindLive).coerceAtLeast(0.0)
            Log.d(RESUME_TAG, "computeOffset[$caller]: EPG_DVR branch: startMs=$startMs liveEdgeSec=$liveEdgeSec secondsBehindLive=$secondsBehindLive -> offset=$rawSeconds")
        } else if (linearWin != null) {
            // Linear channel with EPG metadata but no DVR (plays from live edge):
            // Elapsed since show start = player offset. Do NOT add dvr duration.
            val startMs = linearWin.first
            rawSeconds = ((System.currentTimeMillis() - startMs) / 1000.0).coerceAtLeast(0.0)
            Log.d(RESUME_TAG, "computeOffset[$caller]: EPG_NO_DVR branch: startMs=$startMs -> offset=$rawSeconds (LIVE EDGE, no player position used)")
        } else {
            // VOD or no EPG data: player position is the offset
            Log.d(RESUME_TAG, "computeOffset[$caller]: VOD/FALLBACK branch: currentTimeSec=$pos")
            rawSeconds = pos.coerceAtLeast(0.0)
        }

        // toInt truncates, so 1740.9 becomes 1740.
        val clamped = rawSeconds.toInt().coerceIn(0, MAX_OFFSET_SECONDS)
        // Only cache offsets from real playback. When the player has just switched
        // (dvr=0 and pos=0), the previously cached offset is kept.
        if (dvr > 0 || pos > 0) {
            lastKnownOffset = clamped
        }
        Log.d(RESUME_TAG, "computeOffset[$caller]: FINAL offset=$clamped cached=${lastKnownOffset}")
        return clamped
    }

    private suspend fun isAuthenticated(): Boolean =
        authRepository.authState.first() is AuthState.Authenticated

    companion object {
        private const val TAG = "WatchProgressTracker"
        private const val RESUME_TAG = "RESUME_SEEK"
        private const val HEARTBEAT_INTERVAL_MS = 60_000L
        private const val MAX_OFFSET_SECONDS = 864000 // 10 days
    }
}
