// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.internal.util

import android.util.Log
import kotlin.math.roundToLong

fun interface ResultCallback<T> {
    fun onResult(result: T?)
}

object TimeConverter {
    fun secondsToMs(seconds: Double): Long = (seconds * 1000).roundToLong()
    fun msToSeconds(ms: Long): Double = ms / 1000.0
}

/** Tag logging follows Android's own per-tag log level; the SDK's log listeners are not part of this stand-in. */
object TagLogger {
    fun isTagEnabled(tag: String) = Log.isLoggable(tag, Log.DEBUG)

    @Suppress("UNUSED_PARAMETER")
    fun dispatchLog(level: Int, tag: String, message: String) {
    }
}
