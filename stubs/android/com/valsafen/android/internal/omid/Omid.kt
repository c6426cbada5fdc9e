// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.internal.omid

import com.valsafen.android.api.ads.Omid
import com.valsafen.android.api.ads.OmidFriendlyObstruction

interface OmidListener {
    fun onFriendlyObstructionAdded(omidFriendlyObstruction: OmidFriendlyObstruction)
    fun onFriendlyObstructionsRemoved()
}

class OmidImpl : Omid {
    private val listeners = mutableListOf<OmidListener>()

    fun addListener(listener: OmidListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: OmidListener) {
        listeners.remove(listener)
    }

    override fun addFriendlyObstruction(obstruction: OmidFriendlyObstruction) =
        listeners.toList().forEach { it.onFriendlyObstructionAdded(obstruction) }

    override fun removeAllFriendlyObstructions() = listeners.toList().forEach { it.onFriendlyObstructionsRemoved() }
}
