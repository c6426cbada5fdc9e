// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.player.track.texttrack

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.EventType
import org.json.JSONObject

enum class TextTrackType { ID3 }

interface TextTrack {
    val type: TextTrackType
    fun <E> addEventListener(type: EventType<E>, listener: EventListener<E>)
    fun <E> removeEventListener(type: EventType<E>, listener: EventListener<E>)
}

interface TextTrackList : Iterable<TextTrack> {
    fun <E> addEventListener(type: EventType<E>, listener: EventListener<E>)
    fun <E> removeEventListener(type: EventType<E>, listener: EventListener<E>)
}

class TextTrackCue(val content: JSONObject?)
