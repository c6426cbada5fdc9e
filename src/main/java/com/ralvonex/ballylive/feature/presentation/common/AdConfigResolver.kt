package com.ralvonex.ballylive.feature.presentation.common

import com.ralvonex.ballylive.feature.data.mapper.PlaybackMappers
import com.ralvonex.ballylive.feature.domain.model.ChannelPlaybackInfo
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.presentation.player.AdConfig
import com.ralvonex.ballylive.feature.presentation.player.DaiPlaybackIdentifier

/**
 * DAI Ad Config Resolution
 *
 * Determines if a stream uses DAI (Dynamic Ad Insertion) and resolves
 * the ad asset key and content length from playback metadata.
 *
 * The adAssetKey may live inside a platform object (e.g., platforms.connected_tv.adAssetKey)
 * or at the playbackInfo level. This function tries multiple locations to find the adAssetKey.
 */

/** Platform keys to try when searching for adAssetKey, in priority order */
private val DAI_PLATFORM_PRIORITY = listOf("amazon_firetv", "connected_tv", "android", "google_tv")

fun resolveAdConfig(item: ContentItem): AdConfig {
    // A finished, replayable item with a VOD URL plays that URL in resolvePlaybackUrl, so no DAI
    // config applies to it.
    if (item.isFinal && item.isReplayable && !item.vodUrl.isNullOrBlank()) {
        return AdConfig.None
    }

    // Try multiple locations for adAssetKey:
    // 1. Platform-specific adAssetKey
    // 2. Top-level playbackInfo.adAssetKey (fallback)
    val platformKeys = item.playbackInfo?.platforms

    // The first non-blank key in priority order wins. A blank platform key falls through to the
    // next platform, then to the top-level key.
    val adAssetKey = DAI_PLATFORM_PRIORITY.firstNotNullOfOrNull { key ->
        platformKeys?.get(key)?.adAssetKey?.takeIf { it.isNotBlank() }
    } ?: item.playbackInfo?.adAssetKey?.takeIf { it.isNotBlank() }

    if (adAssetKey.isNullOrBlank()) {
        return AdConfig.None
    }

    // Calculate content length from schedule item timing
    val contentLengthSec = if (item.startTime != null && item.endTime != null) {
        ((item.endTime - item.startTime) / 1000).coerceAtLeast(0)
    } else {
        // Used when either time is missing. Otherwise the times are in milliseconds: 0 to
        // 5,400,000 gives 5400 s, and an end before the start gives 0.
        AdConfig.DEFAULT_CONTENT_LENGTH_SEC
    }

    // Freewheel config is read from the top-level playbackInfo
    val freewheelConfig = (item.playbackInfo?.freewheelConfig)?.let {
        // This is null when playbackInfo or freewheelConfig is absent, and Dai is still returned.
        PlaybackMappers.toDomain(it)
    }

    DaiPlaybackIdentifier.log("resolveAdConfig(ContentItem)", adAssetKey)
    return AdConfig.Dai(
        adAssetKey = adAssetKey,
        contentLengthSec = contentLengthSec,
        freewheelConfig = freewheelConfig
    )
}

/**
 * Resolve AdConfig for a live channel.
 *
 * Reads adAssetKey and freewheelConfig directly from ChannelPlaybackInfo.
 * If adAssetKey is present, returns Dai mode. Otherwise returns None.
 */
fun resolveAdConfig(channel: ChannelPlaybackInfo): AdConfig {
    // A blank key counts as absent, so the channel gets None.
    val adAssetKey = channel.adAssetKey?.takeIf { it.isNotBlank() }
    return if (adAssetKey != null) {
        DaiPlaybackIdentifier.log("resolveAdConfig(ChannelPlaybackInfo)", adAssetKey)
        AdConfig.Dai(
            adAssetKey = adAssetKey,
            freewheelConfig = channel.freewheelConfig
        )
    } else {
        AdConfig.None
    }
}
