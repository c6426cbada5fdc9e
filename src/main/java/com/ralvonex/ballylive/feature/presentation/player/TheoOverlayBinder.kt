/*
 * Builds the progress-bar state for a player overlay from a ContentItem and a
 * BackgroundValsaFenController. Two extension functions sort content into linear shows with an EPG
 * window and live content with no reliable end time. rememberTheoOverlayState keeps a
 * ValsaFenOverlayUiState in Compose state and polls the controller every 250 ms. Each poll picks
 * one of four bar modes, smooths the current time between polls and copies the result into the
 * state. The polling loop restarts whenever the controller or content item changes, which also
 * resets its smoothing anchor.
 */
package com.ralvonex.ballylive.feature.presentation.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import kotlinx.coroutines.delay

/** EPG show window for linear live TV, or null (MiLB, non-linear events, upcoming or non-live content, no valid schedule). */
fun ContentItem?.linearLiveEpgWindowMillis(): Pair<Long, Long>? {
    val item = this ?: return null
    // MiLB and non-linear events get no window here; isLiveNoEndTime treats them as live with no
    // end time instead.
    if (item.milbLevel != null) return null
    if (item.isNonLinearEvent) return null
    if (item.isUpcoming) return null
    if (!item.isLive && !item.isAiring) return null
    val start = item.startTime ?: return null
    val end = item.endTime ?: return null
    // Rejecting empty or reversed windows keeps every later EPG duration positive, so the division
    // in the DVR ratio never divides by zero.
    if (end <= start) return null
    return start to end
}

/**
 * True when live content has no reliable EPG end time: channels, live MiLB
 * content and live non-linear events that are not yet final.
 */
fun ContentItem?.isLiveNoEndTime(): Boolean {
    val item = this ?: return false
    // Channels have no meaningful EPG schedule, so every channel counts as having no end time.
    if (item.isChannel) return true
    if (item.milbLevel != null) {
        return item.isLive || item.isAiring
    }
    if (item.isNonLinearEvent) {
        // A final non-linear event counts as having an end time, even if its live or airing flag
        // is still set.
        if (item.isFinal) return false
        return item.isLive || item.isAiring
    }
    return false
}

@Composable
internal fun rememberTheoOverlayState(
    title: String,
    controller: BackgroundValsaFenController,
    contentItem: ContentItem?,
    isAuthenticated: Boolean = false,
): State<ValsaFenOverlayUiState> {
    val value = remember {
        mutableStateOf(
            ValsaFenOverlayUiState(
                title = title,
                isLoading = false,
                isPlaying = false,
                currentTimeSec = 0.0,
                durationSec = 0.0,
                contentItem = contentItem,
                isAuthenticated = isAuthenticated,
            ),
        )
    }
    // Title, content and auth each get their own effects, so a title change alone does not restart
    // the polling loop or lose its anchor.
    LaunchedEffect(title) {
        value.value = value.value.copy(title = title)
    }
    LaunchedEffect(contentItem, isAuthenticated) {
        value.value = value.value.copy(contentItem = contentItem, isAuthenticated = isAuthenticated)
    }
    LaunchedEffect(controller, contentItem) {
        /**
         * Progress bar values for one poll: EPG-relative when a schedule is known,
         * otherwise taken from the player's own time and duration.
         */
        data class BarState(
            val current: Double,
            val duration: Double,
            val liveEdgeFraction: Float? = null,
            val isLiveNoEndTime: Boolean = false,
            val programDurationSec: Double? = null,
        )

        // The anchor lives inside the effect, so it starts empty again each time the controller or
        // content item changes.
        var anchorCurrentSec: Double? = null
        var anchorWallMs = 0L
        var anchorIsPlaying = false

        while (true) {
            val isBuffering = controller.isBufferingNow()
            val isPlaying = controller.isPlayingNow()
            val epgWindow = contentItem.linearLiveEpgWindowMillis()
            val dvrDuration = controller.durationSec
            // A positive player duration means the stream exposes a seekable window that can be
            // mapped onto the EPG show.
            val hasEpgDvr = epgWindow != null && dvrDuration > 0

            val bar: BarState = when {
                // This branch comes first. A channel that also has an EPG window therefore still
                // gets the no-end-time bar. The live edge sits at the end (fraction 1) once the
                // duration is positive.
                contentItem.isLiveNoEndTime() -> {
                    val d = controller.durationSec.coerceAtLeast(0.0)
                    val c = controller.currentTimeSec.coerceAtLeast(0.0)
                    BarState(
                        current = c,
                        duration = d,
                        liveEdgeFraction = if (d > 0) 1f else null,
                        isLiveNoEndTime = true,
                    )
                }

                // Example: a show runs from 0 to 3,600,000 ms, and now is 1,800,000 ms, so the
                // live edge is at 1800 s. With a DVR duration of 600 s and the player at 540 s,
                // the player is 60 s behind, so the bar shows 1740 of 3600 and the edge fraction
                // is 0.5.
                epgWindow != null && hasEpgDvr -> {
                    val showStartMs = epgWindow.first
                    val showEndMs = epgWindow.second
                    val epgDurationSec = (showEndMs - showStartMs) / 1000.0
                    val nowMs = System.currentTimeMillis()
                    val liveEdgeSec = ((nowMs - showStartMs) / 1000.0)
                        .coerceIn(0.0, epgDurationSec)
                    val playerCurrent = controller.currentTimeSec
                    val secondsBehindLive = (dvrDuration - playerCurrent).coerceAtLeast(0.0)
                    val program = (liveEdgeSec - secondsBehindLive).coerceAtLeast(0.0)
                    val dvrRatio = (liveEdgeSec / epgDurationSec).toFloat().coerceIn(0f, 1f)
                    BarState(
                        current = program,
                        duration = epgDurationSec,
                        liveEdgeFraction = dvrRatio,
                        programDurationSec = epgDurationSec,
                    )
                }

                // With no usable DVR, the bar just follows the wall-clock position inside the show
                // and has no live-edge marker.
                epgWindow != null -> {
                    val showStartMs = epgWindow.first
                    val showEndMs = epgWindow.second
                    val durSec = (showEndMs - showStartMs) / 1000.0
                    val nowMs = System.currentTimeMillis()
                    val cur = ((nowMs - showStartMs) / 1000.0).coerceIn(0.0, durSec)
                    BarState(current = cur, duration = durSec, programDurationSec = durSec)
                }

                else -> {
                    // A NaN, infinite or zero duration leaves programDurationSec null. A live item
                    // gets an edge marker only when its duration is positive.
                    val playerDuration = controller.durationSec
                    val isLiveForBar = (contentItem != null && contentItem.isLive) || (contentItem?.isAiring == true)
                    BarState(
                        current = controller.currentTimeSec,
                        duration = playerDuration,
                        liveEdgeFraction = if (isLiveForBar && playerDuration > 0) 1f else null,
                        programDurationSec = playerDuration.takeIf { it.isFinite() && it > 0 },
                    )
                }
            }

            // Interpolate `current` so the displayed time ticks smoothly at ~1×
            // speed between samples (the poll only runs every 250 ms). Re-anchor
            // when play state flips or the interpolated value drifts >10 s from
            // the player (manual seek, catch-up to live, etc.).
            val nowMs = System.currentTimeMillis()
            // Example: the anchor is 100 s, and 250 ms later, while playing, the value becomes
            // 100.25 s. While paused it holds at 100 s.
            val interpolated = when {
                anchorCurrentSec == null -> bar.current
                !isPlaying -> anchorCurrentSec!!
                else -> anchorCurrentSec!! + (nowMs - anchorWallMs) / 1000.0
            }
            val displayCurrent: Double
            // Example: a seek from 100 s to 300 s differs by more than 10 s, so the display jumps
            // straight to the new value instead of drifting there.
            if (anchorCurrentSec == null || anchorIsPlaying != isPlaying || kotlin.math.abs(bar.current - interpolated) > 10.0) {
                anchorCurrentSec = bar.current
                anchorWallMs = nowMs
                anchorIsPlaying = isPlaying
                displayCurrent = bar.current
            } else {
                displayCurrent = interpolated
            }

            // hasDvr follows hasEpgDvr whichever branch built the bar.
            value.value = value.value.copy(
                isLoading = isBuffering,
                isPlaying = isPlaying,
                currentTimeSec = displayCurrent,
                durationSec = bar.duration,
                hasDvr = hasEpgDvr,
                liveEdgeFraction = bar.liveEdgeFraction,
                isLiveNoEndTime = bar.isLiveNoEndTime,
                programDurationSec = bar.programDurationSec,
            )
            // delay suspends cancellably, so the loop ends when its effect keys change or the
            // composable leaves composition.
            delay(250)
        }
    }
    // Callers read the returned State, so each copy above triggers recomposition of whatever reads
    // it.
    return value
}
