// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.event.track.texttrack.list

import com.valsafen.android.api.event.EventType
import com.valsafen.android.api.player.track.texttrack.TextTrack

class AddTrackEvent(val track: TextTrack)

object TextTrackListEventTypes {
    val ADDTRACK = EventType(AddTrackEvent::class.java)
}
