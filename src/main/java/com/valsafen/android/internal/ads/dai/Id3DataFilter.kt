/*
 * A predicate over ID3 text payloads, with a default that accepts every string.
 */
package com.valsafen.android.internal.ads.dai

interface Id3DataFilter {

    fun accepts(id3Data: String): Boolean

    class AcceptAllId3DataFilter : Id3DataFilter {
        override fun accepts(id3Data: String): Boolean {
            return true
        }
    }
}
