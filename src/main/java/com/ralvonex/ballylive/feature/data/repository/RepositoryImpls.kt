/*
 * Implements the domain repositories over ApiService, mapping backend DTOs to domain models
 * through the mapper objects. Methods that return Result wrap their work in runCatching, so
 * network or mapping errors come back as failures; the rest let exceptions reach the caller. Auth
 * state comes from Clerk's user flow. Chat combines auth, a profile lookup and API polling to
 * resolve the backend user id for each poll and each like. Writes that return a Retrofit Response
 * go through check(), and programs are always requested for the single PLATFORM value.
 */
package com.ralvonex.ballylive.feature.data.repository

import com.clerk.api.Clerk
import com.ralvonex.ballylive.feature.data.mapper.ChannelMappers
import com.ralvonex.ballylive.feature.data.mapper.PlaybackMappers
import com.ralvonex.ballylive.feature.data.mapper.ProgramMappers
import com.ralvonex.ballylive.feature.data.mapper.UserMappers
import com.ralvonex.ballylive.feature.data.network.ApiService
import com.ralvonex.ballylive.feature.data.network.dto.PlayerIdsBody
import com.ralvonex.ballylive.feature.domain.model.AuthState
import com.ralvonex.ballylive.feature.domain.model.BaseballPlayer
import com.ralvonex.ballylive.feature.domain.model.ChannelPlaybackInfo
import com.ralvonex.ballylive.feature.domain.model.ChatMessage
import com.ralvonex.ballylive.feature.domain.model.ContentItem
import com.ralvonex.ballylive.feature.domain.model.HomeSection
import com.ralvonex.ballylive.feature.domain.model.HomeSectionType
import com.ralvonex.ballylive.feature.domain.model.LoadMoreResult
import com.ralvonex.ballylive.feature.domain.model.PlaybackInfo
import com.ralvonex.ballylive.feature.domain.model.SectionPaginationState
import com.ralvonex.ballylive.feature.domain.model.Team
import com.ralvonex.ballylive.feature.domain.repository.AuthRepository
import com.ralvonex.ballylive.feature.domain.repository.ChannelRepository
import com.ralvonex.ballylive.feature.domain.repository.ChatRepository
import com.ralvonex.ballylive.feature.domain.repository.FavoritesRepository
import com.ralvonex.ballylive.feature.domain.repository.HomeRepository
import com.ralvonex.ballylive.feature.domain.repository.PlaybackRepository
import com.ralvonex.ballylive.feature.domain.repository.UserProfile
import com.ralvonex.ballylive.feature.domain.repository.UserProfileRepository
import com.ralvonex.ballylive.feature.presentation.common.resolvePlaybackUrl
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

/** The platform whose streams this build plays. */
internal const val PLATFORM = "amazon_firetv"

/** The signed-in Clerk user, as the app sees it. */
class AuthRepositoryImpl @Inject constructor() : AuthRepository {
    /**
     * A null Clerk user maps to Unauthenticated; otherwise the Clerk user id becomes the globalId
     * that profile lookups later turn into a backend user id.
     */
    override val authState: Flow<AuthState> = Clerk.userFlow.map { user ->
        if (user != null) AuthState.Authenticated(user.id) else AuthState.Unauthenticated
    }
}

class ChannelRepositoryImpl @Inject constructor(private val api: ApiService) : ChannelRepository {

    /**
     * Not wrapped, so an API or mapping error throws to the caller, including through
     * getDefaultChannelForNonAuth.
     */
    override suspend fun getAllChannels(): List<ChannelPlaybackInfo> =
        api.getChannels().data.map(ChannelMappers::toPlaybackInfo)

    override suspend fun getChannelContentItem(uuid: String): Result<ContentItem> =
        runCatching { ChannelMappers.toContentItem(api.getChannel(uuid)) }

    /** The first channel that has a stream. */
    override suspend fun getDefaultChannelForNonAuth(): ChannelPlaybackInfo =
        getAllChannels().firstOrNull { it.streamUrl != null } ?: throw NoSuchElementException("No channel has a stream")
}

class PlaybackRepositoryImpl @Inject constructor(private val api: ApiService) : PlaybackRepository {

    /**
     * The program is fetched once. The stream URL is resolved from its mapped ContentItem, while
     * the ad key and FreeWheel config come from the playback block and are null when the program
     * has none.
     */
    override suspend fun getPlayback(programId: String): Result<PlaybackInfo> = runCatching {
        val program = api.getProgram(programId, PLATFORM)
        PlaybackInfo(
            programId = program.id,
            streamUrl = resolvePlaybackUrl(ProgramMappers.toContentItem(program)),
            adAssetKey = program.playback?.let(PlaybackMappers::adAssetKey),
            freewheelConfig = program.playback?.freewheelConfig?.let(PlaybackMappers::toDomain),
        )
    }

    override suspend fun getContentItem(programId: String): Result<ContentItem> =
        runCatching { ProgramMappers.toContentItem(api.getProgram(programId, PLATFORM)) }
}

class HomeRepositoryImpl @Inject constructor(private val api: ApiService) : HomeRepository {

    /**
     * Not wrapped: HomeSectionType.valueOf throws for a type string with no matching constant, and
     * that fails the whole list. hasMore is true only when the section carries a next cursor.
     */
    override suspend fun getInPlayerBrowsingSections(): List<HomeSection> = api.getInPlayerSections().data.map { section ->
        HomeSection(
            id = section.id,
            title = section.title,
            type = HomeSectionType.valueOf(section.type),
            items = section.items.map { ProgramMappers.toContentItem(it) },
            paginationState = SectionPaginationState(
                componentType = section.componentType,
                apiType = section.apiType,
                nextCursor = section.nextCursor,
                hasMore = section.nextCursor != null,
                limit = section.limit,
            ),
        )
    }

    override suspend fun loadMoreSectionItems(componentType: String, apiType: String, cursor: String, limit: Int): LoadMoreResult {
        val page = api.getSectionItems(componentType, apiType, cursor, limit)
        // A null next cursor ends pagination: hasMore becomes false and there is no cursor left to
        // pass back.
        return LoadMoreResult(page.data.map { ProgramMappers.toContentItem(it) }, page.nextCursor, page.nextCursor != null)
    }

    /**
     * Retrofit's body() is null for an unsuccessful or empty response, which yields null here
     * rather than an exception.
     */
    override suspend fun getCurrentAiringProgram(channelUuid: String): ContentItem? =
        api.getCurrentProgram(channelUuid).body()?.let { ProgramMappers.toContentItem(it) }
}

class UserProfileRepositoryImpl @Inject constructor(private val api: ApiService) : UserProfileRepository {
    /**
     * A lookup failure becomes Result.failure; userIdOf callers turn it back into an exception
     * with getOrThrow.
     */
    override suspend fun getProfile(globalId: String): Result<UserProfile> =
        runCatching { api.getProfile(globalId).let { UserProfile(it.userId, it.displayName) } }
}

class FavoritesRepositoryImpl @Inject constructor(private val api: ApiService) : FavoritesRepository {

    override suspend fun getFavoriteTeams(userId: String): Result<List<Team>> = runCatching {
        // These are the user's own favorites, so every team is marked as followed.
        api.getFavoriteTeams(userId).data.map { Team(id = it.id, name = it.name, logoUrl = it.logoUrl, isFollowed = true) }
    }

    override suspend fun getFavoritePlayers(userId: String): Result<List<BaseballPlayer>> =
        runCatching { api.getFavoritePlayers(userId).data.map { UserMappers.toDomain(it, isFollowed = true) } }

    /**
     * Not wrapped in runCatching: a non-success status throws HttpException through check(), and
     * network errors propagate too.
     */
    override suspend fun followTeam(userId: String, teamId: String) = api.followTeam(userId, teamId).check()

    override suspend fun unfollowTeam(userId: String, teamId: String) = api.unfollowTeam(userId, teamId).check()

    override suspend fun followPlayers(userId: String, playerIds: List<String>) =
        api.followPlayers(userId, PlayerIdsBody(playerIds)).check()

    override suspend fun unfollowPlayers(userId: String, playerIds: List<String>) =
        api.unfollowPlayers(userId, PlayerIdsBody(playerIds)).check()

    /**
     * Roster players start unfollowed; callers mark the ones the user follows.
     */
    override suspend fun getTeamPlayers(teamId: Long): List<BaseballPlayer> =
        api.getTeamPlayers(teamId).data.map { UserMappers.toDomain(it, isFollowed = false) }
}

/** A write the backend refused is an error. */
internal fun retrofit2.Response<*>.check() {
    // Turns any non-2xx response into an exception that carries the response, so callers of
    // Unit-returning writes still learn that they failed.
    if (!isSuccessful) throw retrofit2.HttpException(this)
}

/** Crowd chat read from the backend every few seconds; likes belong to the signed-in user. */
class ChatRepositoryImpl @Inject constructor(
    private val api: ApiService,
    private val auth: AuthRepository,
    private val profiles: UserProfileRepository,
) : ChatRepository {

    /** A poll that fails is skipped; the next one tries again. */
    override fun observeCrowdChat(channelId: String): Flow<List<ChatMessage>> = flow {
        // Loops until the collector cancels, and delay is where cancellation lands. Each poll
        // sends the current user id, or null when signed out. Because ChatMessage is a data class,
        // distinctUntilChanged drops a poll whose list equals the previous one.
        while (true) {
            // A failed request gives null, so nothing is emitted and collectors keep the last list
            // they received.
            runCatching { api.getChatMessages(channelId, currentUserId()).data }.getOrNull()?.let { messages ->
                emit(messages.map { UserMappers.toDomain(channelId, it) })
            }
            // The wait comes after every attempt, failed or not, so a new poll starts at least
            // five seconds after the previous one ended.
            delay(POLL_INTERVAL_MS)
        }
    }.distinctUntilChanged()

    override suspend fun toggleLike(message: ChatMessage): Result<ChatMessage> = runCatching {
        // This fails when signed out or when the profile lookup fails, because both make
        // currentUserId null.
        val userId = currentUserId() ?: throw IllegalStateException("Sign in to like messages")
        // chatId and timetoken together identify the message, and the backend's updated copy
        // replaces the caller's.
        UserMappers.toDomain(message.chatId, api.toggleChatLike(message.chatId, message.timetoken, userId))
    }

    /**
     * Reads the auth state once. A failed profile lookup gives null, the same result as being
     * signed out.
     */
    private suspend fun currentUserId(): String? =
        (auth.authState.first() as? AuthState.Authenticated)?.let { profiles.getProfile(it.globalId).getOrNull()?.userId }

    private companion object {
        const val POLL_INTERVAL_MS = 5_000L
    }
}
