// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.internal.ads

import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.ads.Ads
import com.valsafen.android.api.ads.Omid
import com.valsafen.android.api.source.addescription.AdDescription
import com.valsafen.android.internal.event.EventDispatcher
import com.valsafen.android.internal.omid.OmidImpl

/** The player's ads: its ad events reach the listeners added here. */
class AdsImpl : EventDispatcher(), Ads {
    override val omid: Omid = OmidImpl()
}

interface AdsIntegration {
    val currentAds: List<Ad>
    val scheduledAds: List<Ad>
    val currentAdBreak: AdBreak?
    val isAdPlaying: Boolean
    fun setup()
    fun skip()
    fun schedule(adDescription: AdDescription)
}
