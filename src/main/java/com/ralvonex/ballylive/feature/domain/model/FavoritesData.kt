package com.ralvonex.ballylive.feature.domain.model

/**
 * Baseball favorites data:
 * - [favoriteTeamIds]: teams the user follows.
 * - [playersByTeam]: players grouped by team key.
 */
data class FavoritesData(
    val favoriteTeamIds: Set<Long>,
    val playersByTeam: Map<String, List<BaseballPlayer>>,
)
