package com.ralvonex.ballylive.feature.domain.model

/** Parsed App Link / content intent payloads. */
sealed class DeepLinkRequest {
    /**
     * Each subtype carries the single id its link resolves to.
     */
    data class Channel(val channelUuid: String) : DeepLinkRequest()
    data class Program(val programId: String) : DeepLinkRequest()
}
