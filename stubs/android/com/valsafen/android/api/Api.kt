// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api

import android.content.Context
import android.widget.FrameLayout
import com.valsafen.android.ads.dai.R
import com.valsafen.android.internal.player.PlayerImpl

/** The player's view: holds the player and the container the ad integrations draw into. */
class ValsaFenView(context: Context) : FrameLayout(context) {
    val player: Player = PlayerImpl()

    init {
        addView(FrameLayout(context).apply { id = R.id.theo_ads_container })
    }
}

interface Player

class ValsaFenConfig

enum class IntegrationType { GOOGLE_DAI }
