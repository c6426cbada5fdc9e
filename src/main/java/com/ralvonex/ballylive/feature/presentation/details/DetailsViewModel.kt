/*
 * Drives a details screen with three separate toggles: saving a program, following either team of
 * a game, and following a prospect player. Each follow flow starts with a load call, which reads
 * the favorite ids for a globalId and publishes a Success state. A later toggle call takes that
 * Success snapshot and marks it busy. It then runs the follow or unfollow use case and, on
 * success, writes the flipped snapshot, publishes a count delta and tracks an analytics event.
 * Toggles do nothing until their load has reached Success, and reset returns both follow states to
 * Idle.
 */
package com.ralvonex.ballylive.feature.presentation.details

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralvonex.ballylive.core.analytics.AnalyticsTracker
import com.ralvonex.ballylive.core.analytics.event.FavoritePlayerAdded
import com.ralvonex.ballylive.core.analytics.event.FavoritePlayerRemoved
import com.ralvonex.ballylive.core.analytics.event.FavoriteTeamAdded
import com.ralvonex.ballylive.core.analytics.event.FavoriteTeamRemoved
import com.ralvonex.ballylive.feature.domain.favorites.FavoriteCountDeltaBroadcaster
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.FavoriteCountDelta
import com.ralvonex.ballylive.feature.domain.usecase.GetFavoritesDataUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ObserveSavedProgramIdsUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ToggleFavoritePlayerUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ToggleFavoriteTeamUseCase
import com.ralvonex.ballylive.feature.domain.usecase.ToggleSavedProgramUseCase
import com.ralvonex.ballylive.feature.presentation.common.AppNotificationManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class DetailsViewModel @Inject constructor(
    private val getFavoritesData: GetFavoritesDataUseCase,
    private val toggleFavoriteTeam: ToggleFavoriteTeamUseCase,
    private val toggleFavoritePlayer: ToggleFavoritePlayerUseCase,
    private val observeSavedProgramIds: ObserveSavedProgramIdsUseCase,
    private val toggleSavedProgram: ToggleSavedProgramUseCase,
    private val analyticsTracker: AnalyticsTracker,
    private val notificationManager: AppNotificationManager,
    private val favoriteCountDeltas: FavoriteCountDeltaBroadcaster,
) : ViewModel() {

    /**
     * Each call builds a new StateFlow. Its initial value is read synchronously from the saved-ids
     * flow, so the first value seen already reflects current membership. WhileSubscribed(5_000)
     * keeps the upstream collection alive for five seconds after the last collector leaves.
     */
    fun observeIsSaved(programId: String): StateFlow<Boolean> =
        observeSavedProgramIds()
            .map { ids -> programId in ids }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                observeSavedProgramIds().value.contains(programId),
            )

    /**
     * Guards toggleSaved against overlapping calls; the public read-only copy lets the UI observe
     * whether a save toggle is running.
     */
    private val _toggleSavedInFlight = MutableStateFlow(false)
    val toggleSavedInFlight: StateFlow<Boolean> = _toggleSavedInFlight.asStateFlow()

    fun toggleSaved(programId: String) {
        // A blank id, or a toggle that has not yet finished, returns without doing any work.
        if (programId.isBlank() || _toggleSavedInFlight.value) return
        viewModelScope.launch {
            _toggleSavedInFlight.value = true
            try {
                val newState = toggleSavedProgram(programId)
                // The use case yields a Result whose value is the saved state after the toggle. A
                // failed Result shows no notification and leaves the flag to be cleared below.
                newState.onSuccess { saved ->
                    if (saved) notificationManager.showSavedToForYou()
                    else notificationManager.showRemovedFromForYou()
                }
            } finally {
                // Runs even if the use case throws or the coroutine is cancelled; without it,
                // every later toggleSaved would return early.
                _toggleSavedInFlight.value = false
            }
        }
    }

    /**
     * Moves Idle, then Loading, then Success or Error; toggleTeamFollow acts only on Success.
     */
    private val _teamFollowState = MutableStateFlow<DetailsTeamFollowState>(DetailsTeamFollowState.Idle)
    val teamFollowState = _teamFollowState.asStateFlow()

    private val _playerFollowState = MutableStateFlow<DetailsPlayerFollowState>(DetailsPlayerFollowState.Idle)
    val playerFollowState = _playerFollowState.asStateFlow()

    /**
     * Written by either load call and cleared by reset, so the most recent load decides the value.
     */
    private var linkedProgramId: String? = null

    fun loadTeamFollowStatus(item: ContentItem, globalId: String) {
        // A game missing either team id returns here, leaving the state and linkedProgramId as
        // they were. For saveProgramId "" and id "abc", the linked id becomes "abc".
        val homeId = item.homeTeamId ?: return
        val awayId = item.awayTeamId ?: return
        // Program id attached to player count deltas published later.
        linkedProgramId = item.saveProgramId.takeIf { it.isNotBlank() } ?: item.id
        _teamFollowState.value = DetailsTeamFollowState.Loading

        viewModelScope.launch {
            try {
                // May throw; any exception lands in Error below. Success stores the team ids as
                // strings, and toggleTeamFollow compares its argument against those strings.
                val teamIds = getFavoritesData.getTeamIds(globalId)
                _teamFollowState.value = DetailsTeamFollowState.Success(
                    homeFollowed = teamIds.contains(homeId),
                    awayFollowed = teamIds.contains(awayId),
                    homeTeamId = homeId.toString(),
                    awayTeamId = awayId.toString(),
                    homeTeamName = item.homeTeamShortName ?: "",
                    awayTeamName = item.awayTeamShortName ?: "",
                    milbLevel = item.milbLevel,
                )
            } catch (e: Exception) {
                // The Error message falls back to fixed text when the exception carries none.
                Log.e("DetailsViewModel", "Failed to load team follow status", e)
                _teamFollowState.value = DetailsTeamFollowState.Error(
                    e.message ?: "Failed to load team follow status"
                )
            }
        }
    }

    fun loadPlayerFollowStatus(item: ContentItem, globalId: String) {
        // An item with no prospect player id returns without touching state.
        val playerId = item.prospectPlayerId() ?: return
        linkedProgramId = item.saveProgramId.takeIf { it.isNotBlank() } ?: item.id
        _playerFollowState.value = DetailsPlayerFollowState.Loading

        viewModelScope.launch {
            try {
                val playerIds = getFavoritesData.getPlayerIds(globalId)
                // A missing team id is stored as "", which the toggle turns into null when it
                // publishes its delta.
                _playerFollowState.value = DetailsPlayerFollowState.Success(
                    playerId = playerId,
                    isFollowed = playerIds.contains(playerId),
                    playerName = item.title,
                    teamId = item.playerTeamId ?: "",
                    teamName = item.playerTeamName ?: "",
                    milbLevel = item.milbLevel,
                )
            } catch (e: Exception) {
                Log.e("DetailsViewModel", "Failed to load player follow status", e)
                _playerFollowState.value = DetailsPlayerFollowState.Error(
                    e.message ?: "Failed to load player follow status"
                )
            }
        }
    }

    fun toggleTeamFollow(teamId: String) {
        // Only one team toggle may run at a time: a non-null loadingTeamId blocks both the home
        // and the away team.
        val current = _teamFollowState.value as? DetailsTeamFollowState.Success ?: return
        if (current.loadingTeamId != null) return

        // Any id that does not equal homeTeamId is handled as the away team.
        val isHome = teamId == current.homeTeamId
        val isCurrentlyFollowed = if (isHome) current.homeFollowed else current.awayFollowed
        val teamName = if (isHome) current.homeTeamName else current.awayTeamName

        // This exact snapshot is kept as the expected value for the compareAndSet calls below,
        // which compare by equality.
        val loading = current.copy(loadingTeamId = teamId)
        _teamFollowState.value = loading

        viewModelScope.launch {
            try {
                if (isCurrentlyFollowed) {
                    toggleFavoriteTeam.unfollow(teamId)
                } else {
                    toggleFavoriteTeam.follow(teamId)
                }
                // The new state is built from the snapshot taken before the call. It is written
                // only if the state is still this toggle's, not after a reset or another load.
                _teamFollowState.compareAndSet(loading, if (isHome) {
                    current.copy(homeFollowed = !isCurrentlyFollowed, loadingTeamId = null)
                } else {
                    current.copy(awayFollowed = !isCurrentlyFollowed, loadingTeamId = null)
                })
                // Published once the use case returns, whether or not the state write above
                // landed. Unfollowing gives -1 and following gives +1; for example, following an
                // unfollowed away team publishes +1 for that team.
                favoriteCountDeltas.publish(
                    FavoriteCountDelta.Teams(
                        delta = if (isCurrentlyFollowed) -1 else 1,
                        teamId = teamId,
                    ),
                )
                // The event reflects the state before the call: a team that was followed produces
                // a removal.
                if (isCurrentlyFollowed) {
                    analyticsTracker.track(
                        FavoriteTeamRemoved(
                            teamId = teamId,
                            teamName = teamName,
                            sourceScreen = "details_modal",
                            leagueLevel = current.milbLevel,
                        )
                    )
                } else {
                    analyticsTracker.track(
                        FavoriteTeamAdded(
                            teamId = teamId,
                            teamName = teamName,
                            sourceScreen = "details_modal",
                            leagueLevel = current.milbLevel,
                        )
                    )
                }
            } catch (e: Exception) {
                Log.e("DetailsViewModel", "Failed to toggle team follow", e)
                // On failure the pre-toggle flags come back with the busy marker cleared, again
                // only if the state is unchanged. No delta or analytics event is sent.
                _teamFollowState.compareAndSet(loading, current.copy(loadingTeamId = null))
            }
        }
    }

    fun togglePlayerFollow() {
        val current = _playerFollowState.value as? DetailsPlayerFollowState.Success ?: return
        // isToggling blocks a second toggle until the first finishes.
        if (current.isToggling) return

        val toggling = current.copy(isToggling = true)
        _playerFollowState.value = toggling

        viewModelScope.launch {
            try {
                if (current.isFollowed) {
                    toggleFavoritePlayer.unfollow(current.playerId)
                } else {
                    // follow takes a list of ids, while unfollow takes a single id.
                    toggleFavoritePlayer.follow(listOf(current.playerId))
                }
                // Success clears isToggling and flips isFollowed in one write, unless a reset or
                // another load has replaced the state meanwhile.
                _playerFollowState.compareAndSet(toggling, current.copy(isFollowed = !current.isFollowed, isToggling = false))
                // A blank team id becomes null. linkedProgramId is read here, after the use case
                // returns, so a reset or another load during the call changes which id is
                // attached.
                favoriteCountDeltas.publish(
                    FavoriteCountDelta.Players(
                        delta = if (current.isFollowed) -1 else 1,
                        playerTeamId = current.teamId.takeIf { it.isNotBlank() },
                        linkedProgramId = linkedProgramId,
                    ),
                )
                // As with teams, the event type follows the followed state taken before the call.
                if (current.isFollowed) {
                    analyticsTracker.track(
                        FavoritePlayerRemoved(
                            playerId = current.playerId,
                            playerName = current.playerName,
                            teamId = current.teamId,
                            teamName = current.teamName,
                            sourceScreen = "details_modal",
                            leagueLevel = current.milbLevel,
                        )
                    )
                } else {
                    analyticsTracker.track(
                        FavoritePlayerAdded(
                            playerId = current.playerId,
                            playerName = current.playerName,
                            teamId = current.teamId,
                            teamName = current.teamName,
                            sourceScreen = "details_modal",
                            leagueLevel = current.milbLevel,
                        )
                    )
                }
            } catch (e: Exception) {
                Log.e("DetailsViewModel", "Failed to toggle player follow", e)
                // Restores the snapshot with isToggling cleared, only if no reset or load replaced
                // it, so the control becomes usable again.
                _playerFollowState.compareAndSet(toggling, current.copy(isToggling = false))
            }
        }
    }

    /**
     * Resets follow states and the linked program id.
     */
    fun reset() {
        // Replacing the states makes any running toggle's compareAndSet fail, so its result is
        // dropped. The save-in-flight flag is left as it is.
        _teamFollowState.value = DetailsTeamFollowState.Idle
        _playerFollowState.value = DetailsPlayerFollowState.Idle
        linkedProgramId = null
    }
}
