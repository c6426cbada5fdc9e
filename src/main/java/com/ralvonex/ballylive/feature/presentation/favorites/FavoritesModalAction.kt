/*
 * Lists what the favorites modal can ask for. Three requests carry no data, and five carry a team
 * name, a team id or a player id.
 */
package com.ralvonex.ballylive.feature.presentation.favorites

/** What the player's favorites modal asks for. */
sealed class FavoritesModalAction {
    data object Retry : FavoritesModalAction()
    data object Close : FavoritesModalAction()
    data object SignIn : FavoritesModalAction()
    /**
     * Carries the team's name, while the other team actions carry its id.
     */
    data class TeamFocused(val teamName: String) : FavoritesModalAction()
    data class TeamFollowToggle(val teamId: String) : FavoritesModalAction()
    data class PlayerFollowToggle(val playerId: String) : FavoritesModalAction()
    data class FollowAllPlayers(val teamId: String) : FavoritesModalAction()
    data class UnfollowAllPlayers(val teamId: String) : FavoritesModalAction()
}
