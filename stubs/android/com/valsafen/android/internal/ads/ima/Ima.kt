// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.internal.ads.ima

import com.google.ads.interactivemedia.v3.api.AdError
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdPodInfo
import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import com.valsafen.android.api.event.ads.AdIntegrationKind
import com.valsafen.android.internal.ads.AdsImpl
import com.valsafen.android.internal.event.ads.AdErrorEvent
import com.valsafen.android.internal.event.ads.AdsEvent
import com.valsafen.android.internal.event.ads.GoogleImaAdEvent
import java.util.Date
import com.google.ads.interactivemedia.v3.api.Ad as ImaSdkAd

class ImaAd(val imaAd: ImaSdkAd, val adBreak: ImaAdBreak, val kind: AdIntegrationKind) : Ad

class ImaAdBreak(private val startTime: Double, val kind: AdIntegrationKind) : AdBreak {
    val ads: MutableList<ImaAd> = ArrayList()
    var podIndex: Int? = null
        private set
    var duration: Double? = null
        private set

    fun getStartTime() = startTime

    fun setAdAt(index: Int, ad: ImaAd) {
        if (index in ads.indices) ads[index] = ad else ads.add(ad)
    }

    fun setPodInfo(podInfo: AdPodInfo) {
        podIndex = podInfo.podIndex
        duration = podInfo.maxDuration
    }
}

class AdEventDispatcher(private val ads: AdsImpl) {
    fun dispatch(event: AdsEvent) = ads.dispatchEvent(event)

    fun dispatchError(error: AdError, ad: Ad?, adBreak: AdBreak?) =
        ads.dispatchEvent(AdErrorEvent(Date(), error.message, ad, adBreak))

    fun dispatchAdEvent(type: AdEvent.AdEventType, ad: Ad?, adData: Map<String, String>?) =
        ads.dispatchEvent(GoogleImaAdEvent(Date(), type, ad, adData))
}
