package com.ralvonex.ballylive.feature.presentation.common

import com.ralvonex.ballylive.feature.data.network.dto.PlaybackDto
import com.ralvonex.ballylive.feature.domain.model.ContentItem

/**
 * Shared playback URL resolver.
 *
 * Walks the platform playback object using a preferred platform order,
 * falling back to any platform that has a non-empty stream URL.
 */
private val PreferredPlaybackOrder = listOf(
    "amazon_firetv",
    "connected_tv",
    "android",
    "google_tv",
    "web",
    "ios"
)

fun resolvePlaybackUrl(item: ContentItem?): String? {
    // The VOD URL wins for finished, replayable items. A whitespace-only URL counts as empty and
    // falls through to the platform URLs.
    if (item != null && item.isFinal && item.isReplayable) {
        val vodUrl = item.vodUrl?.trim().orEmpty()
        if (vodUrl.isNotEmpty()) return vodUrl
    }
    // Upcoming non-linear events return null even when platform URLs exist.
    if (item != null && item.isNonLinearEvent && item.isUpcoming) return null
    return resolvePlaybackUrl(item?.playbackInfo)
}

fun resolvePlaybackUrl(playback: PlaybackDto?): String? {
    if (playback == null) return null
    val platforms = playback.platforms ?: return null

    // Walk preferred order, return first non-empty defaultAbr
    for (key in PreferredPlaybackOrder) {
        // URLs are trimmed before the empty check and returned trimmed.
        val url = platforms[key]?.defaultAbr?.trim()
        if (!url.isNullOrEmpty()) return url
    }

    // Last resort: any platform with a non-empty defaultAbr
    return platforms.values
        .firstNotNullOfOrNull { it.defaultAbr?.trim()?.takeIf { u -> u.isNotEmpty() } }
}
