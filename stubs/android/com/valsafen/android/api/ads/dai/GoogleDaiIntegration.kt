// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.ads.dai

import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings
import com.google.ads.interactivemedia.v3.api.CuePoint
import com.google.ads.interactivemedia.v3.api.StreamRequest
import com.valsafen.android.api.IntegrationType

interface GoogleDaiIntegration {
    val type: IntegrationType
    var enableSnapback: Boolean
    var adsRenderingSettings: AdsRenderingSettings?
    fun streamTimeForContentTime(contentTime: Double): Double
    fun contentTimeForStreamTime(streamTime: Double): Double
    fun getCuePoints(): List<CuePoint>
    fun requestStream(request: StreamRequest, adsRenderingSettings: AdsRenderingSettings?)
    fun focus()
}
