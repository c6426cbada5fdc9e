/*
 * Resolves a Clerk global id to the backend user id through the profile repository and uses that
 * id for favorite reads and follow writes. The signed-in helpers read the current auth state once.
 * A signed-out user, a failed profile lookup or a backend error surfaces as a thrown exception
 * rather than a Result. Game favorites data combines followed team ids, followed player ids and
 * both teams' rosters.
 */
package com.ralvonex.ballylive.feature.domain.usecase

import com.ralvonex.ballylive.feature.domain.model.AuthState
import com.ralvonex.ballylive.feature.domain.model.BaseballPlayer
import com.ralvonex.ballylive.feature.domain.model.FavoritesData
import com.ralvonex.ballylive.feature.domain.repository.AuthRepository
import com.ralvonex.ballylive.feature.domain.repository.FavoritesRepository
import com.ralvonex.ballylive.feature.domain.repository.UserProfileRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.first

/** The backend user id of a global id. */
internal suspend fun UserProfileRepository.userIdOf(globalId: String): String = getProfile(globalId).getOrThrow().userId

/** The backend user id of whoever is signed in; fails when nobody is. */
internal suspend fun signedInUserId(auth: AuthRepository, profiles: UserProfileRepository): String {
    // first() takes the auth state as it is now; any state other than Authenticated throws.
    val state = auth.authState.first() as? AuthState.Authenticated ?: throw IllegalStateException("Not signed in")
    return profiles.userIdOf(state.globalId)
}

/** The teams a user follows, and both teams' players marked by whether the user follows them. */
class GetFavoritesDataUseCase @Inject constructor(
    private val profiles: UserProfileRepository,
    private val favorites: FavoritesRepository,
) {
    /**
     * This resolves the user id separately for players and for teams, then fetches each roster in
     * turn. For example, with followed players {p1} and a home roster [p1, p2], p1 is followed and
     * p2 is not. Map keys are team ids as strings, so equal home and away ids leave a single
     * entry.
     */
    suspend operator fun invoke(globalId: String, homeTeamId: Long, awayTeamId: Long): FavoritesData {
        val followedPlayers = getPlayerIds(globalId).toSet()
        return FavoritesData(
            favoriteTeamIds = getTeamIds(globalId).toSet(),
            playersByTeam = listOf(homeTeamId, awayTeamId).associate { teamId ->
                teamId.toString() to favorites.getTeamPlayers(teamId).map { it.copy(isFollowed = it.id in followedPlayers) }
            },
        )
    }

    /**
     * Team ids that are not numeric are dropped: "12" becomes 12, while "abc" is skipped.
     */
    suspend fun getTeamIds(globalId: String): Collection<Long> =
        favorites.getFavoriteTeams(profiles.userIdOf(globalId)).getOrThrow().mapNotNull { it.id.toLongOrNull() }

    suspend fun getPlayerIds(globalId: String): Collection<String> =
        favorites.getFavoritePlayers(profiles.userIdOf(globalId)).getOrThrow().map { it.id }
}

/** Both teams' players for someone signed out: nobody follows anyone. */
class GetPublicPlayersDataUseCase @Inject constructor(private val favorites: FavoritesRepository) {
    /**
     * Rosters come back as fetched, with each player unfollowed.
     */
    suspend operator fun invoke(homeTeamId: Long, awayTeamId: Long): Map<String, List<BaseballPlayer>> =
        listOf(homeTeamId, awayTeamId).associate { it.toString() to favorites.getTeamPlayers(it) }
}

/** Follows for the signed-in user. */
class ToggleFavoriteTeamUseCase @Inject constructor(
    private val auth: AuthRepository,
    private val profiles: UserProfileRepository,
    private val favorites: FavoritesRepository,
) {
    /**
     * Each call resolves the signed-in user id again, so a sign-out between calls makes the next
     * one throw.
     */
    suspend fun follow(teamId: String) = favorites.followTeam(signedInUserId(auth, profiles), teamId)

    suspend fun unfollow(teamId: String) = favorites.unfollowTeam(signedInUserId(auth, profiles), teamId)
}

class ToggleFavoritePlayerUseCase @Inject constructor(
    private val auth: AuthRepository,
    private val profiles: UserProfileRepository,
    private val favorites: FavoritesRepository,
) {
    suspend fun follow(playerIds: List<String>) = favorites.followPlayers(signedInUserId(auth, profiles), playerIds)

    /**
     * Delegates to the list form with a single id.
     */
    suspend fun unfollow(playerId: String) = unfollowPlayers(listOf(playerId))

    suspend fun unfollowPlayers(playerIds: List<String>) = favorites.unfollowPlayers(signedInUserId(auth, profiles), playerIds)
}
