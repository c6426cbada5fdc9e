/*
 * Logout event; it sends logout_source only when a source is given, otherwise no properties.
 */
package com.ralvonex.ballylive.core.analytics.event

data class LogOut(
    val logoutSource: String? = null,
) : AnalyticsEvent {
    override val name: String = "Log Out"
    override val properties: Map<String, String> =
        logoutSource?.let { mapOf("logout_source" to it) } ?: emptyMap()
}
