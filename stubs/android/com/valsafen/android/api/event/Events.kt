// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.event

fun interface EventListener<E> {
    fun handleEvent(event: E)
}

/** An event type is its event class: a listener of a type also hears the type's subclasses. */
data class EventType<E>(val eventClass: Class<E>)
