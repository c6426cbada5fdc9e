/*
 * Maps loosely formatted API status strings onto the event lifecycle, returning null for blank or
 * unrecognised input.
 */
package com.ralvonex.ballylive.feature.domain.model

/** Calendar event lifecycle. */
enum class EventStatus {
    UPCOMING,
    PRE_SHOW,
    LIVE,
    POST_SHOW,
    CONCLUDED,
    ;

    companion object {
        fun fromApi(raw: String?): EventStatus? {
            // Lowercasing and dropping non-alphanumerics makes "Pre-Show" and "pre_show" both
            // "preshow".
            val key = raw?.lowercase()?.filter { it.isLetterOrDigit() }.orEmpty()
            if (key.isEmpty()) return null
            // The first matching branch wins, so "liveconcluded" maps to CONCLUDED.
            return when {
                "preshow" in key -> PRE_SHOW
                "postshow" in key -> POST_SHOW
                "conclud" in key -> CONCLUDED
                "live" in key || "inprogress" in key -> LIVE
                "upcoming" in key || "scheduled" in key -> UPCOMING
                else -> null
            }
        }
    }
}
