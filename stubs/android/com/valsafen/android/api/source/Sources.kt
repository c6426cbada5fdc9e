// Stand-in for the ValsaFen player SDK, which cannot be had here: only the members this project calls.
package com.valsafen.android.api.source

import com.valsafen.android.api.source.ssai.dai.GoogleDaiConfiguration

enum class SourceType { HLS, DASH }

data class SourceDescription(val sources: List<TypedSource>) {
    class Builder(private val source: TypedSource) {
        constructor(src: String) : this(TypedSource(src, null))

        fun build() = SourceDescription(listOf(source))
    }
}

open class TypedSource(val src: String, val type: SourceType?) {
    class Builder(private val src: String) {
        private var type: SourceType? = null

        fun type(type: SourceType?) = apply { this.type = type }

        fun build() = TypedSource(src, type)
    }
}

/** A source whose stream URL Google DAI hands out for the given stream. */
class GoogleDaiTypedSource(val ssai: GoogleDaiConfiguration, type: SourceType? = SourceType.HLS, src: String = "") :
    TypedSource(src, type) {
    fun copy(src: String) = GoogleDaiTypedSource(ssai, type, src)
}
