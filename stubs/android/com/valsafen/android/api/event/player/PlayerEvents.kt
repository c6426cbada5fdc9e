// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.event.player

import com.valsafen.android.api.event.EventType
import java.util.Date

abstract class PlayerEvent<T : PlayerEvent<T>>(val date: Date)

class TimeUpdateEvent(date: Date, val currentTime: Double) : PlayerEvent<TimeUpdateEvent>(date)

class EndedEvent(date: Date) : PlayerEvent<EndedEvent>(date)

object PlayerEventTypes {
    val ENDED = EventType(EndedEvent::class.java)
}
