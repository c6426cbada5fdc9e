/*
 * Defines the player screen's state and event types as sealed hierarchies that the screen matches
 * on with `when`, plus two plain data holders for the crowd chat target and the overlay. Adding a
 * subtype to a hierarchy means checking every `when` that matches on it.
 */
package com.ralvonex.ballylive.feature.presentation.player

import android.graphics.Bitmap
import com.ralvonex.ballylive.feature.domain.model.BaseballPlayer
import com.ralvonex.ballylive.feature.domain.model.ChatMessage
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.Team

/**
 * The player screen reads only `Error`, showing its message over the video.
 */
sealed class PlayerUiState {
    data object Loading : PlayerUiState()
    data class Error(val message: String) : PlayerUiState()
    data class Ready(val item: ContentItem) : PlayerUiState()
}

sealed class MilbTransitionState {
    data object Idle : MilbTransitionState()
    data object Resolving : MilbTransitionState()
    /**
     * The screen shows `nextItem`'s title and `remainingSeconds`.
     */
    data class Countdown(
        val nextItem: ContentItem,
        val remainingSeconds: Int,
        val totalSeconds: Int,
        val isDefaultChannel: Boolean,
    ) : MilbTransitionState()
}

/** The player's favorites modal; a pending id marks the team, player or team bulk toggle in flight. */
sealed class FavoritesUiState {
    data object Idle : FavoritesUiState()
    data object Loading : FavoritesUiState()
    data object NotLoggedIn : FavoritesUiState()
    data class Error(val message: String) : FavoritesUiState()
    /**
     * Carries players as well as teams, though the modal lists only the team names.
     */
    data class NotLoggedInWithData(
        val teams: List<Team>,
        val playersByTeam: Map<String, List<BaseballPlayer>>,
    ) : FavoritesUiState()
    /**
     * The pending ids default to null, meaning no toggle is in flight.
     */
    data class Success(
        val teams: List<Team>,
        val playersByTeam: Map<String, List<BaseballPlayer>>,
        val pendingTeamId: String? = null,
        val pendingPlayerId: String? = null,
        val pendingBulkTeamId: String? = null,
    ) : FavoritesUiState()
}

sealed class PlayerUiEvent {
    data object NavigateToLogin : PlayerUiEvent()
}

/**
 * `Success` holds an Android `Bitmap`, which the chat panel converts for Compose when drawing it.
 */
sealed class QrCodeUiState {
    data object Idle : QrCodeUiState()
    data object Loading : QrCodeUiState()
    data object Error : QrCodeUiState()
    data class Success(val bitmap: Bitmap) : QrCodeUiState()
}

sealed class CrowdChatUiState {
    data object Idle : CrowdChatUiState()
    data object Loading : CrowdChatUiState()
    data object Empty : CrowdChatUiState()
    /**
     * Like actions in flight are keyed by message timetoken, the same key the like buttons are
     * tagged with.
     */
    data class Success(
        val messages: List<ChatMessage>,
        val likeActionInProgressTimetokens: Set<Long>,
    ) : CrowdChatUiState()
}

/** Whose crowd chat to show: a known chat id, or the program (or channel) to find it from. */
data class CrowdChatTarget(
    val chatId: String,
    val programId: String,
    val isChannel: Boolean,
    val channelUuid: String,
)

/** What the player overlay shows; times in seconds. */
data class ValsaFenOverlayUiState(
    val title: String,
    val isLoading: Boolean,
    val isPlaying: Boolean,
    val currentTimeSec: Double,
    val durationSec: Double,
    val contentItem: ContentItem?,
    val isAuthenticated: Boolean,
    val hasDvr: Boolean = false,
    val liveEdgeFraction: Float? = null,
    val isLiveNoEndTime: Boolean = false,
    val programDurationSec: Double? = null,
)
