// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.internal.event.player

import com.valsafen.android.api.error.ValsaFenException
import com.valsafen.android.api.event.player.PlayerEvent
import java.util.Date

class PlayerErrorEvent(date: Date, val error: ValsaFenException) : PlayerEvent<PlayerErrorEvent>(date)
