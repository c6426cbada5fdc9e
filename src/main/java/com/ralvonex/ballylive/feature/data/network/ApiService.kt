/*
 * Retrofit interface for the backend; every path is relative to the base URL that DataModule
 * supplies, and Gson converts the bodies. With a plain return type, a non-2xx reply throws
 * HttpException. With a Response return type, the caller gets the status without an exception,
 * which is how the current program's 404 and the results of follow, save and progress writes are
 * read. Network failures throw as well.
 */
package com.ralvonex.ballylive.feature.data.network

import com.ralvonex.ballylive.feature.data.network.dto.ChannelDto
import com.ralvonex.ballylive.feature.data.network.dto.ChannelsResponse
import com.ralvonex.ballylive.feature.data.network.dto.ChatMessageDto
import com.ralvonex.ballylive.feature.data.network.dto.ChatMessagesResponse
import com.ralvonex.ballylive.feature.data.network.dto.IdsResponse
import com.ralvonex.ballylive.feature.data.network.dto.PlayerIdsBody
import com.ralvonex.ballylive.feature.data.network.dto.PlayersResponse
import com.ralvonex.ballylive.feature.data.network.dto.ProfileDto
import com.ralvonex.ballylive.feature.data.network.dto.ProgramDto
import com.ralvonex.ballylive.feature.data.network.dto.ProgramsResponse
import com.ralvonex.ballylive.feature.data.network.dto.RemoteConfigDto
import com.ralvonex.ballylive.feature.data.network.dto.SectionsResponse
import com.ralvonex.ballylive.feature.data.network.dto.TeamsResponse
import com.ralvonex.ballylive.feature.data.network.dto.WatchProgressDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** The app's backend. */
interface ApiService {

    @GET("channels")
    suspend fun getChannels(): ChannelsResponse

    @GET("config/remote")
    suspend fun getRemoteConfig(): RemoteConfigDto

    @GET("channels/{uuid}")
    suspend fun getChannel(@Path("uuid") uuid: String): ChannelDto

    /** 404 when nothing airs now. */
    @GET("channels/{uuid}/current-program")
    suspend fun getCurrentProgram(@Path("uuid") uuid: String): Response<ProgramDto>

    /**
     * Paged by page number, unlike getSectionItems, which pages by cursor; the caller chooses the
     * platform value sent with both program calls.
     */
    @GET("programs")
    suspend fun getPrograms(
        @Query("page") page: Int,
        @Query("broadcastType") broadcastType: String,
        @Query("platform") platform: String,
    ): ProgramsResponse

    @GET("programs/{id}")
    suspend fun getProgram(@Path("id") programId: String, @Query("platform") platform: String): ProgramDto

    /**
     * Each section carries componentType, apiType, nextCursor and limit, the same values
     * getSectionItems takes as parameters.
     */
    @GET("sections/in-player")
    suspend fun getInPlayerSections(): SectionsResponse

    @GET("sections/items")
    suspend fun getSectionItems(
        @Query("componentType") componentType: String,
        @Query("apiType") apiType: String,
        @Query("cursor") cursor: String,
        @Query("limit") limit: Int,
    ): ProgramsResponse

    /**
     * Profiles are keyed by globalId, while favorites, saved programs, watch progress and chat
     * likes use userId.
     */
    @GET("users/{globalId}/profile")
    suspend fun getProfile(@Path("globalId") globalId: String): ProfileDto

    /**
     * Teams are followed and unfollowed one at a time in the path, with PUT and DELETE. Players
     * change in batches through a POST body of ids, and removal uses its own remove path instead
     * of DELETE.
     */
    @GET("users/{userId}/favorites/teams")
    suspend fun getFavoriteTeams(@Path("userId") userId: String): TeamsResponse

    @PUT("users/{userId}/favorites/teams/{teamId}")
    suspend fun followTeam(@Path("userId") userId: String, @Path("teamId") teamId: String): Response<Unit>

    @DELETE("users/{userId}/favorites/teams/{teamId}")
    suspend fun unfollowTeam(@Path("userId") userId: String, @Path("teamId") teamId: String): Response<Unit>

    @GET("users/{userId}/favorites/players")
    suspend fun getFavoritePlayers(@Path("userId") userId: String): PlayersResponse

    @POST("users/{userId}/favorites/players")
    suspend fun followPlayers(@Path("userId") userId: String, @Body body: PlayerIdsBody): Response<Unit>

    @POST("users/{userId}/favorites/players/remove")
    suspend fun unfollowPlayers(@Path("userId") userId: String, @Body body: PlayerIdsBody): Response<Unit>

    /**
     * Takes a Long team id, like TeamRefDto.id, whereas TeamDto.id is a String.
     */
    @GET("teams/{teamId}/players")
    suspend fun getTeamPlayers(@Path("teamId") teamId: Long): PlayersResponse

    @GET("users/{userId}/saved-programs")
    suspend fun getSavedPrograms(@Path("userId") userId: String): IdsResponse

    @PUT("users/{userId}/saved-programs/{programId}")
    suspend fun saveProgram(@Path("userId") userId: String, @Path("programId") programId: String): Response<Unit>

    @DELETE("users/{userId}/saved-programs/{programId}")
    suspend fun unsaveProgram(@Path("userId") userId: String, @Path("programId") programId: String): Response<Unit>

    /**
     * Progress is sent as whole seconds in offsetSeconds; the GET returns the same shape, where a
     * null offset means the reply had none.
     */
    @PUT("users/{userId}/watch-progress/{programId}")
    suspend fun reportWatchProgress(
        @Path("userId") userId: String,
        @Path("programId") programId: String,
        @Body body: WatchProgressDto,
    ): Response<Unit>

    @GET("users/{userId}/watch-progress/{programId}")
    suspend fun getWatchProgress(@Path("userId") userId: String, @Path("programId") programId: String): WatchProgressDto

    @GET("chats/{channelId}/messages")
    suspend fun getChatMessages(@Path("channelId") channelId: String, @Query("userId") userId: String?): ChatMessagesResponse

    /**
     * The like is toggled by message timetoken, and the updated message comes back, so its
     * likeCount and likedByMe can replace the local copy.
     */
    @POST("chats/{channelId}/messages/{timetoken}/like")
    suspend fun toggleChatLike(
        @Path("channelId") channelId: String,
        @Path("timetoken") timetoken: Long,
        @Query("userId") userId: String,
    ): ChatMessageDto
}
