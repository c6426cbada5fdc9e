// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.source.ssai.dai

abstract class GoogleDaiConfiguration(
    val authToken: String?,
    val streamActivityMonitorID: String?,
    val adTagParameters: Map<String, String>?,
)

class GoogleDaiVodConfiguration(
    val contentSourceID: String,
    val videoID: String,
    val apiKey: String? = null,
    authToken: String? = null,
    streamActivityMonitorID: String? = null,
    adTagParameters: Map<String, String>? = null,
) : GoogleDaiConfiguration(authToken, streamActivityMonitorID, adTagParameters)

class GoogleDaiLiveConfiguration(
    val assetKey: String,
    val apiKey: String? = null,
    authToken: String? = null,
    streamActivityMonitorID: String? = null,
    adTagParameters: Map<String, String>? = null,
) : GoogleDaiConfiguration(authToken, streamActivityMonitorID, adTagParameters)
