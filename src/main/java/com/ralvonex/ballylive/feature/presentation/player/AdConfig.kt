package com.ralvonex.ballylive.feature.presentation.player

import android.util.Log
import com.ralvonex.ballylive.feature.domain.model.FreewheelConfig

/** How an item's stream carries ads. */
sealed class AdConfig {
    data object None : AdConfig()

    /** Google DAI for the asset key; a live channel has no set length, so it takes the one-hour default. */
    data class Dai(
        val adAssetKey: String,
        val contentLengthSec: Long = DEFAULT_CONTENT_LENGTH_SEC,
        val freewheelConfig: FreewheelConfig?,
    ) : AdConfig()

    companion object {
        const val DEFAULT_CONTENT_LENGTH_SEC = 3600L
    }
}

/** Logs which DAI stream an item or channel resolved to. */
object DaiPlaybackIdentifier {
    fun log(source: String, adAssetKey: String) {
        Log.d("DaiPlayback", "$source -> DAI asset key $adAssetKey")
    }
}
