/*
 * Follows or unfollows one player remotely, then rewrites the favorites state: it flips that
 * player's isFollowed flag, clears pendingPlayerId, publishes a count delta of +1 or -1 and tracks
 * an analytics event.
 */
package com.ralvonex.ballylive.feature.presentation.player

import android.util.Log
import com.ralvonex.ballylive.core.analytics.event.FavoritePlayerAdded
import com.ralvonex.ballylive.core.analytics.event.FavoritePlayerRemoved
import com.ralvonex.ballylive.feature.domain.model.FavoriteCountDelta

internal suspend fun PlayerViewModel.togglePlayerFollow(wasFollowed: Boolean, playerId: String, current: FavoritesUiState.Success) {
    try {
        // The remote call runs before any state change, so if it throws, the catch only clears
        // pendingPlayerId and the old follow flag stays.
        if (wasFollowed) toggleFavoritePlayer.unfollow(playerId)
        else toggleFavoritePlayer.follow(listOf(playerId))
        // Every team list is mapped, so a player listed under two teams is flipped in both.
        val updatedPlayersByTeam = current.playersByTeam.mapValues { (_, players) ->
            players.map { if (it.id == playerId) it.copy(isFollowed = !wasFollowed) else it }
        }
        _favoritesState.value = current.copy(playersByTeam = updatedPlayersByTeam, pendingPlayerId = null)
        // These lookups use the pre-toggle snapshot, so the team is the first entry whose list
        // holds the player, or null if none does.
        val teamEntry = current.playersByTeam.entries.firstOrNull { (_, players) -> players.any { it.id == playerId } }
        val player = teamEntry?.value?.firstOrNull { it.id == playerId }
        val team = current.teams.firstOrNull { it.id == teamEntry?.key }
        // A null team still publishes the delta, just with a null team id.
        favoriteCountDeltas.publish(FavoriteCountDelta.Players(if (wasFollowed) -1 else 1, team?.id, linkedProgramIdForFavoriteDelta()))
        // If no matching player is found, no event is tracked, though the state and delta were
        // already updated.
        if (player != null) {
            val event = if (wasFollowed) FavoritePlayerRemoved(playerId = player.id, playerName = player.name, teamId = team?.id ?: "", teamName = team?.name ?: "", sourceScreen = "player_screen", leagueLevel = player.leagueLevel)
            else FavoritePlayerAdded(playerId = player.id, playerName = player.name, teamId = team?.id ?: "", teamName = team?.name ?: "", sourceScreen = "player_screen", leagueLevel = player.leagueLevel)
            analyticsTracker.track(event)
        }
    } catch (e: Exception) { Log.e("PlayerViewModel", "Failed to toggle player favorite", e); _favoritesState.value = current.copy(pendingPlayerId = null) }
}
