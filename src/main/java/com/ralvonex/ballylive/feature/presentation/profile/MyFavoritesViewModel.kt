/*
 * Loads the signed-in user's favorite teams and players into one StateFlow of UiState and flips
 * their followed flag on request. loadFavorites resolves the auth state, then the profile's user
 * id, then fetches both lists in parallel; a missing session or profile only clears the loading
 * flag. toggleTeam and togglePlayer act only on items already in the loaded lists, so
 * loadFavorites must run first. Each toggle allows one request in flight per kind, calls the use
 * case, patches the local list, then publishes a count delta and tracks an analytics event.
 */
package com.ralvonex.ballylive.feature.presentation.profile

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvonex.ballylive.core.analytics.AnalyticsTracker
import com.ralvonex.ballylive.core.analytics.event.FavoritePlayerAdded
import com.ralvonex.ballylive.core.analytics.event.FavoritePlayerRemoved
import com.ralvonex.ballylive.core.analytics.event.FavoriteTeamAdded
import com.ralvonex.ballylive.core.analytics.event.FavoriteTeamRemoved
import com.ralvonex.ballylive.feature.domain.favorites.FavoriteCountDeltaBroadcaster
import com.ralvonex.ballylive.feature.domain.model.AuthState
import com.ralvonex.ballylive.feature.domain.model.BaseballPlayer
import com.ralvonex.ballylive.feature.domain.model.FavoriteCountDelta
import com.ralvonex.ballylive.feature.domain.model.Team
import com.ralvonex.ballylive.feature.domain.repository.AuthRepository
import com.ralvonex.ballylive.feature.domain.repository.FavoritesRepository
import com.ralvonex.ballylive.feature.domain.repository.UserProfileRepository
import com.ralvonex.ballylive.feature.domain.usecase.ToggleFavoritePlayerUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ToggleFavoriteTeamUseCase
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the "My Favorites" screen for followed teams and players.
 *
 * Follow/unfollow delegates to [ToggleFavoriteTeamUseCase] /
 * [ToggleFavoritePlayerUseCase].
 */
@HiltViewModel
class MyFavoritesViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val userProfileRepository: UserProfileRepository,
    private val favoritesRepository: FavoritesRepository,
    private val toggleFavoriteTeam: ToggleFavoriteTeamUseCase,
    private val toggleFavoritePlayer: ToggleFavoritePlayerUseCase,
    private val analyticsTracker: AnalyticsTracker,
    private val favoriteCountDeltas: FavoriteCountDeltaBroadcaster,
) : ViewModel() {

    /**
     * teamLoadingId and playerLoadingId hold the id whose toggle is running; while either is
     * non-null, further toggles of that kind are ignored.
     */
    data class UiState(
        val isLoading: Boolean = false,
        val teams: List<Team> = emptyList(),
        val players: List<BaseballPlayer> = emptyList(),
        val selectedTab: FavoritesTab = FavoritesTab.Teams,
        val teamLoadingId: String? = null,
        val playerLoadingId: String? = null,
    )

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    fun loadFavorites() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }

            // first() reads the auth state once instead of observing it, so a later sign-in does
            // not reload the lists by itself.
            val authState = authRepository.authState.first()
            if (authState !is AuthState.Authenticated) {
                _uiState.update { it.copy(isLoading = false) }
                return@launch
            }

            // runCatching catches both an exception thrown by getProfile and a failed Result
            // rethrown by getOrThrow, so either case yields a null userId.
            val userId = runCatching {
                userProfileRepository.getProfile(authState.globalId).getOrThrow().userId
            }.getOrNull()
            if (userId == null) {
                _uiState.update { it.copy(isLoading = false) }
                return@launch
            }

            // Both requests start before either is awaited, so they run concurrently; a failed
            // Result for one list becomes empty without discarding the other.
            val teamsDeferred = async { favoritesRepository.getFavoriteTeams(userId) }
            val playersDeferred = async { favoritesRepository.getFavoritePlayers(userId) }

            val teams = teamsDeferred.await().getOrElse { emptyList() }
            val players = playersDeferred.await().getOrElse { emptyList() }

            _uiState.update {
                it.copy(
                    isLoading = false,
                    teams = teams,
                    players = players,
                )
            }
        }
    }

    fun selectTab(tab: FavoritesTab) {
        _uiState.update { it.copy(selectedTab = tab) }
    }

    fun toggleTeam(teamId: String) {
        // The snapshot is read synchronously, so the lookup, the busy check and setting
        // teamLoadingId all happen before the coroutine starts.
        val current = _uiState.value
        val team = current.teams.find { it.id == teamId } ?: return
        // A second tap while any team toggle is pending is dropped, not queued: toggling team B
        // while A is running does nothing.
        if (current.teamLoadingId != null) return

        _uiState.update { it.copy(teamLoadingId = teamId) }

        viewModelScope.launch {
            try {
                // The direction comes from the captured snapshot, not from the state at the time
                // the coroutine runs.
                if (team.isFollowed) {
                    toggleFavoriteTeam.unfollow(teamId)
                } else {
                    toggleFavoriteTeam.follow(teamId)
                }

                _uiState.update { state ->
                    state.copy(
                        teams = state.teams.map {
                            // The new flag is the inverse of the snapshot: a team with isFollowed
                            // true is unfollowed and becomes false.
                            if (it.id == teamId) it.copy(isFollowed = !team.isFollowed) else it
                        },
                        teamLoadingId = null,
                    )
                }

                // The sign mirrors the action, so an unfollow publishes -1 and a follow publishes
                // +1. It is sent only after the use case returned without throwing.
                favoriteCountDeltas.publish(
                    FavoriteCountDelta.Teams(
                        delta = if (team.isFollowed) -1 else 1,
                        teamId = teamId,
                    )
                )

                // isFollowed still refers to the pre-toggle snapshot, so a team that was followed
                // logs a removal.
                val event = if (team.isFollowed) {
                    FavoriteTeamRemoved(
                        teamId = team.id,
                        teamName = team.name,
                        sourceScreen = "profile_screen",
                    )
                } else {
                    FavoriteTeamAdded(
                        teamId = team.id,
                        teamName = team.name,
                        sourceScreen = "profile_screen",
                    )
                }
                analyticsTracker.track(event)
            } catch (e: Exception) {
                Log.e("MyFavoritesVM", "Failed to toggle team favorite", e)
                // On failure the team's flag is left unchanged and no delta or event is sent; only
                // the busy marker is cleared so the user can retry.
                _uiState.update { it.copy(teamLoadingId = null) }
            }
        }
    }

    fun togglePlayer(playerId: String) {
        val current = _uiState.value
        val player = current.players.find { it.id == playerId } ?: return
        // Player toggles use their own busy marker, so a team toggle and a player toggle can run
        // at the same time.
        if (current.playerLoadingId != null) return

        _uiState.update { it.copy(playerLoadingId = playerId) }

        viewModelScope.launch {
            try {
                if (player.isFollowed) {
                    toggleFavoritePlayer.unfollow(playerId)
                } else {
                    // follow takes a list of ids and receives a single-element list here, while
                    // unfollow takes one id.
                    toggleFavoritePlayer.follow(listOf(playerId))
                }

                _uiState.update { state ->
                    state.copy(
                        players = state.players.map {
                            if (it.id == playerId) it.copy(isFollowed = !player.isFollowed) else it
                        },
                        playerLoadingId = null,
                    )
                }

                // Player deltas carry the player's team id.
                favoriteCountDeltas.publish(
                    FavoriteCountDelta.Players(
                        delta = if (player.isFollowed) -1 else 1,
                        playerTeamId = player.teamId,
                    )
                )

                val event = if (player.isFollowed) {
                    FavoritePlayerRemoved(
                        playerId = player.id,
                        playerName = player.name,
                        teamId = player.teamId ?: "",
                        position = "",
                        sourceScreen = "profile_screen",
                    )
                } else {
                    FavoritePlayerAdded(
                        playerId = player.id,
                        playerName = player.name,
                        teamId = player.teamId ?: "",
                        position = "",
                        sourceScreen = "profile_screen",
                    )
                }
                analyticsTracker.track(event)
            } catch (e: Exception) {
                Log.e("MyFavoritesVM", "Failed to toggle player favorite", e)
                // As with teams, a failed player toggle keeps the old flag and only clears
                // playerLoadingId.
                _uiState.update { it.copy(playerLoadingId = null) }
            }
        }
    }
}
