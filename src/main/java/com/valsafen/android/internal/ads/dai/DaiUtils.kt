/*
 * Helpers for ad timing and obstruction mapping: a tolerant comparison of times in seconds, and a
 * one-to-one mapping of obstruction purposes onto IMA's enum.
 */
package com.valsafen.android.internal.ads.dai

import com.google.ads.interactivemedia.v3.api.FriendlyObstructionPurpose
import com.valsafen.android.api.ads.OmidFriendlyObstructionPurpose
import kotlin.math.abs

internal object DaiUtils {

    /**
     * Two times in seconds count as the same when they are at most tolerance apart.
     */
    fun isSameTime(first: Double, second: Double, tolerance: Double): Boolean {
        // The bound is inclusive. With tolerance 0.5, times of 10.0 and 10.5 match, but 10.0 and
        // 10.6 do not.
        return abs(first - second) <= tolerance
    }

    fun toImaPurpose(purpose: OmidFriendlyObstructionPurpose): FriendlyObstructionPurpose {
        // The `when` covers every constant, so adding a new purpose fails to compile until it is
        // mapped here.
        return when (purpose) {
            OmidFriendlyObstructionPurpose.VIDEO_CONTROLS -> FriendlyObstructionPurpose.VIDEO_CONTROLS
            OmidFriendlyObstructionPurpose.CLOSE_AD -> FriendlyObstructionPurpose.CLOSE_AD
            OmidFriendlyObstructionPurpose.NOT_VISIBLE -> FriendlyObstructionPurpose.NOT_VISIBLE
            OmidFriendlyObstructionPurpose.OTHER -> FriendlyObstructionPurpose.OTHER
        }
    }
}
