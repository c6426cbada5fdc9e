package com.ralvonex.ballylive.feature.domain.model

/**
 * Pure domain model representing FreeWheel advertising configuration.
 */
data class FreewheelConfig(
    val isEnabled: Boolean,
    val afid: String,
    val caid: String,
    val csidBase: String,
    val profBase: String,
    val sfid: String,
)
