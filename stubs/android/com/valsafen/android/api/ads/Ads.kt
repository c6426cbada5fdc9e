// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.ads

import android.view.View

interface Ad

interface AdBreak

interface Ads {
    val omid: Omid
}

/** Views over the player that ad measurement is to treat as friendly. */
interface Omid {
    fun addFriendlyObstruction(obstruction: OmidFriendlyObstruction)
    fun removeAllFriendlyObstructions()
}

class OmidFriendlyObstruction(
    val view: View,
    val purpose: OmidFriendlyObstructionPurpose,
    val reasonString: String? = null,
)

enum class OmidFriendlyObstructionPurpose { VIDEO_CONTROLS, CLOSE_AD, NOT_VISIBLE, OTHER }
