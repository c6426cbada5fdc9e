package com.ralvonex.ballylive.feature.domain.repository

import com.ralvonex.ballylive.feature.domain.model.AuthState
import com.ralvonex.ballylive.feature.domain.model.BaseballPlayer
import com.ralvonex.ballylive.feature.domain.model.ChatMessage
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.HomeSection
import com.ralvonex.ballylive.feature.domain.model.LoadMoreResult
import com.ralvonex.ballylive.feature.domain.model.Team
import kotlinx.coroutines.flow.Flow

interface AuthRepository {
    /** The signed-in user, as it changes. */
    val authState: Flow<AuthState>
}

interface ChatRepository {
    /** The channel's crowd chat messages, newest last, as they change. */
    fun observeCrowdChat(channelId: String): Flow<List<ChatMessage>>

    /** Likes the message for the signed-in user, or takes the like back; the message as it now is. */
    suspend fun toggleLike(message: ChatMessage): Result<ChatMessage>
}

interface HomeRepository {
    /** The browsing rows shown over the player, each with its first page. */
    suspend fun getInPlayerBrowsingSections(): List<HomeSection>

    suspend fun loadMoreSectionItems(componentType: String, apiType: String, cursor: String, limit: Int): LoadMoreResult

    /** The program airing now on the channel, or null. */
    suspend fun getCurrentAiringProgram(channelUuid: String): ContentItem?
}

/** A user's backend profile. */
data class UserProfile(val userId: String, val displayName: String?)

interface UserProfileRepository {
    suspend fun getProfile(globalId: String): Result<UserProfile>
}

interface FavoritesRepository {
    suspend fun getFavoriteTeams(userId: String): Result<List<Team>>
    suspend fun getFavoritePlayers(userId: String): Result<List<BaseballPlayer>>
    suspend fun followTeam(userId: String, teamId: String)
    suspend fun unfollowTeam(userId: String, teamId: String)
    suspend fun followPlayers(userId: String, playerIds: List<String>)
    suspend fun unfollowPlayers(userId: String, playerIds: List<String>)

    /** The players of a team, none followed. */
    suspend fun getTeamPlayers(teamId: Long): List<BaseballPlayer>
}

/** What a QR code on screen links to. */
sealed class QrCodeTarget {
    abstract val cacheKey: String

    data class Milb(val programId: String) : QrCodeTarget() {
        override val cacheKey: String get() = "milb:$programId"
    }

    data class Linear(val channelName: String) : QrCodeTarget() {
        override val cacheKey: String get() = "linear:$channelName"
    }
}

class MilbSectionData

class MilbLoadMoreResult
