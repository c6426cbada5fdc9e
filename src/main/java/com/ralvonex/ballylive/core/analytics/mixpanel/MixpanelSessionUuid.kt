package com.ralvonex.ballylive.core.analytics.mixpanel

import java.security.SecureRandom
import java.util.UUID

/**
 * Session ids are UUID version 7: the first 48 bits are the creation time in epoch ms, so ids sort
 * by time and carry their own timestamp.
 */
object MixpanelSessionUuid {
    private val random = SecureRandom()

    fun create(nowMillis: Long): String {
        val randomBits = ByteArray(10).also(random::nextBytes)
        var high = (nowMillis and 0xFFFF_FFFF_FFFFL) shl 16
        high = high or 0x7000L or ((randomBits[0].toLong() and 0x0F) shl 8) or (randomBits[1].toLong() and 0xFF)
        var low = 0L
        for (i in 2 until 10) low = (low shl 8) or (randomBits[i].toLong() and 0xFF)
        low = (low and 0x3FFF_FFFF_FFFF_FFFFL) or Long.MIN_VALUE
        return UUID(high, low).toString()
    }

    /** The creation time of an id made by [create]; null for anything else. */
    fun timestampMillisOrNull(id: String): Long? {
        val uuid = runCatching { UUID.fromString(id) }.getOrNull() ?: return null
        if (uuid.version() != 7 || uuid.variant() != 2 || uuid.toString() != id.lowercase()) return null
        return uuid.mostSignificantBits ushr 16
    }
}
