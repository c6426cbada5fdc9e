/*
 * Follows or unfollows one team remotely, then flips its isFollowed flag in the favorites state,
 * clears pendingTeamId, publishes a Teams count delta and tracks an analytics event.
 */
package com.ralvonex.ballylive.feature.presentation.player

import android.util.Log
import com.ralvonex.ballylive.core.analytics.event.FavoriteTeamAdded
import com.ralvonex.ballylive.core.analytics.event.FavoriteTeamRemoved
import com.ralvonex.ballylive.feature.domain.model.FavoriteCountDelta
import com.ralvonex.ballylive.feature.domain.model.Team

internal suspend fun PlayerViewModel.toggleTeamFollow(
    wasFollowed: Boolean, teamId: String, current: FavoritesUiState.Success, team: Team, leagueLevel: String?,
) {
    try {
        // The remote call comes first; on failure, teams keep their old flags and only
        // pendingTeamId is cleared.
        if (wasFollowed) toggleFavoriteTeam.unfollow(teamId) else toggleFavoriteTeam.follow(teamId)
        // If no team has teamId, the list stays as it was, yet the delta and event below still go
        // out.
        val updatedTeams = current.teams.map { if (it.id == teamId) it.copy(isFollowed = !wasFollowed) else it }
        _favoritesState.value = current.copy(teams = updatedTeams, pendingTeamId = null)
        favoriteCountDeltas.publish(FavoriteCountDelta.Teams(if (wasFollowed) -1 else 1, teamId))
        // The event is built from the passed team and leagueLevel, not from updatedTeams, so its
        // name comes from the caller.
        val event = if (wasFollowed) FavoriteTeamRemoved(teamId = team.id, teamName = team.name, sourceScreen = "player_screen", leagueLevel = leagueLevel)
        else FavoriteTeamAdded(teamId = team.id, teamName = team.name, sourceScreen = "player_screen", leagueLevel = leagueLevel)
        analyticsTracker.track(event)
    } catch (e: Exception) { Log.e("PlayerViewModel", "Failed to toggle team favorite", e); _favoritesState.value = current.copy(pendingTeamId = null) }
}
