// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.internal.timerange

import com.valsafen.android.api.timerange.TimeRanges as ApiTimeRanges

class TimeRange(val start: Double, val end: Double)

class TimeRanges(private val ranges: List<TimeRange>) : ApiTimeRanges {
    fun firstRange() = ranges.firstOrNull()

    override fun length() = ranges.size
    override fun getStart(index: Int) = ranges[index].start
    override fun getEnd(index: Int) = ranges[index].end

    companion object {
        fun toInternal(ranges: ApiTimeRanges) = ranges as? TimeRanges
            ?: TimeRanges((0 until ranges.length()).map { TimeRange(ranges.getStart(it), ranges.getEnd(it)) })
    }
}
