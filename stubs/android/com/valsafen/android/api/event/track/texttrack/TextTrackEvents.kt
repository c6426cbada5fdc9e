// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.event.track.texttrack

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.player.track.texttrack.TextTrackCue

class EnterCueEvent(val cue: TextTrackCue)

object TextTrackEventTypes {
    val ENTERCUE = EventType(EnterCueEvent::class.java)
}
