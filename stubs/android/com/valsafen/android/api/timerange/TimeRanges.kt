// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.timerange

interface TimeRanges {
    fun length(): Int
    fun getStart(index: Int): Double
    fun getEnd(index: Int): Double
}
