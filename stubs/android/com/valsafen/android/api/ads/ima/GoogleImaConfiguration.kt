// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.ads.ima

import com.google.ads.interactivemedia.v3.api.ImaSdkSettings

class GoogleImaConfiguration(val imaSdkSettings: ImaSdkSettings)
