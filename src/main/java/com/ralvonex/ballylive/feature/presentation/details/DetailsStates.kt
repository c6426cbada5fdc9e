/*
 * Defines the load states behind the details panel's follow buttons. One sealed hierarchy covers
 * the home and away teams of an item, and the other covers a single player. Each Success carries
 * the ids, names and follow flags, plus a milbLevel and a busy marker.
 */
package com.ralvonex.ballylive.feature.presentation.details

/**
 * The panel draws team buttons only for Success. Idle, Loading and Error show no team buttons.
 */
sealed class DetailsTeamFollowState {
    data object Idle : DetailsTeamFollowState()
    data object Loading : DetailsTeamFollowState()
    data class Error(val message: String) : DetailsTeamFollowState()
    data class Success(
        val homeFollowed: Boolean,
        val awayFollowed: Boolean,
        val homeTeamId: String,
        val awayTeamId: String,
        val homeTeamName: String,
        val awayTeamName: String,
        val milbLevel: String?,
        val loadingTeamId: String? = null,
    ) : DetailsTeamFollowState()
}

/**
 * As with teams, the panel shows the player button only for Success.
 */
sealed class DetailsPlayerFollowState {
    data object Idle : DetailsPlayerFollowState()
    data object Loading : DetailsPlayerFollowState()
    data class Error(val message: String) : DetailsPlayerFollowState()
    data class Success(
        val playerId: String,
        val isFollowed: Boolean,
        val playerName: String,
        val teamId: String,
        val teamName: String,
        val milbLevel: String?,
        val isToggling: Boolean = false,
    ) : DetailsPlayerFollowState()
}
