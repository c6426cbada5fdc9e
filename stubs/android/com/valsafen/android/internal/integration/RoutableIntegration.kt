// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.internal.integration

import com.valsafen.android.internal.player.ContentPlayer

interface RoutableIntegration {
    val contentPlayer: ContentPlayer
}
