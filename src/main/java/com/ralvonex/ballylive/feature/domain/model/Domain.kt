package com.ralvonex.ballylive.feature.domain.model

/** A linear channel's stream and ads. */
data class ChannelPlaybackInfo(
    val uuid: String,
    val name: String,
    val streamUrl: String?,
    val adAssetKey: String?,
    val freewheelConfig: FreewheelConfig?,
)

/** A program's stream and ads. */
data class PlaybackInfo(
    val programId: String,
    val streamUrl: String?,
    val adAssetKey: String?,
    val freewheelConfig: FreewheelConfig?,
)

data class Team(
    val id: String,
    val name: String,
    val logoUrl: String?,
    val isFollowed: Boolean,
)

data class BaseballPlayer(
    val id: String,
    val name: String,
    val isFollowed: Boolean,
    val leagueLevel: String?,
    val teamId: String?,
)

sealed class AuthState {
    data class Authenticated(val globalId: String) : AuthState()
    data object Unauthenticated : AuthState()
}

/** A crowd chat message; its timetoken (ms) identifies it in its chat. */
data class ChatMessage(
    val chatId: String,
    val timetoken: Long,
    val userName: String,
    val text: String,
    val likeCount: Int,
    val likedByMe: Boolean,
)

/** Where a browsing section's next page starts. */
data class SectionPaginationState(
    val componentType: String,
    val apiType: String,
    val nextCursor: String?,
    val hasMore: Boolean,
    val isLoadingMore: Boolean = false,
    val limit: Int? = null,
)

/** A MiLB zone program. */
class MilbZoneProgram
