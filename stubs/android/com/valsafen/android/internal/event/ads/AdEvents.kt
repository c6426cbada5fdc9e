// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.internal.event.ads

import com.google.ads.interactivemedia.v3.api.AdEvent
import com.valsafen.android.api.ads.Ad
import com.valsafen.android.api.ads.AdBreak
import java.util.Date

abstract class AdsEvent(val date: Date)

abstract class AdBreakEvent(date: Date, val adBreak: AdBreak) : AdsEvent(date)

abstract class SingleAdEvent(date: Date, val ad: Ad?) : AdsEvent(date)

class AdBreakAddedEvent(date: Date, adBreak: AdBreak) : AdBreakEvent(date, adBreak)
class AdBreakRemovedEvent(date: Date, adBreak: AdBreak) : AdBreakEvent(date, adBreak)
class AdBreakSelectedEvent(date: Date, adBreak: AdBreak) : AdBreakEvent(date, adBreak)
class AdBreakPassedEvent(date: Date, adBreak: AdBreak) : AdBreakEvent(date, adBreak)

class AdAddedEvent(date: Date, ad: Ad) : SingleAdEvent(date, ad)
class AdLoadedEvent(date: Date, ad: Ad) : SingleAdEvent(date, ad)
class AdStartedEvent(date: Date, ad: Ad?) : SingleAdEvent(date, ad)
class AdSkippedEvent(date: Date, ad: Ad?) : SingleAdEvent(date, ad)
class AdCompletedEvent(date: Date, ad: Ad?) : SingleAdEvent(date, ad)
class AdFirstQuartileEvent(date: Date, ad: Ad?) : SingleAdEvent(date, ad)
class AdMidpointEvent(date: Date, ad: Ad?) : SingleAdEvent(date, ad)
class AdThirdQuartileEvent(date: Date, ad: Ad?) : SingleAdEvent(date, ad)
class AdTappedEvent(date: Date, ad: Ad?) : SingleAdEvent(date, ad)
class AdClickedEvent(date: Date, ad: Ad?) : SingleAdEvent(date, ad)

/** Every IMA ad event, as IMA typed it. */
class GoogleImaAdEvent(date: Date, val type: AdEvent.AdEventType, ad: Ad?, val adData: Map<String, String>?) :
    SingleAdEvent(date, ad)

class AdErrorEvent(date: Date, val message: String?, val ad: Ad?, val adBreak: AdBreak?) : AdsEvent(date)
