// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.internal.event

import com.valsafen.android.api.event.EventListener
import com.valsafen.android.api.event.EventType

/** Hands each event to the listeners of its class and of the classes it extends. */
open class EventDispatcher {
    private val listeners = mutableMapOf<Class<*>, MutableList<EventListener<*>>>()

    fun <E> addEventListener(type: EventType<E>, listener: EventListener<E>) {
        listeners.getOrPut(type.eventClass) { mutableListOf() }.add(listener)
    }

    fun <E> removeEventListener(type: EventType<E>, listener: EventListener<E>) {
        listeners[type.eventClass]?.remove(listener)
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatchEvent(event: Any) {
        generateSequence<Class<*>>(event.javaClass) { it.superclass }
            .flatMap { listeners[it].orEmpty().toList() }
            .forEach { (it as EventListener<Any>).handleEvent(event) }
    }
}
